package com.ixvitix.core.stream;

import java.io.IOException;

/**
 * The audio link could not be opened.
 */
public class ConnectException extends IOException {
	public ConnectException(String message) {
		super(message);
	}
}
