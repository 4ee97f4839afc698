package com.mf.mpos.pub.result;

/**
 * Outcome of Controler.connectPos.
 */
public class ConnectPosResult {
	public boolean bConnected;

	public ConnectPosResult(boolean bConnected) {
		this.bConnected = bConnected;
	}
}
