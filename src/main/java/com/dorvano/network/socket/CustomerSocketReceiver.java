/*
 * Decodes the payloads of customer socket events into SocketReceivedData, each pairing an optional
 * message id with a decoded value. The receiver declares its events through
 * SocketEvent.getCustomerEvents and builds a CustomerEventHandler for each event given to
 * newEventHandler. The handler's parseData switches on that event, reads the payload as JSON and
 * calls a matching decoder from SocketReceivedDataConverter or from a data class such as Company
 * or Customer. Events it does not match go to the base parser. It overrides the base hooks for
 * assistance start, assistance stop and received chat room messages with customer-specific
 * decoding.
 */
package com.dorvano.network.socket;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceKickedData;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.utilities.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomerSocketReceiver extends SocketReceiver {

    /**
     * Handles one customer socket event; getEvent() returns the event given at construction, and
     * parseData uses it to choose a decoder.
     */
    private static class CustomerEventHandler extends SocketReceiver.EventHandler {

        public CustomerEventHandler(SocketReceiver receiver, SocketEvent event) {
            super(receiver, event);
        }

        @Override
        protected SocketReceivedData parseData(Object data) {
            switch (getEvent()) {
                case CUSTOMER_ASSISTANCE_ENTER_QUEUE_OK:
                    return parseAssistanceEnterQueueOk(jsonObjectFromData(data));
                case CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS_OK:
                    return parseAssistanceFetchQueueListsOk(jsonObjectFromData(data));
                case CUSTOMER_ASSISTANCE_KICKED:
                    return parseAssistanceKicked(jsonObjectFromData(data));
                case CUSTOMER_GET_COMPANY_OK:
                    return parseGetCompanyOk(jsonObjectFromData(data));
                case CUSTOMER_SEARCH_COMPANY_DONE:
                    // Company search is the only case here whose payload is read as a JSONArray;
                    // every other case reads a JSONObject.
                    return parseSearchCompanyDone(jsonArrayFromData(data));
                case CUSTOMER_MEMBER_SIGN_IN_OK:
                    return parseSignInOk(jsonObjectFromData(data));
                case CUSTOMER_MEMBER_SIGN_IN_OK_WAITING_VALIDATION:
                    return parseSignInOkWaitingValidation(jsonObjectFromData(data));
                case CUSTOMER_GUEST_SIGN_IN_OK:
                    return parseGuestSignInOk(jsonObjectFromData(data));
                case CUSTOMER_GUEST_SIGN_UP_OK:
                    return parseGuestSignUpOk(jsonObjectFromData(data));
                case CUSTOMER_MEMBER_SIGN_UP_SOCIAL_OK:
                    return parseSignUpSocialOk(jsonObjectFromData(data));
                case CUSTOMER_MEMBER_SIGN_UP_SMS_OK:
                    return parseSignUpSMSOk(jsonObjectFromData(data));

                /* FAILURE */
                case CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS_FAILED:
                case CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN_FAILED:
                case CUSTOMER_GET_COMPANY_FAILED:
                    // The three failure events above fall through to this one shared failure
                    // parser.
                    return parseFailedRequest(jsonObjectFromData(data));

                default:
                    // Any event not matched here goes to the base-class parser.
                    return super.parseData(data);
            }
        }

        private SocketReceivedData parseAssistanceEnterQueueOk(JSONObject data) {
            // No message id is attached here, unlike the queue-lists, company and chat-message
            // results, which carry the id read from the payload.
            return new SocketReceivedData(null, SocketReceivedDataConverter.parseEnterQueueResult(data));
        }

        private SocketReceivedData parseAssistanceFetchQueueListsOk(JSONObject data) {
            String messageId = SocketReceivedDataConverter.parseMessageID(data);
            AssistanceQueueListsData assistanceQueueListsData = AssistanceQueueListsData.decodeFromNetworkData(data);

            return new SocketReceivedData(messageId, assistanceQueueListsData);
        }

        private SocketReceivedData parseAssistanceKicked(JSONObject data) {
            AssistanceKickedData assistanceKicked = AssistanceKickedData.decodeFromNetworkData(data);

            return new SocketReceivedData(null, assistanceKicked);
        }

        @Override
        protected SocketReceivedData parseAssistanceStarted(JSONObject data) {
            AssistanceConfiguration assistanceConfiguration = SocketReceivedDataConverter.parseConfigurationForCustomer(data);

            return new SocketReceivedData(null, assistanceConfiguration);
        }

        @Override
        protected SocketReceivedData parseAssistanceStopped(JSONObject data) {
            return new SocketReceivedData(null, SocketReceivedDataConverter.parseAssistanceStopResultForCustomer(data));
        }

        @Override
        protected SocketReceivedData parseChatRoomMessageReceived(JSONObject data) {
            String messageId = SocketReceivedDataConverter.parseMessageID(data);

            return new SocketReceivedData(messageId, SocketReceivedDataConverter.parseChatRoomMessageReceivedData(data, true));
        }

        private SocketReceivedData parseGetCompanyOk(JSONObject data) {
            String messageId = SocketReceivedDataConverter.parseMessageID(data);
            Company company = Company.decodeNetworkData(data);

            return new SocketReceivedData(messageId, company);
        }

        private SocketReceivedData parseGuestSignInOk(JSONObject data) {
            // The result payload is the bare token String taken from the webtoken field, with no
            // message id.
            String authenticationToken = JSON.optString(data, "webtoken");

            return new SocketReceivedData(null, authenticationToken);
        }

        private SocketReceivedData parseGuestSignUpOk(JSONObject data) {
            // Guest sign-up also yields a bare String, the value of the numeriqid field, so a
            // consumer tells it apart from the sign-in token only by event.
            String customerId = JSON.optString(data, "numeriqid");

            return new SocketReceivedData(null, customerId);
        }

        private SocketReceivedData parseSearchCompanyDone(JSONArray data) {
            Company[] companies = SocketReceivedDataConverter.parseSearchCompanyResult(data);

            return new SocketReceivedData(null, companies);
        }

        private SocketReceivedData parseSignInOk(JSONObject data) {
            // Each sign-in and sign-up variant has its own Customer decoder, but all wrap the
            // resulting Customer with a null message id.
            Customer customer = Customer.decodeNetworkDataForSignIn(data);

            return new SocketReceivedData(null, customer);
        }

        private SocketReceivedData parseSignInOkWaitingValidation(JSONObject data) {
            Customer customer = Customer.decodeNetworkDataForSignInWaitingValidation(data);

            return new SocketReceivedData(null, customer);
        }

        private SocketReceivedData parseSignUpSMSOk(JSONObject data) {
            Customer customer = Customer.decodeNetworkDataForSignUpSMS(data);

            return new SocketReceivedData(null, customer);
        }

        private SocketReceivedData parseSignUpSocialOk(JSONObject data) {
            Customer customer = Customer.decodeNetworkDataForSignUpSocial(data);

            return new SocketReceivedData(null, customer);
        }

    }

    @Override
    protected SocketReceiver.EventHandler newEventHandler(SocketEvent event) {
        // Supplies a CustomerEventHandler, so customer events are decoded by the switch above.
        return new CustomerEventHandler(this, event);
    }

    @Override
    protected SocketEvent[] getEvents() {
        // Limits this receiver to the customer event set defined on SocketEvent.
        return SocketEvent.getCustomerEvents();
    }

    /**
     * The controller is handed to the base class; CustomerSocketController creates this receiver
     * passing itself.
     */
    public CustomerSocketReceiver(SocketController<?, ?> controller) {
        super(controller);
    }

}
