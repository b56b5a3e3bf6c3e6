// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/** Shared EGL context of the renderers and codecs. Here a counted handle that can be released. */
public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        return create(null);
    }

    static EglBase create(Context sharedContext) {
        return new Handle(sharedContext);
    }

    Context getEglBaseContext();

    void release();

    final class Handle implements EglBase {
        private static final AtomicLong nextContext = new AtomicLong(1);
        private final Context sharedContext;
        /**
         * getNativeEglContext gives this counter, not a real EGL context handle as in WebRTC, and
         * release only sets it to zero.
         */
        private volatile long context = nextContext.getAndIncrement();

        Handle(Context sharedContext) {
            this.sharedContext = sharedContext;
        }

        @Override
        public Context getEglBaseContext() {
            final long value = context;
            if (value == 0) throw new IllegalStateException("EglBase already released");
            return () -> value;
        }

        @Override
        public void release() {
            context = 0;
        }

        @Override
        public String toString() {
            return "EglBase[" + context + (sharedContext == null ? "" : ", shared " + sharedContext.getNativeEglContext()) + "]";
        }
    }
}
