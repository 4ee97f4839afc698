package com.bbpos.connection;

/**
 * Sends one block of WisePadController.dataBuffer as command 0x42: total block count, 1-based
 * block number, then the block.
 */
final class SendBlockTask implements Runnable {
	private final WisePadController controller;
	private final int blockSize;
	private final byte[] block;
	private final int length;

	SendBlockTask(WisePadController controller, int blockSize, byte[] block, int length) {
		this.controller = controller;
		this.blockSize = blockSize;
		this.block = block;
		this.length = length;
	}

	@Override
	public final void run() {
		int totalBlocks = (WisePadController.dataBuffer.length + blockSize - 1) / blockSize;
		byte[] payload = new byte[length + 2];
		payload[0] = (byte) totalBlocks;
		payload[1] = (byte) (WisePadController.blockIndex + 1);
		System.arraycopy(block, 0, payload, 2, length);
		if (!WisePadController.sendCommand(new Packet((byte) 0x42, payload))) {
			WisePadController.notifyFailure(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
