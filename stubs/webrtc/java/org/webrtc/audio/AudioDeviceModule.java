// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc.audio;

/** Audio input and output of the engine. */
public interface AudioDeviceModule {
    /**
     * The library's interface also declares getNativeAudioDeviceModulePointer, which this stub
     * lacks.
     */
    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);
}
