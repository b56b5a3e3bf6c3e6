/*
 * Keeps three settings (an ARCore flag, a privacy flag and a server host) in fields and mirrors
 * them into the settings layout. Each setter ignores a value equal to the current one and
 * refreshes its own controls only once the fragment is started, so onStart pushes all three values
 * into the views to cover changes made earlier. The layout's buttons call those same setters. The
 * save button reads the host text field, normalizes it through setServerHost and then calls the
 * listener's onSettingsSave. Colors and backgrounds are applied in onUpdateLayout, and the ARCore
 * controls are hidden once the view is created.
 */
package com.dorvano.client.layout.fragments.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.databinding.DataBindingUtil;

import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.databinding.FragmentSettingsBinding;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/** Displays the application's settings. **/
public class SettingsFragment extends Fragment
{
    /**
     * Created in onCreateView; every view access below goes through it with Utilities.ifLet.
     */
    private FragmentSettingsBinding binding;
    /**
     * Both flags start as true and the host as an empty string, and these are what the controls
     * show on the first start if no setter ran before.
     */
    private boolean _arcoreEnabled = true;
    private boolean _privacyAllowed = true;
    private String _serverHost = "";


    public boolean isARCoreEnabled() { return _arcoreEnabled; }

    public void setARCoreEnabled(boolean enabled)
    {
        // An unchanged value returns early, so the pair of buttons is not redrawn.
        if (_arcoreEnabled == enabled) return;

        _arcoreEnabled = enabled;

        // Before start the controls are not touched; onStart applies the stored value later.
        if (isFragmentStarted()) updateARCoreField();
    }

    public boolean isPrivacyAllowed() { return _privacyAllowed; }

    public void setPrivacyAllowed(boolean allowed)
    {
        if (_privacyAllowed == allowed) return;

        _privacyAllowed = allowed;

        if (isFragmentStarted()) updatePrivacyField();
    }

    public String getServerHost() { return _serverHost; }

    public void setServerHost(String host)
    {
        // A null host is stored as an empty string, so after this setter getServerHost does not
        // return null.
        if (host == null) host = "";

        String scheme = "://";
        int index = host.indexOf(scheme);
        if (index > -1)
        {
            host = host.substring(index + scheme.length());
        }

        if (_serverHost.equals(host)) return;

        _serverHost = host;

        // Writes the normalized value back into the text field, so it replaces what the user typed
        // with the scheme-less form.
        if (isFragmentStarted()) updateServerField();
    }

    @Override
    protected  void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        super.onPrepareLayout(view, savedInstanceState);

        // The title label is built by inserting the app name into the options_server_host_title
        // format string.
        Utilities.ifLet(binding, binding -> {
            // load strings from resource
            binding.serverHostLabel.setText(String.format(getString(R.string.options_server_host_title), getString(R.string.app_name)));

            // Click listeners capture only a weak reference, so they do not keep the fragment
            // alive; once it has been collected, a click does nothing.
            WeakReference<SettingsFragment> weakReference = new WeakReference<SettingsFragment>(this);

            // Each button calls its pair's setter, which redraws both buttons of that pair, so one
            // is checked and the other is not.
            Views.setOnViewClickListener(binding.arcoreDisabledButton, v -> Utilities.ifLet(weakReference.get(), f -> f.setARCoreEnabled(false)));
            Views.setOnViewClickListener(binding.arcoreEnabledButton, v -> Utilities.ifLet(weakReference.get(), f -> f.setARCoreEnabled(true)));
            Views.setOnViewClickListener(binding.privacyAllowedButton, v -> Utilities.ifLet(weakReference.get(), f -> f.setPrivacyAllowed(true)));
            Views.setOnViewClickListener(binding.privacyDeniedButton, v -> Utilities.ifLet(weakReference.get(), f -> f.setPrivacyAllowed(false)));
            // The clicked view is the save button itself, which is why the cast to Button holds.
            Views.setOnViewClickListener(binding.saveButton, v -> Utilities.ifLet(weakReference.get(), f -> f.onSaveButtonTapped((Button) v)));
        });
    }

    @Override
    protected void onUpdateLayout(View view)
    {
        super.onUpdateLayout(view);

        Context context = view.getContext();
        LayoutResourcesFactory resources = LayoutResourcesFactory.getSharedInstance();

        // retrieve colors which are used in this fragment
        final Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
        final Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(context);
        final Integer textColor = LayoutResourcesFactory.Helper.getTextColor(context);
        final Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(context);

        // set color in layout
        Views.setViewBackground(view, backgroundColor);

        Utilities.ifLet(binding, binding -> {
            Views.setImageDrawable(binding.backgroundLogo, resources.getBackgroundLogoLight(context));

            Views.setTextColor(binding.arcoreLabel, textColor);
            Views.setTextColor(binding.privacyLabel, textColor);
            Views.setTextColor(binding.serverHostLabel, textColor);
            Views.setTextColor(binding.titleLabel, titleTextColor);

            Views.setTextColor(binding.arcoreDisabledButton, buttonTextColor);
            // The two buttons of each pair get mirrored flags: (false, true) for the disabled and
            // denied buttons, and (true, false) for the enabled and allowed ones.
            Views.setViewBackground(binding.arcoreDisabledButton, resources.getSegmentedButtonBackground(context, false, true));
            Views.setTextColor(binding.arcoreEnabledButton, buttonTextColor);
            Views.setViewBackground(binding.arcoreEnabledButton, resources.getSegmentedButtonBackground(context, true, false));

            Views.setTextColor(binding.privacyAllowedButton, buttonTextColor);
            Views.setViewBackground(binding.privacyAllowedButton, resources.getSegmentedButtonBackground(context, true, false));
            Views.setTextColor(binding.privacyDeniedButton, buttonTextColor);
            Views.setViewBackground(binding.privacyDeniedButton, resources.getSegmentedButtonBackground(context, false, true));

            Views.setTextColor(binding.saveButton, buttonTextColor);
            Views.setViewBackground(binding.saveButton, resources.getButtonBackground(context));
        });
    }

    @Override
    protected void setVisibilityBottomNavigation(boolean expertMode)
    {
        // The expertMode argument is not read; the persisted flag decides, and the base method is
        // called with false only while expert mode is active, otherwise nothing changes.
        if (Persistence.isExpertModeActive()){
            super.setVisibilityBottomNavigation(false);
        }
    }

    private void updateARCoreField()
    {
        // Takes the fragment's current root view and hands it to the overload below.
        Utilities.ifLet(getView(), (Utilities.IfLetBlock<View>) v -> updateARCoreField(v));
    }

    private void updateARCoreField(View view)
    {
        Context context = view.getContext();

        // retrieve colors which are used in this fragment
        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(context);
        // The unselected button is drawn in gray and the selected one in the normal button text
        // color.
        Integer inactiveTextColor = AppResources.getColor(context, R.color.gray);

        Utilities.ifLet(binding, binding -> {
            boolean arcore = isARCoreEnabled();

            // The two buttons always get opposite states: with arcore true, the enabled button is
            // checked in the button color and the disabled one is unchecked in gray; with false,
            // they swap.
            Views.setChecked(binding.arcoreEnabledButton, arcore);
            Views.setTextColor(binding.arcoreEnabledButton, arcore ? buttonTextColor : inactiveTextColor);

            Views.setChecked(binding.arcoreDisabledButton, !arcore);
            Views.setTextColor(binding.arcoreDisabledButton, arcore ? inactiveTextColor : buttonTextColor);
        });
    }

    protected void updatePrivacyField()
    {
        // Same pattern as updateARCoreField: forwards the current root view to the overload below.
        Utilities.ifLet(getView(), (Utilities.IfLetBlock<View>) v -> updatePrivacyField(v));
    }

    protected void updatePrivacyField(View view)
    {
        Context context = view.getContext();

        // retrieve colors which are used in this fragment
        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(context);
        Integer inactiveTextColor = AppResources.getColor(context, R.color.gray);

        Utilities.ifLet(binding, binding -> {
            boolean privacy = isPrivacyAllowed();

            // With privacy true, the allowed button is checked in the button color and the denied
            // one is unchecked in gray; with false, the states swap.
            Views.setChecked(binding.privacyAllowedButton, privacy);
            Views.setTextColor(binding.privacyAllowedButton, privacy ? buttonTextColor : inactiveTextColor);

            Views.setChecked(binding.privacyDeniedButton, !privacy);
            Views.setTextColor(binding.privacyDeniedButton, privacy ? inactiveTextColor : buttonTextColor);
        });
    }

    protected void updateServerField()
    {
        // Unlike the two toggle updates, this writes through the binding directly without going
        // through getView.
        Utilities.ifLet(binding, binding -> Views.setText(binding.serverHostField, getServerHost()));
    }

    private void onSaveButtonTapped(Button button)
    {
        Utilities.ifLet(binding, binding -> {
            String host = binding.serverHostField.getText().toString().trim();
            setServerHost(host);

            // The listener is notified on every tap, even when the host was unchanged and nothing
            // new was stored.
            getListener().onSettingsSave();
        });
    }


    // ==============================================
    // Fragment
    // ==============================================


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the binding is kept in the field that all
        // other methods use.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false);
        return binding.getRoot();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The setters skip view updates until the fragment is started, so the stored values are
        // pushed into the controls here on each start.
        updateARCoreField();
        updatePrivacyField();
        updateServerField();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // the ARCore option is always hidden
        Utilities.ifLet(binding, binding -> {
            // Only the controls are hidden; the ARCore flag is still stored and can still be
            // changed through setARCoreEnabled.
            Views.setViewVisibility(binding.arcoreButtons, View.GONE);
            Views.setViewVisibility(binding.arcoreLabel, View.GONE);
        });
    }
}
