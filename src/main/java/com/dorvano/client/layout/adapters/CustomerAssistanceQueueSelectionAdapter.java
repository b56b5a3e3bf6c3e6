/*
 * Drives a RecyclerView list where a user picks an assistance target, either a group or a single
 * expert. Entries appear under optional section headers, each with a status icon and an optional
 * info button. updateRows builds a sorted, filtered row list on a private serial queue, diffs it
 * against a main-thread snapshot of the current rows, then swaps the rows and dispatches the diff
 * on the main queue. Taps travel from an ItemHolder's action block back to the adapter and on to
 * the weakly held Delegate. onUpdateLayout restyles the holders that are visible at that moment,
 * while each holder also styles itself once when it is created.
 */
package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.WearML;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.AssistanceQueueListsData.Expert;
import com.dorvano.data.AssistanceQueueListsData.Group;
import com.dorvano.data.AssistanceQueueListsData.Status;
import com.dorvano.data.Range;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({ "unused" })
public class CustomerAssistanceQueueSelectionAdapter extends RecyclerView.Adapter<CustomerAssistanceQueueSelectionAdapter.ViewHolder> {
    // View type stored on HeaderRow entries; onCreateViewHolder maps it to the header layout and a
    // HeaderHolder.
    private static final int VIEW_HOLDER_TYPE_HEADER = 0;
    // View type shared by ExpertRow and GroupRow, both shown with the item layout in an
    // ItemHolder.
    private static final int VIEW_HOLDER_TYPE_ITEM = 1;

    // Backing list read by getItemCount, getItemViewType and onBindViewHolder; updateRows replaces
    // its contents only inside a main-queue operation, together with the diff dispatch.
    private final List<Row> _rows = new ArrayList<>();
    // Serial queue, so rebuilds never overlap; each updateRows call cancels whatever is still
    // pending here before adding its own operation.
    private final OperationQueue _updateQueue = OperationQueue.newSerialQueue(getClass().getSimpleName() + ".updateQueue");

    // Held weakly, so the adapter does not keep its delegate alive; once the delegate is
    // collected, selection notifications are dropped.
    private WeakReference<Delegate> _delegate;

    public Delegate getDelegate() {
        return Utilities.unwrapObject(_delegate);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = Utilities.weakWrapObject(delegate);
    }

    protected List<Row> getRows() {
        return _rows;
    }

    protected OperationQueue getUpdateQueue() {
        return _updateQueue;
    }

    // Case-insensitive substring match against the expert's full name; filterText must be
    // non-null, which updateRows ensures by calling this only when a filter is present.
    public boolean isValidExpert(Expert expert, String filterText) {
        return expert.getFullName().toLowerCase().contains(filterText.toLowerCase());
    }

    // Matches on the group name first and falls back to infoText; for example, filter "sup"
    // accepts a group named "Support", and also a group named "Field" whose info text contains
    // "support".
    public boolean isValidGroup(Group group, String filterText) {
        String lcFilterText = filterText.toLowerCase();

        if (group.name.toLowerCase().contains(lcFilterText)) {
            return true;
        }

        String infoText = group.infoText;
        // A null infoText never matches, so a group without info text passes only on its name.
        return ((infoText != null) && infoText.toLowerCase().contains(lcFilterText));
    }

    // Rebuilds the rows asynchronously and returns at once. Rows come out as an optional groups
    // header plus groups sorted by name, then an optional experts header plus experts sorted by
    // last name and then first name.
    public void updateRows(final List<Group> groups, final List<Expert> experts, final String filterText) {
        // Null or empty input becomes an empty list; otherwise a copy is taken, so later changes
        // to the caller's lists do not reach the background build.
        final List<Expert> experts_ = Utilities.isNullOrEmptyList(experts) ? Collections.emptyList() : new ArrayList<>(experts);
        final List<Group> groups_ = Utilities.isNullOrEmptyList(groups) ? Collections.emptyList() : new ArrayList<>(groups);

        // A null or empty filter shows every entry, and the validators are skipped entirely.
        final boolean hasFilter = !Strings.isNullOrEmptyString(filterText);
        // The queued block captures the adapter weakly; if the adapter is collected before the
        // block runs, the block exits without work.
        final WeakReference<CustomerAssistanceQueueSelectionAdapter> thisRef = new WeakReference<>(this);

        // The block needs its own Operation to poll for cancellation, but that Operation does not
        // exist yet while the lambda is being created, so the hook is filled right after
        // construction.
        final Hook<Operation> operationHook = new Hook<>();
        Operation operation = new BlockOperation(() -> {
            CustomerAssistanceQueueSelectionAdapter self = thisRef.get();
            Operation operation_ = operationHook.get();

            // A cancelled operation means a newer updateRows call has superseded this one, so its
            // results must not be applied.
            if ((self == null) || Operation.isOperationCanceled(operation_)) {
                return;
            }

            int count = experts_.size();
            int groupCount = groups_.size();
            // Capacity covers every entry plus one header; when both headers are added the list
            // simply grows.
            final List<Row> rows = new ArrayList<>(count + groupCount + 1);

            // SECONDARY strength ignores case differences but keeps accent differences, so "ada"
            // and "Ada" compare as equal while "é" and "e" do not.
            Collator coll = Collator.getInstance();
            coll.setStrength(Collator.SECONDARY);

            /*
             * NOTE: Groups first!
             */
            if (groupCount > 0) {
                List<GroupRow> rows_group = new ArrayList<>(groupCount);

                for (Group group : groups_) {
                    if (hasFilter && (!self.isValidGroup(group, filterText))) {
                        continue;
                    }

                    rows_group.add(Row.newGroupRow(group));
                }

                // A header is added only when at least one group survived the filter, so an empty
                // section never shows a bare header.
                if (rows_group.size() > 0) {
                    String group_header = AppRoot.getSharedContext().getString(R.string.av_queue_selection_header_groups);

                    rows.add(Row.newHeaderRow(group_header));
                    // Example: groups "beta" and "Alpha" sort as Alpha, beta, because the collator
                    // ignores case, whereas String.compareTo would put every uppercase initial
                    // first.
                    Collections.sort(rows_group, (a, b) -> coll.compare(a.getGroup().name, b.getGroup().name));
                    rows.addAll(rows_group);
                }

                // Cancellation is rechecked between phases, so a superseded rebuild stops early
                // instead of finishing the remaining work.
                if (Operation.isOperationCanceled(operation_)) {
                    return;
                }
            }

            if (count > 0) {
                List<ExpertRow> rows_expert = new ArrayList<>(count);

                for (Expert expert : experts_) {
                    if (hasFilter && (!self.isValidExpert(expert, filterText))) {
                        continue;
                    }

                    rows_expert.add(Row.newExpertRow(expert));
                }

                if (rows_expert.size() > 0) {
                    String expert_header = AppRoot.getSharedContext().getString(R.string.av_queue_selection_header_experts);

                    // The experts section always follows the groups section, so when both exist
                    // the experts header sits right after the last group row.
                    rows.add(Row.newHeaderRow(expert_header));
                    Collections.sort(rows_expert, (a, b) -> {
                        Expert expert_a = a.getExpert();
                        Expert expert_b = b.getExpert();

                        // Sorts by last name, then by first name on a tie; for example, Lee Ann
                        // comes before Lee Bob, and both come before Young Cal, regardless of
                        // letter case.
                        int result = coll.compare(expert_a.lastName, expert_b.lastName);

                        if (result == 0) {
                            result = coll.compare(expert_a.firstName, expert_b.firstName);
                        }

                        return result;
                    });

                    rows.addAll(rows_expert);
                }

                if (Operation.isOperationCanceled(operation_)) {
                    return;
                }
            }

            // oldRows is filled on the main thread because _rows is only changed there; reading it
            // directly from this background thread could race with an apply step.
            final List<Row> oldRows = new ArrayList<>();
            OperationQueue mainQueue = OperationQueue.getMainQueue();

            // Snapshot the current rows on the main thread before diffing.
            mainQueue.addOperation(() -> oldRows.addAll(self.getRows()), true);

            if (Operation.isOperationCanceled(operation_)) {
                return;
            }

            // DiffUtil compares the snapshot with the new list on this background thread. The
            // result is only valid against the exact oldRows contents, which is why the apply step
            // installs the rows in the same main-queue operation that dispatches the result.
            final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldRows.size();
                }

                @Override
                public int getNewListSize() {
                    return rows.size();
                }

                // Identity test. Rows of different view types are never the same; headers match by
                // title, experts by email and groups by identifier. An expert row paired with a
                // group row shares a view type but falls through to false.
                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    Row row = rows.get(newItemPosition);
                    Row oldRow = oldRows.get(oldItemPosition);

                    int viewType = row.getViewType();
                    int oldViewType = oldRow.getViewType();

                    if (viewType != oldViewType) {
                        return false;
                    }

                    if (viewType == VIEW_HOLDER_TYPE_HEADER) {
                        if ((row instanceof HeaderRow) && (oldRow instanceof HeaderRow)) {
                            String title = ((HeaderRow)row).getTitle();
                            String oldTitle = ((HeaderRow)oldRow).getTitle();

                            return Utilities.areObjectsEqual(title, oldTitle);
                        }
                    }
                    else {
                        if ((row instanceof ExpertRow) && (oldRow instanceof ExpertRow)) {
                            Expert expert = ((ExpertRow)row).getExpert();
                            Expert oldExpert = ((ExpertRow)oldRow).getExpert();

                            return Utilities.areObjectsEqual(expert.email, oldExpert.email);
                        }

                        if ((row instanceof GroupRow) && (oldRow instanceof GroupRow)) {
                            Group group = ((GroupRow)row).getGroup();
                            Group oldGroup = ((GroupRow)oldRow).getGroup();

                            return Utilities.areObjectsEqual(group.identifier, oldGroup.identifier);
                        }
                    }

                    return false;
                }

                // Content test, called only after areItemsTheSame returned true; expert and group
                // rows compare their whole data objects, so a status change alone triggers a
                // rebind.
                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    Row row = rows.get(newItemPosition);
                    Row oldRow = oldRows.get(oldItemPosition);

                    int viewType = row.getViewType();

                    if (viewType == VIEW_HOLDER_TYPE_HEADER) {
                        // A header counts as unchanged only if it also keeps its list position,
                        // because HeaderHolder renders position 0 differently; for example, the
                        // experts header moving from 0 to 3 when groups appear is rebound so its
                        // spacer becomes visible again.
                        if ((newItemPosition == oldItemPosition) && (row instanceof HeaderRow) && (oldRow instanceof HeaderRow)) {
                            String title = ((HeaderRow)row).getTitle();
                            String oldTitle = ((HeaderRow)oldRow).getTitle();

                            return Utilities.areObjectsEqual(title, oldTitle);
                        }
                    }
                    else {
                        if ((row instanceof ExpertRow) && (oldRow instanceof ExpertRow)) {
                            Expert expert = ((ExpertRow)row).getExpert();
                            Expert oldExpert = ((ExpertRow)oldRow).getExpert();

                            return Utilities.areObjectsEqual(expert, oldExpert);
                        }

                        if ((row instanceof GroupRow) && (oldRow instanceof GroupRow)) {
                            Group group = ((GroupRow)row).getGroup();
                            Group oldGroup = ((GroupRow)oldRow).getGroup();

                            return Utilities.areObjectsEqual(group, oldGroup);
                        }
                    }

                    return false;
                }
            });

            // This final check skips the apply if a newer update arrived during the diff; that
            // newer operation diffs against the snapshot it takes itself.
            if (!Operation.isOperationCanceled(operation_)) {
                mainQueue.addOperation(() -> {
                    // Rows are swapped and the diff dispatched in one main-thread step, so
                    // RecyclerView's change notifications match the list it reads afterwards.
                    Utilities.replaceItemsInList(self.getRows(), rows);
                    result.dispatchUpdatesTo(self);
                }, true);
            }
        });

        // Set before the operation is enqueued, so the block can always find its own operation
        // when it runs.
        operationHook.set(operation);

        // Clearing the hook on completion drops the reference that the block held to its own
        // operation.
        operation.setCompletion(() -> operationHook.set(null));

        final OperationQueue updateQueue = getUpdateQueue();

        // Cancel before enqueue, so only the most recent data or filter request is allowed to
        // finish.
        updateQueue.cancelAllOperations();
        updateQueue.addOperation(operation);
    }

    // Reapplies text color, separator color, the info icon and the focus outline to visible
    // holders. It does nothing unless this adapter is attached to the given RecyclerView and a
    // LinearLayoutManager reports at least one visible position.
    public void onUpdateLayout(@Nullable RecyclerView recyclerView) {
        if ((recyclerView == null) || (recyclerView.getAdapter() != this)) {
            return;
        }

        Range itemPositions = findVisibleItemPositions(recyclerView);

        if (itemPositions == null) {
            return;
        }

        Context context = recyclerView.getContext();
        LayoutResourcesFactory layoutFactory = LayoutResourcesFactory.getSharedInstance();

        @ColorInt Integer focusedBackground = null;
        // The focus outline only exists in focusable mode; otherwise focusedBackground stays null
        // and holders receive no outline drawable.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            focusedBackground = layoutFactory.getCustomerQueueSelectionFocusedBackgroundColor(context);
        }
        @ColorInt Integer separatorColor = layoutFactory.getCustomerQueueSelectionSeparatorColor(context);
        @ColorInt Integer textColor;

        // A failed text color lookup is logged and treated as null, so the rest of the restyle
        // (separators, icons, backgrounds) still runs.
        try {
            textColor = layoutFactory.getTextColor(context);
        }
        catch (NullPointerException | Resources.NotFoundException ex) {
            Logger.logError(this, "Failed to get text color.", ex);

            textColor = null;
        }

        // One drawable instance is built here and shared by every visible item holder in this
        // pass.
        Drawable focusedBackgroundDrawable = (focusedBackground != null) ? newFocusedBackgroundDrawable(context, focusedBackground) : null;
        int position = itemPositions.location;

        // Walks positions location through location + length - 1; a position without a laid-out
        // holder yields null, which both instanceof checks skip.
        for (int cntr = 0; cntr < itemPositions.length; ++cntr) {
            ViewHolder holder = Utilities.filterByType(recyclerView.findViewHolderForAdapterPosition(position + cntr), ViewHolder.class);

            if (holder instanceof HeaderHolder) {
                ((HeaderHolder)holder).onUpdateLayout(textColor);
            }
            else if (holder instanceof ItemHolder) {
                ((ItemHolder)holder).onUpdateLayout(textColor, separatorColor, layoutFactory.getInfoIconForCustomerAssistanceQueueSelectionScreen(context), focusedBackgroundDrawable);
            }
        }
    }

    // Builds a rectangle drawn only as an outline, 2 points wide converted to pixels, in the given
    // color; the STROKE style leaves the interior transparent so the row content stays visible.
    private static Drawable newFocusedBackgroundDrawable(Context context, @ColorInt int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        Paint paint = drawable.getPaint();
        float strokeWidth = Utilities.getPixelsFromPoints(context, 2.0f);

        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        return drawable;
    }

    @Override
    public int getItemCount() {
        return getRows().size();
    }

    // Reads the type stored on the row, so each row's type is fixed when the Row factory methods
    // create it.
    @Override
    public int getItemViewType(int position) {
        return getRows().get(position).getViewType();
    }

    // Only the row at adapter position 0 is flagged as first, which removes the spacer above that
    // header.
    public void onBindViewHolder(HeaderHolder holder, HeaderRow row, boolean firstRow) {
        holder.setFirstRow(firstRow);
        holder.setTitle(row.getTitle());
    }

    // Expert rows never show an info button because infoText is cleared here; the label uses the
    // name ordered by last name, while the voice command uses the plain full name.
    public void onBindViewHolder(ItemHolder holder, ExpertRow row) {
        Expert expert = row.getExpert();

        holder.setInfoText(null);
        holder.setName(expert.getFullNameByLastName());
        holder.setStatus(expert.status);
        holder.setVoiceCommand(expert.getFullName());

        // Holders are recycled, so the action is replaced on every bind; the weak capture keeps
        // the holder's block from holding the adapter alive.
        WeakReference<CustomerAssistanceQueueSelectionAdapter> thisRef = new WeakReference<>(this);

        holder.setAction((h) -> {
            CustomerAssistanceQueueSelectionAdapter self = thisRef.get();

            if (self != null) {
                self.notifyDelegateExpertSelected(expert);
            }
        });
    }

    // Group rows show the info button only when infoText is non-empty, and the group name serves
    // as both label and voice command.
    public void onBindViewHolder(ItemHolder holder, GroupRow row) {
        Group group = row.getGroup();
        String name = group.name;

        holder.setInfoText(group.infoText);
        holder.setName(name);
        holder.setStatus(group.status);
        holder.setVoiceCommand(name);

        WeakReference<CustomerAssistanceQueueSelectionAdapter> thisRef = new WeakReference<>(this);

        holder.setAction((h) -> {
            CustomerAssistanceQueueSelectionAdapter self = thisRef.get();

            if (self != null) {
                self.notifyDelegateGroupSelected(group);
            }
        });
    }

    // Dispatches on the holder type and the row type together; a mismatched pair binds nothing,
    // leaving the holder's previous content in place.
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Row row = getRows().get(position);

        if (holder instanceof HeaderHolder) {
            if (row instanceof HeaderRow) {
                onBindViewHolder(((HeaderHolder) holder), ((HeaderRow)row), (position == 0));
            }
        }
        else if (holder instanceof ItemHolder) {
            if (row instanceof ExpertRow) {
                onBindViewHolder(((ItemHolder)holder), ((ExpertRow)row));
            }
            else if (row instanceof GroupRow) {
                onBindViewHolder(((ItemHolder)holder), ((GroupRow)row));
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder result;
        LayoutInflater li = LayoutInflater.from(parent.getContext());

        // Any view type other than the two constants throws, so getItemViewType must only ever
        // report those two values.
        if (viewType == VIEW_HOLDER_TYPE_HEADER) {
            View view = li.inflate(R.layout.row_customer_assistance_queue_selection_header, parent, false);

            result = new HeaderHolder(view);
        }
        else if (viewType == VIEW_HOLDER_TYPE_ITEM) {
            View view = li.inflate(R.layout.row_customer_assistance_queue_selection_item, parent, false);

            result = new ItemHolder(view);
        }
        else {
            throw new IllegalStateException("Unsupported view type!");
        }

        return result;
    }

    // Called from an item's tap action; with no live delegate, the selection is ignored.
    protected void notifyDelegateExpertSelected(Expert expert) {
        Delegate delegate = getDelegate();

        if (delegate != null) {
            delegate.onExpertSelected(this, expert);
        }
    }

    protected void notifyDelegateGroupSelected(Group group) {
        Delegate delegate = getDelegate();

        if (delegate != null) {
            delegate.onGroupSelected(this, group);
        }
    }

    // Returns the visible adapter positions as a Range of location and length, or null when the
    // layout manager is not linear or reports no visible item.
    private Range findVisibleItemPositions(RecyclerView recyclerView) {
        LinearLayoutManager lm = Utilities.filterByType(recyclerView.getLayoutManager(), LinearLayoutManager.class);

        if (lm == null) {
            return null;
        }

        int firstPosition = lm.findFirstVisibleItemPosition();

        if (firstPosition == RecyclerView.NO_POSITION) {
            return null;
        }

        int lastPosition = lm.findLastVisibleItemPosition();

        if (lastPosition == RecyclerView.NO_POSITION) {
            return null;
        }

        // Positions reported in reverse are swapped; for example, first 7 and last 3 become
        // location 3 and length 5, so the caller's loop always counts upward.
        if (firstPosition > lastPosition) {
            int tmpPosition = firstPosition;

            firstPosition = lastPosition;
            lastPosition = tmpPosition;
        }

        return new Range(firstPosition, lastPosition - firstPosition + 1);
    }

    // Receives the chosen expert or group, with this adapter passed in as the source of each call.
    public interface Delegate {
        void onExpertSelected(CustomerAssistanceQueueSelectionAdapter adapter, Expert expert);

        void onGroupSelected(CustomerAssistanceQueueSelectionAdapter adapter, Group group);
    }

    // Common base that lets the adapter be typed to a single holder class covering both header and
    // item holders.
    protected abstract static class ViewHolder extends RecyclerView.ViewHolder {
        /* Public Constructors */
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Shows a section title. A spacer above it stays INVISIBLE, still taking space, for every
    // header except the one in the first row, where it is GONE so the list starts without a gap.
    protected static class HeaderHolder extends ViewHolder {
        private boolean _firstRow;
        private String _title;
        /**
         * View references are held weakly, so each getter may return null and every sync goes
         * through the getter.
         */
        private WeakReference<Space> _rowHeightIncreaser;
        private WeakReference<TextView> _titleLabel;

        public boolean isFirstRow() {
            return _firstRow;
        }

        public void setFirstRow(boolean value) {
            // Setters return early when the value is unchanged, which avoids needless view updates
            // on rebind.
            if (_firstRow == value) {
                return;
            }

            _firstRow = value;

            syncRowHeightIncreaserVisibility();
        }

        public String getTitle() {
            return _title;
        }

        public void setTitle(String value) {
            if (Utilities.areObjectsEqual(_title, value)) {
                return;
            }

            _title = value;

            syncTitleLabel();
        }

        /* Protected Instance Properties - Views */
        protected Space getRowHeightIncreaser() {
            return Utilities.unwrapObject(_rowHeightIncreaser);
        }

        protected void setRowHeightIncreaser(Space value) {
            _rowHeightIncreaser = Utilities.weakWrapObject(value);
        }

        protected TextView getTitleLabel() {
            return Utilities.unwrapObject(_titleLabel);
        }

        protected void setTitleLabel(TextView value) {
            _titleLabel = Utilities.weakWrapObject(value);
        }

        /* Public Constructors */
        public HeaderHolder(View itemView) {
            super(itemView);

            // Both views are looked up once, and the syncs then push the initial state into them;
            // firstRow starts false, so the spacer begins INVISIBLE.
            setRowHeightIncreaser(itemView.findViewById(R.id.row_height_increaser));
            setTitleLabel(itemView.findViewById(R.id.title_label));

            syncRowHeightIncreaserVisibility();
            syncTitleLabel();

            // Applies the text color from the shared layout factory at creation; later restyles
            // arrive through the adapter's onUpdateLayout.
            onUpdateLayout();
        }

        /* Public Instance Methods */
        public void onUpdateLayout() {
            Context context = itemView.getContext();
            LayoutResourcesFactory layoutFactory = LayoutResourcesFactory.getSharedInstance();
            Integer textColor;

            try {
                textColor = layoutFactory.getTextColor(context);
            }
            catch (NullPointerException | Resources.NotFoundException ex) {
                Logger.logError(this, "Failed to get text color.", ex);

                textColor = null;
            }

            onUpdateLayout(textColor);
        }

        public void onUpdateLayout(@Nullable Integer textColor) {
            Views.setTextColor(getTitleLabel(), textColor);
        }

        /* Protected Instance Methods */
        protected void syncRowHeightIncreaserVisibility() {
            Views.setViewVisibility(getRowHeightIncreaser(), isFirstRow() ? View.GONE : View.INVISIBLE);
        }

        protected void syncTitleLabel() {
            Views.setText(getTitleLabel(), getTitle());
        }
    }

    // Shows one expert or group: name, status icon, optional info button and separator, plus a tap
    // action, a voice command when WearML is ready and a focus outline in focusable mode. Each
    // data setter updates its view immediately.
    protected static class ItemHolder extends ViewHolder {
        private Drawable _focusedBackgroundDrawable;
        private String _infoText;
        private String _name;
        private Status _status;
        private String _voiceCommand;

        private WeakReference<ImageButton> _infoButton;
        private WeakReference<TextView> _nameLabel;
        private WeakReference<View> _separator;
        private WeakReference<ImageView> _statusImageView;

        /**
         * Set by the adapter on each bind and run when the whole row is tapped.
         */
        private Blocks.BlockWithObject<ItemHolder> _action;

        /* Protected Instance Properties - Data */
        protected Drawable getFocusedBackgroundDrawable() {
            return _focusedBackgroundDrawable;
        }

        protected void setFocusedBackgroundDrawable(Drawable value) {
            _focusedBackgroundDrawable = value;

            syncFocusedBackground();
        }

        /* Public Instance Properties - Data */
        public String getInfoText() {
            return _infoText;
        }

        public void setInfoText(String value) {
            _infoText = value;

            syncInfoButtonVisibility();
        }

        public String getName() {
            return _name;
        }

        public void setName(String value) {
            _name = value;

            syncNameLabel();
        }

        public Status getStatus() {
            // A null status reads as OFFLINE, so a fresh holder or an entry without a status shows
            // the offline icon.
            return Utilities.replaceIfNull(_status, AssistanceQueueListsData.Status.OFFLINE);
        }

        public void setStatus(Status value) {
            _status = value;

            syncStatusImageView();
        }

        public String getVoiceCommand() {
            return _voiceCommand;
        }

        public void setVoiceCommand(String value) {
            _voiceCommand = value;

            syncVoiceCommand();
        }

        /* Protected Instance Properties - Views */
        protected ImageButton getInfoButton() {
            return Utilities.unwrapObject(_infoButton);
        }

        protected void setInfoButton(ImageButton value) {
            _infoButton = Utilities.weakWrapObject(value);
        }

        protected TextView getNameLabel() {
            return Utilities.unwrapObject(_nameLabel);
        }

        protected void setNameLabel(TextView value) {
            _nameLabel = Utilities.weakWrapObject(value);
        }

        protected View getSeparator() {
            return Utilities.unwrapObject(_separator);
        }

        protected void setSeparator(View value) {
            _separator = Utilities.weakWrapObject(value);
        }

        protected ImageView getStatusImageView() {
            return Utilities.unwrapObject(_statusImageView);
        }

        protected void setStatusImageView(ImageView value) {
            _statusImageView = Utilities.weakWrapObject(value);
        }

        /* Public Instance Properties - Behavior */
        public Blocks.BlockWithObject<ItemHolder> getAction() {
            return _action;
        }

        public void setAction(Blocks.BlockWithObject<ItemHolder> value) {
            _action = value;
        }

        /* Public Constructors */
        public ItemHolder(View itemView) {
            super(itemView);

            // Click and focus listeners are attached before the child views are looked up, and
            // they capture the holder weakly.
            prepareItemView(itemView);

            setInfoButton(prepareInfoButton(itemView.findViewById(R.id.button)));
            setNameLabel(itemView.findViewById(R.id.text_view));
            setSeparator(itemView.findViewById(R.id.separator));
            setStatusImageView(itemView.findViewById(R.id.image_view));

            // Initial sync with empty data: no focus outline, a hidden info button, a blank name
            // and the offline icon. The voice command is not synced here; it is registered when a
            // bind sets it.
            syncFocusedBackground();
            syncInfoButtonVisibility();
            syncNameLabel();
            syncStatusImageView();

            onUpdateLayout();
        }

        /* Protected Instance Methods */
        protected int getDrawableIDForStatus(Status status) {
            // BUSY and ONLINE have their own icons; OFFLINE and any other value fall back to the
            // offline icon.
            int drawableID;

            switch (status) {
                case BUSY:
                    drawableID = R.drawable.assistance_queue_selection_status_busy;
                    break;

                case ONLINE:
                    drawableID = R.drawable.assistance_queue_selection_status_online;
                    break;

                case OFFLINE:
                default:
                    drawableID = R.drawable.assistance_queue_selection_status_offline;
                    break;
            }

            return drawableID;
        }

        protected Drawable loadStatusImage() {
            Context context = itemView.getContext();
            int drawableID = getDrawableIDForStatus(getStatus());

            return AppResources.getDrawable(context, drawableID);
        }

        /**
         * Opens an alert titled with the row name, showing its info text and a single OK button;
         * the button is only visible when info text is non-empty.
         */
        protected void onInfoButtonTapped() {
            DialogManager.presentAlert(
                getName(),
                getInfoText(),
                null,
                new Dialogs.Button(itemView.getContext(), R.string.general_ok),
                null
            );
        }

        /**
         * Runs the bound action with this holder; nothing happens before the first bind.
         */
        protected void onTapped() {
            Blocks.BlockWithObject<ItemHolder> action = getAction();

            if (action != null) {
                action.execute(this);
            }
        }

        /**
         * Returns the same button with its click listener attached, or null when the layout lacks
         * it, in which case the weak field stays empty.
         */
        protected ImageButton prepareInfoButton(@Nullable ImageButton button) {
            if (button == null) {
                return null;
            }

            WeakReference<ItemHolder> holderRef = new WeakReference<>(this);

            button.setOnClickListener((v) -> {
                ItemHolder holder = holderRef.get();

                if (holder != null) {
                    holder.onInfoButtonTapped();
                }
            });

            return button;
        }

        protected void prepareItemView(View itemView) {
            WeakReference<ItemHolder> holderRef = new WeakReference<>(this);

            itemView.setOnClickListener((v) -> {
                ItemHolder holder = holderRef.get();

                if (holder != null) {
                    holder.onTapped();
                }
            });

            // Focus tracking is only wired in focusable mode, which matches syncFocusedBackground
            // ignoring calls otherwise.
            if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
                itemView.setOnFocusChangeListener((view, hasFocus) -> {
                    ItemHolder holder = holderRef.get();

                    if (holder != null) {
                        holder.syncFocusedBackground();
                    }
                });
            }
        }

        protected void syncFocusedBackground() {
            if (!Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
                return;
            }

            // The outline is shown only while the row has focus; losing focus clears the
            // background entirely.
            Drawable drawable = itemView.hasFocus() ? getFocusedBackgroundDrawable() : null;

            Views.setViewBackground(itemView, drawable);
        }

        protected void syncInfoButtonVisibility() {
            // Null and empty info text both hide the button with GONE rather than INVISIBLE, so
            // the button takes no space.
            boolean hasInfoText = !Strings.isNullOrEmptyString(getInfoText());
            int visibility = hasInfoText ? View.VISIBLE : View.GONE;

            Views.setViewVisibility(getInfoButton(), visibility);
        }

        protected void syncNameLabel() {
            Views.setText(getNameLabel(), getName());
        }

        protected void syncStatusImageView() {
            Drawable drawable = loadStatusImage();

            Views.setImageDrawable(getStatusImageView(), drawable);
        }

        /**
         * Voice commands are only touched when WearML is ready; an empty command unregisters the
         * row, otherwise the row is registered under the given phrase.
         */
        protected void syncVoiceCommand() {
            if (!Smartglasses.IS_WEARML_READY) {
                return;
            }

            if (Strings.isNullOrEmptyString(getVoiceCommand())) {
                WearML.unregisterVoiceCommand(itemView);
            }
            else {
                WearML.registerVoiceCommand(itemView, getVoiceCommand());
            }
        }

        /* Public Instance Methods */
        public void onUpdateLayout() {
            // Uses the same styling lookup as the adapter's onUpdateLayout, but for this holder
            // alone, and builds its own outline drawable.
            Context context = itemView.getContext();
            LayoutResourcesFactory layoutFactory = LayoutResourcesFactory.getSharedInstance();
            @ColorInt Integer focusedBackground = null;

            if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
                focusedBackground = layoutFactory.getCustomerQueueSelectionFocusedBackgroundColor(context);
            }

            @ColorInt Integer separatorColor = layoutFactory.getCustomerQueueSelectionSeparatorColor(context);
            @ColorInt Integer textColor;

            try {
                textColor = layoutFactory.getTextColor(context);
            }
            catch (NullPointerException | Resources.NotFoundException ex) {
                Logger.logError(this, "Failed to get text color.", ex);

                textColor = null;
            }

            Drawable focusedBackgroundDrawable = null;

            if (focusedBackground != null) {
                focusedBackgroundDrawable = newFocusedBackgroundDrawable(context, focusedBackground);
            }

            onUpdateLayout(textColor, separatorColor, layoutFactory.getInfoIconForCustomerAssistanceQueueSelectionScreen(context), focusedBackgroundDrawable);
        }

        /**
         * Storing the drawable also reapplies it through syncFocusedBackground, so a row that
         * already has focus shows the new outline at once.
         */
        public void onUpdateLayout(@Nullable Integer textColor, @ColorInt Integer separatorColor, @Nullable Drawable infoIcon, @Nullable Drawable focusedDrawable) {
            setFocusedBackgroundDrawable(focusedDrawable);

            Views.setImageDrawable(getInfoButton(), infoIcon);
            Views.setTextColor(getNameLabel(), textColor);
            Views.setViewBackground(getSeparator(), separatorColor);
        }
    }

    // Immutable list entry whose view type is fixed at construction. The factory methods pair each
    // subclass with its type, and both the diff and the bind code rely on that pairing.
    protected static class Row extends AppObject {
        private final int _viewType;

        protected int getViewType() {
            return _viewType;
        }

        public static ExpertRow newExpertRow(Expert expert) {
            return new ExpertRow(VIEW_HOLDER_TYPE_ITEM, expert);
        }

        public static GroupRow newGroupRow(Group group) {
            return new GroupRow(VIEW_HOLDER_TYPE_ITEM, group);
        }

        public static Row newHeaderRow(String title) {
            return new HeaderRow(VIEW_HOLDER_TYPE_HEADER, title);
        }

        protected Row(int viewType) {
            super(false);

            _viewType = viewType;
        }
    }

    // Header entry; its title is compared in the diff, both for identity and for content.
    protected static class HeaderRow extends Row {
        private final String _title;

        public String getTitle() {
            return _title;
        }

        protected HeaderRow(int viewType, String title) {
            super(viewType);

            _title = title;
        }
    }

    // Expert entry; the diff identifies it by the expert's email.
    protected static class ExpertRow extends Row {
        private final Expert _expert;

        public Expert getExpert() {
            return _expert;
        }

        protected ExpertRow(int viewType, Expert expert) {
            super(viewType);

            _expert = expert;
        }
    }

    // Group entry; the diff identifies it by the group's identifier.
    protected static class GroupRow extends Row {
        private final Group _group;

        public Group getGroup() {
            return _group;
        }

        protected GroupRow(int viewType, Group group) {
            super(viewType);

            _group = group;
        }
    }
}
