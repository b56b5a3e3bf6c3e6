/*
 * Shows an agreement's entries in a RecyclerView with tickable checkboxes and a footer holding
 * accept, refuse and scroll-to-bottom buttons, and reports the user's choice to a weakly held
 * delegate. resetData keeps only the requested entries that belong to the agreement and stores
 * them; onStart pushes the stored entries into the adapter and refreshes every button, while the
 * setters touch the views only once the fragment has started. A scroll listener hides the
 * scroll-to-bottom button when the last row is visible, and while that button shows, the accept
 * and refuse buttons stay hidden. Checkbox callbacks from the adapter tick or untick entries
 * through the Agreement and then re-evaluate which done buttons are enabled.
 */
package com.dorvano.client.layout.fragments.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.databinding.AgreementFragmentBinding;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.agreements.Agreement;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AgreementFragment extends Fragment implements AgreementAdapter.Delegate {
    
    /**
     * The caller's request only; the accept button is actually shown only if this is false and the
     * scroll-to-bottom button is hidden (see updateStateOfDoneButtons).
     */
    private boolean _acceptButtonHidden;
    /**
     * String resource id for the button text; null falls back to R.string.general_agree in
     * updateTitleOfAcceptButton.
     */
    private Integer _acceptButtonTitle;
    private Agreement _agreement;
    /**
     * Held weakly, so the fragment does not keep its delegate reachable.
     */
    private WeakReference<AgreementFragment.Delegate> _delegate;
    /**
     * The entries shown in the list, a subset of the agreement's entries after resetData; empty
     * until resetData is called.
     */
    private List<Agreement.Entry> _entries = new ArrayList<>();
    private boolean _refuseButtonHidden;
    private Integer _refuseButtonTitle;
    /**
     * Starts true, so no scroll button shows until checkLastVisibleRow finds the last row out of
     * view.
     */
    private boolean _scrollToBottomButtonHidden = true;
    
    private AgreementFragmentBinding binding;
    /**
     * Created once and reused for every view the fragment inflates; its delegate is set in
     * onPrepareLayout.
     */
    private final AgreementAdapter adapter = new AgreementAdapter();
    /**
     * Created lazily in onPrepareLayout and removed and cleared in onDestroy.
     */
    private RecyclerView.OnScrollListener scrollListener;
    
    public boolean isAcceptButtonHidden() {
        return _acceptButtonHidden;
    }
    
    public void setAcceptButtonHidden(boolean acceptButtonHidden) {
        if (_acceptButtonHidden == acceptButtonHidden) {
            return;
        }
        
        _acceptButtonHidden = acceptButtonHidden;
        
        // Before onStart only the field changes; onStart reads the stored flags and applies them.
        // updateStateOfScrollButtons runs last so its focus request wins over the one made for the
        // done buttons.
        if (isFragmentStarted()) {
            updateStateOfDoneButtons();
            updateStateOfFooter();
            updateStateOfScrollButtons();
        }
    }
    
    public Integer getAcceptButtonTitle() {
        return _acceptButtonTitle;
    }
    
    public void setAcceptButtonTitle(Integer acceptButtonTitle) {
        if (Utilities.areObjectsEqual(_acceptButtonTitle, acceptButtonTitle)) {
            return;
        }
        
        _acceptButtonTitle = acceptButtonTitle;
        
        if (isFragmentStarted()) {
            updateTitleOfAcceptButton();
        }
    }
    
    public Agreement getAgreement() {
        return _agreement;
    }
    
    public AgreementFragment.Delegate getDelegate() {
        return Utilities.unwrapObject(_delegate);
    }
    
    public void setDelegate(AgreementFragment.Delegate delegate) {
        _delegate = Utilities.weakWrapObject(delegate);
    }
    
    public List<Agreement.Entry> getEntries() {
        return _entries;
    }
    
    public boolean isRefuseButtonHidden() {
        return _refuseButtonHidden;
    }
    
    public void setRefuseButtonHidden(boolean refuseButtonHidden) {
        if (_refuseButtonHidden == refuseButtonHidden) {
            return;
        }
        
        _refuseButtonHidden = refuseButtonHidden;
        
        if (isFragmentStarted()) {
            updateStateOfDoneButtons();
            updateStateOfFooter();
            updateStateOfScrollButtons();
        }
    }
    
    public Integer getRefuseButtonTitle() {
        return _refuseButtonTitle;
    }
    
    public void setRefuseButtonTitle(Integer refuseButtonTitle) {
        if (Utilities.areObjectsEqual(_refuseButtonTitle, refuseButtonTitle)) {
            return;
        }
        
        _refuseButtonTitle = refuseButtonTitle;
        
        if (isFragmentStarted()) {
            updateTitleOfRefuseButton();
        }
    }
    
    public boolean isScrollToBottomButtonHidden() {
        return _scrollToBottomButtonHidden;
    }
    
    /**
     * Called from checkLastVisibleRow on every scroll event; the early return limits the view
     * updates to the moments when the at-bottom state flips.
     */
    public void setScrollToBottomButtonHidden(boolean scrollToBottomButtonHidden) {
        if (_scrollToBottomButtonHidden == scrollToBottomButtonHidden) {
            return;
        }
        
        _scrollToBottomButtonHidden = scrollToBottomButtonHidden;
        
        if (isFragmentStarted()) {
            updateStateOfDoneButtons();
            updateStateOfFooter();
            updateStateOfScrollButtons();
        }
    }
    
    /**
     * The title lives in the adapter, not in this fragment.
     */
    public String getTitle() {
        return adapter.getTitle();
    }
    
    public void setTitle(String title) {
        adapter.setTitle(title);
    }
    
    public AgreementFragment() {
    }
    
    /**
     * Shows every entry of the agreement.
     */
    public void resetData(Agreement agreement) {
        resetData(agreement.entries, agreement);
    }
    
    /**
     * Keeps the order of entries but drops any entry not inside agreement.entries, e.g. entries
     * [A, X] with agreement entries [A, B] gives [A]. Duplicates in entries that pass the check
     * are all kept.
     */
    public void resetData(List<Agreement.Entry> entries, Agreement agreement) {
        List<Agreement.Entry> allEntries = agreement.entries;
        List<Agreement.Entry> displayedEntries = new ArrayList<>();
        
        for (Agreement.Entry entry : entries) {
            if (Agreement.isEntryInsideList(entry, allEntries)) {
                displayedEntries.add(entry);
            }
        }
        
        // auto-tick the entries
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            // In focusable mode every displayed entry and its sub-entries are ticked before
            // storing, so resetData changes the agreement's ticked state as a side effect.
            for (Agreement.Entry entry : displayedEntries) {
                agreement.tickEntryRecursively(entry);
            }
        }
        
        _agreement = agreement;
        _entries = displayedEntries;
        
        // Only the list and done buttons are refreshed here; when not started, onStart loads
        // _entries later.
        if (isFragmentStarted()) {
            adapter.resetData(displayedEntries);
            
            // New data always starts scrolled to the top.
            adapter.scrollToTop(Objects.requireNonNull(binding).listView);
            
            updateStateOfDoneButtons();
        }
    }
    
    // MARK: UI interaction
    
    private void checkLastVisibleRow() {
        LinearLayoutManager layoutManager = Utilities.filterByType(Objects.requireNonNull(binding)
                .listView
                .getLayoutManager(),
                
                LinearLayoutManager.class);
        boolean atBottom;
        
        // Without a LinearLayoutManager the list is treated as being at the bottom, which hides
        // the scroll button.
        if (layoutManager == null) {
            atBottom = true;
        } else {
            // With 10 items, a last visible position of 9 counts as the bottom, while 6 does not.
            // An empty list gives -1 == -1, since RecyclerView reports NO_POSITION (-1) when no
            // item is laid out, so the button hides.
            atBottom = (layoutManager.findLastVisibleItemPosition() == (layoutManager.getItemCount() - 1));
        }
        
        // Going through the setter also refreshes the done buttons and footer when the state
        // flips.
        setScrollToBottomButtonHidden(atBottom);
    }
    
    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);
        
        AgreementFragmentBinding binding = Objects.requireNonNull(this.binding);
        AgreementAdapter adapter = this.adapter;
        
        adapter.setDelegate(this);
        
        // The listeners capture only a weak reference, so the views holding them do not keep the
        // fragment reachable.
        WeakReference<AgreementFragment> weakThis = new WeakReference<>(this);
        RecyclerView.OnScrollListener scrollListener = this.scrollListener;
        
        // An existing listener is reused rather than rebuilt.
        if (scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int deltaX, int deltaY) {
                    super.onScrolled(view, deltaX, deltaY);
                    
                    Utilities.unwrapObjectAndExecuteBlock(weakThis,
                            (AgreementFragment this_) -> this_.checkLastVisibleRow());
                }
            };
            
            this.scrollListener = scrollListener;
        }
        
        // setup list view
        
        RecyclerView listView = binding.listView;
        
        listView.setAdapter(adapter);
        // checkLastVisibleRow relies on this being a LinearLayoutManager.
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        
        // observe user scrolling
        listView.addOnScrollListener(scrollListener);
        
        // setup buttons
        
        Button acceptButton = binding.acceptButton;
        
        // Taps are forwarded only while the fragment is still reachable through weakThis.
        acceptButton.setOnClickListener((View view_) ->
                Utilities.unwrapObjectAndExecuteBlock(weakThis,
                        (AgreementFragment this_) -> this_.onAcceptButtonTapped((Button) view_)));
        
        Button refuseButton = binding.refuseButton;
        
        refuseButton.setOnClickListener((View view_) ->
                Utilities.unwrapObjectAndExecuteBlock(weakThis,
                        (AgreementFragment this_) -> this_.onRefuseButtonTapped((Button) view_)));
        
        ImageButton scrollToBottomButton = binding.scrollToBottomButton;
        
        scrollToBottomButton.setOnClickListener((View view_) -> Utilities.unwrapObjectAndExecuteBlock(weakThis,
                (AgreementFragment this_) -> this_.onScrollToBottomButtonTapped(
                        (ImageButton) view_)));
        
        // Focusable buttons let the requestFocus calls in the update methods move focus between
        // them.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            acceptButton.setFocusable(true);
            acceptButton.setFocusableInTouchMode(true);
            refuseButton.setFocusable(true);
            refuseButton.setFocusableInTouchMode(true);
            scrollToBottomButton.setFocusable(true);
            scrollToBottomButton.setFocusableInTouchMode(true);
        }
        
        // The voice commands use the same strings as the default button titles.
        if (Smartglasses.IS_WEARML_READY) {
            WearML.registerVoiceCommand(acceptButton, getString(R.string.general_agree));
            WearML.registerVoiceCommand(refuseButton, getString(R.string.general_disagree));
        }
    }
    
    @Override
    protected void onUpdateLayout(View view) {
        super.onUpdateLayout(view);
        
        // Applies theme colors, backgrounds and icons from LayoutResourcesFactory.Helper to the
        // root view, the buttons and the list.
        AgreementFragmentBinding binding = Objects.requireNonNull(this.binding);
        Context context = view.getContext();
        Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(context);
        
        Views.setViewBackground(view, backgroundColor);
        
        Button acceptButton = binding.acceptButton;
        
        Views.setTextColor(acceptButton, buttonTextColor);
        Views.setViewBackground(acceptButton, LayoutResourcesFactory.Helper.getButtonBackground(context));
        
        Button refuseButton = binding.refuseButton;
        
        Views.setTextColor(refuseButton, buttonTextColor);
        Views.setViewBackground(refuseButton, LayoutResourcesFactory.Helper.getButtonBackground(context));
        
        ImageButton scrollToBottomButton = binding.scrollToBottomButton;
        
        Views.setImageDrawable(scrollToBottomButton, LayoutResourcesFactory.Helper.getButtonArrowDownIcon(context));
        Views.setViewBackground(scrollToBottomButton, LayoutResourcesFactory.Helper.getButtonBackground(context));
        
        // setVerticalScrollbarThumbDrawable exists only from API 29 (Q); a null title color passes
        // a null drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RecyclerView listView = binding.listView;
            Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(context);
            Drawable scrollbarThumb = ((titleTextColor == null)
                                       ? null
                                       : new ColorDrawable(titleTextColor));
            
            listView.setVerticalScrollbarThumbDrawable(scrollbarThumb);
        }
        
        // Lets the adapter apply the theme to its rows.
        this.adapter.onUpdateLayout(binding.listView);
    }
    
    private void updateStateOfDoneButtons() {
        AgreementFragmentBinding binding = Objects.requireNonNull(this.binding);
        // A done button shows only when the scroll button is hidden and its own flag is false. For
        // example, while the user is above the last row, both buttons are hidden and the container
        // is GONE whatever the flags say.
        boolean isAcceptButtonHidden = !(isScrollToBottomButtonHidden() && !isAcceptButtonHidden());
        boolean isRefuseButtonHidden = !(isScrollToBottomButtonHidden() && !isRefuseButtonHidden());
        Button acceptButton = binding.acceptButton;
        Button refuseButton = binding.refuseButton;
        
        if (!isAcceptButtonHidden || !isRefuseButtonHidden) {
            binding.doneButtonsContainer.setVisibility(View.VISIBLE);
            
            acceptButton.setVisibility(isAcceptButtonHidden ? View.GONE : View.VISIBLE);
            refuseButton.setVisibility(isRefuseButtonHidden ? View.GONE : View.VISIBLE);
            
            Agreement agreement = getAgreement();
            
            // Without an agreement the visible buttons are shown but disabled.
            if (agreement == null) {
                acceptButton.setEnabled(false);
                refuseButton.setEnabled(false);
            } else {
                // Visible buttons are enabled only as far as the agreement reports itself
                // acceptable or refusable.
                acceptButton.setEnabled(!isAcceptButtonHidden && agreement.isAcceptable());
                refuseButton.setEnabled(!isRefuseButtonHidden && agreement.isRefusable());
            }
            
            // Focus prefers refuse over accept.
            if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
                if (refuseButton.isEnabled()) {
                    refuseButton.requestFocus();
                } else if (acceptButton.isEnabled()) {
                    acceptButton.requestFocus();
                }
            }
        } else {
            // With both buttons hidden, they are also disabled.
            binding.doneButtonsContainer.setVisibility(View.GONE);
            acceptButton.setEnabled(false);
            refuseButton.setEnabled(false);
        }
    }
    
    private void updateStateOfFooter() {
        // The footer hides only when all three buttons are hidden, so it stays visible while the
        // scroll button shows even though the done container is GONE.
        Objects.requireNonNull(binding).footer.setVisibility(
                (isAcceptButtonHidden() && isRefuseButtonHidden() &&
                        isScrollToBottomButtonHidden())
                ? View.GONE : View.VISIBLE);
    }
    
    private void updateStateOfScrollButtons() {
        boolean isButtonHidden = isScrollToBottomButtonHidden();
        ImageButton scrollToBottomButton = Objects.requireNonNull(binding).scrollToBottomButton;
        
        // Enabled state mirrors visibility.
        scrollToBottomButton.setEnabled(!isButtonHidden);
        scrollToBottomButton.setVisibility(isButtonHidden ? View.GONE : View.VISIBLE);
        
        // A newly shown scroll button takes focus in focusable mode.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE && !isButtonHidden) {
            scrollToBottomButton.requestFocus();
        }
    }
    
    private void updateTitleOfAcceptButton() {
        // A null title falls back to the default agree string.
        Objects.requireNonNull(binding).acceptButton.setText(
                Utilities.replaceIfNull(getAcceptButtonTitle(), Integer.valueOf(R.string.general_agree)).intValue());
    }
    
    private void updateTitleOfRefuseButton() {
        Objects.requireNonNull(binding).refuseButton.setText(
                Utilities.replaceIfNull(getRefuseButtonTitle(), Integer.valueOf(R.string.general_disagree)).intValue());
    }
    
    private void onAcceptButtonTapped(Button button) {
        // Inside the lambda, this is the fragment, passed to the delegate.
        Utilities.unwrapObjectAndExecuteBlock(_delegate, (AgreementFragment.Delegate this_) -> this_.onAccept(this));
    }
    
    private void onRefuseButtonTapped(Button button) {
        Utilities.unwrapObjectAndExecuteBlock(_delegate, (AgreementFragment.Delegate this_) -> this_.onRefuse(this));
    }
    
    private void onScrollToBottomButtonTapped(ImageButton button) {
        // Once the last row becomes visible, the scroll listener hides this button through
        // checkLastVisibleRow.
        adapter.scrollToBottom(Objects.requireNonNull(binding).listView);
    }
    
    // MARK: Fragment overrides
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every method that calls requireNonNull(binding) must run after this assignment.
        binding = DataBindingUtil.inflate(inflater, R.layout.agreement_fragment, container, false);
        
        return binding.getRoot();
    }
    
    @Override
    public void onDestroy() {
        // Clearing the field makes the next onPrepareLayout build a fresh listener.
        RecyclerView.OnScrollListener scrollListener = this.scrollListener;
        
        if (scrollListener != null) {
            AgreementFragmentBinding binding = this.binding;
            
            if (binding != null) {
                binding.listView.removeOnScrollListener(scrollListener);
            }
            
            this.scrollListener = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
    
        super.onStart();
        
        AgreementAdapter adapter = this.adapter;
        
        // Loads the entries stored by resetData, including those set before the fragment started.
        adapter.resetData(getEntries());
        adapter.scrollToTop(Objects.requireNonNull(binding).listView);
        
        // Done buttons first, then footer and scroll button, so the scroll button's focus request
        // comes last.
        updateStateOfDoneButtons();
        updateStateOfFooter();
        updateStateOfScrollButtons();
        updateTitleOfAcceptButton();
        updateTitleOfRefuseButton();
    }
    
    // MARK: Interface conformances
    
    // MARK: AgreementAdapterDelegate
    
    @Override
    public boolean isCheckboxTicked(AgreementAdapter adapter, Agreement.Entry displayedEntry) {
        // Shows unticked when no agreement is set.
        Agreement agreement = getAgreement();
        
        return ((agreement != null) &&
                agreement.isEntryTicked(displayedEntry));
    }
    
    @Override
    public void onTapOnLink(AgreementAdapter adapter, String url) {
        // The link URL from the adapter is passed through to the delegate unchanged.
        Utilities.unwrapObjectAndExecuteBlock(_delegate, (AgreementFragment.Delegate this_) -> this_.onTapOnLink(this, url));
    }
    
    @Override
    public void onTickedCheckbox(AgreementAdapter adapter, Agreement.Entry displayedEntry) {
        Agreement agreement = getAgreement();
        
        // Taps before resetData are ignored, and the list is not reloaded.
        if (agreement == null) {
            return;
        }
        
        // Sub-entries are ticked first, so the ancestor check that follows sees them as ticked.
        agreement.tickEntryRecursively(displayedEntry);
        agreement.tickAncestorsOfEntryIfAllSubEntriesAreTicked(displayedEntry);
        // Rows of the sub-entries and ancestors show the cascaded ticks.
        adapter.reloadData();
        // Ticking may change whether the agreement is acceptable or refusable.
        updateStateOfDoneButtons();
    }
    
    @Override
    public void onUntickedCheckbox(AgreementAdapter adapter, Agreement.Entry displayedEntry) {
        Agreement agreement = getAgreement();
        
        if (agreement == null) {
            return;
        }
        
        // Unticks the entry and its sub-entries, then its ancestors, before reloading the rows.
        agreement.untickEntryRecursively(displayedEntry);
        agreement.untickAncestorsOfEntry(displayedEntry);
        adapter.reloadData();
        updateStateOfDoneButtons();
    }
    
    // MARK: Delegate
    
    public interface Delegate {
        
        /**
         * Called when the accept button is tapped.
         */
        void onAccept(AgreementFragment fragment);
        
        /**
         * Called when the refuse button is tapped.
         */
        void onRefuse(AgreementFragment fragment);
        
        /**
         * Called with the URL of a link tapped inside an entry.
         */
        void onTapOnLink(AgreementFragment fragment, String url);
    }
}
