package com.camera.app;

import android.app.Application;

/**
 * 视频监控模块的Application基类，应用的AppContext继承它
 */
public class DemoApp extends Application {
}
