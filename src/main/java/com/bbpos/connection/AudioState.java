package com.bbpos.connection;

/**
 * Whether the audio link can take a command now.
 */
final class AudioState {
	boolean ready;
}
