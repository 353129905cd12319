// Stand-in for the Tapjoy SDK's TapjoyConnectNotifier callback interface.
package com.tapjoy;

public interface TapjoyConnectNotifier
{
	void connectSuccess();
	void connectFail();
}
