package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.application.WearML;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.data.Company;
import com.dorvano.persistence.Persistence;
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
import java.util.Locale;

/**
 * The customer's company selection table row adapter.
 */
public class CustomerCompanySelectionAdapter extends RecyclerView.Adapter<CustomerCompanySelectionAdapter.ViewHolder> {
    /**
     * The companies to be shown by the table.
     */
    private final List<Company> companies = new ArrayList<>();

    /**
     * The delegate of the adapter.
     */
    private WeakReference<Delegate> _delegate;

    /**
     * The queue used to schedule updates when an update is performed.
     */
    private final OperationQueue updateQueue = OperationQueue.newSerialQueue(getClass().getSimpleName() + ".updateQueue");

    /**
     * Gets the adapter's delegate.
     *
     * @return The adapter's delegate, if any. Note: The returned delegate may be {@code null} at any time due to being
     * weakly retained.
     */
    @Nullable public Delegate getDelegate() {
        // Null once the delegate has been garbage-collected, because only a weak reference is
        // held.
        return Utilities.unwrapObject(_delegate);
    }

    /**
     * Sets the adapter's delegate.
     *
     * @param delegate The new delegate, if any. Note: A weak reference is retained to the specified delegate.
     */
    public void setDelegate(@Nullable Delegate delegate) {
        _delegate = Utilities.weakWrapObject(delegate);
    }

    /**
     * Updates the list of available companies.
     *
     * @param newCompanies The new companies list.
     * @param animated Indicates whether or not the list will update in an animated fashion.
     */
    @SuppressWarnings("all")    // Suppress "the value is never used" warning
    public void updateCompanies(final List<Company> newCompanies, final boolean animated) {
        // A private copy is sorted off the main thread, so later changes to the caller's list do
        // not affect this update.
        final List<Company> updatedCompanies = Utilities.isNullOrEmptyList(newCompanies)
                ? Collections.emptyList()
                : new ArrayList<>(newCompanies);
        final WeakReference<CustomerCompanySelectionAdapter> adapterRef = new WeakReference<>(this);
        // The hook lets the operation's own block check whether it was cancelled; it is filled
        // after the operation is created and cleared on completion.
        final Hook<Operation> operationHook = new Hook<>();
        final Operation operation = new BlockOperation(() -> {
            final CustomerCompanySelectionAdapter adapter = adapterRef.get();
            final Operation o = operationHook.get();
            // The adapter is held weakly so a queued update does not keep a discarded adapter
            // alive.
            if ((adapter == null) || (Operation.isOperationCanceled(o))) {
                return;
            }

            if (updatedCompanies.size() > 1) {
                final Collator comparisonCollator = Collator.getInstance();
                comparisonCollator.setStrength(Collator.SECONDARY);
                // The sort ignores case but not accents (SECONDARY strength); a null name sorts as
                // an empty string, and equal names fall back to the company code so the order is
                // stable.
                Collections.sort(updatedCompanies, (c, d) -> {
                    final String c0 = Utilities.replaceIfNull(c.name, "");
                    final String d0 = Utilities.replaceIfNull(d.name, "");
                    final int r = comparisonCollator.compare(c0, d0);
                    return ((r == 0) ? comparisonCollator.compare(c.code, d.code) : r);
                });
            }

            if (Operation.isOperationCanceled(o)) {
                return;
            }

            final List<Company> copyCompanies = new ArrayList<>();
            final OperationQueue mainQueue = OperationQueue.getMainQueue();
            // The current list is copied on the main queue and the call waits for it (true),
            // because adapter.companies is only changed on the main thread.
            mainQueue.addOperation(() -> copyCompanies.addAll(adapter.companies), true);

            if (Operation.isOperationCanceled(o)) {
                return;
            }

            final DiffUtil.Callback diffUtilCallback = new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return copyCompanies.size();
                }

                @Override
                public int getNewListSize() {
                    return updatedCompanies.size();
                }

                @Override
                public boolean areItemsTheSame(int i, int j) {
                    Company c = updatedCompanies.get(j);
                    Company d = copyCompanies.get(i);
                    // Rows count as the same item when their company codes match;
                    // areContentsTheSame then compares the whole Company objects.
                    return Utilities.areObjectsEqual(c.code, d.code);
                }

                @Override
                public boolean areContentsTheSame(int i, int j) {
                    return Utilities.areObjectsEqual(updatedCompanies.get(j), copyCompanies.get(i));
                }
            };
            // Without animation the diff is skipped and the whole list is reloaded through
            // notifyDataSetChanged.
            final DiffUtil.DiffResult diffResult = (animated
                    ? DiffUtil.calculateDiff(diffUtilCallback)
                    : null);
            if (Operation.isOperationCanceled(o)) {
                return;
            }

            // The list swap and the diff dispatch run together in one main-thread step, so the
            // adapter never reports counts that differ from its list.
            mainQueue.addOperation(() -> {
                Utilities.replaceItemsInList(adapter.companies, updatedCompanies);

                if (diffResult == null) {
                    adapter.notifyDataSetChanged();
                } else {
                    diffResult.dispatchUpdatesTo(adapter);
                    // Rebind every row so that shifted rows pick up their new index.
                    adapter.notifyItemRangeChanged(0, adapter.companies.size(), Boolean.TRUE);
                }
            }, true);
        });
        operationHook.set(operation);
        operation.setCompletion(() -> operationHook.set(null));

        final OperationQueue queue = this.updateQueue;
        // Only the newest update matters: queued or running older updates are cancelled and stop
        // at their next cancellation check.
        queue.cancelAllOperations();
        queue.addOperation(operation);
    }

    @Override
    public int getItemCount() {
        return this.companies.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        final Company company = this.companies.get(i);
        viewHolder.setAddress(company.address);
        viewHolder.setFavorited(Persistence.isCompanyFavorited(company.code));
        // The index feeds the numbered voice commands, which are re-registered only when it
        // changes.
        viewHolder.setIndex(i);
        viewHolder.setInfoText(company.infoText);
        viewHolder.setName(company.name);

        // Set up the "onFavoriteButtonTapped" block
        viewHolder.onFavoriteButtonTappedBlock = (holder) -> {
            // Toggles from the holder's current state, and the stored favorites are updated to
            // match what is shown.
            final boolean favorited = !holder.isFavorited();
            holder.setFavorited(favorited);

            if (favorited) {
                Persistence.addFavoritedCompany(company);
            } else {
                Persistence.removeFavoritedCompany(company.code);
            }
        };

        // Set up the "onTapped" block
        final WeakReference<CustomerCompanySelectionAdapter> adapterRef = new WeakReference<>(this);
        viewHolder.onTappedBlock = (holder) -> {
            final CustomerCompanySelectionAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }

            final Delegate delegate = adapter.getDelegate();
            if (delegate != null) {
                delegate.onCompanySelected(company);
            }
        };
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.customer_company_selection_row, viewGroup, false);

        return new ViewHolder(view);
    }

    /**
     * A delegate of a {@link CustomerCompanySelectionAdapter} object.
     */
    public interface Delegate {
        /**
         * Sent when a company was selected by the user
         *
         * @param company The selected company.
         */
        void onCompanySelected(Company company);
    }

    /**
     * A view holder of the {@link CustomerCompanySelectionAdapter} class.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The {@link #getAddress()} property value.
         */
        private String _address;

        /**
         * The {@link #isFavorited()} property value.
         */
        private boolean _favorited;

        /**
         * The {@link #getIndex()} property value.
         */
        private int _index;

        /**
         * The {@link #getInfoText()} property value.
         */
        private String _infoText;

        /**
         * The {@link #getName()} property value.
         */
        private String _name;

        /**
         * A block to execute when the favorite button is tapped.
         */
        public Blocks.BlockWithObject<ViewHolder> onFavoriteButtonTappedBlock;

        /**
         * A block to execute when the view is tapped.
         */
        public Blocks.BlockWithObject<ViewHolder> onTappedBlock;

        /**
         * A reference to the address label.
         */
        private final WeakReference<TextView> _addressLabel;

        /**
         * A reference to the favorite button view.
         */
        private final WeakReference<ImageView> _favoriteButton;

        /**
         * A reference to the info button view.
         */
        private final WeakReference<ImageView> _infoButton;

        /**
         * A reference to the left margin increasing space view.
         */
        private final WeakReference<Space> _leftMarginIncreaser;

        /**
         * A reference to the name label.
         */
        private final WeakReference<TextView> _nameLabel;

        /**
         * A reference to the {@link WearML} enabled row.
         */
        private final WeakReference<View> _wearMLItemButton;

        /**
         * Gets the company address which should be presented in the view.
         *
         * @return The company address which should be presented in the view, if any.
         */
        public String getAddress() {
            return this._address;
        }

        /**
         * Sets the company address which should be presented in the view.
         *
         * @param address The new company address which should be presented in the view, if any.
         */
        public void setAddress(String address) {
            if (Utilities.areObjectsEqual(this._address, address)) {
                return;
            }

            this._address = address;
            syncAddressLabel();
        }

        /**
         * Gets a value indicating whether or not the company should be presented as a favorite.
         *
         * @return {@code true} if the company should be presented as a favorite, otherwise {@code false}.
         */
        public boolean isFavorited() {
            return this._favorited;
        }

        /**
         * Sets a value indicating whether or not the company should be presented as a favorite.
         *
         * @param favorited A value indicating whether or not the company should be presented as a favorite.
         */
        public void setFavorited(boolean favorited) {
            // Every setter returns early when the value is unchanged, so rebinding the same data
            // does not redraw views or re-register voice commands.
            if (this._favorited == favorited) {
                return;
            }

            this._favorited = favorited;
            syncFavoriteButtonState();
        }

        /**
         * Gets the zero-based index of the row in the list.
         *
         * @return The zero-based (row) index of the row in the list.
         */
        public int getIndex() {
            return this._index;
        }

        /**
         * Sets the zero-based index of the row in the list.
         *
         * @param index The new zero-based (row) index of the row in the list.
         */
        public void setIndex(int index) {
            if (this._index == index) {
                return;
            }

            this._index = index;
            updateVoiceCommands();
        }

        /**
         * Gets the information text which should be presented in the view.
         *
         * @return The information text which should be presented in the view, if any.
         */
        public String getInfoText() {
            return this._infoText;
        }

        /**
         * Sets the information text which should be presented in the view.
         *
         * @param infoText The new information text which should be presented in the view, if any.
         */
        public void setInfoText(String infoText) {
            if (Utilities.areObjectsEqual(this._infoText, infoText)) {
                return;
            }

            this._infoText = infoText;
            syncInfoButtonState();
        }

        /**
         * Gets the company name which should be presented in the view.
         *
         * @return The company name which should be presented in the view, if any.
         */
        public String getName() {
            return this._name;
        }

        /**
         * Sets the company name which should be presented in the view.
         *
         * @param name The new company name which should be presented in the view, if any.
         */
        public void setName(String name) {
            if (Utilities.areObjectsEqual(this._name, name)) {
                return;
            }

            this._name = name;
            syncNameLabel();
        }

        /**
         * Gets the address label.
         *
         * @return The address label.
         */
        @SuppressWarnings("WeakerAccess")
        protected TextView getAddressLabel() {
            return Utilities.<TextView>unwrapObject(this._addressLabel);
        }

        /**
         * Gets the favorite button view.
         *
         * @return The favorite button view.
         */
        @SuppressWarnings("WeakerAccess")
        protected ImageView getFavoriteButton() {
            return Utilities.<ImageView>unwrapObject(this._favoriteButton);
        }

        /**
         * Gets the info button view.
         *
         * @return The info button view.
         */
        @SuppressWarnings("WeakerAccess")
        protected ImageView getInfoButton() {
            return Utilities.<ImageView>unwrapObject(this._infoButton);
        }

        /**
         * Gets the left margin increasing space view.
         *
         * @return The left margin increasing space view.
         */
        @SuppressWarnings("WeakerAccess")
        protected Space getLeftMarginIncreaser() {
            return Utilities.<Space>unwrapObject(this._leftMarginIncreaser);
        }

        /**
         * Gets the name label.
         *
         * @return The name label.
         */
        @SuppressWarnings("WeakerAccess")
        protected TextView getNameLabel() {
            return Utilities.<TextView>unwrapObject(this._nameLabel);
        }

        /**
         * Gets the {@link WearML} item button.
         * <p>
         * Note: This button may be hidden.
         *
         * @return The {@link WearML} item button.
         */
        @SuppressWarnings("WeakerAccess")
        protected View getWearMLItemButton() {
            return Utilities.<View>unwrapObject(this._wearMLItemButton);
        }

        /**
         * Initializes a new instance of the {@link ViewHolder} class for the given view.
         *
         * @param view The view for the holder.
         */
        public ViewHolder(@NonNull View view) {
            super(view);

            final ImageView favoriteButton = view.findViewById(R.id.favorite_button);
            final ImageView infoButton = view.findViewById(R.id.info_button);
            final Space leftMarginIncreaser = view.findViewById(R.id.left_margin_increaser);
            final View wearMLItemButton = view.findViewById(R.id.wearml_item_button);

            // The subviews are held weakly; every sync goes through the getters, which may return
            // null.
            this._addressLabel = Utilities.weakWrapObject((TextView)view.findViewById(R.id.address_label));
            this._favoriteButton = Utilities.weakWrapObject(favoriteButton);
            this._infoButton = Utilities.weakWrapObject(infoButton);
            this._leftMarginIncreaser = Utilities.weakWrapObject(leftMarginIncreaser);
            this._nameLabel = Utilities.weakWrapObject((TextView)view.findViewById(R.id.name_label));
            this._wearMLItemButton = Utilities.weakWrapObject(wearMLItemButton);

            // Register for taps
            final WeakReference<ViewHolder> viewHolderRef = new WeakReference<>(this);

            // In forced-favorites mode the star is hidden and the spacer keeps its space
            // (INVISIBLE), so the row keeps its left indent with no favorite toggle.
            if (AppFlavor.get().isCompanySelectionForcedFavoritesModeActive()) {
                favoriteButton.setVisibility(View.GONE);
                leftMarginIncreaser.setVisibility(View.INVISIBLE);
            } else {
                favoriteButton.setOnClickListener((View v) -> {
                    final ViewHolder holder = viewHolderRef.get();
                    if (holder != null) {
                        holder.onFavoriteButtonTapped();
                    }
                });
            }

            infoButton.setOnClickListener((View v) -> {
                final ViewHolder holder = viewHolderRef.get();
                if (holder != null) {
                    holder.onInfoButtonTapped();
                }
            });

            final View.OnClickListener viewTappedListener = (View v) -> {
                final ViewHolder holder = viewHolderRef.get();
                if (holder != null) {
                    holder.onTapped();
                }
            };

            // For WearML, row taps are handled by the dedicated item button.
            if (Smartglasses.IS_WEARML_READY) {
                wearMLItemButton.setVisibility(View.VISIBLE);
                wearMLItemButton.setOnClickListener(viewTappedListener);
            } else {
                view.setOnClickListener(viewTappedListener);
            }

            // Sync the initial state
            syncAddressLabel();
            syncFavoriteButtonState();
            syncInfoButtonState();
            syncNameLabel();
            // Run last so that the voice command labels are built from the index already set.
            updateVoiceCommands();
        }

        /**
         * Syncs the state of the address label.
         */
        private void syncAddressLabel() {
            final String text = getAddress();
            final TextView addressLabel = getAddressLabel();
            Views.setText(addressLabel, text);

            final int visibility = (Strings.isNullOrEmptyString(text) ? View.GONE : View.VISIBLE);
            Views.setViewVisibility(addressLabel, visibility);
        }

        /**
         * Syncs the state of the favorite button.
         */
        private void syncFavoriteButtonState() {
            Views.setImageResource(getFavoriteButton(), (isFavorited()
                    ? R.drawable.general_star_full_yellow
                    : R.drawable.general_star_empty_white));
        }

        /**
         * Syncs the state of the info button.
         */
        private void syncInfoButtonState() {
            // INVISIBLE rather than GONE, so rows with and without info text keep the same layout.
            final int visibility = (Strings.isNullOrEmptyString(getInfoText()) ? View.INVISIBLE : View.VISIBLE);
            Views.setViewVisibility(getInfoButton(), visibility);
        }

        /**
         * Syncs the state of the name label.
         */
        private void syncNameLabel() {
            Views.setText(getNameLabel(), getName());
        }

        /**
         * Internally invoked when the favorite button is tapped.
         */
        private void onFavoriteButtonTapped() {
            final Blocks.BlockWithObject<ViewHolder> block = this.onFavoriteButtonTappedBlock;
            if (block != null) {
                block.execute(this);
            }
        }

        /**
         * Internally invoked when the info button is tapped.
         */
        private void onInfoButtonTapped() {
            final String infoText = getInfoText();
            if (Strings.isNullOrEmptyString(infoText)) {
                return;
            }

            final Context context = this.itemView.getContext();
            final Dialogs.Button button = new Dialogs.Button(context, R.string.general_ok, null);

            DialogManager.presentAlert(getName(), infoText, null, button, null);
        }

        /**
         * Internally invoked when the view is tapped.
         */
        private void onTapped() {
            final Blocks.BlockWithObject<ViewHolder> block = this.onTappedBlock;
            if (block != null) {
                block.execute(this);
            }
        }

        /**
         * Updates the voice commands used for the view if they are supported.
         */
        private void updateVoiceCommands() {
            if (!Smartglasses.IS_WEARML_READY) {
                return;
            }

            final Context context = this.itemView.getContext();
            // Voice commands are numbered from one; for example the row at index 0 is addressed as
            // "<command> 1".
            final int index = getIndex() + 1;
            final Locale locale = Locale.getDefault();

            if (!AppFlavor.get().isCompanySelectionForcedFavoritesModeActive()) {
                WearML.registerVoiceCommand(getFavoriteButton(), String.format(locale, "%s %d",
                                context.getString(R.string.voice_command_company_selection_toggle_favorite), index),
                        WearML.OverlayOrientation.RIGHT);
            }

            WearML.registerVoiceCommand(getInfoButton(), String.format(locale, "%s %d",
                            context.getString(R.string.voice_command_company_selection_show_info), index),
                    WearML.OverlayOrientation.LEFT);

            WearML.registerVoiceCommand(getWearMLItemButton(), String.format(locale, "%s %d",
                    context.getString(R.string.voice_command_company_selection_select_company), index));
        }
    }
}
