/*
 * Lists the calls the main screens make on their host activity, grouped by flow. CustomerActivity
 * implements them all, some as empty methods.
 */
package com.dorvano.client.layout;

import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelFragment;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.SessionCode;
import com.dorvano.data.old.OldChatMessage;

/**
 * This interface defines the callbacks that the main fragments invoke on their parent activity,
 * when particular interactions occur.
 * Thus, an activity that includes these fragments must implement this interface in order to receive event callbacks.
 */
public interface OnActyFragmentsListener {

    // Sign-in, sign-up and validation.
    public void onCheckEmail(String result);
    public void onLogin(String user, String pass);
    public void onLoginRecoverPassword();
    public void onRegisterEmail();
    public void onRegisterGoogle();
    /**
     * CustomerActivity passes this string on as the SMS code to sign up with.
     */
    public void onRegisterSMSCode(String countryCode);
    /**
     * CustomerActivity reads the two strings as the first and last name of a new member, not as a
     * user name and password.
     */
    public void onRegistration(String user, String pass);
    public void onValidate();
    public void onValidateCheckEmail();
    public void onWelcomeReady();

    // Identities.
    public void onAccountAddUser();
    public void onAccountDeleteUser(Customer customer);
    public void onAccountGetList();
    /**
     * In CustomerActivity, picking the identity already in use only closes the list; any other
     * identity is signed in.
     */
    public void onAccountUserSelected(Customer customer);

    // Company selection.
    public void onSelectCompanyGetList(String text);
    public void onSelectCompanyInvite();
    /**
     * The company becomes the stored default and its skin is applied.
     */
    public void onSelectCompanySelected(Company company);

    // Home.
    public void onGetGPS();
    public void onHistoryGetList();
    public void onHomeAccounts();
    public void onHomeChat();
    public void onHomeChat(String company, String user);
    public void onHomeCompany();
    /**
     * CustomerActivity ignores the argument and queues with the stored default company.
     */
    public void onHomeQueue(String company);
    public void onHomeQueue(String company, String user);
    public void onHomeWorkflowsButtonVisibilityChanged(boolean visible);

    // Assistance.
    public void onConnectionEnd(int id);
    /**
     * The code is checked against the default company, or against the flavor's company when none
     * is stored.
     */
    public void sendCheckSessionCode(String sessionCode);
    public void sendOperatorStartAssistance(SessionCode sessionCode);

    // Chat.
    public void onChatSendMessage(OldChatMessage message);
    public void onChatWritingChanged(CustomerChatRoomFragment sender, boolean writing);
    public void presentPictureFragmentForMessage(ExpertChatChannelFragment sender, ChatO2OMessage message);

    // Settings.
    public void onSettingsSave();
    /**
     * All three settings are saved. A changed server host makes CustomerActivity switch hosts and
     * sign in again.
     */
    public void onSettingsSave(String serverHost, boolean isMediaPrivacyAllowed, boolean isARCoreEnabled);

}
