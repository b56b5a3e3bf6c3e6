/*
 * Shows a waiting-in-queue screen with a title, a message naming the targeted group or expert, the
 * company name, and a close control. Callers set the company, group, expert, paused state and a
 * weakly held Delegate. Company and pause changes refresh their labels at once only while the
 * fragment is started, and onStart refreshes both labels each time. Closing by button, WearML
 * label or Iristick voice command goes through onCloseButtonRequested. That method tells the
 * delegate to leave the queue, then offers a fallback: a call to the company's first offline
 * phone, or else a chat message to the company.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.AssistanceQueueListsData.Expert;
import com.dorvano.data.AssistanceQueueListsData.Group;
import com.dorvano.data.Company;
import com.dorvano.iristick.Iristick;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CustomerAssistanceQueueFragment extends Fragment {

    private WeakReference<ImageView> _backgroundLogoImageView;
    private WeakReference<ImageButton> _closeButton;
    private WeakReference<TextView> _companyLabel;
    private WeakReference<TextView> _titleLabel;
    private WeakReference<TextView> _textLabel;
    /**
     * Held weakly, so the caller must keep its own strong reference; when the delegate is gone,
     * close requests are ignored.
     */
    private WeakReference<Delegate> _delegate;

    private Company _company;
    private boolean _paused;
    private Group _group;
    private Expert _expert;

    protected ImageView getBackgroundLogoImageView() {
        return Utilities.unwrapObject(_backgroundLogoImageView);
    }

    protected void setBackgroundLogoImageView(ImageView imageView) {
        _backgroundLogoImageView = Utilities.weakWrapObject(imageView);
    }

    protected ImageButton getCloseButton() {
        return Utilities.unwrapObject(_closeButton);
    }

    protected void setCloseButton(ImageButton imageButton) {
        _closeButton = Utilities.weakWrapObject(imageButton);
    }

    protected TextView getCompanyLabel() {
        return Utilities.unwrapObject(_companyLabel);
    }

    protected void setCompanyLabel(TextView textView) {
        _companyLabel = Utilities.weakWrapObject(textView);
    }

    public Company getCompany() {
        return _company;
    }

    /**
     * An equal company returns early. Before the fragment starts, the label is filled later by
     * onStart instead.
     */
    public void setCompany(Company company) {
        if (Utilities.areObjectsEqual(_company, company)) {
            return;
        }
        _company = company;
        if (isFragmentStarted()) {
            updateCompanyLabel();
        }
    }

    public Delegate getDelegate() {
        return Utilities.unwrapObject(_delegate);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = Utilities.weakWrapObject(delegate);
    }

    public Expert getExpert() {
        return _expert;
    }

    /**
     * No refresh here; the new value is only used the next time updateMessageLabels runs, such as
     * on the next onStart or pause change.
     */
    public void setExpert(Expert expert) {
        _expert = expert;
    }

    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        _group = group;
    }

    /**
     * Prefers the group name and falls back to the expert's full name when the group name is null
     * or empty. For example, group "Field Team" gives the targeted text formatted with "FIELD
     * TEAM". When both names are null or empty, the generic queue text is used.
     */
    protected String getMessageText() {
        String groupName = getGroupName();
        if (Strings.isNullOrEmptyString(groupName)) {
            groupName = getExpertName();
        }
        if (Strings.isNullOrEmptyString(groupName)) {
            return getString(R.string.av_queue_text);
        } else {
            return String.format(Locale.getDefault(), getString(R.string.av_queue_targeted_text), groupName.toUpperCase());
        }
    }

    public boolean isPaused() {
        return _paused;
    }

    /**
     * Same pattern as setCompany: repeated values are ignored, and labels refresh at once only
     * while started.
     */
    public void setPaused(boolean paused) {
        if (_paused == paused) {
            return;
        }
        _paused = paused;
        if (isFragmentStarted()) {
            updateMessageLabels();
        }
    }

    protected TextView getTextLabel() {
        return Utilities.unwrapObject(_textLabel);
    }

    protected void setTextLabel(TextView textView) {
        _textLabel = Utilities.weakWrapObject(textView);
    }

    protected TextView getTitleLabel() {
        return Utilities.unwrapObject(_titleLabel);
    }

    protected void setTitleLabel(TextView textView) {
        _titleLabel = Utilities.weakWrapObject(textView);
    }

    public static CustomerAssistanceQueueFragment newInstance() {
        return new CustomerAssistanceQueueFragment();
    }

    @Override
    protected void onPrepareLayout(View rootView, Bundle savedInstanceState) {
        super.onPrepareLayout(rootView, savedInstanceState);
        setBackgroundLogoImageView((ImageView) rootView.findViewById(R.id.background_logo));
        // prepareCloseButton returns its argument, or null when the layout has no close_button, so
        // the stored reference matches what was wired.
        setCloseButton(prepareCloseButton((ImageButton) rootView.findViewById(R.id.close_button)));
        setCompanyLabel((TextView) rootView.findViewById(R.id.company_label));
        setTextLabel((TextView) rootView.findViewById(R.id.message_label));
        setTitleLabel((TextView) rootView.findViewById(R.id.title_label));
    }

    @Override
    protected void onPrepareVoiceCommands(Context context, Iristick.VoiceHandler voiceHandler) {
        super.onPrepareVoiceCommands(context, voiceHandler);

        final WeakReference<CustomerAssistanceQueueFragment> wThis = new WeakReference<>(this);

        // The stop command goes through the same close path as the button and WearML label.
        voiceHandler.registerCommand(context, getString(R.string.voice_command_assistance_stop), () -> Utilities.ifLet(wThis.get(), (that) -> that.onCloseButtonRequested()));
    }

    @Override
    protected void onUpdateLayout(View rootView) {
        super.onUpdateLayout(rootView);

        final Context context = rootView.getContext();

        final LayoutResourcesFactory resourcesFactory = LayoutResourcesFactory.getSharedInstance();

        final Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
        final Integer textColor = LayoutResourcesFactory.Helper.getTextColor(context);

        Views.setImageDrawable(getBackgroundLogoImageView(), resourcesFactory.getBackgroundLogoDark(context));
        Views.setViewBackground(rootView, backgroundColor);
        Views.setTextColor(getCompanyLabel(), textColor);
        Views.setTextColor(getTextLabel(), textColor);
        Views.setTextColor(getTitleLabel(), textColor);
    }

    /**
     * The company name may be null here when no company is set.
     */
    protected void updateCompanyLabel() {
        Views.setText(getCompanyLabel(), getCompanyName());
    }

    protected void updateMessageLabels() {
        // While paused, both labels show fixed pause strings, and the group or expert target is
        // not shown.
        if (isPaused()) {
            Views.setText(getTextLabel(), R.string.av_queue_pause_text);
            Views.setText(getTitleLabel(), R.string.av_queue_pause_title);
        } else {
            Views.setText(getTextLabel(), getMessageText());
            Views.setText(getTitleLabel(), R.string.av_queue_title);
        }
    }

    /**
     * With no delegate nothing happens, not even the exit. Otherwise onExitQueue is always sent
     * first. If the first offline phone is non-empty the delegate is asked to call it; if not, and
     * the company name is non-empty, a chat message is composed for the target name. With no
     * company, only the exit is sent.
     */
    public void onCloseButtonRequested() {
        final Delegate delegate = getDelegate();
        if (delegate == null) {
            return;
        }
        delegate.onExitQueue(this);

        final String offlinePhone = getOfflinePhone();
        if (Strings.isNullOrEmptyString(offlinePhone)) {
            final String companyName = getCompanyName();
            if (!Strings.isNullOrEmptyString(companyName)) {
                // The target name can be null when neither a group nor an expert is set.
                delegate.onComposeChatMessage(this, companyName, getTargetName());
            }
        } else {
            delegate.onCallPhoneNumber(this, offlinePhone);
        }
    }

    protected void onCloseButtonTapped(ImageButton view) {
        onCloseButtonRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_assistance_queue, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes back to the close button each time the fragment resumes, so focus-driven
        // navigation has a starting point.
        Views.requestFocus(getCloseButton());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needed because the setters skip label refreshes while the fragment is not started.
        updateCompanyLabel();
        updateMessageLabels();
    }

    protected String getCompanyName() {
        final Company company = getCompany();
        return (company == null) ? null : company.name;
    }

    protected String getExpertName() {
        final Expert expert = getExpert();
        return (expert == null) ? null : expert.getFullName();
    }

    protected String getGroupName() {
        final Group group = getGroup();
        return (group == null) ? null : group.name;
    }

    protected String getOfflinePhone() {
        final Company company = getCompany();
        return (company == null) ? null : Utilities.getFirstListItem(company.offlinePhones);
    }

    /**
     * This differs from getMessageText: only a null group name falls back to the expert, so a
     * group name of "" is returned as "" and the expert is not used.
     */
    protected String getTargetName() {
        final String groupName = getGroupName();
        if (groupName == null) {
            return getExpertName();
        }
        return groupName;
    }

    protected ImageButton prepareCloseButton(ImageButton closeButton) {
        if (closeButton == null) {
            return null;
        }
        final WeakReference<CustomerAssistanceQueueFragment> wThis = new WeakReference<>(this);
        final View.OnClickListener onClickListener = view -> {
            final CustomerAssistanceQueueFragment that = wThis.get();
            if (that != null) {
                that.onCloseButtonTapped((ImageButton) view);
            }
        };
        Views.setOnViewClickListener(closeButton, onClickListener);
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            // In focusable mode the focused button gets a dark-gray background, with the alpha
            // byte forced to FF by OR-ing 0xFF000000, and returns to transparent when focus
            // leaves.
            final View.OnFocusChangeListener closeButtonOnFocusChangeListener = (view, hasFocus) -> view.setBackgroundColor(hasFocus ? (0xFF000000 | Color.DKGRAY) : Color.TRANSPARENT);
            closeButton.setOnFocusChangeListener(closeButtonOnFocusChangeListener);
        }
        if (Smartglasses.IS_WEARML_READY) {
            String commandStr = getString(R.string.voice_command_assistance_stop);
            WearML.registerVoiceCommand(closeButton, commandStr);
        }
        return closeButton;
    }

    @Override
    protected boolean isIristickVoiceHandlerNeeded() {
        return true;
    }

    /**
     * Callbacks from the close path. onExitQueue always comes first, followed by at most one of
     * the call or chat callbacks.
     */
    public interface Delegate {

        void onCallPhoneNumber(CustomerAssistanceQueueFragment fragment, String phoneNumber);

        void onComposeChatMessage(CustomerAssistanceQueueFragment fragment, String companyName, String expertName);

        void onExitQueue(CustomerAssistanceQueueFragment fragment);
    }
}
