// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Software encoders plus H.264 (the hardware encoder), High profile first when enabled. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final EglBase.Context eglContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // H.264 is always listed here, and the VP8 flag and the EGL context are never used; WebRTC
        // adds hardware codecs only when the device's encoders support them.
        return withH264(new SoftwareVideoEncoderFactory().getSupportedCodecs(), enableH264HighProfile);
    }

    static VideoCodecInfo[] withH264(VideoCodecInfo[] software, boolean highProfile) {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        for (VideoCodecInfo codec : software) codecs.add(codec);
        if (highProfile) codecs.add(h264("640c1f"));
        codecs.add(h264("42e01f"));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    private static VideoCodecInfo h264(String profileLevelId) {
        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelId);
        return new VideoCodecInfo("H264", params);
    }
}
