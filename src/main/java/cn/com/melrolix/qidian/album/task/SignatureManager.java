/*
 * Process-wide Observable that broadcasts a refreshed SignatureModel to its observers.
 */
package cn.com.melrolix.qidian.album.task;

import cn.com.melrolix.qidian.album.model.SignatureModel;

import java.util.Observable;

/**
 * 个人签名与积分的刷新通知，观察者收到SignatureModel
 */
public class SignatureManager extends Observable {

	private static SignatureManager instance;

	public static synchronized SignatureManager getInstance() {
		if (instance == null) {
			instance = new SignatureManager();
		}
		return instance;
	}

	public void freshSignature(SignatureModel model) {
		// setChanged must come first; without it notifyObservers does nothing.
		setChanged();
		notifyObservers(model);
	}
}
