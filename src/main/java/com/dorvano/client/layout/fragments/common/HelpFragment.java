package com.dorvano.client.layout.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.persistence.Persistence;

/**
 * Displays the web page at the URL passed via newInstance.<br>
 */
public class HelpFragment extends Fragment {
    // The parameters to pass in via the newInstance method
    private static final String ARG_PARAM1 = "URL";
    
    /**
     * Null until onCreate reads the arguments; it stays null if no arguments were supplied.
     */
    private String url = null;
    
    // Can be used to create a new instance of this class.
    public static HelpFragment newInstance(String url) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        fragment.setArguments(args);
        return fragment;
    }
    
    public HelpFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_PARAM1);
        }
    }
    
    /**
     * Creates the layout view for the Fragment from:<br><br>
     * fragment_help.xml
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showURL();
    }
    
    /**
     * Hides the bottom navigation bar while expert mode is active; otherwise does nothing.
     *
     * @param isVisible: Ignored.
     */
    @Override
    protected void setVisibilityBottomNavigation(boolean isVisible) {
        if (Persistence.isExpertModeActive())
        {
            super.setVisibilityBottomNavigation(false);
        }
    }
    
    /**
     * Used to display the URL that was passed via newInstance<br>
     * If the URL is empty or null, nothing will be displayed.
     */
    protected void showURL() {
        // Also returns quietly if the view or the WebView is missing. No error is shown in any of
        // these cases.
        if (this.url == null || this.url.equals("")) return;
        
        View view = getView();
        
        if (view == null) return;
        
        WebView webView = view.findViewById(R.id.webView);
        if (webView == null) return;
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(this.url);
    }
}
