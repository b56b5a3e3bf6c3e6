/*
 * Records audio samples to a raw 16-bit PCM file on external storage and, on request, encodes that
 * file to AAC in an MPEG-4 container with MediaCodec and MediaMuxer. start and stop toggle
 * isRunning and reset rawAudioFileOutputStream under lock. openRawAudioOutputFile sets the sample
 * rate, channel count and base path that the conversion reads later. getAudioRecordingFile
 * converts only while a stream reference is held and then clears it, so each raw file is converted
 * at most once. resetAudioRecordingFile deletes both outputs.
 */
package com.dorvano.client.dependencies.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

public class SamplesAudioToFileController {

    protected String TAG = "SamplesAudioToFile";

    /**
     * The codec dequeue methods read this value as microseconds, so each dequeue call below waits
     * up to 5 ms.
     */
    public final static int CODEC_TIMEOUT_IN_MS = 5000;
    public final static int BUFFER_SIZE = 48000;
    public static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
    public static final int COMPRESSED_AUDIO_FILE_BIT_RATE = 8000;
    public static final String COMPRESSED_AUDIO_CODEC = ".aac";

    protected static final long MAX_FILE_SIZE_IN_BYTES = 58348800;

    protected final ExecutorService executor;

    /**
     * Guards isRunning, rawAudioFileOutputStream and fileSizeInBytes in start and stop; the other
     * methods read and write these fields without taking it.
     */
    protected final Object lock = new Object();
    protected boolean isRunning;
    protected String direction = "";

    protected OutputStream rawAudioFileOutputStream;
    protected long fileSizeInBytes;

    /**
     * Set by openRawAudioOutputFile and reused by convertAudioToAAC for the encoder format and the
     * timestamps, so they must match the PCM in the .pcm file.
     */
    protected int _audioGrabbingSampleRate;
    protected int _channelCount;
    /**
     * Path without an extension; the raw and compressed files are this path plus .pcm and .aac.
     */
    protected String _filePath;
    private File _outputRawFile;

    protected File _compressedAudioFile;

    public SamplesAudioToFileController(final ExecutorService executor)
    {
        Log.d(TAG, "executor");
        this.executor = executor;
    }

    /**
     * Returns false without changing any state when external storage is not mounted writable.
     */
    public boolean start()
    {
        Log.d(TAG, "start");

        if (!isExternalStorageWritable()) {
            Log.e(TAG, "Writing to external media is not possible");
            return false;
        }
        synchronized (lock) {
            // A stream closed by an earlier stop and never fetched is dropped, so the first
            // samples of this recording open a new file.
            rawAudioFileOutputStream = null;
            isRunning = true;
        }
        return true;
    }

    /**
     * Closes the stream but keeps the reference, which lets a later getAudioRecordingFile see a
     * non-null stream and run the conversion.
     */
    public void stop()
    {
        Log.d(TAG, "stop");

        synchronized (lock) {
            isRunning = false;
            if (rawAudioFileOutputStream != null) {
                try {
                    rawAudioFileOutputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close file with saved input audio: " + e);
                }
            }
            fileSizeInBytes = 0;
        }
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * For example, 48000 Hz with one channel gives recorded_<direction>_audio_16bits_48000Hz_mono
     * under the external storage root; any channel count other than 1 is labelled _stereo.
     */
    protected void openRawAudioOutputFile(int sampleRate, int channelCount) {
        _audioGrabbingSampleRate = sampleRate;
        _channelCount = channelCount;
        // Open a new rawAudioFileOutputStream to write into `filePath`.
        _filePath = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "recorded_" + direction + "_audio_16bits_" +
                sampleRate + "Hz" + ((channelCount == 1) ? "_mono" : "_stereo");

        _outputRawFile = new File(_filePath + ".pcm");

        // If opening fails the error is only logged, the stream keeps its previous value, and the
        // success log below is still written.
        try {
            rawAudioFileOutputStream = new FileOutputStream(_outputRawFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open audio output file: " + e.getMessage());
        }
        Log.d(TAG, "Opened file for recording: " + _filePath);
    }

    /**
     * Runs synchronously on the calling thread. Each outer round fills every input buffer the
     * codec hands out within the timeout, then drains every ready output buffer into the muxer. It
     * repeats until the last drained buffer's flags equal exactly end-of-stream.
     * FileNotFoundException and IOException are only logged.
     */
    private void convertAudioToAAC() {
        try {
            File pcmAudioFile = new File(_filePath + ".pcm"); // location of sample input file.
            FileInputStream fis = new FileInputStream(pcmAudioFile);

            _compressedAudioFile = new File(_filePath + ".aac");
            if (_compressedAudioFile.exists()) {
                // Remove any output left over from a previous conversion.
                _compressedAudioFile.delete();
            }

            MediaMuxer muxer = new MediaMuxer(_compressedAudioFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int bufferSize = BUFFER_SIZE;
            final MediaFormat outputFormat = MediaFormat.createAudioFormat(
                    COMPRESSED_AUDIO_FILE_MIME_TYPE, _audioGrabbingSampleRate, _channelCount);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo
                    .CodecProfileLevel.AACObjectLC);

            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
            // Requests input buffers of up to 16384 bytes. clear then sets each buffer's limit to
            // its capacity, and that limit caps each read.
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
            int trackIndex = 0;
            boolean running = true;
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();

            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

            byte[] tempBuffer = new byte[bufferSize];

            double presentationTimeUs = 0;
            int totalBytesRead = 0, percentComplete = 0;
            do {
                int inputBufIndex = 0;
                // Stops feeding when no input buffer frees up within the timeout (-1,
                // INFO_TRY_AGAIN_LATER) or once end of stream has been queued.
                while (inputBufIndex != -1 && running) {

                    inputBufIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);


                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                        dstBuf.clear();
                        int bytesRead = fis.read(tempBuffer, 0, dstBuf.limit());
                        Log.v("bytesRead", "Read " + bytesRead);
                        // End of file is signalled with an empty buffer flagged end-of-stream at
                        // the last computed timestamp.
                        if (bytesRead == -1) { // -1 implies EOS
                            codec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            running = false;
                        } else {

                            totalBytesRead += bytesRead;
                            dstBuf.put(tempBuffer, 0, bytesRead);
                            codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) presentationTimeUs, 0);
                            // Assumes 16-bit PCM: 2 bytes per sample per channel. For example, 96000
                            // mono bytes at 48000 Hz is 48000 samples, which is 1,000,000 µs. The
                            // integer division happens before the conversion to double.
                            presentationTimeUs = 1000000L * (totalBytesRead / (2 * _channelCount)) / _audioGrabbingSampleRate;
                        }
                    }
                }

                int outBuffIndex = 0;
                // Drains until dequeueOutputBuffer returns INFO_TRY_AGAIN_LATER, which equals -1.
                while (outBuffIndex != -1) {

                    outBuffIndex = codec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);

                    if (outBuffIndex >= 0) {
                        ByteBuffer encodedData = codecOutputBuffers[outBuffIndex];
                        encodedData.position(outBuffInfo.offset);
                        encodedData.limit(outBuffInfo.offset + outBuffInfo.size);
                        // Codec-specific data is not written because the muxer gets it from the
                        // format passed to addTrack; a config buffer of size 0 still falls through
                        // to writeSampleData.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outBuffIndex, false);
                        } else {
                            muxer.writeSampleData(trackIndex, codecOutputBuffers[outBuffIndex], outBuffInfo);
                            codec.releaseOutputBuffer(outBuffIndex, false);
                        }
                    }
                    else if (outBuffIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The track must be added and the muxer started before writeSampleData, so
                        // trackIndex is replaced here.
                        MediaFormat format = codec.getOutputFormat();

                        Log.v(TAG, "Output format changed - " + format);
                        trackIndex = muxer.addTrack(format);
                        muxer.start();

                    } else if (outBuffIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e(TAG, "Output buffers changed during encode!");
                    } else if (outBuffIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // NO OP
                    } else {
                        Log.e(TAG, "Unknown return code from dequeueOutputBuffer - " + outBuffIndex);
                    }

                }

                // Progress is the share of the .pcm length consumed so far, for example 24000 of
                // 96000 bytes logs 25.
                percentComplete = (int) Math.round(((float) totalBytesRead / (float) pcmAudioFile.length()) * 100.0);
                Log.v(TAG, "Conversion % - " + percentComplete);

            } while (outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            fis.close();
            muxer.stop();
            muxer.release();

            Log.v(TAG, "Compression done ...");

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found!", e);
        } catch (IOException e) {
            Log.e(TAG, "IO exception!", e);
        }

    }

    /**
     * Returns the .pcm file last set by openRawAudioOutputFile; resetAudioRecordingFile deletes
     * the file but leaves this field set.
     */
    public File getRawAudioRecordingFile() {
        return _outputRawFile;
    }

    public File getAudioRecordingFile() {
        if (rawAudioFileOutputStream == null)
            return null;

        // Cleared before converting, so a second call returns null until a new raw file is opened.
        // If the conversion throws before assigning _compressedAudioFile, the previous value is
        // returned.
        rawAudioFileOutputStream = null;
        convertAudioToAAC();
        return _compressedAudioFile;
    }

    /**
     * Deletes both files if present but clears only the compressed-file field.
     */
    public void resetAudioRecordingFile() {
        if (_compressedAudioFile != null && _compressedAudioFile.exists())
            _compressedAudioFile.delete();
        if (_outputRawFile != null && _outputRawFile.exists())
            _outputRawFile.delete();
        _compressedAudioFile = null;
    }

    public boolean isRunning() { return isRunning; }

}
