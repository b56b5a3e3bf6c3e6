package com.dorvano.client.utilities;

/**
 * Raised when a WAV file cannot be parsed or read; StreamPlayer catches it alongside IOException
 * and only logs the message.
 */
public class WavFileException extends Exception
{
    // -------------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public WavFileException()
    {
        super();
    }

    /**
     * Constructor.
     *
     * @param message The detail message encapsulated in the Exception.
     */
    public WavFileException(String message)
    {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message The detail message encapsulated in the Exception.
     * @param cause The throwable cause of this Exception - can be retrieved with getCause.
     */
    public WavFileException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause The throwable cause of this Exception - can be retrieved with getCause.
     */
    public WavFileException(Throwable cause)
    {
        super(cause);
    }
}
