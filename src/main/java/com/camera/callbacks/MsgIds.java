/*
 * Integer message codes from 0 to 10, each one distinct, giving success and failure outcomes for
 * fetching platforms, cameras, recordings and second- and third-level items, and for displaying
 * and playing them back.
 */
package com.camera.callbacks;

public interface MsgIds {
    /**
     * 获取平台，摄像头，录像文件成功
     */
    int GET_C_F_NONE_SUC = 0;
    /**
     * 获取平台，摄像头，录像文件失败
     */
    int GET_C_F_NONE_FAIL = 1;
    /**
     * 获取摄像头，录像文件失败
     */
    int GET_CU_F_CU_FAIL = 2;
    /**
     * 录像文件显示失败
     */
    int GET_R_F_C_FAIL = 3;
    /**
     * 摄像头显示失败
     */
    int GET_C_F_C_FAIL = 4;
    /**
     * 获取二级，三级成功
     */
    int GET_SUB_F_C_SUC = 5;
    /**
     * 获取二级，三级失败
     */
    int GET_SUB_F_C_FAIL = 6;
    /**
     * 录像回放获取失败
     */
    int GET_R_F_R_FAIL = 7;
    /**
     * 二级，三级回放失败
     */
    int GET_C_F_R_FAIL = 8;
    /**
     * 摄像头二级，三级获取成功
     */
    int GET_SUB_F_R_SUC = 9;
    /**
     * 查询海康二级，三级失败
     */
    int GET_SUB_F_R_FAILED = 10;

}
