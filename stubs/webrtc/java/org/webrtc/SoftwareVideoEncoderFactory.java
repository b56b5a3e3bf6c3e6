// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

/** Software encoders: VP8 and VP9. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("VP8", null), new VideoCodecInfo("VP9", null)};
    }
}
