// Stand-in for the Hikvision VMS platform SDK's client (com.hikvision.vmsnetsdk), which no registry serves: only the
// login the monitoring screen calls. No camera platform can be reached from this machine, so every login fails.
package com.hikvision.vmsnetsdk;

public class VMSNetSDK {

	private static VMSNetSDK ins = new VMSNetSDK();

	public static VMSNetSDK getInstance() {
		return ins;
	}

	/** 登录监控平台，成功时填好 servInfo；这里没有平台，总是失败 */
	public boolean login(String servAddr, String userName, String password, String macAddress, ServInfo servInfo) {
		return false;
	}
}
