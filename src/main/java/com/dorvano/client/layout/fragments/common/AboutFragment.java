/*
 * Shows a web page, whose URL comes from the arguments, in a WebView with JavaScript enabled, and
 * paints the root view with the shared background color on each layout update.
 */
package com.dorvano.client.layout.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;

public class AboutFragment extends Fragment {

	// Constants.
	private static final String ARG_PARAM1 = "URL";

	// Variables.
	private String url = null;

	/**
	 * The URL is stored under the URL argument key and read back in onCreate.
	 */
	public static AboutFragment newInstance(String param1) {
		AboutFragment fragment = new AboutFragment();

		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);

		return fragment;
	}

	// Overriden methods.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			url = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the page here, after the view exists, because showURL finds the WebView through
		// getView().
		showURL();
	}

	@Override
	protected void setVisibilityBottomNavigation(boolean visible) {
		// Hides the bottom navigation only in expert mode. Any other request, including one to
		// show it, is ignored here.
		if(Persistence.isExpertModeActive()){
			super.setVisibilityBottomNavigation(false);
		}
	}

	// Protected methods.
	protected void showURL() {
			// A null or empty URL leaves the WebView blank.
			if (url != null && !url.equals("")) {
				View rootView = this.getView();
				if (rootView != null) {
						WebView webView = rootView.findViewById(R.id.webView);
						if (webView != null) {

								webView.getSettings().setJavaScriptEnabled(true);
								// A plain WebViewClient makes links open inside this WebView
								// instead of being handed to another app.
								webView.setWebViewClient(new WebViewClient());

								webView.loadUrl(url);
						}
				}
		}
	}
	@Override
	protected void onUpdateLayout(View rootView) {
		super.onUpdateLayout(rootView);

		// Runs on each layout update, so the background follows the current color from
		// LayoutResourcesFactory.
		int backgroundColor = LayoutResourcesFactory.getSharedInstance().getBackgroundColor(rootView.getContext());
		Views.setViewBackground(rootView, backgroundColor);

	}
}
