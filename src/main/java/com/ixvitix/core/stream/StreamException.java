package com.ixvitix.core.stream;

/**
 * Checked exception that keeps the AudioReader it was raised for.
 */
public final class StreamException extends Exception {

	final AudioReader owner;

    /**
     * Create a new StreamException with the specified message
     * @param message the message for this exception
     */
    public StreamException(AudioReader inputstreamimpl, String message) {
        super(message);
        owner = inputstreamimpl;
    }
}
