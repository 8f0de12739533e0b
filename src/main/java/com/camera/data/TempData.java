package com.camera.data;

import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ServInfo;

/**
 * An eagerly created, process-wide holder for the server login info and the current camera info.
 * Each value is null until it is first set and stays until it is overwritten.
 */
public final class TempData {
    private static TempData ins = new TempData();

    public static TempData getIns() {
        return ins;
    }

    private ServInfo loginData;
    private CameraInfo cameraInfo;

    public void setLoginData(ServInfo loginData) {
        this.loginData = loginData;
    }

    public ServInfo getLoginData() {
        return loginData;
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

}
