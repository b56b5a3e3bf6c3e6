/*
 * Flattens an ordered list of sections into one RecyclerView list, in which each section takes one
 * header row plus getItemsCount() item rows. Every adapter position is mapped back to its section
 * by walking the sections from the start, so counts, view types and binding all use the sections'
 * current sizes. Click listeners are attached again on each bind, so they close over the section
 * and position the row shows now.
 */
package com.dorvano.client.layout.fragments.expert.adapters.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of sections, one after the other. Each section is a header row, with the section
 * title and an add button, followed by one row per item.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Order here is display order; only addSection and removeAllSections change it.
     */
    private final List<Section> _sections = new ArrayList<>();

    private List<Section> getSections() {
        return _sections;
    }

    /**
     * The caller notifies the adapter once all sections are added.
     */
    public void addSection(Section section) {
        getSections().add(section);
    }

    public void removeAllSections() {
        // Like addSection, this sends no change notification, so the caller must notify the
        // adapter.
        getSections().clear();
    }

    @Override
    public int getItemCount() {
        // Example: sections with 2 and 0 items give (1+2)+(1+0) = 4 rows; an empty section still
        // shows its header.
        int count = 0;
        for (Section section : getSections()) {
            count += 1 + section.getItemsCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a header maps to -1; item rows map to 0 or more.
        return (getPositionInSection(position) < 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.removable_view_item, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.textview_view_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int sectionIndex = getSectionIndex(position);
        int positionInSection = getPositionInSection(position);
        Section section = getSections().get(sectionIndex);

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleLabel.setText(section.getTitle());
            // Set on every bind because a recycled holder may now show another section.
            headerHolder.addButton.setOnClickListener(view -> section.onAddClick());
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleLabel.setText(section.getItemTitle(positionInSection));
            // The lambda captures this bind's section index and position and replaces any listener
            // left from an earlier bind.
            itemHolder.itemView.setOnClickListener(view -> section.onItemClick(sectionIndex, positionInSection));
        }
    }

    /**
     * Position of the row inside its section: -1 for the header, then 0 for the first item.
     */
    private int getPositionInSection(int position) {
        // Example: with sections of 2 and 3 items, position 3 is not below the first end (3), so
        // start becomes 3; the second end is 7, and 3 - 3 - 1 = -1 marks the second header, while
        // position 5 gives 1.
        int start = 0;
        for (Section section : getSections()) {
            int end = start + 1 + section.getItemsCount();
            if (position < end) {
                return position - start - 1;
            }
            start = end;
        }
        return -1;
    }

    private int getSectionIndex(int position) {
        int start = 0;
        List<Section> sections = getSections();
        // Same walk as getPositionInSection, but start here is the end of section i after the
        // addition; position 3 with sizes 2 and 3 gives index 1.
        for (int i = 0; i < sections.size(); i++) {
            start += 1 + sections.get(i).getItemsCount();
            if (position < start) {
                return i;
            }
        }
        return -1;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleLabel;
        private final ImageView addButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title);
            addButton = itemView.findViewById(R.id.ivRight);
            // Set once per holder, since the add icon is the same for every section.
            addButton.setImageResource(R.drawable.layout_navigation_add);
            addButton.setVisibility(View.VISIBLE);
            // The header row offers no admin or delete action.
            itemView.findViewById(R.id.ivAdmin).setVisibility(View.GONE);
            itemView.findViewById(R.id.ivDelete).setVisibility(View.GONE);
        }

    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleLabel;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title);
        }

    }

    /**
     * A titled group of rows. Subclasses give the rows and handle the taps.
     */
    public abstract static class Section {

        private final String _title;

        public String getTitle() {
            return _title;
        }

        public Section(String title) {
            _title = title;
        }

        protected abstract int getItemsCount();

        protected abstract String getItemTitle(int position);

        /**
         * Called when the add button of the header is tapped.
         */
        protected abstract void onAddClick();

        protected abstract void onItemClick(int section, int position);

    }

}
