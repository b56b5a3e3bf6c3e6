/*
 * Each customer request is built by passing emit a command, a lambda that fills the JSON data for
 * a given message id, and sometimes a result class with a transform, followed by the caller's
 * completion. When a reply event arrives, onDataReceived maps it to a result, an empty success or
 * a typed error, and passes it to finishExecutingOperation together with the event's command set
 * and message id. Sign-in and sign-up methods put the credentials that were sent back onto the
 * Customer they return. The company in company-scoped requests is always sent as "company_code".
 */
package com.dorvano.network.socket;

import com.dorvano.data.AssistanceEnterQueueData;
import com.dorvano.data.AssistanceFeedback;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomSendTextMessageResult;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.network.errors.ErrorCode;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Blocks.SimpleCompletion;
import com.jackfelle.jfkit.data.Error;

import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import static com.dorvano.network.errors.ErrorFactory.newError;
import static com.dorvano.network.socket.SocketCommand.*;
import static com.dorvano.utilities.JSON.jsonObjectFromObject;
import static com.jackfelle.jfkit.utilities.Utilities.filterByType;
import static com.jackfelle.jfkit.utilities.Utilities.replaceIfNull;

/**
 * Emits the customer-side socket commands and turns the server events into results or errors for
 * the pending operations.
 */
public final class CustomerSocketEmitter extends SocketEmitter {

    public CustomerSocketEmitter(SocketController<?, ?> controller) {
        super(controller);
    }

    /**
     * Enters the queue of a company, optionally of one of its groups or experts. Empty values are
     * left out of the request.
     */
    public final void emitAssistanceEnterQueue(String companyCode,
                                               String groupID,
                                               String expertEmail,
                                               String audioRoomID,
                                               Completion<AssistanceEnterQueueData> completion) {
        // company_code is always sent, while putOpt drops group_id, operator_email and audioroomid
        // when their value is null; the reply is decoded as AssistanceEnterQueueData with no
        // transform.
        this.emit(CUSTOMER_ASSISTANCE_ENTER_QUEUE, (id, data) -> {
            data.put("company_code", companyCode);
            data.putOpt("group_id", groupID);
            data.putOpt("operator_email", expertEmail);
            data.putOpt("audioroomid", audioRoomID);
        }, AssistanceEnterQueueData.class, null, completion);
    }

    /**
     * This request carries no data and no result type; the completion runs when the exit is
     * confirmed or the operation fails.
     */
    public final void emitAssistanceExitQueue(Block completion) {
        this.emit(CUSTOMER_ASSISTANCE_EXIT_QUEUE, null, completion);
    }

    /**
     * The feedback is sent as its numeric value: 1 bad, 2 neutral, 3 good.
     */
    public final void emitAssistanceFeedback(AssistanceFeedback feedback,
                                             Block completion) {
        // getValue supplies the number that goes on the wire, so AssistanceFeedback decides the
        // mapping.
        this.emit(CUSTOMER_ASSISTANCE_SEND_FEEDBACK,
                (id, data) -> data.put("feedback", feedback.getValue()),
                completion);
    }

    public final void emitAssistanceFetchQueueLists(String sessionCode,
                                                    String queueID,
                                                    String companyCode,
                                                    Completion<AssistanceQueueListsData> completion) {
        // The message id goes into the data here, like in the other requests that call
        // insertMessageID, so the reply's message id can name this operation; the queue id is sent
        // as group_id, and both it and the session code are dropped when null.
        this.emit(CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS, (id, data) -> {
            insertMessageID(data, id);
            data.put("company_code", companyCode);
            data.putOpt("group_id", queueID);
            data.putOpt("sessionid", sessionCode);
        }, AssistanceQueueListsData.class, null, completion);
    }

    public final void emitAssistanceValidateQueuePIN(String companyCode,
                                                     String pin,
                                                     SimpleCompletion completion) {
        // A success event carries no payload, so the SimpleCompletion gets no value.
        this.emit(CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN, (id, data) -> {
            insertMessageID(data, id);
            data.put("company_code", companyCode);
            data.put("pin", pin);
        }, completion);
    }

    public final void emitChatRoomSendTextMessage(String companyCode,
                                                  String text,
                                                  Date date,
                                                  Completion<ChatRoomSendTextMessageResult> completion) {
        // A customer addresses the chat room of a company by its code.
        super.emitChatRoomSendTextMessage("company_code", companyCode, text, date, completion);
    }

    public final void emitChatRoomSendWorkflowExecutionMessage(String companyCode,
                                                               ChatRoomMessage.WorkflowExecution workflowExecution,
                                                               Date date,
                                                               Completion<ChatRoomSendTextMessageResult> completion) {
        // The workflow execution is sent to the company's room through the same base-class path as
        // text messages.
        super.emitChatRoomSendWorkflowExecutionMessage("company_code", companyCode, workflowExecution, date, completion);
    }

    public final void emitChatRoomWritingMessage(String companyCode,
                                                 SimpleCompletion completion) {
        // Signals that the customer is typing in the company's room, with no result expected.
        super.emitChatRoomWritingMessage("company_code", companyCode, completion);
    }

    public final void emitCheckSessionCode(String sessionCode,
                                           String companyCode,
                                           SimpleCompletion completion) {
        // Both values go in with put, so a null session code or company code is not sent as a key.
        this.emit(CUSTOMER_CHECK_SESSION_CODE, (id, data) -> {
            data.put("company_code", companyCode);
            data.put("sessionid", sessionCode);
        }, completion);
    }

    public final void emitDelete(String customerCode,
                                 String password,
                                 Block completion) {
        // The customer code is sent under the key "numeriqid", the same key used by guest sign-in
        // and suggestions.
        this.emit(CUSTOMER_DELETE, (id, data) -> {
            data.put("numeriqid", customerCode);
            data.put("password", password);
        }, completion);
    }

    /**
     * The identifier is the QR code the company was scanned from; it is left out when null.
     */
    public final void emitGetCompany(String companyCode,
                                     String identifier,
                                     Completion<Company> completion) {
        // The reply is decoded straight into a Company with no transform.
        this.emit(CUSTOMER_GET_COMPANY, (id, data) -> {
            insertMessageID(data, id);
            data.put("company_code", companyCode);
            data.putOpt("qrcode", identifier);
        }, Company.class, null, completion);
    }

    public final void emitSearchCompany(String query,
                                        Completion<Company[]> completion) {
        // The search pattern is sent as it is, and the reply is decoded as an array of companies.
        this.emit(CUSTOMER_SEARCH_COMPANY,
                (id, data) -> data.put("pattern", query),
                Company[].class, null, completion);
    }

    public final void emitSignIn(String userName,
                                 String password,
                                 Completion<Customer> completion) {
        // prepareCommonSignInData runs before the credentials are added, so the common fields come
        // first and the credentials go in under their own keys.
        this.emit(CUSTOMER_MEMBER_SIGN_IN, (id, data) -> {
            prepareCommonSignInData(data);
            data.put("password", password);
            data.put("username", userName);
        }, Customer.class, customer -> {
            // The reply holds no credentials. They are put back on the customer, so a later
            // sign-in (for example after a reconnection) can reuse it.
            customer.password = password;
            // Credentials are assigned after decoding, so the values that were sent always win
            // over anything the reply may contain.
            customer.userName = userName;
            return customer;
        }, completion);
    }

    /**
     * The reply holds only the web token, so the signed-in guest is built from the credentials
     * that were sent.
     */
    public final void emitSignInAsGuest(String customerCode,
                                        String password,
                                        Completion<Customer> completion) {
        // The reply is read as a String, the web token, and the nested Completion turns it into a
        // guest Customer; errors go unchanged to the caller's completion.
        this.emit(CUSTOMER_GUEST_SIGN_IN, (id, data) -> {
            prepareCommonSignInData(data);
            data.put("numeriqid", customerCode);
            data.put("password", password);
        }, String.class, null, new Completion<>(webToken -> {
            Customer customer = new Customer(customerCode);
            customer.isGuest = true;
            customer.password = password;
            customer.webToken = webToken;
            completion.executeWithResult(customer);
        }, completion::executeWithError));
    }

    /**
     * The guest password is made on the device and sent with the request; the reply holds only
     * the new customer code. Both are needed by the guest sign-in that follows.
     */
    public final void emitSignUpAsGuest(boolean isMarketingAccepted,
                                        Completion<Customer> completion) {
        // The random UUID becomes the guest's password, and it is created once, before the
        // request, so the same value goes into the request and onto the returned Customer.
        String password = UUID.randomUUID().toString();

        // Sign-up sends the locale data instead of the sign-in data, and the reply, read as a
        // String, is taken as the new customer code.
        this.emit(CUSTOMER_GUEST_SIGN_UP, (id, data) -> {
            prepareCommonLocaleData(data);
            data.put("marketing", isMarketingAccepted);
            data.put("password", password);
        }, String.class, null, new Completion<>(customerCode -> {
            Customer customer = new Customer(customerCode);
            customer.isGuest = true;
            customer.password = password;
            completion.executeWithResult(customer);
        }, completion::executeWithError));
    }

    public final void emitSignUpWithEmail(String firstName,
                                          String lastName,
                                          String email,
                                          String password,
                                          boolean isMarketingAccepted,
                                          Completion<Customer> completion) {
        this.emit(CUSTOMER_MEMBER_SIGN_UP_EMAIL, (id, data) -> {
            prepareCommonLocaleData(data);
            data.put("email", email);
            // A null first or last name is dropped by putOpt, while the e-mail and password are
            // always sent.
            data.putOpt("firstname", firstName);
            data.putOpt("lastname", lastName);
            data.put("marketing", isMarketingAccepted);
            data.put("password", password);
        }, Customer.class, customer -> {
            // The e-mail is the user name of the new member; names the reply leaves out are the
            // ones that were sent.
            customer.firstName = replaceIfNull(customer.firstName, firstName);
            customer.lastName = replaceIfNull(customer.lastName, lastName);
            customer.password = password;
            customer.userName = email;
            return customer;
        }, completion);
    }

    public final void emitSignUpWithSMSCode(String phoneNumber,
                                            String smsCode,
                                            boolean isMarketingAccepted,
                                            Completion<Customer> completion) {
        // The phone number and SMS code are sent as given; the returned Customer is used as
        // decoded, with no credentials added.
        this.emit(CUSTOMER_MEMBER_SIGN_UP_SMS, (id, data) -> {
            prepareCommonLocaleData(data);
            data.put("code", smsCode);
            data.put("marketing", isMarketingAccepted);
            data.put("phone", phoneNumber);
        }, Customer.class, null, completion);
    }

    public final void emitSignUpWithSocial(String token,
                                           boolean isMarketingAccepted,
                                           Completion<Customer> completion) {
        // The token is sent under "token", and the reply is used as decoded, like in the SMS
        // sign-up.
        this.emit(CUSTOMER_MEMBER_SIGN_UP_SOCIAL, (id, data) -> {
            prepareCommonLocaleData(data);
            data.put("marketing", isMarketingAccepted);
            data.put("token", token);
        }, Customer.class, null, completion);
    }

    public final void emitSuggestion(String customerCode,
                                     String text,
                                     Block completion) {
        // This request returns nothing, so only a Block completion is needed.
        this.emit(CUSTOMER_SEND_SUGGESTION, (id, data) -> {
            data.put("numeriqid", customerCode);
            data.put("text", text);
        }, completion);
    }

    /**
     * The e-mail sign-up replies carry no parsed content. A customer is built from whatever the
     * payload holds (code, names, web token); an empty payload still gives one.
     */
    private static Customer newCustomerFromSignUpWithEmailData(Object content, boolean isValidating) {
        // The content is turned into a JSON object first; when decoding gives null, the
        // Customer::new supplier makes an empty customer instead.
        Customer customer = replaceIfNull(Customer.decodeNetworkDataForSignIn(jsonObjectFromObject(content)), Customer::new);
        // A true value marks an account that still awaits validation, and it comes from the event
        // that arrived.
        customer.isValidating = isValidating;
        return customer;
    }

    /**
     * Maps server events back to the pending operations, matched by command set and message id, in
     * the same way as the expert emitter. Events not listed here fall through to the base class.
     */
    @Override
    public final void onDataReceived(SocketReceiver receiver, SocketEvent event, SocketReceivedData data) {
        // The command set, not the event alone, is used to find the pending operation, so one
        // event may be able to finish an operation started by any command in its set.
        EnumSet<SocketCommand> commands = event.getCommands();
        // This is null unless the received content is an Error; it is then passed as the cause of
        // the typed error.
        Error error = filterByType(data.getContent(), Error.class);
        // The reply's message id is the second half of the match; requests that called
        // insertMessageID sent this id with their data.
        String messageID = data.getMessageID();

        switch (event) {

            case CUSTOMER_ASSISTANCE_ENTER_QUEUE_OK:
            case CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS_OK:
            case CUSTOMER_GET_COMPANY_OK:
            case CUSTOMER_GUEST_SIGN_IN_OK:
            case CUSTOMER_GUEST_SIGN_UP_OK:
            case CUSTOMER_MEMBER_SIGN_IN_OK:
            case CUSTOMER_MEMBER_SIGN_IN_OK_WAITING_VALIDATION:
            case CUSTOMER_MEMBER_SIGN_UP_SMS_OK:
            case CUSTOMER_MEMBER_SIGN_UP_SOCIAL_OK:
            case CUSTOMER_SEARCH_COMPANY_DONE:
                // The raw content is handed on, and the emit call's result class and transform
                // then shape it into the caller's type.
                this.finishExecutingOperation(commands, messageID, data.getContent());
                break;

            case CUSTOMER_MEMBER_SIGN_UP_EMAIL_OK:
                // The e-mail sign-up success events are the only ones whose content is rebuilt
                // here before it is delivered.
                this.finishExecutingOperation(commands, messageID, newCustomerFromSignUpWithEmailData(data.getContent(), false));
                break;

            case CUSTOMER_MEMBER_SIGN_UP_EMAIL_OK_WAITING_VALIDATION:
                this.finishExecutingOperation(commands, messageID, newCustomerFromSignUpWithEmailData(data.getContent(), true));
                break;

            // These commands expect no payload back, so they finish without a result.
            case CUSTOMER_ASSISTANCE_EXIT_QUEUE_DONE:
            case CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN_OK:
            case CUSTOMER_CHECK_SESSION_CODE_OK:
                // The two-argument form finishes the operation with no result value.
                this.finishExecutingOperation(commands, messageID);
                break;

            case CUSTOMER_ASSISTANCE_ENTER_QUEUE_FAILED:
                // Every failure to enter the queue is reported as a ban, with the received Error,
                // if any, attached as the cause.
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.CUSTOMER_BANNED, "Customer banned from the queue.", error));
                break;

            case CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS_FAILED:
            case CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN_FAILED:
            case CUSTOMER_GET_COMPANY_FAILED:
            case CUSTOMER_GUEST_SIGN_UP_FAILED:
            case CUSTOMER_MEMBER_SIGN_UP_EMAIL_FAILED:
            case CUSTOMER_MEMBER_SIGN_UP_SOCIAL_FAILED:
                // These failures all become a generic request failure, with the received Error as
                // the cause when there is one.
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.REQUEST_FAILED, "Server error.", error));
                break;

            case CUSTOMER_CHECK_SESSION_CODE_FAILED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.WRONG_CODE, "Wrong session code.", error));
                break;

            case CUSTOMER_MEMBER_SIGN_UP_SMS_FAILED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.WRONG_CODE, "Wrong SMS code.", error));
                break;

            case CUSTOMER_GUEST_SIGN_IN_FAILED_WRONG_PASSWORD:
            case CUSTOMER_MEMBER_SIGN_IN_FAILED_WRONG_PASSWORD:
                // Guest and member sign-in share one wrong-credential error.
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.WRONG_PASSWORD, "Wrong credential.", error));
                break;

            case CUSTOMER_MEMBER_SIGN_IN_FAILED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.INVALID_CUSTOMER, "Customer not found.", error));
                break;

            case CUSTOMER_MEMBER_SIGN_UP_EMAIL_FAILED_MISSING_DATA:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.MISSING_DATA, "Missing sign-up data.", error));
                break;

            default:
                // Events this switch does not list, including the chat-room replies, are left to
                // the base class.
                super.onDataReceived(receiver, event, data);
                break;

        }
    }

}
