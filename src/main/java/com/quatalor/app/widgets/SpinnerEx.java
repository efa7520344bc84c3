/*
 * A Spinner that also calls a separately set listener on every setSelection(int) call, including
 * when the position does not change. Spinner's standard OnItemSelectedListener stays silent in
 * that case.
 */
package com.quatalor.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerEx extends Spinner
{

    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public SpinnerEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener itemSelectedListener)
    {
        this.itemSelectedListener = itemSelectedListener;
    }

    // Notifies the listener on every selection, even when the position did not change
    @Override
    public void setSelection(int position)
    {
        super.setSelection(position);

        if(itemSelectedListener != null)
            itemSelectedListener.onItemSelected(null, null, position, 0);
    }

}
