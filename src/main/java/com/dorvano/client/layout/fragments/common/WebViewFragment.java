/*
 * Shows a web page in a WebView, taking its URL from the fragment arguments that newInstance fills
 * in. The URL is read in onCreate and loaded in onResume, so the page is loaded again every time
 * the fragment resumes. A WebViewClient attached in onPrepareLayout turns load errors into short
 * toasts, and onDestroy removes that client again. The background color comes from the shared
 * layout resources.
 */
package com.dorvano.client.layout.fragments.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebViewFragment extends Fragment {
    // argument key of the URL to display
    private static final String ARG_PARAM1 = "URL";
    /**
     * Plain holder; setting it does not change the page that is shown.
     */
    private String title = null;
    private String url = null;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public WebViewFragment() { }

    /**
     * The URL goes into the arguments bundle, which Android keeps when it re-creates the fragment,
     * whereas a plain field would be lost.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the empty constructor alone, url stays null and showURL loads
        // nothing.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onDestroy()
    {
        // detach the client from the web view
        final View view = getView();
        // The view and the WebView may already be gone here, so each is checked before the client
        // is removed.
        if (view != null)
        {
            WebView webView = view.findViewById(R.id.webView);
            if (webView != null)
            {
                // The client is an inner class that holds this fragment, so removing it stops
                // error callbacks from reaching the fragment after destruction.
                webView.setWebViewClient(null);
            }
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the privacy layout; it must contain a view with id webView, otherwise no client
        // is set and nothing loads.
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    @Override
    protected  void onPrepareLayout(View view, Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);

        final WebView webView = (WebView)view.findViewById(R.id.webView);
        if (webView != null)
        {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    // The context is null once the fragment is detached, and in that case the
                    // error is dropped without a toast.
                    final Context context = WebViewFragment.this.getContext();
                    if (context != null)
                    {
                        // show toast about error to the user
                        Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    // The request-based callback forwards its code, description and URL to the
                    // four-argument one, so both paths show the same toast.
                    this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // show the URL
        this.showURL();
    }

    @Override
    protected void onUpdateLayout(View view) {
        super.onUpdateLayout(view);

        final Context context = view.getContext();
        LayoutResourcesFactory resources = LayoutResourcesFactory.getSharedInstance();

        // retrieve colors which are used in this fragment
        final Integer backgroundColor = resources.getBackgroundColor(context);

        // set color in layout
        Views.setViewBackground(view, backgroundColor);
    }

    protected void showURL()
    {
        // validate URL
        if (this.url == null || this.url.equals("")) return;

        // If the view or WebView is missing at resume, the URL is simply not loaded.
        final View view = this.getView();
        if (view != null)
        {
            // show URL in the view
            final WebView webView = (WebView)view.findViewById(R.id.webView);
            if (webView != null)
            {
                webView.loadUrl(this.url);
            }
        }
    }

    @Override
    protected void setVisibilityBottomNavigation(boolean expertMode)
    {
        // The argument is ignored; the base method is called with false only while expert mode is
        // persisted as active.
        if (Persistence.isExpertModeActive()){
            super.setVisibilityBottomNavigation(false);
        }
    }
}
