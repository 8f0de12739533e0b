// Stand-in for the ShareSDK share service (cn.sharesdk): the listener a share reports its outcome to.
package cn.sharesdk.framework;

public interface PlatformActionListener {

	/**
	 * Only onError is declared here. ShareSDK's listener also has onComplete and onCancel, so no
	 * success or cancel outcome can reach a listener.
	 */
	void onError(Platform platform, int action, Throwable t);
}
