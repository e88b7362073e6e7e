/*
 * Holds shared settings for the update flow: handler message codes, the on-device update and
 * backup directories, the CDN base, the entry page, the manifest and version file names, a request
 * parameter and a timeout.
 */
package com.lanrenia.sgldzgp;

public class Constant {
    // HandlerValue
    public static final int VER = 10; // 版本号
    public static final int RES = 30; // 资源文件
    public static final int MANIFEST = 40; // manifest 文件

    public static int N_PACK_MODE = 1500;

    //加载文件存放路径
    public static String PreloadPath = "/sdcard/totalwar/upd/";
    //备份路径
    public static String BackUpPath = "/sdcard/totalwar/backup/";
    //cdn主路径
    public static String CDN_URL = "http://resources.example/engly/2.0/";

    //首页地址
    public static String INDEX_PAGE = "android.html";

    public static String NAME_MANIFEST = "manifest.json";


    public static String NAME_VER = "resource/version.json";

    /**
     * Built once at class load from the CDN_URL value set just above, so assigning CDN_URL a new
     * value later leaves PARAMETER unchanged.
     */
    public static String PARAMETER = "&resURL=" + CDN_URL;
    public static int F_OUTTIME_HTTP_LANU = 15000;
}
