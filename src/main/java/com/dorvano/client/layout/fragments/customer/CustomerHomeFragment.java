/*
 * Drives a customer home screen with three blocks: an account header, a direct-support block (chat
 * and queue buttons, or a company button when no company is set) and a phone-support block showing
 * the customer's session code. It also reports to the listener whether a workflows button should
 * be shown. Company and customer are read from Persistence in onStart and then kept current by two
 * nested observers, which are registered in onStart and removed in onStop and post their work to
 * the UI thread. Changing the company or customer redraws the matching blocks and starts a
 * workflows-count refresh on the CustomerCoreManager, whose completion recomputes the button
 * visibility. A scanned company code is either validated with the server at once or, if the
 * fragment is not started, stored until onStart; the fetched company is then saved as the default
 * in Persistence.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.application.AppSkin;
import com.dorvano.client.application.WearML;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CustomerHomeFragment extends Fragment {
    /**
     * Both callbacks lead to the same recomputation because the workflows total depends on the
     * reconnecting flag as well as on the count. The parameters are ignored and the current values
     * are read from the manager.
     */
    private static class CoreManagerObserver extends BaseObserver<CustomerHomeFragment> implements CustomerCoreManager.Observer {
        public CoreManagerObserver(CustomerHomeFragment object) {
            super(object);
        }

        @Override
        public void onReconnectingChanged(CustomerCoreManager manager, boolean reconnecting) {
            this.updateWorkflowsButtonVisibility();
        }

        @Override
        public void onWorkflowsCountChanged(CustomerCoreManager manager, final int newWorkflowsCount, final int oldWorkflowsCount) {
            this.updateWorkflowsButtonVisibility();
        }

        private void updateWorkflowsButtonVisibility() {
            // The work is posted to the UI thread and skipped unless the fragment is started.
            // Outside that window, onStart recomputes the visibility anyway.
            this.execute(object -> object.runOnUiThread(() -> {
                if (object.isFragmentStarted()) {
                    object.updateWorkflowsButtonVisibility();
                }
            }));
        }
    }

    /**
     * Forwards changes to the default company, the default customer and the offline workflows
     * count.
     */
    private static class PersistenceObserver extends BaseObserver<CustomerHomeFragment> implements Persistence.Observer {
        public PersistenceObserver(CustomerHomeFragment object) {
            super(object);
        }

        @Override
        public void onPersistenceDefaultCompanyChanged(final Lazy<Company> newDefaultCompanyNullable, final Lazy<Company> oldDefaultCompanyNullable) {
            // A null Lazy maps to a null company, which makes the direct-support block fall back
            // to the company button. No started check is needed here because setCompany stores the
            // value and only redraws when started.
            this.execute(object -> object.runOnUiThread(() -> object.setCompany(newDefaultCompanyNullable == null ? null : newDefaultCompanyNullable.get())));
        }

        @Override
        public void onPersistenceDefaultCustomerChanged(final Lazy<Customer> newDefaultCustomerNullable, final Lazy<Customer> oldDefaultCustomerNullable) {
            // setCustomer has no equality check, so each notification redraws the account block
            // and asks for a workflows-count refresh when the fragment is started.
            this.execute(object -> object.runOnUiThread(() -> object.setCustomer(newDefaultCustomerNullable == null ? null : newDefaultCustomerNullable.get())));
        }

        @Override
        public void onPersistenceWorkflowsOfflineCountChanged(int newWorkflowsOfflineCount, int oldWorkflowsOfflineCount) {
            // The offline count is one term of the total in updateWorkflowsButtonVisibility, so
            // any change can flip the button.
            this.execute(object -> object.runOnUiThread(() -> {
                if (object.isFragmentStarted()) {
                    object.updateWorkflowsButtonVisibility();
                }
            }));
        }
    }

    /**
     * Current company; null means none is chosen. It drives the direct-support and phone-support
     * blocks.
     */
    private Company _company;
    /**
     * Current customer; null or a guest shows the guest header instead of the welcome header.
     */
    private Customer _customer;

    /**
     * Last visibility reported to the listener; setWorkflowsButtonVisible uses it to notify only
     * on a change.
     */
    private boolean _workflowsButtonVisible;

    /**
     * Widgets are held weakly and assigned in onPrepareLayout. Every getter reads through the weak
     * reference, so callers must expect null.
     */
    private WeakReference<View> accountContainer;
    private WeakReference<View> accountContainerBottomMargin;

    private WeakReference<ImageView> accountUnknownAvatarImageView;
    private WeakReference<ImageView> accountUnknownDisclosureImageView;

    private WeakReference<ImageView> accountWelcomeAvatarImageView;
    private WeakReference<ImageView> accountWelcomeDisclosureImageView;

    private WeakReference<Button> chatButton;
    private WeakReference<Button> companyButton;

    private WeakReference<View> directSupportContainer;
    private WeakReference<TextView> directSupportTextLabel;
    private WeakReference<TextView> directSupportTitleLabel;
    private WeakReference<TextView> headerUnknownSubtitleLabel;
    private WeakReference<TextView> headerUnknownTitleLabel;
    private WeakReference<View> headerUnknownView;
    private WeakReference<TextView> headerWelcomeTitleLabel;
    private WeakReference<View> headerWelcomeView;
    private WeakReference<View> directSupportSeparator;
    private WeakReference<View> directSupportView;

    private WeakReference<View> phoneSupportContainer;
    private WeakReference<ImageView> phoneSupportImageView;
    private WeakReference<View> phoneSupportImageViewContainer;
    private WeakReference<TextView> phoneSupportTextLabel;
    private WeakReference<TextView> phoneSupportTitleLabel;

    private WeakReference<ViewGroup> phoneSupportSessionCodeContainer;
    private WeakReference<TextView> phoneSupportSessionCodeLabel;
    private WeakReference<ImageView> phoneSupportSessionCodeSharingImageView;

    private WeakReference<Button> queueButton;

    /**
     * Created in onStart and set back to null in onStop, so they exist only while the fragment is
     * started.
     */
    private CoreManagerObserver coreManagerObserver;
    private PersistenceObserver persistenceObserver;

    /**
     * Scanned values that arrive before the fragment starts wait here. onStart consumes them once
     * and clears them.
     */
    private String scannedCompanyCode;
    private String scannedQRCode;

    /*
     * Company
     */
    private Company getCompany() {
        return _company;
    }

    private void setCompany(Company company) {
        // Skips both the redraw and the network refresh when the same company arrives again, for
        // example when the persistence observer reports the value that onStart has just applied.
        if (Utilities.areObjectsEqual(_company, company)) {
            return;
        }

        _company = company;

        // When the fragment is not started, only the field changes. onStart reads Persistence
        // again and draws every block.
        if (this.isFragmentStarted()) {
            // Update layout
            this.updateDirectSupportContainer();
            this.updatePhoneSupportContainer();

            // Refresh workflows count
            this.updateWorkflowsCount();
        }
    }

    /*
     * Customer
     */
    public Customer getCustomer() {
        return _customer;
    }

    public void setCustomer(Customer customer) {
        // There is no equality check here, unlike setCompany, so setting the same customer again
        // still redraws and refreshes.
        _customer = customer;

        if (this.isFragmentStarted()) {
            // Update layout
            this.updateAccountContainer();

            // Refresh workflows count
            this.updateWorkflowsCount();
        }
    }

    /*
     * Widgets
     */
    protected View getAccountContainer() {
        // Every getter/setter pair below follows this pattern: the setter wraps the view weakly
        // and the getter unwraps it.
        return Utilities.unwrapObject(accountContainer);
    }

    protected void setAccountContainer(View view) {
        accountContainer = Utilities.weakWrapObject(view);
    }

    protected View getAccountContainerBottomMargin() {
        return Utilities.unwrapObject(accountContainerBottomMargin);
    }

    protected void setAccountContainerBottomMargin(View view) {
        accountContainerBottomMargin = Utilities.weakWrapObject(view);
    }

    protected ImageView getAccountUnknownAvatarImageView() {
        return Utilities.unwrapObject(accountUnknownAvatarImageView);
    }

    protected void setAccountUnknownAvatarImageView(ImageView imageView) {
        accountUnknownAvatarImageView = Utilities.weakWrapObject(imageView);
    }

    protected ImageView getAccountUnknownDisclosureImageView() {
        return Utilities.unwrapObject(accountUnknownDisclosureImageView);
    }

    protected void setAccountUnknownDisclosureImageView(ImageView imageView) {
        accountUnknownDisclosureImageView = Utilities.weakWrapObject(imageView);
    }

    protected ImageView getAccountWelcomeAvatarImageView() {
        return Utilities.unwrapObject(accountWelcomeAvatarImageView);
    }

    protected void setAccountWelcomeAvatarImageView(ImageView imageView) {
        accountWelcomeAvatarImageView = Utilities.weakWrapObject(imageView);
    }

    protected ImageView getAccountWelcomeDisclosureImageView() {
        return Utilities.unwrapObject(accountWelcomeDisclosureImageView);
    }

    protected void setAccountWelcomeDisclosureImageView(ImageView imageView) {
        accountWelcomeDisclosureImageView = Utilities.weakWrapObject(imageView);
    }

    protected Button getChatButton() {
        return Utilities.unwrapObject(chatButton);
    }

    protected void setChatButton(Button button) {
        chatButton = Utilities.weakWrapObject(button);
    }

    protected Button getCompanyButton() {
        return Utilities.unwrapObject(companyButton);
    }

    protected void setCompanyButton(Button button) {
        companyButton = Utilities.weakWrapObject(button);
    }

    protected View getDirectSupportContainer() {
        return Utilities.unwrapObject(directSupportContainer);
    }

    protected void setDirectSupportContainer(View view) {
        directSupportContainer = Utilities.weakWrapObject(view);
    }

    protected TextView getDirectSupportTextLabel() {
        return Utilities.unwrapObject(directSupportTextLabel);
    }

    protected void setDirectSupportTextLabel(TextView widget) {
        directSupportTextLabel = Utilities.weakWrapObject(widget);
    }

    protected TextView getDirectSupportTitleLabel() {
        return Utilities.unwrapObject(directSupportTitleLabel);
    }

    protected void setDirectSupportTitleLabel(TextView widget) {
        directSupportTitleLabel = Utilities.weakWrapObject(widget);
    }

    protected TextView getHeaderUnknownSubtitleLabel() {
        return Utilities.unwrapObject(headerUnknownSubtitleLabel);
    }

    protected void setHeaderUnknownSubtitleLabel(TextView view) {
        headerUnknownSubtitleLabel = Utilities.weakWrapObject(view);
    }

    protected TextView getHeaderUnknownTitleLabel() {
        return Utilities.unwrapObject(headerUnknownTitleLabel);
    }

    protected void setHeaderUnknownTitleLabel(TextView view) {
        headerUnknownTitleLabel = Utilities.weakWrapObject(view);
    }

    protected View getHeaderUnknownView() {
        return Utilities.unwrapObject(headerUnknownView);
    }

    protected void setHeaderUnknownView(View view) {
        headerUnknownView = Utilities.weakWrapObject(view);
    }

    protected TextView getHeaderWelcomeTitleLabel() {
        return Utilities.unwrapObject(headerWelcomeTitleLabel);
    }

    protected void setHeaderWelcomeTitleLabel(TextView view) {
        headerWelcomeTitleLabel = Utilities.weakWrapObject(view);
    }

    protected View getHeaderWelcomeView() {
        return Utilities.unwrapObject(headerWelcomeView);
    }

    protected void setHeaderWelcomeView(View view) {
        headerWelcomeView = Utilities.weakWrapObject(view);
    }

    protected View getDirectSupportSeparator() {
        return Utilities.unwrapObject(directSupportSeparator);
    }

    protected void setDirectSupportSeparator(View view) {
        directSupportSeparator = Utilities.weakWrapObject(view);
    }

    protected View getDirectSupportView() {
        return Utilities.unwrapObject(directSupportView);
    }

    protected void setDirectSupportView(View view) {
        directSupportView = Utilities.weakWrapObject(view);
    }

    protected View getPhoneSupportContainer() {
        return Utilities.unwrapObject(phoneSupportContainer);
    }

    protected void setPhoneSupportContainer(View view) {
        phoneSupportContainer = Utilities.weakWrapObject(view);
    }

    protected ImageView getPhoneSupportImageView() {
        return Utilities.unwrapObject(phoneSupportImageView);
    }

    protected void setPhoneSupportImageView(ImageView imageView) {
        phoneSupportImageView = Utilities.weakWrapObject(imageView);
    }

    protected View getPhoneSupportImageViewContainer() {
        return Utilities.unwrapObject(phoneSupportImageViewContainer);
    }

    protected void setPhoneSupportImageViewContainer(View view) {
        phoneSupportImageViewContainer = Utilities.weakWrapObject(view);
    }

    protected TextView getPhoneSupportTextLabel() {
        return Utilities.unwrapObject(phoneSupportTextLabel);
    }

    protected void setPhoneSupportTextLabel(TextView widget) {
        phoneSupportTextLabel = Utilities.weakWrapObject(widget);
    }

    protected TextView getPhoneSupportTitleLabel() {
        return Utilities.unwrapObject(phoneSupportTitleLabel);
    }

    protected void setPhoneSupportTitleLabel(TextView widget) {
        phoneSupportTitleLabel = Utilities.weakWrapObject(widget);
    }

    protected ViewGroup getPhoneSupportSessionCodeContainer() {
        return Utilities.unwrapObject(phoneSupportSessionCodeContainer);
    }

    protected void setPhoneSupportSessionCodeContainer(ViewGroup viewGroup) {
        phoneSupportSessionCodeContainer = Utilities.weakWrapObject(viewGroup);
    }

    protected TextView getPhoneSupportSessionCodeLabel() {
        return Utilities.unwrapObject(phoneSupportSessionCodeLabel);
    }

    protected void setPhoneSupportSessionCodeLabel(TextView widget) {
        phoneSupportSessionCodeLabel = Utilities.weakWrapObject(widget);
    }

    protected ImageView getPhoneSupportSessionCodeSharingImageView() {
        return Utilities.unwrapObject(phoneSupportSessionCodeSharingImageView);
    }

    protected void setPhoneSupportSessionCodeSharingImageView(ImageView widget) {
        phoneSupportSessionCodeSharingImageView = Utilities.weakWrapObject(widget);
    }

    protected Button getQueueButton() {
        return Utilities.unwrapObject(queueButton);
    }

    protected void setQueueButton(Button button) {
        queueButton = Utilities.weakWrapObject(button);
    }

    /*
     * WorkflowsButtonVisible
     */
    public boolean isWorkflowsButtonVisible() {
        return _workflowsButtonVisible;
    }

    private void setWorkflowsButtonVisible(boolean workflowsButtonVisible) {
        // Repeated values return early, so the listener hears each transition only once.
        if (_workflowsButtonVisible == workflowsButtonVisible) {
            return;
        }

        _workflowsButtonVisible = workflowsButtonVisible;

        // If no listener is attached when the value flips, the change is recorded but never
        // delivered later. A repeat call with the same value returns early at the check above.
        Utilities.ifLet(this.getListener(), listener -> listener.onHomeWorkflowsButtonVisibilityChanged(workflowsButtonVisible));
    }

    /*
     * Scanned values
     */
    public void setScannedValues(String scannedCompanyCodeNullable, String scannedQRCodeNullable) {
        // When started, the scan is validated at once with updateListener true, so a successful
        // fetch opens the queue. Otherwise both values are stored, replacing any earlier pending
        // scan even with nulls, and onStart handles them.
        if (this.isFragmentStarted()) {
            this.updateDefaultCompany(new Company(scannedCompanyCodeNullable), scannedQRCodeNullable, true);
        } else {
            this.scannedCompanyCode = scannedCompanyCodeNullable;
            this.scannedQRCode = scannedQRCodeNullable;
        }
    }

    /*
     * Workflows Count
     */
    private void updateWorkflowsCount() {
        // The completion holds the fragment only weakly, so a fragment that has been released by
        // the time the result arrives is skipped.
        WeakReference<CustomerHomeFragment> weakThis = new WeakReference<>(this);
        CustomerCoreManager clientCoreManager = CustomerCoreManager.getSharedInstance();

        // The steps run in order: the JWT token is refreshed first, then the count is requested.
        // The token, its error and the exception are not checked, so the count request goes ahead
        // regardless. Only a success block is supplied for the count. The delivered count is not
        // used: the visibility is recomputed from the manager's stored count and the offline
        // count.
        clientCoreManager.updateWorkflowsJWTToken(new Blocks.Completion<>((jwtToken, jwtTokenError, exception) ->
                clientCoreManager.updateWorkflowsCount(new Blocks.Completion<>(
                        // success block
                        (Blocks.SuccessBlock<Integer>) workflowsCount -> Utilities.ifLet(weakThis.get(), fragment ->
                                fragment.runOnUiThread(() -> {
                                    if (fragment.isFragmentStarted()) {
                                        fragment.updateWorkflowsButtonVisibility();
                                    }
                                }))
                ))
        ));
    }

    /*
     * Fragment layout
     */
    @Override
    protected void onPrepareLayout(View layout, Bundle savedInstanceState) {
        // Runs once per layout. It finds the widgets, stores them, sets fixed texts and attaches
        // click listeners. Theme colors and visibility are applied later by onUpdateLayout and
        // onStart.
        super.onPrepareLayout(layout, savedInstanceState);

        // Every click listener goes through this weak reference, so the views do not keep the
        // fragment alive through their listeners.
        WeakReference<CustomerHomeFragment> weakThis = new WeakReference<>(this);

        Button chatButton = layout.findViewById(R.id.btn_chat);
        Button companyButton = layout.findViewById(R.id.btn_company);
        View directSupportContainer = layout.findViewById(R.id.direct_support_container);
        TextView headerUnknownSubtitleLabel = layout.findViewById(R.id.userunknown_textview2);
        TextView headerUnknownTitleLabel = layout.findViewById(R.id.userunknown_textview1);
        View headerUnknownView = layout.findViewById(R.id.home_header_unknown);
        View headerWelcomeView = layout.findViewById(R.id.home_header_welcome);
        View phoneSupportContainer = layout.findViewById(R.id.phone_support_container);
        Button queueButton = layout.findViewById(R.id.btn_queue);

        this.setAccountContainer(layout.findViewById(R.id.account_container));
        this.setAccountContainerBottomMargin(layout.findViewById(R.id.home_account_container_bottom_margin));
        this.setAccountUnknownAvatarImageView(layout.findViewById(R.id.userunknown));
        this.setAccountUnknownDisclosureImageView(layout.findViewById(R.id.userunknown_disclosure));
        this.setAccountWelcomeAvatarImageView(layout.findViewById(R.id.userlogged));
        this.setAccountWelcomeDisclosureImageView(layout.findViewById(R.id.userlogged_disclosure));
        this.setChatButton(chatButton);
        this.setCompanyButton(companyButton);
        this.setDirectSupportContainer(directSupportContainer);
        this.setDirectSupportSeparator(layout.findViewById(R.id.home_direct_support_separator));
        this.setDirectSupportView(layout.findViewById(R.id.home_direct_support_layout));
        this.setHeaderUnknownSubtitleLabel(headerUnknownSubtitleLabel);
        this.setHeaderUnknownTitleLabel(headerUnknownTitleLabel);
        this.setHeaderUnknownView(headerUnknownView);
        this.setHeaderWelcomeTitleLabel(layout.findViewById(R.id.userlogged_textview));
        this.setHeaderWelcomeView(headerWelcomeView);
        this.setPhoneSupportContainer(phoneSupportContainer);
        this.setQueueButton(queueButton);

        // direct support
        if (directSupportContainer != null) {
            // pageTitle and pageText are looked up inside each container, not in the whole layout,
            // because both support blocks use the same ids and a layout-wide search would return
            // the first match.
            TextView titleLabel = directSupportContainer.findViewById(R.id.pageTitle);
            this.setDirectSupportTextLabel(directSupportContainer.findViewById(R.id.pageText));
            this.setDirectSupportTitleLabel(titleLabel);

            Views.setText(titleLabel, R.string.home_direct_support_title);
        }

        // phone support
        if (phoneSupportContainer != null) {
            ViewGroup sessionCodeContainer = phoneSupportContainer.findViewById(R.id.session_code_container);
            ImageView sessionCodeSharingImage = phoneSupportContainer.findViewById(R.id.session_code_image_view);

            this.setPhoneSupportImageView(phoneSupportContainer.findViewById(R.id.homeSilhouette));
            this.setPhoneSupportImageViewContainer(phoneSupportContainer.findViewById(R.id.homeSilhouetteContainer));
            this.setPhoneSupportSessionCodeContainer(sessionCodeContainer);
            this.setPhoneSupportSessionCodeLabel(phoneSupportContainer.findViewById(R.id.session_code));
            this.setPhoneSupportSessionCodeSharingImageView(sessionCodeSharingImage);
            this.setPhoneSupportTextLabel(phoneSupportContainer.findViewById(R.id.pageText));
            this.setPhoneSupportTitleLabel(phoneSupportContainer.findViewById(R.id.pageTitle));

            // On WearML devices the sharing icon is hidden and the session-code container gets no
            // click listener, so the code can be read but not shared.
            if (Smartglasses.IS_WEARML_READY) {
                // Session code sharing is hidden on WearML devices
                sessionCodeSharingImage.setVisibility(View.GONE);
            } else {
                Views.setOnViewClickListener(sessionCodeContainer, view -> Utilities.ifLet(weakThis.get(), CustomerHomeFragment::onSessionCodeSharingButtonTapped));
            }
        }

        Views.setText(headerUnknownSubtitleLabel, R.string.home_account_guest_subtitle);
        Views.setText(headerUnknownTitleLabel, R.string.home_account_guest_title);

        // One listener serves both header variants. Only one of the two is visible at a time, and
        // both open the accounts screen.
        View.OnClickListener accountsButtonTapListener = view -> Utilities.ifLet(weakThis.get(), CustomerHomeFragment::onAccountsButtonTapped);

        Views.setOnViewClickListener(headerUnknownView, accountsButtonTapListener);
        Views.setOnViewClickListener(headerWelcomeView, accountsButtonTapListener);

        Views.setText(chatButton, R.string.home_button_chat);
        Views.setOnViewClickListener(chatButton, view -> Utilities.ifLet(weakThis.get(), CustomerHomeFragment::onChatButtonTapped));
        Views.setText(companyButton, R.string.home_button_company);
        Views.setOnViewClickListener(companyButton, view -> Utilities.ifLet(weakThis.get(), CustomerHomeFragment::onCompanyButtonTapped));
        Views.setText(queueButton, R.string.home_button_queue);
        Views.setOnViewClickListener(queueButton, view -> Utilities.ifLet(weakThis.get(), CustomerHomeFragment::onQueueButtonTapped));

        // The voice commands use the same strings as the button labels, so the spoken phrase
        // matches the text on screen. The header views are left out of the command overlay.
        if (Smartglasses.IS_WEARML_READY) {
            WearML.hideOverlay(headerUnknownView);
            WearML.hideOverlay(headerWelcomeView);

            WearML.registerVoiceCommand(chatButton, this.getString(R.string.home_button_chat));
            WearML.registerVoiceCommand(companyButton, this.getString(R.string.home_button_company));
            WearML.registerVoiceCommand(queueButton, this.getString(R.string.home_button_queue));
        }
    }

    /**
     * Fills in the data before visibility is decided. onUpdateLayout calls only the layout half,
     * because the data does not depend on the theme.
     */
    private void updateAccountContainer() {
        this.updateAccountContainerData();
        this.updateAccountContainerLayout();
    }

    private void updateAccountContainerData() {
        Customer customer = this.getCustomer();

        // The welcome title is only written for a signed-in, non-guest customer. For guests it
        // keeps its old text, but the welcome header is then hidden by
        // updateAccountContainerLayout.
        if ((customer != null) && !customer.isGuest) {
            Views.setText(this.getHeaderWelcomeTitleLabel(), String.format(Locale.getDefault(),
                    getString(R.string.home_account_user_title), customer.getDisplayName()));
        }

        // A missing customer or a missing code becomes an empty string before formatting, so the
        // label is cleared and not left stale.
        Views.setText(this.getPhoneSupportSessionCodeLabel(), AppGlobals.formatNumericID(Utilities.replaceIfNull((customer == null) ?
                null : customer.code, "")));
    }

    private void updateAccountContainerLayout() {
        // With identity sign-up disabled, the whole account block and its bottom margin are
        // hidden, whatever the customer is.
        if (!AppFlavor.get().isIdentitySignUpEnabled()) {
            Views.setViewVisibility(this.getAccountContainer(), View.GONE);
            Views.setViewVisibility(this.getAccountContainerBottomMargin(), View.GONE);
        } else {
            View headerUnknownView = this.getHeaderUnknownView();
            View headerWelcomeView = this.getHeaderWelcomeView();
            Customer customer = this.getCustomer();

            // Example: a guest customer, or none at all, shows the unknown header; a customer with
            // isGuest false shows the welcome header.
            if ((customer != null) && !customer.isGuest) {
                Views.setViewVisibility(headerUnknownView, View.GONE);
                Views.setViewVisibility(headerWelcomeView, View.VISIBLE);
            } else {
                Views.setViewVisibility(headerUnknownView, View.VISIBLE);
                Views.setViewVisibility(headerWelcomeView, View.GONE);
            }
        }
    }

    private void updateDirectSupportContainer() {
        this.updateDirectSupportContainerData();
        this.updateDirectSupportContainerLayout();
    }

    private void updateDirectSupportContainerData() {
        // The custom wording is used when a company is set or an app skin is applied; the generic
        // text is used only when neither is true.
        Views.setText(this.getDirectSupportTextLabel(), ((this.getCompany() != null) ||
                LayoutResourcesFactory.getSharedInstance().isAppSkinApplied()) ? R.string.home_direct_support_text_custom : R.string.home_direct_support_text);
    }

    /**
     * Sets the buttons' visibility, enabled state, voice commands and focus from the company and
     * from the focusable smartglasses mode. Voice commands are kept in step with the visible
     * buttons so that a hidden button cannot be triggered by voice.
     */
    private void updateDirectSupportContainerLayout() {
        Button chatButton = this.getChatButton();
        Button companyButton = this.getCompanyButton();
        Button queueButton = this.getQueueButton();
        View directSupportView = this.getDirectSupportView();
        View directSupportSeparator = this.getDirectSupportSeparator();
        Company company = this.getCompany();

        if (company == null) {
            // In focusable mode with no company, the direct-support block is hidden entirely.
            // Otherwise only the company button is offered, so the user can pick a company first.
            if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
                Views.setViewVisibility(directSupportView, View.GONE);
                Views.setViewVisibility(directSupportSeparator, View.GONE);
            } else {
                Views.setViewVisibility(directSupportView, View.VISIBLE);
                Views.setViewVisibility(directSupportSeparator, View.VISIBLE);
                Views.setViewVisibility(chatButton, View.GONE);
                Views.setViewVisibility(companyButton, View.VISIBLE);
                Views.setViewVisibility(queueButton, View.GONE);

                if (Iristick.isSupportActive()) {
                    this.unregisterButtonVoiceCommand(chatButton);
                    this.unregisterButtonVoiceCommand(queueButton);
                    this.registerButtonVoiceCommand(companyButton, CustomerHomeFragment::onCompanyButtonTapped);
                }

                // Focus goes to the only visible button, which matters for navigation without a
                // touch screen.
                Views.requestFocus(companyButton);
            }
        } else {
            // Once a company is set, the company button is removed, and chat and queue depend on
            // the company's flags.
            Views.setViewVisibility(companyButton, View.GONE);

            if (Iristick.isSupportActive()) {
                this.unregisterButtonVoiceCommand(companyButton);
            }

            // Chat is forced off in focusable mode even if the company allows it. Example: a
            // company that allows chat but not queue, in focusable mode, gives false for both, and
            // the else branch below hides the block.
            boolean chatButtonEnabled = !Smartglasses.IS_FOCUSABLE_MODE_ACTIVE && company.isChatAllowed;
            boolean queueButtonEnabled = company.isQueueAllowed;

            Views.setViewEnabled(chatButton, chatButtonEnabled);
            Views.setViewEnabled(queueButton, queueButtonEnabled);

            if (chatButtonEnabled || queueButtonEnabled) {
                Views.setViewVisibility(directSupportView, View.VISIBLE);
                Views.setViewVisibility(directSupportSeparator, View.VISIBLE);
                // The block can be visible in focusable mode for the queue alone; chat is then
                // hidden, not just disabled.
                Views.setViewVisibility(chatButton, Smartglasses.IS_FOCUSABLE_MODE_ACTIVE ? View.GONE : View.VISIBLE);
                Views.setViewVisibility(queueButton, View.VISIBLE);

                if (Iristick.isSupportActive()) {
                    if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
                        this.unregisterButtonVoiceCommand(chatButton);
                    } else {
                        this.registerButtonVoiceCommand(chatButton, CustomerHomeFragment::onChatButtonTapped);
                    }

                    this.registerButtonVoiceCommand(queueButton, CustomerHomeFragment::onQueueButtonTapped);
                }

                // Focus prefers the queue. Example: a chat-only company outside focusable mode has
                // the queue disabled, so focus goes to chat.
                Views.requestFocus(queueButtonEnabled ? queueButton : chatButton);
            } else {
                // With neither chat nor queue possible, the block and its separator are hidden and
                // both voice commands are dropped.
                Views.setViewVisibility(directSupportView, View.GONE);
                Views.setViewVisibility(directSupportSeparator, View.GONE);

                if (Iristick.isSupportActive()) {
                    this.unregisterButtonVoiceCommand(chatButton);
                    this.unregisterButtonVoiceCommand(queueButton);
                }
            }
        }
    }

    @Override
    protected void onUpdateLayout(View layout) {
        // Applies the layout half of each block and the workflows visibility, then the theme.
        // Colors, button backgrounds and icons all come from LayoutResourcesFactory for the
        // layout's context.
        super.onUpdateLayout(layout);
        this.updateAccountContainerLayout();
        this.updateDirectSupportContainer();
        this.updatePhoneSupportContainer();
        this.updateWorkflowsButtonVisibility();

        Context context = layout.getContext();
        LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();
        Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(context);
        Integer primaryTextColor = LayoutResourcesFactory.Helper.getTextColor(context);
        Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(context);
        // The guest header uses the primary text color when a skin is applied and the title color
        // otherwise. The welcome header always uses the primary color.
        Integer headerTextColor = AppSkin.isApplied() ? primaryTextColor : titleTextColor;
        Button chatButton = this.getChatButton();
        Button companyButton = this.getCompanyButton();
        Button queueButton = this.getQueueButton();

        Views.setViewBackground(layout, backgroundColor);
        Views.setTextColor(this.getDirectSupportTextLabel(), primaryTextColor);
        Views.setTextColor(this.getDirectSupportTitleLabel(), titleTextColor);
        Views.setTextColor(this.getHeaderUnknownSubtitleLabel(), headerTextColor);
        Views.setTextColor(this.getHeaderUnknownTitleLabel(), headerTextColor);
        Views.setTextColor(this.getHeaderWelcomeTitleLabel(), primaryTextColor);
        Views.setTextColor(this.getPhoneSupportSessionCodeLabel(), primaryTextColor);
        Views.setTextColor(this.getPhoneSupportTextLabel(), primaryTextColor);
        Views.setTextColor(this.getPhoneSupportTitleLabel(), titleTextColor);

        Views.setTextColor(chatButton, buttonTextColor);
        // The button background is requested separately for each of the three buttons, not fetched
        // once and shared.
        Views.setViewBackground(chatButton, layoutResourcesFactory.getButtonBackground(context));
        Views.setTextColor(companyButton, buttonTextColor);
        Views.setViewBackground(companyButton, layoutResourcesFactory.getButtonBackground(context));
        Views.setTextColor(queueButton, buttonTextColor);
        Views.setViewBackground(queueButton, layoutResourcesFactory.getButtonBackground(context));

        Views.setImageDrawable(this.getAccountUnknownAvatarImageView(), layoutResourcesFactory.getAvatarOfGuestForCustomerHomeScreen(context));
        Views.setImageDrawable(this.getAccountUnknownDisclosureImageView(), layoutResourcesFactory.getDisclosureIconForCustomerHomeScreen(context));
        Views.setImageDrawable(this.getAccountWelcomeAvatarImageView(), layoutResourcesFactory.getAvatarOfMemberForCustomerHomeScreen(context));
        Views.setImageDrawable(this.getAccountWelcomeDisclosureImageView(), layoutResourcesFactory.getDisclosureIconForCustomerHomeScreen(context));
        Views.setImageDrawable(this.getPhoneSupportImageView(), layoutResourcesFactory.getAvatarForCustomerHomeScreenWithoutButtons(context));
        Views.setImageDrawable(this.getPhoneSupportSessionCodeSharingImageView(), layoutResourcesFactory.getShareIconForCustomerHomeScreen(context));
    }

    private void updatePhoneSupportContainer() {
        this.updatePhoneSupportContainerData();
        this.updatePhoneSupportContainerLayout();
    }

    private void updatePhoneSupportContainerData() {
        Company company = this.getCompany();

        // Uses the same choice as the direct-support text: custom wording when a company is set or
        // a skin is applied.
        Views.setText(this.getPhoneSupportTextLabel(), ((company != null) ||
                LayoutResourcesFactory.getSharedInstance().isAppSkinApplied()) ? R.string.home_phone_support_text_custom : R.string.home_phone_support_text);
        // The title shows the company name. Example: no company, or a company whose name is null,
        // falls back to the generic phone-support title.
        Views.setText(this.getPhoneSupportTitleLabel(), Utilities.replaceIfNull(company == null ?
                null : company.name, this.getString(R.string.home_phone_support_title)));
    }

    private void updatePhoneSupportContainerLayout() {
        // A missing company also hides the silhouette. Example: a company with chat false and
        // queue false gives VISIBLE; no company, or one that allows chat, gives GONE.
        Company company = this.getCompany();

        // The silhouette is shown only when the company allows neither chat nor queue
        Views.setViewVisibility(this.getPhoneSupportImageViewContainer(), (company == null) || company.isChatAllowed ||
                company.isQueueAllowed ? View.GONE : View.VISIBLE);
    }

    private void updateWorkflowsButtonVisibility() {
        CustomerCoreManager clientCoreManager = CustomerCoreManager.getSharedInstance();
        // The online count is left out while the manager is reconnecting. Example: 2 offline and 3
        // online while reconnecting gives 2, so the button is visible; 0 offline while
        // reconnecting gives 0, so it is hidden even if the manager still holds 3.
        int total = Persistence.getWorkflowsOfflineCount() +
                (clientCoreManager.isReconnecting() ? 0 : clientCoreManager.getWorkflowsCount());

        this.setWorkflowsButtonVisible(total > 0);
    }

    private void onAccountsButtonTapped() {
        // Each tap handler below only forwards to the activity listener; with no listener
        // attached, the tap does nothing.
        OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            listener.onHomeAccounts();
        }
    }

    private void onChatButtonTapped() {
        OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            listener.onHomeChat();
        }
    }

    private void onCompanyButtonTapped() {
        OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            listener.onHomeCompany();
        }
    }

    private void onQueueButtonTapped() {
        OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            // A manual queue tap passes no QR code, unlike the scan path in updateDefaultCompany,
            // which passes the scanned one.
            listener.onHomeQueue(null);
        }
    }

    private void onSessionCodeSharingButtonTapped() {
        Customer customer = this.getCustomer();
        // The code is formatted from a possibly null value; a null or empty result stops the
        // share, so nothing is offered when there is no code.
        String code = AppGlobals.formatNumericID(customer == null ? null : customer.code);

        if (Strings.isNullOrEmptyString(code)) {
            return;
        }

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text is built from a format string that takes the app name and the formatted
        // session code.
        shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(
                R.string.home_code_sharing_text_format, this.getString(R.string.app_name), code));
        shareIntent.setType("text/plain");
        // The plain-text share intent is wrapped in a system chooser with no title.
        this.startActivity(Intent.createChooser(shareIntent, null));
    }

    /*
     * Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // setup observers
        this.coreManagerObserver = new CoreManagerObserver(this);
        // Observers are registered before Persistence is read below, so a change that lands after
        // those reads is still delivered.
        CustomerCoreManager.getSharedInstance().addObserver(this.coreManagerObserver);

        this.persistenceObserver = new PersistenceObserver(this);
        Persistence.addObserver(this.persistenceObserver);

        // load data and update widgets
        Company company = Persistence.getDefaultCompany();

        // setCompany returns early when the company is unchanged, so these setters alone may not
        // redraw. That is why the explicit update calls further down always run.
        this.setCompany(company);
        this.setCustomer(Persistence.getDefaultCustomer());

        boolean scan = false;
        String code = this.scannedCompanyCode;
        String qrCode = this.scannedQRCode;

        // A pending scanned code replaces the stored company for validation and marks this start
        // as a scan, so a successful fetch opens the queue. Clearing the fields means a later
        // restart does not run the scan again.
        if (code != null) {
            company = new Company(code);
            this.scannedCompanyCode = null;

            // we scanned something
            scan = true;
        }

        // The QR code is cleared here but still passed on through the local variable. If no
        // company code was scanned, it is sent along with the stored company's code.
        if (qrCode != null) {
            this.scannedQRCode = null;
        }

        // update default company
        this.updateDefaultCompany(company, qrCode, scan);

        this.updateAccountContainer();
        this.updateDirectSupportContainer();
        this.updatePhoneSupportContainer();
        this.updateWorkflowsButtonVisibility();

        // Refresh workflows count
        this.updateWorkflowsCount();
    }

    @Override
    public void onStop() {
        // release observers
        Utilities.ifLet(this.coreManagerObserver, observer -> {
            CustomerCoreManager.getSharedInstance().removeObserver(observer);
            this.coreManagerObserver = null;
        });

        Utilities.ifLet(this.persistenceObserver, observer -> {
            Persistence.removeObserver(observer);
            this.persistenceObserver = null;
        });

        // stop fragment
        super.onStop();
    }

    /**
     * Fetches the company by code, optionally with a QR code, saves the merged result as the
     * default company, and when updateListener is true asks the listener to open the queue.
     */
    private void updateDefaultCompany(Company defaultCompany, String qrCodeNullable, boolean updateListener) {
        // company should be non nullable at this point
        if (defaultCompany == null) {
            return;
        }

        // load company from server to validate and update local persistence
        String companyCode = defaultCompany.code;
        String tag = this.getLogTag();
        // The code and QR code appear in every log line of this attempt, so the fetch, its success
        // and its failure can be matched up.
        String logHeader = String.format(Locale.US, "companyCode = '%s'; qrCode = '%s'", companyCode, qrCodeNullable);

        Logger.logDebug(tag, String.format(Locale.US, "Fetching company info. [%s]", logHeader));
        CustomerCoreManager.getSharedInstance().getNetworkInterface().getCompany(companyCode, qrCodeNullable, new Blocks.Completion<>(
                // success block
                company -> {
                    Logger.logDebug(tag, String.format(Locale.US, "Company info fetched. [%s]", logHeader));

                    // default company for ui
                    Company defaultUpdatedCompany = defaultCompany.copy();

                    defaultUpdatedCompany.isChatAllowed = company.isChatAllowed;
                    defaultUpdatedCompany.code = company.code;
                    defaultUpdatedCompany.name = company.name;
                    defaultUpdatedCompany.offlinePhones = company.offlinePhones;
                    defaultUpdatedCompany.isQueueAllowed = company.isQueueAllowed;
                    defaultUpdatedCompany.isQueueGroupSelectionEnabled = company.isQueueGroupSelectionEnabled;
                    defaultUpdatedCompany.isQueuePINNeeded = company.isQueuePINNeeded;

                    // Persistence reports whether it stored the company; the extra log line
                    // appears only when it did.
                    if (Persistence.updateDefaultCompany(defaultUpdatedCompany)) {
                        Logger.logDebug(tag, String.format(Locale.US, "Default company info updated. [%s]", logHeader));
                    }

                    // Notify the listener to open the queue
                    if (updateListener) {
                        OnActyFragmentsListener listener = this.getListener();
                        if (listener != null) {
                            listener.onHomeQueue(qrCodeNullable);
                        }
                    }
                },
                e -> {
                    Logger.logError(tag, String.format(Locale.US, "Failed to fetch company info. [%s]", logHeader), e);

                    // The error is unwrapped two levels, through the exception's cause and then
                    // that Error's cause, and both levels must be Error instances for the retry
                    // check to apply.
                    Error error = Utilities.filterByType(e.getCause(), Error.class);

                    if (error != null) {
                        error = Utilities.filterByType(error.getCause(), Error.class);

                        // Retry without the QR code
                        if ((error != null) && (error.getCode() == 3) && (qrCodeNullable != null)) {
                            // The retry drops the QR code, so it can happen at most once: on the
                            // second failure qrCodeNullable is null and the condition fails.
                            // updateListener is kept, so a successful retry of a scan still opens
                            // the queue.
                            this.updateDefaultCompany(defaultCompany, null, updateListener);
                        }
                    }
                })
        );
    }

    /*
     * IristickVoiceHandler
     */
    protected void registerButtonVoiceCommand(Button button, Blocks.BlockWithObject<CustomerHomeFragment> selector) {
        // Does nothing without Iristick support or a voice handler. The command is keyed by the
        // button's current label and fires only if the button is enabled at the moment it is
        // spoken, then runs the selector on the fragment through a weak reference.
        if ((button != null) && Iristick.isSupportActive()) {
            Utilities.ifLet(this.getIristickVoiceHandler(), handler -> {
                WeakReference<CustomerHomeFragment> weakThis = new WeakReference<>(this);

                handler.registerCommand(button.getContext(), button.getText().toString(), () -> {
                    if (button.isEnabled()) {
                        Utilities.ifLet(weakThis.get(), selector::execute);
                    }
                });
            });
        }
    }

    /**
     * Unregistering is by label text, so it only matches a registration made while the button
     * showed the same text.
     */
    protected void unregisterButtonVoiceCommand(Button button) {
        if ((button != null) && Iristick.isSupportActive()) {
            Utilities.ifLet(this.getIristickVoiceHandler(), handler -> handler.unregisterCommand(button.getContext(), button.getText().toString()));
        }
    }

    @Override
    protected boolean isIristickVoiceHandlerNeeded() {
        // Always true for this fragment. The voice helpers above still do nothing when
        // getIristickVoiceHandler yields null.
        return true;
    }
}
