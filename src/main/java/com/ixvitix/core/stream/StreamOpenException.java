package com.ixvitix.core.stream;

import java.io.IOException;

/**
 * An FskOutputStream could not open the playback device.
 */
public final class StreamOpenException extends IOException {
	final FskOutputStream owner;

	public StreamOpenException(FskOutputStream owner, String message) {
		super(message);
		this.owner = owner;
	}
}
