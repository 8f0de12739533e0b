// Stand-in for the ShareSDK share service (cn.sharesdk), which no registry serves.
// No share platform is reachable through it: nothing is ever shared.
package cn.sharesdk.framework;

public abstract class Platform {

	public static class ShareParams {

		// 内容不会发出，故不保存
		public void setText(String text) {
		}
	}
}
