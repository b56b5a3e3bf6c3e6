/*
 * Lets the customer search for a company or pick one from the favourites, using a search box, a
 * list, an invite button and a help view. Each edit of the search text either returns to the
 * persisted favourites (when the text is empty) or asks the listener for matches, and the listener
 * answers later through setCompanies. updateCompanies chooses between favourites and the last
 * search result, fills the adapter and shows the help view when nothing is listed. A tapped
 * company or the invite button is passed to the listener, and all view listeners hold the fragment
 * weakly.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.databinding.CustomerCompanySelectionFragmentBinding;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.SimpleDividerItemDecoration;
import com.dorvano.client.layout.adapters.CustomerCompanySelectionAdapter;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.Company;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lets the customer pick the company to contact. An empty search shows the favourite companies;
 * any other text is sent to the listener, which answers through setCompanies. Tapping a company
 * hands it to the listener.
 */
public class CustomerCompanySelectionFragment extends Fragment implements CustomerCompanySelectionAdapter.Delegate {

    /**
     * Survives view recreation; onPrepareLayout attaches it to each new list.
     */
    private final CustomerCompanySelectionAdapter adapter = new CustomerCompanySelectionAdapter();
    private CustomerCompanySelectionFragmentBinding binding = null;
    /**
     * The last search result, or null while the favourites are shown.
     */
    private List<Company> companies = null;

    public static CustomerCompanySelectionFragment newInstance() {
        return new CustomerCompanySelectionFragment();
    }

    public CustomerCompanySelectionFragment() {
        this.adapter.setDelegate(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not be invoked.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The company QR scanner is opened from here; the activity hands its result to the home screen.
        inflater.inflate(R.menu.company_selection, menu);
    }

    /*
     * Search text
     */
    protected String getSearchText() {
        // Favourites mode hides the search box, so its text never counts.
        if (this.binding == null || isFavoritesModeActive()) {
            return null;
        }
        // Trimming makes "  acme " search for "acme" and makes "   " count as empty, which shows
        // the favourites.
        return this.binding.searchCompany.getText().toString().trim();
    }

    protected boolean isFavoritesModeActive() {
        return AppFlavor.get().isCompanySelectionForcedFavoritesModeActive();
    }

    /*
     * Companies
     */
    public List<Company> getCompanies() {
        return this.companies;
    }

    /**
     * Shows the search result. Results that arrive after the search text was cleared are dropped,
     * so they do not replace the favourites.
     */
    public void setCompanies(List<Company> companies) {
        // Results are also dropped while the view is destroyed or favourites mode is on, because
        // getSearchText returns null in both cases.
        if (Strings.isNullOrEmptyString(this.getSearchText())) {
            return;
        }

        this.companies = companies;
        this.updateCompanies();
    }

    protected void updateCompanies() {
        // The favourites are read from Persistence on every update, so the list always reflects
        // what is currently stored.
        List<Company> displayed = Strings.isNullOrEmptyString(this.getSearchText()) ? Persistence.getFavoritedCompanies() : this.companies;
        this.adapter.updateCompanies(displayed, true);

        // The help text is shown only while there is nothing to list.
        Utilities.ifLet(this.binding, binding -> Views.setViewVisibility(binding.helpView, Utilities.isNullOrEmptyList(displayed) ? View.VISIBLE : View.GONE));
    }

    /*
     * Layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = CustomerCompanySelectionFragmentBinding.inflate(inflater, container, false);
        return this.binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // After this, getSearchText returns null until a new view is created.
        this.binding = null;
        super.onDestroyView();
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);

        CustomerCompanySelectionFragmentBinding binding = this.binding;
        if (binding == null) {
            return;
        }

        Context context = view.getContext();
        binding.list.setLayoutManager(new LinearLayoutManager(context));
        binding.list.addItemDecoration(new SimpleDividerItemDecoration(context));
        binding.list.setAdapter(this.adapter);

        // Listeners hold the fragment weakly so the views do not keep it alive.
        WeakReference<CustomerCompanySelectionFragment> weakThis = new WeakReference<>(this);

        // In favourites mode the search box is hidden, so only the favourites are ever listed.
        Views.setViewVisibility(binding.boxSearch, isFavoritesModeActive() ? View.GONE : View.VISIBLE);
        binding.searchCompany.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, so each typed character triggers a new lookup or a
                // return to the favourites.
                Utilities.ifLet(weakThis.get(), CustomerCompanySelectionFragment::onSearchTextChanged);
            }
        });

        // The invite action is handled entirely by the listener.
        Views.setOnViewClickListener(binding.invite, v -> Utilities.ifLet(weakThis.get(), CustomerCompanySelectionFragment::onInviteButtonTapped));
    }

    @Override
    protected void onUpdateLayout(View view) {
        super.onUpdateLayout(view);

        Context context = view.getContext();
        Integer textColor = LayoutResourcesFactory.Helper.getTextColor(context);

        Views.setViewBackground(view, LayoutResourcesFactory.Helper.getBackgroundColor(context));
        Utilities.ifLet(this.binding, binding -> {
            // The background logo and the text colors are taken from LayoutResourcesFactory each
            // time the layout updates.
            Views.setImageDrawable(binding.backgroundLogo, LayoutResourcesFactory.getSharedInstance().getBackgroundLogoDark(context));
            Views.setTextColor(binding.helpText, textColor);
            Views.setTextColor(binding.footerText, textColor);
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The favourites may have changed while stopped, so the list is rebuilt on every start.
        this.updateCompanies();
    }

    /*
     * Actions
     */
    protected void onSearchTextChanged() {
        String text = this.getSearchText();

        // Clearing the search goes back to the favourites without asking the server.
        if (Strings.isNullOrEmptyString(text)) {
            // The old result is discarded so that it cannot show up again before the next search
            // answers.
            this.companies = null;
            this.updateCompanies();
            return;
        }

        OnActyFragmentsListener listener = this.getListener();
        if (listener != null) {
            // The trimmed text is sent, and the answer is kept only if the search text is still
            // not empty when setCompanies runs.
            listener.onSelectCompanyGetList(text);
        }
    }

    protected void onInviteButtonTapped() {
        OnActyFragmentsListener listener = this.getListener();
        if (listener != null) {
            listener.onSelectCompanyInvite();
        }
    }

    /*
     * CustomerCompanySelectionAdapter.Delegate
     */
    @Override
    public void onCompanySelected(Company company) {
        OnActyFragmentsListener listener = this.getListener();
        if (listener != null) {
            // The chosen company goes straight to the listener, and without a listener the tap
            // does nothing.
            listener.onSelectCompanySelected(company);
        }
    }
}
