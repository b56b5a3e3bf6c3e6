/*
 * Reads log records written by native code into a pipe on a background thread and forwards each
 * one to Logger. Every record is a 4-byte priority, a 4-byte tag length, the tag bytes, a 4-byte
 * message length and the message bytes, with the integers in the platform's native byte order.
 * start stops any running reader, stores the pipe and starts a new thread running _pipeProc. stop
 * only interrupts that thread, which checks the flag between records, so a read already in
 * progress keeps blocking until data arrives or the stream fails.
 */
package com.dorvano.logs;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public abstract class NativeLogger
{
    /**
     * Shared with the reader thread, which reads it on every loop pass; start replaces it before
     * launching a new thread.
     */
    private static FileDescriptor _pipe;
    private static final Runnable _pipeProc = () ->
    {
        DataInputStream stream = new DataInputStream(new FileInputStream(_pipe));
        try
        {
            byte[] data = new byte[4];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // One 4-byte array backs all three header integers, so the buffer must be rewound
            // after each getInt.
            buffer.order(ByteOrder.nativeOrder());
            while (!Thread.currentThread().isInterrupted() && _pipe.valid())
            {
                stream.readFully(data);
                // getInt moves the position to 4; the rewind below resets it to 0 so the next
                // header integer is read from the same four bytes.
                int priority = buffer.getInt();
                ((Buffer) buffer).rewind();
                stream.readFully(data);
                int tagLen = buffer.getInt();
                // An unreasonable length means the stream is out of sync, most likely because the pipe broke.
                if (tagLen < 0 || tagLen > 100)
                {
                    Logger.logWarning("NativeLogger", "Interrupting thread due to funky tagLen... probably pipe broke. fd: " + _pipe.valid());
                    break;
                }

                ((Buffer) buffer).rewind();
                byte[] tagData = new byte[tagLen];
                stream.readFully(tagData);

                stream.readFully(data);
                int logLen = buffer.getInt();
                // Messages are capped at 10000 bytes; a larger or negative value is treated like a
                // bad tag length and ends the loop.
                if (logLen < 0 || logLen > 10000)
                {
                    Logger.logWarning("NativeLogger", "Interrupting thread due to funky logLen... probably pipe broke. fd: " + _pipe.valid());
                    break;
                }

                ((Buffer) buffer).rewind();
                byte[] logData = new byte[logLen];
                stream.readFully(logData);

                String tag = new String(tagData, StandardCharsets.UTF_8);
                String log = new String(logData, StandardCharsets.UTF_8);
                // Debug and info both go to logInfo, warn goes to logWarning, and every other
                // value, including verbose, error and assert, goes to logError.
                switch (priority)
                {
                    case Log.DEBUG:
                        Logger.logInfo(tag, log);
                        break;
                    case Log.INFO:
                        Logger.logInfo(tag, log);
                        break;
                    case Log.WARN:
                        Logger.logWarning(tag, log);
                        break;
                    default:
                        Logger.logError(tag, log);
                }
            }
        }
        catch (IOException ex)
        {
            // readFully throws EOFException, an IOException, when the pipe closes partway through
            // a record, so a closed pipe also ends the thread here.
            Logger.logWarning("NativeLogger", "Interrupting thread due to exception", ex);
        }
        Logger.logDebug("NativeLogger", "Pipe thread finished");
    };
    private static Thread _pipeThread = null;

    public static void start(FileDescriptor pipe)
    {
        // Stopping first keeps a single reader per call, but stop does not wait for the old thread
        // to exit.
        stop();

        _pipe = pipe;
        // A null pipe leaves the logger stopped.
        if (_pipe != null)
        {
            _pipeThread = new Thread(_pipeProc);
            _pipeThread.start();
        }
    }

    public static void stop()
    {
        if (_pipeThread != null && _pipeThread.isAlive())
        {
            // Only sets the interrupt flag; the reader sees it at the top of its next loop pass.
            _pipeThread.interrupt();
        }
        _pipeThread = null;
    }
}
