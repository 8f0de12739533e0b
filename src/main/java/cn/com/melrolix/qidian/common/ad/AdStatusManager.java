/*
 * Delivers an Advertisement to every registered observer through one lazily created shared
 * instance. Each notifyAdWillShow call first marks the state as changed, because Observable sends
 * nothing without that mark.
 */
package cn.com.melrolix.qidian.common.ad;

import cn.com.melrolix.qidian.entity.Advertisement;

import java.util.Observable;

/**
 * 小图广告的显示通知，观察者(显示广告条的页面)收到要显示的Advertisement
 */
public class AdStatusManager extends Observable {

	private static AdStatusManager instance;

	public static synchronized AdStatusManager getInstance() {
		if (instance == null) {
			instance = new AdStatusManager();
		}
		return instance;
	}

	public void notifyAdWillShow(Advertisement advertisement) {
		setChanged();
		notifyObservers(advertisement);
	}
}
