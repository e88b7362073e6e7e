/*
 * Static settings shared by SDKEntry and the channel glue, set at run time.
 */
package com.dornebex.util;

public class SDKSettings {
    // 渠道分配的游戏ID，拼在渠道订单号之后
    public static String gameId = "1";
    // SDK测试开关，由SDKEntry.initSDK设置，交给UnlockGame.setDebug
    public static boolean isCenterTest = false;
}
