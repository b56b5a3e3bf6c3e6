// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

/** Audio track: a local one sends what the audio device records, a remote one is played out. */
public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private volatile double volume = 1.0;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    @Override
    public String kind() { return AUDIO_TRACK_KIND; }

    /**
     * This stub throws IllegalArgumentException for a volume outside 0 to 10, whereas WebRTC's
     * Java setVolume hands the value to native code without such a check.
     */
    public void setVolume(double volume) {
        if (volume < 0 || volume > 10) throw new IllegalArgumentException("volume out of range: " + volume);
        this.volume = volume;
    }

    double volume() { return volume; }

    AudioSource source() { return source; }
}
