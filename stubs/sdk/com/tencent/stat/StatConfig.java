// Stand-in for the Tencent MTA statistics SDK's settings (com.tencent.stat); settings are accepted and unused.
package com.tencent.stat;

public class StatConfig {

	public static void setSendPeriodMinutes(int minutes) {
	}

	public static void setDebugEnable(boolean enable) {
	}

	public static void setAutoExceptionCaught(boolean caught) {
	}
}
