package com.lormeza.audio;

/**
 * What the LormeZa controller is doing.
 */
public enum ControllerState {
	STATE_IDLE, STATE_RECORDING, STATE_DECODING
}
