package com.bbpos.connection;

/**
 * Audio-jack transport for WisePadController: keeps the one command in flight and hands its
 * bytes to the audio output.
 */
final class AudioController {
	private final AudioState state;
	private final AudioOutput output;
	private Command pending;

	interface AudioOutput {
		boolean write(byte[] bytes);
	}

	AudioController(AudioState state, AudioOutput output) {
		this.state = state;
		this.output = output;
	}

	/**
	 * A Packet waits for its status; nothing else is sent meanwhile.
	 */
	boolean send(Command command) {
		if (pending != null && command instanceof Packet) {
			return false;
		}
		if (command instanceof Packet) {
			pending = command;
			state.ready = false;
		}
		return output.write(command.getBytes());
	}

	void resend() {
		if (pending != null) {
			output.write(pending.getBytes());
		}
	}

	void reset() {
		pending = null;
		state.ready = true;
	}

	byte getLastCommand() {
		return (pending != null) ? pending.getCommand() : (byte) 0xFF;
	}

	/**
	 * A status for the command in flight ends it.
	 */
	void handleResponse(StatusPacket status) {
		if (pending != null && status.getCommand() == pending.getCommand()) {
			reset();
		}
	}
}
