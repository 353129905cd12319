// Stand-in for the Tapjoy SDK's TapjoySpendPointsNotifier callback interface.
package com.tapjoy;

public interface TapjoySpendPointsNotifier
{
	void getSpendPointsResponse(String currencyName, int pointTotal);
	void getSpendPointsResponseFailed(String error);
}
