package com.dorvano.client.layout.fragments.expert.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.List;

/**
 * Base adapter for removable rows with admin, delete and right icons; clicks go to optional
 * listeners that may be null.
 */
public abstract class DeleteAdapter<T> extends RecyclerView.Adapter<DeleteAdapter.ViewHolder> {

    public List<T> items;
    private Context context;
    private OnDeleteListener<T> onDeleteListener;
    private OnAdminListener<T> onAdminListener;
    private OnRightListener<T> onRightListener;
    private Integer rightIconRes;

    public DeleteAdapter(Context context, List<T> items, OnDeleteListener<T> onDeleteListener, OnAdminListener<T> onAdminListener, Integer rightIconRes, OnRightListener<T> onRightListener) {
        this.context = context;
        this.items = items;
        this.onAdminListener = onAdminListener;
        this.onDeleteListener = onDeleteListener;
        this.onRightListener = onRightListener;
        // A null icon falls back to a transparent drawable, so the right icon still gets a
        // resource on every bind.
        this.rightIconRes = Utilities.replaceIfNull(rightIconRes, Integer.valueOf(android.R.color.transparent));
    }

    @Override
    public void onBindViewHolder(DeleteAdapter.ViewHolder holder, int position) {

        // Get data
        T item = items.get(position);

        // Bind data
        holder.textView.setText(this.objectToString(item));
        holder.rightIcon.setImageResource(rightIconRes);

    }

    public void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DeleteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.removable_view_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;

    }

    abstract String objectToString(T object);

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    protected class ViewHolder extends RecyclerView.ViewHolder {

        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView textView;
        /**
         * Protected so subclasses can enable or hide each icon per row.
         */
        protected final ImageView deleteIcon;
        protected final ImageView adminIcon;
        protected final ImageView rightIcon;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.title);
            adminIcon = (ImageView) itemView.findViewById(R.id.ivAdmin);
            adminIcon.setOnClickListener(v -> adminClicked());
            rightIcon = (ImageView) itemView.findViewById(R.id.ivRight);
            rightIcon.setOnClickListener(v -> rightClicked());
            deleteIcon = (ImageView) itemView.findViewById(R.id.ivDelete);
            deleteIcon.setOnClickListener(v -> removeItem());

        }

        /**
         * The row is removed only when the listener calls back, so the listener decides whether
         * and when deletion happens; skipping the callback leaves the list unchanged.
         */
        private void removeItem() {

            if (onDeleteListener == null) {
                return;
            }

            // Get position
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // Get the item
            T t = items.get(position);

            // Removes by item rather than by position, since the position can be stale by the time
            // the callback runs.
            onDeleteListener.onDeleteItem(t, () -> {

                // Remove the item from the list
                items.remove(t);
                notifyDataSetChanged();

            });

        }

        private void adminClicked() {

            if (onAdminListener == null) {
                return;
            }

            // Get position
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // Get the item
            T t = items.get(position);

            // Only refreshes; updating the item's admin state is left to the listener before it
            // calls back.
            onAdminListener.onToggleItemAdmin(t, () -> notifyDataSetChanged());


        }

        private void rightClicked() {

            if (onRightListener == null) {
                return;
            }

            // Get position
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // Get the item
            T t = items.get(position);

            onRightListener.onClick(t);

        }

    }

    public interface OnDeleteListener<T> {
        /**
         * The callback must be called to finish the removal.
         */
        void onDeleteItem(T t, final Blocks.Block callback);
    }

    public interface OnAdminListener<T> {
        void onToggleItemAdmin(T t,  final Blocks.Block callback);
    }

    public interface OnRightListener<T> {
        void onClick(T t);
    }

}
