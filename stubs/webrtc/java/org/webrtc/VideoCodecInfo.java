// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.Collections;
import java.util.Map;

/** A codec name with its format parameters, as offered in the SDP. */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params == null ? Collections.emptyMap() : params;
    }

    @Override
    public String toString() { return name + params; }
}
