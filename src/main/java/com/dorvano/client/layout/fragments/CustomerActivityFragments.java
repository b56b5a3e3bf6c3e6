/*
 * Adds the customer-side fragment slots to the shared set, each created through newOptional so the
 * delegate prepares it when it is built. Getters return the same Optional instance on every call.
 * getHomeForCurrentType picks one of the three home slots from the app flavor's configured home
 * type.
 */
package com.dorvano.client.layout.fragments;

import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceFeedbackFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueSelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.customer.CustomerCompanySelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInModeSelectionFragment;
import com.jackfelle.jfkit.utilities.Optional;

public class CustomerActivityFragments extends ActivityFragments {
  /**
   * Which feedback fragment subclass is used depends on the current app flavor.
   */
  private final Optional<CustomerAssistanceFeedbackFragment> _assistanceFeedback =
      newOptional(() -> AppFlavor.get().newCustomerAssistanceFeedbackFragment());

  private final Optional<CustomerAssistanceQueueFragment> _assistanceQueue =
      newOptional(CustomerAssistanceQueueFragment::newInstance);

  private final Optional<CustomerAssistanceQueueSelectionFragment> _assistanceQueueSelection =
      newOptional(CustomerAssistanceQueueSelectionFragment::newInstance);

  private final Optional<CustomerChatRoomFragment> _chat =
      newOptional(CustomerChatRoomFragment::new);

  private final Optional<CustomerCompanySelectionFragment> _companySelection =
      newOptional(CustomerCompanySelectionFragment::newInstance);

  private final Optional<CustomerHomeFragment> _homeFragment =
      newOptional(CustomerHomeFragment::new);

  private final Optional<HomeCustomerSessionIdFragment> _homeWithSessionCode =
      newOptional(HomeCustomerSessionIdFragment::new);

  private final Optional<HomeCustomerWebFragment> _homeWithWebView =
      newOptional(HomeCustomerWebFragment::new);

  private final Optional<CustomerSignInModeSelectionFragment> _signInModeSelection =
      newOptional(CustomerSignInModeSelectionFragment::new);

  public Optional<CustomerAssistanceFeedbackFragment> getAssistanceFeedback() {
    return _assistanceFeedback;
  }

  public Optional<CustomerAssistanceQueueFragment> getAssistanceQueue() {
    return _assistanceQueue;
  }

  public Optional<CustomerAssistanceQueueSelectionFragment> getAssistanceQueueSelection() {
    return _assistanceQueueSelection;
  }

  public Optional<CustomerChatRoomFragment> getChat() {
    return _chat;
  }

  public Optional<CustomerCompanySelectionFragment> getCompanySelection() {
    return _companySelection;
  }

  public Optional<CustomerHomeFragment> getHome() {
    return _homeFragment;
  }

  public Optional<HomeCustomerSessionIdFragment> getHomeWithSessionCode() {
    return _homeWithSessionCode;
  }

  public Optional<HomeCustomerWebFragment> getHomeWithWebView() {
    return _homeWithWebView;
  }

  public Optional<CustomerSignInModeSelectionFragment> getSignInModeSelection() {
    return _signInModeSelection;
  }

  /**
   * SESSION_CODE gives the session-code home, WEB gives the web-view home, and any other home type
   * falls back to the standard customer home.
   */
  public Optional<? extends Fragment> getHomeForCurrentType() {
    switch (AppFlavor.get().getHomeType()) {
      case SESSION_CODE:
        return getHomeWithSessionCode();
      case WEB:
        return getHomeWithWebView();
      default:
        return getHome();
    }
  }
}
