// Stand-in for the Tapjoy SDK's TapjoyAwardPointsNotifier callback interface.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier
{
	void getAwardPointsResponse(String currencyName, int pointTotal);
	void getAwardPointsResponseFailed(String error);
}
