// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A data channel of a peer connection. Messages go to the peer over the connection's transport;
 * it opens once the connection is up and, unless negotiated by the app, was announced to the peer.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection owner;
    private final String label;
    final Init init;
    private volatile int id;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private final AtomicLong bufferedAmount = new AtomicLong();
    final AtomicLong messagesSent = new AtomicLong();
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong messagesReceived = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();

    DataChannel(PeerConnection owner, String label, Init init) {
        this.owner = owner;
        this.label = label;
        this.init = init;
        this.id = init.negotiated ? init.id : -1;
    }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public void unregisterObserver() { this.observer = null; }

    public String label() { return label; }

    public int id() { return id; }

    void setId(int id) { this.id = id; }

    public State state() { return state; }

    public long bufferedAmount() { return bufferedAmount.get(); }

    /** Queues the message for the peer; false when the channel is not open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        long previous = bufferedAmount.getAndAdd(bytes.length);
        notifyBuffered(previous);
        boolean queued = owner.sendDataChannelMessage(this, buffer.binary, bytes, () -> {
            long before = bufferedAmount.getAndAdd(-bytes.length);
            messagesSent.incrementAndGet();
            bytesSent.addAndGet(bytes.length);
            notifyBuffered(before);
        });
        if (!queued) {
            bufferedAmount.addAndGet(-bytes.length);
        }
        return queued;
    }

    private void notifyBuffered(long previous) {
        owner.post(() -> {
            Observer o = observer;
            if (o != null) o.onBufferedAmountChange(previous);
        });
    }

    /** Called on the signalling thread. */
    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    /** Called on the signalling thread. */
    void receive(boolean binary, byte[] bytes) {
        messagesReceived.incrementAndGet();
        bytesReceived.addAndGet(bytes.length);
        Observer o = observer;
        if (o != null && state == State.OPEN) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }

    public void close() {
        owner.closeDataChannel(this);
    }

    /**
     * Here dispose also closes the channel, and later calls keep working; WebRTC's dispose only
     * drops the native reference without closing, and afterwards its methods throw
     * IllegalStateException.
     */
    public void dispose() {
        close();
        observer = null;
    }
}
