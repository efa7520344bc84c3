/*
 * A RecyclerView adapter that draws items supplied by a DataSource in a generic row layout. It can
 * add a trailing "add" button row and per-row checkboxes. DataSource supplies the count, the
 * items, every text and color, and receives all clicks. Selection is kept in a SparseBooleanArray
 * keyed by adapter position. The checkbox listener in ItemViewHolder writes it, and
 * getSelectedItems, selectItems, toggleSelectAll and onBindViewHolder read it. Because the keys
 * are positions, not items, reordering or changing the data leaves selected positions pointing at
 * whatever item now occupies them.
 */
package com.quatalor.app.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rey.material.widget.CheckBox;
import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectableAdapter<T>
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private Context context;
    /**
     * When true, one extra row follows the data rows; that row has view type 2 and gets an
     * AddItemViewHolder.
     */
    private boolean showAddButton;
    private DataSource<T> dataSource;
    /**
     * Maps a position to true when that row is selected. Unchecking deletes the entry rather than
     * storing false.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Fixed at construction, because the checkbox visibility and listener are set up in each
     * ItemViewHolder constructor.
     */
    private boolean selectable;

    public SelectableAdapter(Context context, DataSource<T> dataSource, boolean showAddButton)
    {
        // Rows get no checkboxes in this form.
        this(context, dataSource, showAddButton, false);
    }

    public SelectableAdapter(Context context, DataSource<T> dataSource, boolean showAddButton,
                             boolean selectable)
    {

        this.context = context;
        this.dataSource = dataSource;
        this.showAddButton = showAddButton;
        this.selectable = selectable;

        selectedItems = new SparseBooleanArray();
    }

    /**
     * SparseBooleanArray iterates keys in ascending order, so the returned items follow display
     * order. Every stored key must still be a valid position for dataSource.getItem.
     */
    public List<T> getSelectedItems()
    {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++)
        {
            if(selectedItems.valueAt(i))
                list.add(dataSource.getItem(selectedItems.keyAt(i)));
        }
        return list;
    }

    /**
     * Replaces the whole selection. Each position whose item equals a listed item is marked, so
     * duplicates in the data are all selected; items with no match are ignored. The cost is list
     * size times item count. No notify call is made here, so visible checkboxes change only on the
     * next bind.
     */
    public void selectItems(List<T> list)
    {
        selectedItems = new SparseBooleanArray();
        for (T t : list)
        {
            for (int i = 0; i < dataSource.getCount(); i++)
            {
                if(dataSource.getItem(i).equals(t))
                    selectedItems.put(i, true);
            }
        }
    }

    // Selects all items if none is selected, otherwise clears the selection
    public void toggleSelectAll()
    {
        // indexOfValue(true) is negative only when no position is selected. Example: with 3 items
        // and none selected, positions 0 to 2 become true; with any one selected, everything is
        // cleared.
        if(selectedItems.indexOfValue(true) < 0)
        {
            for (int i = 0; i < dataSource.getCount(); i++)
            {
                selectedItems.put(i, true);
            }
        }else {
            selectedItems.clear();
        }
        // A rebind is needed so each visible checkbox is reset from the new selection.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null dataSource gives 0 rows, even with the add button on. Example: 5 items plus the
        // add button gives 6 rows.
        return dataSource == null? 0: dataSource.getCount() + (showAddButton? 1: 0);
    }

    @Override
    public long getItemId(int position)
    {
        // The add-button row always takes the last position and the id Integer.MAX_VALUE, so
        // DataSource.getId must not return that value for a real item.
        if(showAddButton && position == getItemCount() - 1)
            return Integer.MAX_VALUE;
        else
            return dataSource.getId(dataSource.getItem(position));
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 2 marks the add-button row and type 1 marks item rows; onCreateViewHolder tests
        // only for 2.
        if(showAddButton && position == getItemCount() - 1)
            return 2;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
    {
        // The add-button row needs no binding; its click listener is set once in its holder.
        if(viewHolder instanceof ItemViewHolder)
        {
            final ItemViewHolder<T> holder = (ItemViewHolder<T>) viewHolder;

            holder.item = dataSource.getItem(position);

            // Recycled holders keep the previous row's checkbox state, so it is reset from
            // selectedItems on every bind.
            if(selectable)
            {
                if(selectedItems.get(position, false))
                    holder.selectionBox.setChecked(true);
                else
                    holder.selectionBox.setChecked(false);
            }

            DialogHelper.getInstance(context)
                    .setTextOrHide(holder.title, dataSource.getTitle(holder.item));

            DialogHelper.getInstance(context)
                    .setTextOrHide(holder.subTitle1, dataSource.getSubTitle1(holder.item));

            DialogHelper.getInstance(context)
                    .setTextOrHide(holder.subTitle2, dataSource.getSubTitle2(holder.item));

            // The first text becomes the primary flipper text and the second the secondary, in
            // that order.
            DialogHelper.getInstance(context).setFlipperTexts(holder.textFlipper,
                    Arrays.asList(dataSource.getFlipperPrimaryText(holder.item),dataSource.getFlipperSecondaryText(holder.item)));

            DialogHelper.getInstance(context)
                    .setTextOrHide(holder.status1, dataSource.getStatus1(holder.item));

            DialogHelper.getInstance(context).setFlipperTexts(holder.status2Flipper,
                    Arrays.asList(dataSource.getStatus2Primary(holder.item),dataSource.getStatus2Secondary(holder.item)));

            DialogHelper.getInstance(context)
                    .setTextOrHide(holder.status3, dataSource.getStatus3(holder.item));

            // A null color hides the label. getColorLabel is called twice, so it should return the
            // same value on both calls; getOverlayColor below follows the same pattern.
            if(dataSource.getColorLabel(holder.item) != null)
            {
                holder.colorLabel.setVisibility(View.VISIBLE);
                holder.colorLabel.setBackgroundColor(dataSource.getColorLabel(holder.item));
            }else {
                holder.colorLabel.setVisibility(View.GONE);
            }

            if(dataSource.getOverlayColor(holder.item) != null)
            {
                holder.overlayView.setVisibility(View.VISIBLE);
                holder.overlayView.setBackgroundColor(dataSource.getOverlayColor(holder.item));
            }else{
                holder.overlayView.setVisibility(View.GONE);
            }

            // A null or empty action text hides the button for this row.
            CharSequence actionText = dataSource.getActionButtonText(holder.item);
            if(StringUtils.isEmpty(actionText))
            {
                holder.actionButton.setVisibility(View.GONE);
            }else {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(actionText);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Every view type other than 2 gets the generic item layout.
        if(viewType != 2)
            return new ItemViewHolder<T>(LayoutInflater.from(parent.getContext()).inflate(R.layout.abstract_list_item_view, parent, false));
        else
            return new AddItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fab_in_recycler_view, parent, false));
    }

    public interface DataSource<T>
    {
        int getCount();

        T getItem(int position);

        int getId(T item);

        void onItemClick(T item);

        boolean onItemLongClick(T item);

        void onActionButtonClick(T item);

        void onAddItemClick();

        CharSequence getTitle(T item);

        CharSequence getSubTitle1(T item);

        CharSequence getSubTitle2(T item);

        CharSequence getFlipperPrimaryText(T item);

        CharSequence getFlipperSecondaryText(T item);

        CharSequence getStatus1(T item);

        CharSequence getStatus2Primary(T item);

        CharSequence getStatus2Secondary(T item);

        CharSequence getStatus3(T item);

        CharSequence getActionButtonText(T item);

        Integer getColorLabel(T item);

        Integer getOverlayColor(T item);
    }

    /**
     * An inner, non-static class, so its listeners read the adapter's context, selectable,
     * selectedItems and dataSource directly.
     */
    class ItemViewHolder<TI extends T> extends RecyclerView.ViewHolder
    {
        private CheckBox selectionBox;
        private TextView title;
        private TextView subTitle1;
        private TextView subTitle2;
        private ViewFlipper textFlipper;
        private TextView status1;
        private ViewFlipper status2Flipper;
        private TextView status3;
        private Button actionButton;
        private View colorLabel;

        private View overlayView;
        private View selectionOverlay;

        /**
         * Set in onBindViewHolder. The click listeners read this field when they fire, so they
         * always act on the item currently bound to the row.
         */
        private TI item;

        public ItemViewHolder(View itemView)
        {
            super(itemView);

            DialogHelper.getInstance(context).applyTypeface(itemView, DialogHelper.FontType.IranSansLight);

            selectionBox = (CheckBox) itemView.findViewById(R.id.selection_check_box);
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle1 = (TextView) itemView.findViewById(R.id.sub_title_1);
            subTitle2 = (TextView) itemView.findViewById(R.id.sub_title_2);
            textFlipper = (ViewFlipper) itemView.findViewById(R.id.text_flipper);
            status1 = (TextView) itemView.findViewById(R.id.status_1);
            status2Flipper = (ViewFlipper) itemView.findViewById(R.id.status_2_flipper);
            status3 = (TextView) itemView.findViewById(R.id.status_3);
            actionButton = (Button) itemView.findViewById(R.id.action_button);
            overlayView = itemView.findViewById(R.id.overlay_color);
            selectionOverlay = itemView.findViewById(R.id.selection_overlay_color);
            colorLabel = itemView.findViewById(R.id.color_label);

            title.setTypeface(DialogHelper.getInstance(context).getTypeface(DialogHelper.FontType.IranSansMedium));
            subTitle2.setTypeface(DialogHelper.getInstance(context).getTypeface(DialogHelper.FontType.IranSansMedium));
            status1.setTypeface(DialogHelper.getInstance(context).getTypeface(DialogHelper.FontType.IranSansMedium));

            actionButton.setTypeface(DialogHelper.getInstance(context).getTypeface(DialogHelper.FontType.IcoMoon));

            if(selectable)
            {
                selectionBox.setVisibility(View.VISIBLE);

                selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked)
                        {
                            // The key is the row's current adapter position, not the item itself.
                            // This ties the selection to positions.
                            selectedItems.put(ItemViewHolder.this.getAdapterPosition(), true);
                            selectionOverlay.setVisibility(View.VISIBLE);
                        }else {
                            selectedItems.delete(ItemViewHolder.this.getAdapterPosition());
                            selectionOverlay.setVisibility(View.GONE);
                        }
                    }
                });
            }else {
                selectionBox.setVisibility(View.GONE);
            }

            // The overlay starts hidden; only the checkbox listener shows or hides it afterwards.
            selectionOverlay.setVisibility(View.GONE);


            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dataSource.onActionButtonClick(item);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In selectable mode, toggle runs first, so the selection is already updated
                    // through the checkbox listener when onItemClick sees it.
                    if(selectable)
                        selectionBox.toggle();
                    dataSource.onItemClick(item);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // The DataSource's return value decides whether the long click is consumed.
                    return dataSource.onItemLongClick(item);
                }
            });

        }
    }

    /**
     * Holder for the trailing row; its button forwards clicks to DataSource.onAddItemClick.
     */
    class AddItemViewHolder extends RecyclerView.ViewHolder
    {
        private Button addButton;
        public AddItemViewHolder(View itemView)
        {
            super(itemView);

            addButton = (Button) itemView.findViewById(R.id.add_new_item);

            addButton.setTypeface(DialogHelper.getInstance(context).getTypeface(DialogHelper.FontType.IcoMoon));

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataSource.onAddItemClick();
                }
            });
        }
    }
}
