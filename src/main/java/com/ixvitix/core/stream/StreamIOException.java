package com.ixvitix.core.stream;

import java.io.IOException;

/**
 * IOException that records which AudioReader raised it.
 */
public class StreamIOException extends IOException {
	final AudioReader owner;
    /**
     * Create a new StreamIOException with the specified detail message.
     * @param message the detail message
     */
    public StreamIOException(AudioReader inputstreamimpl, String message) {
        super(message);
        owner = inputstreamimpl;
    }
}
