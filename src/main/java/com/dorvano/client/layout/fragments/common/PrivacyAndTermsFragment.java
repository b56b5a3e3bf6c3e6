package com.dorvano.client.layout.fragments.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.persistence.Persistence;

/**
 * Renders the HTML string given to newInstance in a WebView. The title resource is stored, but
 * this class does not use it.
 */
public class PrivacyAndTermsFragment extends Fragment {
    // The parameters to pass in via the newInstance method
    private static final String ARG_PARAM1 = "HTML_TEXT";
    private static final String ARG_TITLE_RESID = "TITLE_RESID";
    
    private String htmlText = null;
    /**
     * Stays 0 when no arguments were supplied.
     */
    private int titleResID = 0;
    
    // Can be used to create a new instance of this class.
    public static PrivacyAndTermsFragment newInstance(String htmlText, int titleResID) {
        PrivacyAndTermsFragment fragment = new PrivacyAndTermsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, htmlText);
        args.putInt(ARG_TITLE_RESID, titleResID);
        fragment.setArguments(args);
        return fragment;
    }
    
    public PrivacyAndTermsFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.htmlText = getArguments().getString(ARG_PARAM1);
            this.titleResID = getArguments().getInt(ARG_TITLE_RESID);
        }
    }
    
    /**
     * Creates the layout view for the Fragment from:<br><br>
     * fragment_terms.xml
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms, container, false);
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
     * Used to display the html text passed via newInstance<br>
     * If no text is available, nothing will be displayed.
     */
    protected void showURL() {
        
        if (this.htmlText == null || this.htmlText.equals("")) return;
        
        View view = getView();
        if (view == null) return;
        
        WebView webView = view.findViewById(R.id.webView);
        if (webView == null) return;
        // The text is passed as raw data, not base64. Characters such as '#' or '%' in the HTML
        // are shown as written.
        webView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
    }
}
