/*
 * Bridges socket events to observer callbacks. On construction the receiver asks its subclass for
 * events and one handler per event. It registers each handler on the SocketController under the
 * event's string name and records it in a map, so the same instances can be removed later. When
 * the socket invokes a handler, it parses the first argument into a SocketReceivedData according
 * to its event and notifies the owner's observers. Handlers reach the owner only through a weak
 * reference, so finalize can run and detach them.
 */
package com.dorvano.network.socket;

import com.dorvano.data.AssistanceStartSessionData;
import com.dorvano.data.Peer;
import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SocketReceiver extends AppObject {

    /**
     * Maps each attached event to the exact handler instance registered on the socket, since
     * removal needs that instance; the map also serves as the lock for attaching and detaching.
     */
    private final Map<SocketEvent, Blocks.BlockWithOptionalArray<Object>> _handlers = new HashMap<>();
    private final ObserversController<Observer> _observersController = new ObserversController<>();
    private final SocketController<?, ?> _socket;

    protected ObserversController<Observer> getObserversController() {
        return _observersController;
    }

    protected Map<SocketEvent, Blocks.BlockWithOptionalArray<Object>> getHandlers() {
        return _handlers;
    }

    public SocketController<?, ?> getSocket() {
        return _socket;
    }

    /**
     * Handlers are attached here, so a subclass's getEvents and newEventHandler run before the
     * subclass constructor body and must not rely on fields it sets.
     */
    public SocketReceiver(SocketController<?, ?> socket) {
        _socket = socket;
        attachHandlers();
    }

    /**
     * Runs once the receiver is collected, which the weak owner references allow, and unregisters
     * its handlers from the socket.
     */
    @Override
    protected void finalize() throws Throwable {
        detachHandlers();
        super.finalize();
    }

    private void attachHandler(Map<SocketEvent, Blocks.BlockWithOptionalArray<Object>> handlers, SocketEvent event) {
        EventHandler handler = newEventHandler(event);
        handlers.put(event, handler);
        getSocket().addHandlerForEvent(event.getString(), handler);
    }

    protected void attachHandlers() {
        Map<SocketEvent, Blocks.BlockWithOptionalArray<Object>> handlers = getHandlers();
        synchronized (handlers) {
            // Detaching first stops repeated calls from leaving an earlier handler registered on
            // the socket after put replaces it in the map.
            detachHandlers();
            for (SocketEvent event : getEvents()) {
                attachHandler(handlers, event);
            }
        }
    }

    protected void detachHandlers() {
        Map<SocketEvent, Blocks.BlockWithOptionalArray<Object>> handlers = getHandlers();
        synchronized (handlers) {
            SocketController<?, ?> socket = getSocket();
            for (Map.Entry<SocketEvent, Blocks.BlockWithOptionalArray<Object>> entry : handlers.entrySet()) {
                socket.removeHandlerForEvent(entry.getKey().getString(), entry.getValue());
            }
            // The map is cleared after the loop rather than during it, so the entry iteration
            // stays valid; a second detach then finds nothing to remove.
            handlers.clear();
        }
    }

    public void addObserver(Observer observer) {
        getObserversController().addObserver(observer);
    }

    private void notifyObserversDidReceiveData(SocketEvent event, SocketReceivedData receivedData) {
        getObserversController().notifyObservers(observer -> observer.onDataReceived(this, event, receivedData));
    }

    public void removeObserver(Observer observer) {
        getObserversController().removeObserver(observer);
    }

    protected abstract SocketEvent[] getEvents();

    protected abstract EventHandler newEventHandler(SocketEvent event);

    protected abstract static class EventHandler extends AppObject implements Blocks.BlockWithOptionalArray<Object> {

        private final SocketEvent _event;
        /**
         * Weak so that the socket's reference to this handler does not keep the receiver
         * reachable; getOwner returns null once the receiver is collected.
         */
        private final WeakReference<SocketReceiver> _owner;

        protected SocketEvent getEvent() {
            return _event;
        }

        protected SocketReceiver getOwner() {
            return _owner.get();
        }

        public EventHandler(SocketReceiver owner, SocketEvent event) {
            super(false);
            _event = event;
            _owner = new WeakReference<>(owner);
        }

        /**
         * replaceIfNull with a new empty JSONArray gives the parsers an empty array instead of
         * null when the data cannot be converted.
         */
        protected JSONArray jsonArrayFromData(Object data) {
            return Utilities.replaceIfNull(JSON.jsonArrayFromObject(data), JSONArray::new);
        }

        protected JSONObject jsonObjectFromData(Object data) {
            return Utilities.replaceIfNull(JSON.jsonObjectFromObject(data), JSONObject::new);
        }

        /**
         * Chooses a parser by this handler's event. An event without a case keeps the raw data as
         * content, and its message ID is parsed from the data filtered to JSONObject.
         */
        protected SocketReceivedData parseData(Object data) {
            switch (getEvent()) {
                case CHAT_ROOM_MESSAGE_RECEIVED:
                    return parseChatRoomMessageReceived(jsonObjectFromData(data));
                case CHAT_ROOM_MESSAGE_UPDATED:
                    return parseChatRoomMessageUpdated(jsonObjectFromData(data));
                case CHAT_ROOM_TRANSLATION_SETTINGS_UPDATED:
                    return parseChatRoomTranslationSettingsUpdated(jsonObjectFromData(data));
                case ASSISTANCE_START_REQUESTED:
                    return parseAssistanceStartRequested(jsonObjectFromData(data));
                case ASSISTANCE_STARTED:
                    return parseAssistanceStarted(jsonObjectFromData(data));
                case ASSISTANCE_STOPPED:
                    return parseAssistanceStopped(jsonObjectFromData(data));
                case ASSISTANCE_MESSAGE_RECEIVED:
                    return parseAssistanceMessageReceived(jsonObjectFromData(data));
                case ASSISTANCE_MEETING_STARTED:
                        return parseAssistanceMeetingStarted(jsonObjectFromData(data));
                default:
                    return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(Utilities.filterByType(data, JSONObject.class)), data);
            }
        }

        /**
         * Subclasses supply the parsers for a received chat message and for assistance started and
         * stopped.
         */
        protected abstract SocketReceivedData parseChatRoomMessageReceived(JSONObject data);

        private SocketReceivedData parseChatRoomMessageUpdated(JSONObject data) {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(data), SocketReceivedDataConverter.parseChatRoomMessageUpdatedData(data));
        }

        private SocketReceivedData parseChatRoomTranslationSettingsUpdated(JSONObject data) {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(data), SocketReceivedDataConverter.parseChatRoomTranslationSettings(data));
        }

        /**
         * Carries no message ID. The agreement is decoded from the whole object, and the requester
         * peer is built using the operatorName key.
         */
        private SocketReceivedData parseAssistanceStartRequested(JSONObject data) {
            CompanyAgreement companyAgreement = CompanyAgreement.decodeNetworkData(data);
            Peer requester = SocketReceivedDataConverter.parsePeer(data, "operatorName");
            return new SocketReceivedData(null, new AssistanceStartSessionData(companyAgreement, requester));
        }

        protected abstract SocketReceivedData parseAssistanceStarted(JSONObject data);

        protected abstract SocketReceivedData parseAssistanceStopped(JSONObject data);

        private SocketReceivedData parseAssistanceMessageReceived(JSONObject data) {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(data), SocketReceivedDataConverter.parseAssistanceProtocolMessage(data));
        }

        /**
         * No message ID; the content is only the string under meetingid.
         */
        private SocketReceivedData parseAssistanceMeetingStarted(JSONObject data) {
            return new SocketReceivedData(null, JSON.optString(data, "meetingid"));
        }

        /**
         * Not reached from parseData but open to subclasses; it turns the nested error object into
         * the content, alongside the message ID.
         */
        protected SocketReceivedData parseFailedRequest(JSONObject data) {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(data), SocketReceivedDataConverter.parseError(JSON.optJSONObject(data, "error")));
        }

        @Override
        public void execute(Object[] data) {
            // Only the first socket argument is parsed. If the owner has been collected, the call
            // does nothing and no parsing happens.
            SocketReceiver owner = getOwner();
            if (owner != null) {
                owner.notifyObserversDidReceiveData(getEvent(), parseData(Utilities.getFirstArrayItem(data)));
            }
        }
    }

    /**
     * Observers receive the receiver, the event that fired and the parsed data for each handled
     * message.
     */
    public interface Observer {
        void onDataReceived(SocketReceiver receiver, SocketEvent event, SocketReceivedData data);
    }
}
