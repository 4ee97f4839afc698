/*
 * Stand-in for the Baidu location SDK's listener interface (BDLocationListener), through which the
 * location client (com.baidu.location.e) reports a fix.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
