// Stand-in for the Tapjoy SDK's log switch.
package com.tapjoy;

public class TapjoyLog
{
	static boolean enabled;

	public static void enableLogging(boolean enable)
	{
		enabled = enable;
	}
}
