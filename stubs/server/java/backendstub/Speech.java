// Stand-in for the server's speech engines: text-to-speech hands on to FreeTTS (its English voice, whatever
// language is asked), giving the LINEAR16 WAV file the app plays; there is no speech-to-text engine here.
package backendstub;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.SingleFileAudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;

import java.io.File;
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
}
