// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

/** Software decoders plus H.264 (the hardware decoder), both profiles. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Always adds H.264; WebRTC probes the device's decoders instead.
        return DefaultVideoEncoderFactory.withH264(new SoftwareVideoDecoderFactory().getSupportedCodecs(), true);
    }
}
