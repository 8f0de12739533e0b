package com.camera.callbacks;

/**
 * The body is typed Object, so receivers must cast it themselves.
 */
public interface MsgCallback {
    /**
     * 消息回调
     * @param code 消息代码
     * @param body 消息内容
     */
    void onMsg(int code, Object body);

}
