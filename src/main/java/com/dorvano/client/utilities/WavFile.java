/*
 * Parses a RIFF/WAVE header and then streams its 8- or 16-bit PCM samples as signed 16-bit values.
 * openWavFile reads the header once, walking the chunks up to the data chunk, which leaves the
 * stream on the first sample. readFrames then consumes whole frames from that position and counts
 * them against the frame total taken from the data chunk's size. The stream is closed by
 * readFrames once that total is reached, by openWavFile if the header fails, or by the caller
 * through close.
 */
package com.dorvano.client.utilities;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the PCM samples of a RIFF/WAVE file (8 or 16 bits per sample), frame by frame.
 */
public class WavFile implements Closeable
{
    /**
     * Format tag value in the fmt chunk's first two bytes that marks uncompressed PCM.
     */
    private static final int FORMAT_PCM = 1;

    private final InputStream _stream;
    private int _numChannels;
    private long _sampleRate;
    /**
     * 1 for 8-bit and 2 for 16-bit samples; together with _numChannels it gives the frame size.
     */
    private int _bytesPerSample;
    /**
     * Total frames in the data chunk, fixed once the header has been read.
     */
    private long _numFrames;
    /**
     * Frames consumed so far; getFramesRemaining and the end checks in readFrames compare it with
     * _numFrames.
     */
    private long _frameCounter;

    private WavFile(InputStream stream)
    {
        _stream = stream;
    }

    public long getSampleRate()
    {
        return _sampleRate;
    }

    public int getNumChannels()
    {
        return _numChannels;
    }

    public long getFramesRemaining()
    {
        return _numFrames - _frameCounter;
    }

    /**
     * Opens the file and reads its header up to the start of the samples; a file that is not PCM
     * WAVE throws WavFileException.
     */
    public static WavFile openWavFile(File file) throws IOException, WavFileException
    {
        final WavFile wavFile = new WavFile(new BufferedInputStream(new FileInputStream(file)));

        // If the header cannot be read, the stream is closed before the error is rethrown, because
        // the caller never receives an object it could close.
        try {
            wavFile.readHeader();
        }
        catch (IOException | WavFileException e) {
            wavFile.close();
            throw e;
        }

        return wavFile;
    }

    private void readHeader() throws IOException, WavFileException
    {
        // The 12-byte RIFF header holds the tag at bytes 0-3, the file size at 4-7 (not checked)
        // and the form type at 8-11.
        final byte[] riff = readBytes(12);
        if (!"RIFF".equals(new String(riff, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII"))) {
            throw new WavFileException("Not a RIFF/WAVE file.");
        }

        boolean foundFormat = false;
        // Walks the file chunk by chunk; each chunk header is a 4-byte ASCII ID followed by a
        // 4-byte little-endian size. The loop ends only on the data chunk or on an exception,
        // including end of file from readBytes.
        while (true) {
            final byte[] chunkHeader = readBytes(8);
            final String chunkID = new String(chunkHeader, 0, 4, "US-ASCII");
            final long chunkSize = littleEndian(chunkHeader, 4, 4);

            if ("fmt ".equals(chunkID)) {
                // Reads the whole fmt chunk, so any extension bytes past the fields used here are
                // consumed too.
                final byte[] format = readBytes((int)chunkSize);
                if (littleEndian(format, 0, 2) != FORMAT_PCM) {
                    throw new WavFileException("Compressed WAV files are not supported.");
                }
                _numChannels = (int)littleEndian(format, 2, 2);
                _sampleRate = littleEndian(format, 4, 4);
                // Offsets 2, 4 and 14 are the channel count, sample rate and bits per sample of
                // the standard fmt layout; the byte rate and block align between them are not
                // read.
                final int bitsPerSample = (int)littleEndian(format, 14, 2);
                if (_numChannels < 1 || (bitsPerSample != 8 && bitsPerSample != 16)) {
                    throw new WavFileException("Unsupported WAV sample format.");
                }
                _bytesPerSample = bitsPerSample / 8;
                foundFormat = true;
                // Consumes the pad byte that follows an odd-sized chunk.
                skip(chunkSize & 1);
            }
            else if ("data".equals(chunkID)) {
                if (!foundFormat) {
                    throw new WavFileException("Data chunk found before format chunk.");
                }
                // The data chunk is not skipped, so the stream now sits on its first sample. For
                // example, 4000 data bytes in 16-bit stereo give 4000 / (2 * 2) = 1000 frames;
                // integer division drops a trailing partial frame.
                _numFrames = chunkSize / ((long)_numChannels * _bytesPerSample);
                return;
            }
            else {
                // Chunks are word aligned.
                skip(chunkSize + (chunkSize & 1));
            }
        }
    }

    /**
     * Reads up to numFramesToRead frames, interleaving the channels' samples in sampleBuffer as
     * 16-bit values; returns the number of frames read.
     */
    public int readFrames(short[] sampleBuffer, int numFramesToRead) throws IOException, WavFileException
    {
        // sampleBuffer needs numFramesToRead * _numChannels entries, because the channels of each
        // frame are stored one after another.
        final int frameSize = _numChannels * _bytesPerSample;
        int offset = 0;

        for (int f = 0; f < numFramesToRead; f++) {
            // Reaching the end partway through a request closes the stream and returns the frames
            // actually read, fewer than asked; a call made after the end returns 0.
            if (_frameCounter == _numFrames) {
                close();
                return f;
            }

            final byte[] frame = readBytes(frameSize);
            for (int c = 0; c < _numChannels; c++) {
                if (offset >= sampleBuffer.length) {
                    throw new WavFileException("Sample buffer too small.");
                }
                // 8-bit samples are shifted into the 16-bit range: 0x80 maps to 0, 0xFF to 127 <<
                // 8 = 32512 and 0x00 to -128 << 8 = -32768.
                if (_bytesPerSample == 1) {
                    // 8-bit samples are unsigned.
                    sampleBuffer[offset++] = (short)(((frame[c] & 0xFF) - 128) << 8);
                }
                else {
                    // The unsigned 16-bit value is narrowed to its signed form; for example, bytes
                    // FF FF read as 65535 and become -1.
                    sampleBuffer[offset++] = (short)littleEndian(frame, c * 2, 2);
                }
            }
            _frameCounter++;
        }

        // The stream is released once the last frame has been read.
        if (_frameCounter == _numFrames) {
            close();
        }

        // Reached only when every requested frame was read.
        return numFramesToRead;
    }

    /**
     * Releases the file; a reader that stops before the last frame, or on an error, calls it.
     */
    @Override
    public void close() throws IOException
    {
        _stream.close();
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until count bytes are in;
     * a -1 before that is reported as a truncated file.
     */
    private byte[] readBytes(int count) throws IOException, WavFileException
    {
        final byte[] bytes = new byte[count];
        int read = 0;
        while (read < count) {
            final int n = _stream.read(bytes, read, count - read);
            if (n < 0) {
                throw new WavFileException("Unexpected end of WAV file.");
            }
            read += n;
        }
        return bytes;
    }

    /**
     * InputStream.skip may return 0 without being at the end, so one byte is then read to tell end
     * of file apart from a skip that made no progress.
     */
    private void skip(long count) throws IOException, WavFileException
    {
        while (count > 0) {
            final long n = _stream.skip(count);
            if (n <= 0) {
                if (_stream.read() < 0) {
                    throw new WavFileException("Unexpected end of WAV file.");
                }
                count--;
            }
            else {
                count -= n;
            }
        }
    }

    /**
     * Builds an unsigned little-endian value starting from the last byte, e.g. bytes 10 27 give
     * 0x2710 = 10000; four bytes fit in a long without losing the sign.
     */
    private static long littleEndian(byte[] bytes, int offset, int length)
    {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
