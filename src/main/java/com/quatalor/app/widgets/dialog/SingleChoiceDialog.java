/*
 * Lists strings as tappable rows and reports the index of the chosen row. newInstance stores the
 * list in the arguments Bundle and keeps the dismiss flag and listener in fields. onCreateView
 * hands the list to an inner adapter. The adapter's getView binds each row's button to a handler
 * that calls the listener with the row position as the which argument and then may dismiss.
 */
package com.quatalor.app.widgets.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog which shows list of strings which can be configured to
 * dismiss the dialog after triggering the click listener.
 */
public class SingleChoiceDialog extends DialogFragment {

    private boolean dismissOnClick;

    private DialogInterface.OnClickListener clickListener;

    /**
     * Items may contain duplicates; rows are reported by position, so equal strings can still be
     * told apart.
     */
    public static SingleChoiceDialog newInstance(@NonNull ArrayList<String> items,
                                                 boolean cancelable, boolean dismissOnClick,
                                                 @Nullable DialogInterface.OnClickListener clickListener
    ) {
        Bundle args = new Bundle();
        args.putStringArrayList("Items", items);

        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.setCancelable(cancelable);
        dialog.dismissOnClick = dismissOnClick;

        dialog.clickListener = clickListener;

        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_single_choice, container, false);

        ((ListView) v.findViewById(R.id.list_view)).setAdapter(new ItemAdapter(getArguments().getStringArrayList("Items")));

        return v;
    }


    /**
     * An inner class rather than a static one, so its rows can reach the fragment's listener,
     * dismiss flag, getDialog, dismiss and getActivity.
     */
    private class ItemAdapter extends BaseAdapter {

        protected List<String> items;

        public ItemAdapter(List<String> list) {
            items = list;
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own, so the position doubles as the id.
            return position;
        }

        @Override
        public int getCount() {
            // A null list, such as a Bundle without the Items key, shows zero rows instead of
            // throwing.
            return items != null ? items.size() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused as they are; only new ones are inflated.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_single_choice_item_layout, parent, false);
            }

            Button content = (Button) view.findViewById(R.id.content);
            content.setTypeface(DialogHelper.getInstance(getActivity()).getDefaultTypeface());
            content.setText(getItem(position));

            // A fresh listener is set on every bind, so a recycled row reports its current
            // position and not the one it was first built for.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(getDialog(), position);
                    }

                    if (dismissOnClick) {
                        dismiss();
                    }
                }
            });

            return view;
        }
    }
}
