// Stand-in for the server's speech engines: text-to-speech hands on to FreeTTS (its English voice, whatever
// language is asked), giving the LINEAR16 WAV file the app plays. Speech-to-text is a stand-in with no
// recognition: it hears whether the LINEAR16 audio holds sound and for how long, and says only that.
package backendstub;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.SingleFileAudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;

import java.io.File;
import java.util.Base64;
import java.util.Locale;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;

final class Speech {
    private static Voice voice;

    /** The text spoken as a 16-bit mono WAV file. */
    static synchronized byte[] textToSpeech(String text) throws Exception {
        if (voice == null) {
            for (Voice v : new KevinVoiceDirectory().getVoices()) if ("kevin16".equals(v.getName())) voice = v;
            voice.allocate();
        }
        File base = File.createTempFile("tts", "");
        SingleFileAudioPlayer player = new SingleFileAudioPlayer(base.getPath(), AudioFileFormat.Type.WAVE);
        voice.setAudioPlayer(player);
        voice.speak(text);
        player.close();
        File wav = new File(base.getPath() + ".wav");
        try {
            return Files.readAllBytes(wav.toPath());
        } finally {
            base.delete();
            wav.delete();
        }
    }

    /** What is heard in 16-bit little-endian mono samples: "" when silent, else "[speech, 1.4 s]". */
    static String speechToText(String base64Audio, int sampleRate) {
        byte[] pcm = Base64.getDecoder().decode(base64Audio);
        int samples = pcm.length / 2;
        double energy = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            energy += (double) sample * sample;
        }
        // Below -50 dBFS (RMS) nothing is heard.
        if (samples == 0 || sampleRate <= 0 || Math.sqrt(energy / samples) < 32768 * 0.00316) return "";
        return String.format(Locale.US, "[speech, %.1f s]", (double) samples / sampleRate);
    }
}
