/*
 * Shows the customer home screen as a web page inside a WebView. Once the layout is prepared, it
 * reads the flavor's web configuration, turns on JavaScript and DOM storage, chooses the cache
 * mode, installs a WebViewClient and loads the configured URI. The client connects page events to
 * the fragment's activity indicator and shows main-frame load errors as a toast. The binding is
 * held only between onCreateView and onDestroyView, and the client is detached there.
 */
package com.dorvano.client.layout.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeWebBinding;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * The customer home screen of the WEB home type: it shows the page named by the flavor's web
 * configuration, with the activity indicator visible while a page loads.
 */
public class HomeCustomerWebFragment extends Fragment {

    //region Variables
    private FragmentHomeCustomerSessionCodeWebBinding mBinding = null;
    //endregion

    public HomeCustomerWebFragment() {
        // Required empty public constructor
    }

    public static HomeCustomerWebFragment newInstance() {
        return new HomeCustomerWebFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept until onDestroyView, and onPrepareLayout returns early while it is
        // null.
        mBinding = FragmentHomeCustomerSessionCodeWebBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);

        // Without a web configuration there is no page to show, so the web view stays blank.
        AppFlavor.WebConfiguration configuration = AppFlavor.get().getWebConfiguration();
        if (mBinding == null || configuration == null) {
            return;
        }

        WebView webView = mBinding.webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With caching enabled the WebView uses its default cache rules; otherwise every load
        // skips the cache.
        settings.setCacheMode(configuration.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);

        // The client holds the fragment weakly, so a late page event does not keep it alive.
        WeakReference<HomeCustomerWebFragment> weakThis = new WeakReference<>(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every page start, redirects included. If the fragment has been
                // collected, the weak reference is empty and nothing happens.
                Utilities.ifLet(weakThis.get(), fragment -> fragment.setActivityIndicatorViewHidden(false));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Utilities.ifLet(weakThis.get(), fragment -> fragment.setActivityIndicatorViewHidden(true));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself is shown; failed sub-resources are ignored.
                if (!request.isForMainFrame()) {
                    return;
                }

                Utilities.ifLet(weakThis.get(), fragment -> {
                    // The indicator is hidden so that it does not keep spinning over a failed
                    // page.
                    fragment.setActivityIndicatorViewHidden(true);

                    Context context = fragment.getContext();
                    // A fragment that is no longer attached has no context, so the toast is
                    // skipped and only the indicator changes.
                    if (context != null) {
                        Toast.makeText(context, error.getDescription(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // The load starts only after the client is installed, so the first onPageStarted already
        // reaches the fragment.
        webView.loadUrl(configuration.getURI().toString());
    }

    @Override
    protected void onUpdateLayout(View view) {
        super.onUpdateLayout(view);

        Context context = view.getContext();
        // The background is reapplied on every layout update from LayoutResourcesFactory, behind
        // the web view.
        Views.setViewBackground(view, LayoutResourcesFactory.Helper.getBackgroundColor(context));
    }

    @Override
    public void onDestroyView() {
        // The client is detached so no page event reaches a fragment without a view.
        Utilities.ifLet(mBinding, binding -> binding.webView.setWebViewClient(null));
        mBinding = null;

        super.onDestroyView();
    }

}
