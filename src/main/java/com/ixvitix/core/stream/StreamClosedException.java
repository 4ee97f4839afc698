package com.ixvitix.core.stream;

/**
 * A StreamIOException for a closed stream. owner2 holds the same reader as the inherited owner.
 */
public final class StreamClosedException extends StreamIOException {
	final AudioReader owner2;
    /**
     * Create a new StreamClosedException with the specified message
     * @param message the message for this exception
     */
    public StreamClosedException(AudioReader inputstreamimpl, String message) {
        super(inputstreamimpl, message);
        owner2 = inputstreamimpl;
    }
}
