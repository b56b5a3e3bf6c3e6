/*
 * Feeds a RecyclerView with the drawer menu, built from an optional top and an optional bottom
 * DrawerMenuSection. updateRows flattens both sections into a list of Row objects, diffs it
 * against the rows currently shown and dispatches the changes to this adapter. Each row carries
 * its view type: getItemViewType hands it to onCreateViewHolder, which inflates the matching
 * layout, and onBindViewHolder then copies the header or item data into the holder. Item holders
 * keep the bound item's action block and run it when their view is clicked.
 */
package com.dorvano.client.layout.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.ViewHolder> {

    /**
     * Each Row stores one of these values, and onCreateViewHolder switches on the same values to
     * pick a layout.
     */
    private static final int VIEW_HOLDER_TYPE_HEADER = 0;
    private static final int VIEW_HOLDER_TYPE_ITEM_BOTTOM = 1;
    private static final int VIEW_HOLDER_TYPE_ITEM_TOP = 2;

    /**
     * The rows currently shown. updateRows replaces the contents of this list in place rather than
     * assigning a new list.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Rebuilds the rows. For example, a top section with two items and a bottom section with three
     * items gives seven rows: the top header, two top items with bottom dividers, the bottom
     * header, one bottom item with both dividers, then two with bottom dividers. A null section,
     * or one with no items, adds nothing, not even its header.
     */
    public void updateRows(DrawerMenuSection topSection,
                           DrawerMenuSection bottomSection) {
        // Generate the list of rows to display
        final List<Row> newRows = new ArrayList<>();

        // Add top section
        if (topSection != null) {
            // Never null for a section built through its constructor, which always copies the
            // given list.
            final List<DrawerMenuSection.Item> items = topSection.items;

            final int itemCount = items.size();
            if (itemCount > 0) {

                newRows.add(Row.newHeaderRow(topSection.header));
                for (int i = 0; i < itemCount; i++) {
                    // Every top item shows only its bottom divider.
                    newRows.add(Row.newTopItemRow(items.get(i), ItemRow.Dividers.BOTTOM_VISIBLE));
                }
            }
        }

        // Add bottom section
        if (bottomSection != null) {
            final List<DrawerMenuSection.Item> items = bottomSection.items;

            final int itemCount = items.size();
            if (itemCount > 0) {
                newRows.add(Row.newHeaderRow(bottomSection.header));
                // Only the first bottom item gets both dividers; each later one gets only the
                // bottom divider.
                newRows.add(Row.newBottomItemRow(items.get(0), ItemRow.Dividers.BOTH_VISIBLE));

                for (int i = 1; i < itemCount; i++) {
                    newRows.add(Row.newBottomItemRow(items.get(i), ItemRow.Dividers.BOTTOM_VISIBLE));
                }
            }
        }

        // Compute the difference between the current list of rows and the new list, and update
        // the adapter
        final List<Row> oldRows = rows;
        // oldRows is the same list object as rows, so the diff must be computed here, before
        // replaceItemsInList overwrites it. calculateDiff runs at once, which keeps this order.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return newRows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows are matched by Utilities.areObjectsEqual applied to the Row objects
                // themselves.
                return Utilities.areObjectsEqual(newRows.get(newItemPosition), oldRows.get(oldItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Matched rows are always reported as unchanged, so DiffUtil never dispatches a
                // change event for them.
                return true;
            }
        });

        // The list must hold the new rows before dispatchUpdatesTo sends its notifications, so
        // that getItemCount and binding already see the new state.
        Utilities.replaceItemsInList(rows, newRows);
        result.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The result is one of the VIEW_HOLDER_TYPE constants set by the Row factory methods.
        final Row row = rows.get(position);
        return row.viewType;
    }

    private void onBindHeaderHolder(HeaderHolder holder,
                                    HeaderRow row) {
        final DrawerMenuSection.Header header = row.header;
        final View holderItemView = holder.itemView;
        Views.setImageDrawable(holder.imageView, header.image);
        Views.setViewBackground(holderItemView, header.backgroundColor);

        // The WearML overlay is hidden only when Smartglasses.IS_WEARML_READY is set; otherwise
        // the call is skipped.
        if (Smartglasses.IS_WEARML_READY) {
            WearML.hideOverlay(holderItemView);
        }
    }

    private void onBindItemHolder(ItemHolder holder,
                                  ItemRow row, int position) {
        final DrawerMenuSection.Item item = row.item;
        // Holders are recycled, so the action block is reassigned on every bind. A later tap runs
        // the block of the item most recently bound to this holder.
        holder.actionBlock = item.actionBlock;

        Views.setText(holder.textView, item.title);
        if (Smartglasses.IS_WEARML_READY) {
            WearML.registerVoiceCommand(holder.itemView, item.voiceCommand);
        }

        // Both dividers are set on every bind, so a recycled holder never keeps the divider state
        // of its previous row.
        Views.setViewVisibility(holder.bottomDivider,
                row.isBottomDividerVisible() ? View.VISIBLE : View.GONE);
        Views.setViewVisibility(holder.topDivider,
                row.isTopDividerVisible() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Row row = rows.get(position);
        // The row and the holder are both type-checked. If they disagree, nothing is bound and the
        // holder keeps its old contents.
        if ((row instanceof HeaderRow) && (holder instanceof HeaderHolder)) {
            onBindHeaderHolder((HeaderHolder) holder, (HeaderRow) row);
        } else if ((row instanceof ItemRow) && (holder instanceof ItemHolder)) {
            onBindItemHolder((ItemHolder) holder, (ItemRow) row, position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ViewHolder holder;

        switch (viewType) {
            case VIEW_HOLDER_TYPE_HEADER: {
                holder = new HeaderHolder(
                        inflater.inflate(R.layout.drawer_menu_header, parent, false));
                break;
            }
            case VIEW_HOLDER_TYPE_ITEM_BOTTOM: {
                holder = new ItemHolder(
                        inflater.inflate(R.layout.drawer_menu_bottom_item, parent, false));
                break;
            }
            case VIEW_HOLDER_TYPE_ITEM_TOP: {
                holder = new ItemHolder(
                        inflater.inflate(R.layout.drawer_menu_top_item, parent, false));
                break;
            }
            // Reached only for a view type that no Row factory produces.
            default: {
                throw new IllegalArgumentException("Unsupported view type!");
            }
        }

        return holder;
    }

    /** Public Classes */
    protected static abstract class Row {

        /**
         * Properties & Variables - Instance
         */
        public final int viewType;

        /**
         * Static Factory Methods
         */
        public static HeaderRow newHeaderRow(DrawerMenuSection.Header header) {
            // Each factory pairs a row kind with its view type constant, so callers never pass the
            // type themselves.
            return new HeaderRow(VIEW_HOLDER_TYPE_HEADER, header);
        }

        public static ItemRow newBottomItemRow(DrawerMenuSection.Item item, ItemRow.Dividers dividers) {
            return new ItemRow(VIEW_HOLDER_TYPE_ITEM_BOTTOM, item, dividers);
        }

        public static ItemRow newTopItemRow(DrawerMenuSection.Item item, ItemRow.Dividers dividers) {
            return new ItemRow(VIEW_HOLDER_TYPE_ITEM_TOP, item, dividers);
        }

        /**
         * Constructors & Factory Initializers
         */
        public Row(int viewType) {
            this.viewType = viewType;
        }

    }

    protected static class HeaderRow extends Row {

        /**
         * Properties & Variables - Instance
         */
        public final DrawerMenuSection.Header header;

        /**
         * Constructors & Factory Initializers
         */
        public HeaderRow(int viewType, DrawerMenuSection.Header header) {
            super(viewType);
            this.header = header;
        }

    }

    protected static class ItemRow extends Row {

        /**
         * Public Enumerations
         */
        public enum Dividers {
            /**
             * updateRows produces only BOTH_VISIBLE and BOTTOM_VISIBLE. The two accessors below
             * read each value as a pair of flags: for example, BOTH_VISIBLE makes both return
             * true, and NONE makes both return false.
             */
            NONE, BOTH_VISIBLE, BOTTOM_VISIBLE, TOP_VISIBLE
        }

        /**
         * Properties & Variables - Instance
         */
        private final Dividers dividers;

        public final DrawerMenuSection.Item item;

        /**
         * Properties - Accessors
         */
        public boolean isBottomDividerVisible() {
            return ((dividers == Dividers.BOTH_VISIBLE) || (dividers == Dividers.BOTTOM_VISIBLE));
        }

        public boolean isTopDividerVisible() {
            return ((dividers == Dividers.BOTH_VISIBLE) || (dividers == Dividers.TOP_VISIBLE));
        }

        /**
         * Constructors & Factory Initializers
         */
        public ItemRow(int viewType, DrawerMenuSection.Item item, Dividers dividers) {
            super(viewType);
            this.dividers = dividers;
            this.item = item;
        }

    }

    protected static class HeaderHolder extends ViewHolder {

        /**
         * Properties & Variables - Instance
         */
        public final ImageView imageView;

        /**
         * Constructors & Factory Initializers
         */
        public HeaderHolder(View itemView) {
            super(itemView);
            // onBindHeaderHolder sets the header image on this view.
            imageView = itemView.findViewById(R.id.imageView);
        }

    }

    protected static class ItemHolder extends ViewHolder {

        /**
         * Properties & Variables - Instance
         */
        public Blocks.Block actionBlock;

        public final View bottomDivider;

        public final ImageView imageView;

        public final TextView textView;
        public final View topDivider;

        /**
         * Initialization Functions
         */
        private void onTapped() {
            // Reads actionBlock at tap time, so it uses the block of whichever item was bound
            // last.
            Utilities.ifLet(this.actionBlock, Blocks.Block::execute);
        }

        private void prepareItemView(View itemView) {
            // The listener reaches the holder through a weak reference instead of capturing this,
            // so the view's click listener holds no strong reference to its holder.
            final WeakReference<ItemHolder> wRef = new WeakReference<>(this);

            // Set the click listener on the item view
            itemView.setOnClickListener(v -> Utilities.ifLet(wRef.get(), ItemHolder::onTapped));
        }

        /**
         * Constructors & Factory Initializers
         */
        public ItemHolder(View itemView) {
            super(itemView);
            // The listener is attached before the view fields are assigned. This causes no problem
            // because onTapped only reads actionBlock when a click arrives.
            prepareItemView(itemView);

            // Set properties
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
            imageView = itemView.findViewById(R.id.icon);
            textView = itemView.findViewById(R.id.text);
            topDivider = itemView.findViewById(R.id.top_divider);
        }
    }

    /**
     * A common base that lets one adapter type parameter cover both holder kinds in
     * onCreateViewHolder and onBindViewHolder.
     */
    protected static abstract class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Constructors & Factory Initializers
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
