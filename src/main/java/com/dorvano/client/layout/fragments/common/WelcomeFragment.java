/*
 * Shows the welcome screen with a logo and a progress message. onPrepareLayout finds the logo and
 * message views and keeps them only through weak references, while the message text itself lives
 * in a field. setMessage updates the label at once if the fragment is started, and onStart copies
 * in any text set before that. Every onResume calls the listener's onWelcomeReady.
 */
package com.dorvano.client.layout.fragments.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/** Displayed to intro the application. **/
public class WelcomeFragment extends Fragment
{
    /**
     * Held weakly so the fragment does not keep the view alive on its own; the getter and setter
     * wrap and unwrap it through Utilities.
     */
    private WeakReference<ImageView> _backgroundLogoImageView;
    private ImageView getBackgroundLogoImageView() { return Utilities.unwrapObject(_backgroundLogoImageView); }
    private void setBackgroundLogoImageView(ImageView view) { _backgroundLogoImageView = Utilities.weakWrapObject(view); }

    private String _message;
    public String getMessage() { return _message; }
    public void setMessage(String message)
    {
        // A message equal to the current one, as judged by Utilities.areObjectsEqual, leaves the
        // label untouched.
        if (Utilities.areObjectsEqual(_message, message)) return;

        _message = message;

        if (isFragmentStarted()) synchronizeMessageLabel();
    }

    private WeakReference<TextView> _messageLabel;
    private TextView getMessageLabel() { return Utilities.unwrapObject(_messageLabel); }
    private void setMessageLabel(TextView view) { _messageLabel = Utilities.weakWrapObject(view); }


    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        super.onPrepareLayout(view, savedInstanceState);

        // Get views.
        setBackgroundLogoImageView((ImageView) view.findViewById(R.id.background_logo));
        // The message goes into the layout's progress text view.
        setMessageLabel((TextView) view.findViewById(R.id.tv_progress_text));
    }

    @Override
    protected void onUpdateLayout(View view)
    {
        super.onUpdateLayout(view);

        Context context = view.getContext();
        // Uses the dark logo variant, unlike the settings screen, which uses the light one.
        LayoutResourcesFactory resources = LayoutResourcesFactory.getSharedInstance();

        // set icon in layout
        Views.setImageDrawable(getBackgroundLogoImageView(), resources.getBackgroundLogoDark(context));

        final Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);

        // set color in layout
        Views.setViewBackground(view, backgroundColor);
    }

    /**
     * Copies the stored field into the label; called by setMessage after start and by onStart.
     */
    protected void synchronizeMessageLabel()
    {
        Views.setText(getMessageLabel(), getMessage());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onResume()
    {
        // Runs on every resume, not only the first, so the listener can receive onWelcomeReady
        // more than once.
        super.onResume();

        // notify listener when welcome fragment is ready
        this.getListener().onWelcomeReady();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Shows any message set before the fragment started, because setMessage leaves the label
        // alone until then.
        synchronizeMessageLabel();
    }
}
