package com.dorvano.client.layout.fragments.expert.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base adapter for rows with a check box; subclasses supply only the label text through
 * objectToString.
 */
public abstract class CheckBoxAdapter<T> extends RecyclerView.Adapter<CheckBoxAdapter.ViewHolder> {

    /**
     * Selection is held by item equality in a hash set, so items need consistent equals and
     * hashCode, and equal items share one checked state.
     */
    public Set<T> selectedItems = new HashSet<>();
    public List<T> items;
    private Context context;
    private onSelectionChangedListener onSelectionChangedListener;
    private Integer rightIconRes;
    private View.OnClickListener rightClickListener;

    public CheckBoxAdapter(Context context, List<T> items, onSelectionChangedListener onSelectionChangedListener, Integer rightIconRes, View.OnClickListener rightClickListener) {
        this.context = context;
        this.items = items;
        this.onSelectionChangedListener = onSelectionChangedListener;
        this.rightIconRes = rightIconRes;
        this.rightClickListener = rightClickListener;
    }

    public CheckBoxAdapter(Context context, List<T> items, onSelectionChangedListener onSelectionChangedListener) {
        this(context, items, onSelectionChangedListener, null, null);
    }


    @Override
    public void onBindViewHolder(CheckBoxAdapter.ViewHolder holder, int position) {

        // Get data
        T item = items.get(position);

        // Bind data
        boolean isChecked = selectedItems.contains(item);
        // Runs before the text is set while the listener from the holder is still attached, so a
        // recycled row fires it and writes this state back into selectedItems; the value is
        // already present, so only the callback is extra.
        holder.checkBox.setChecked(isChecked);
        holder.checkBox.setText(this.objectToString(item));

        // With no icon resource the icon view is left as the layout or a previous bind set it.
        if (rightIconRes != null) {
            holder.rightIcon.setImageResource(rightIconRes);
            holder.rightIcon.setOnClickListener(rightClickListener);
        }

    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Also dropped from the selection so a removed item is not reported as selected.
     */
    public void removeItem(T item) {
        items.remove(item);
        selectedItems.remove(item);
        notifyDataSetChanged();
    }

    public void select(T item) {
        // Notifies only when the set really changed; the selection listener is not called here.
        if (selectedItems.add(item)) {
            notifyDataSetChanged();
        };
    }

    public void deselect(T item) {
        if (selectedItems.remove(item)) {
            notifyDataSetChanged();
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live set, so changes by the caller alter what rows show.
     */
    public Set<T> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public CheckBoxAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.checkbox_view_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;

    }

    abstract String objectToString(T object);

    public interface onSelectionChangedListener {

        void onSelectionChanged();

    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class ViewHolder extends RecyclerView.ViewHolder {

        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public CheckBox checkBox;
        private final ImageView rightIcon;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            rightIcon = (ImageView) itemView.findViewById(R.id.ivRight);

            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {

                // Can be NO_POSITION (-1) while the adapter is being updated, in which case the
                // change is ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // Get the item
                T item = items.get(position);

                // Update the selection
                if (b) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }

                if (onSelectionChangedListener != null) {
                    onSelectionChangedListener.onSelectionChanged();
                }

            });

        }
    }
}
