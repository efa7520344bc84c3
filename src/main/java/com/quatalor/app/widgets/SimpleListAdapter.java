/*
 * A BaseAdapter over a List in which each row is a single TextView. Subclasses supply only the row
 * text through getItemText. A null list counts as empty, and views are reused whenever a
 * convertView is passed in.
 */
package com.quatalor.app.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;

import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter
{
    protected List<T> items;

    public SimpleListAdapter(List<T> items)
    {
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // A null list yields no rows, so getItem is never asked for a position.
        return items != null? items.size(): 0;
    }

    @Override
    public T getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only new views are inflated; the typeface and text below are set on every call, because
        // a reused view still shows another row's content.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.general_list_item_layout, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.content);
        textView.setTypeface(DialogHelper.getInstance(parent.getContext()).getDefaultTypeface());
        textView.setText(getItemText(getItem(position)));

        return convertView;
    }

    public abstract CharSequence getItemText(T item);
}
