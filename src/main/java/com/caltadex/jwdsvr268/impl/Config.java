/*
 * Holds the recognition credentials as public static fields, so any code can replace them at run
 * time.
 */
package com.caltadex.jwdsvr268.impl;

/**
 * 描述：     云知声识别的appKey和secret，启动后由配置服务器（Constant.recurl）更新
 */
public class Config {
    public static String appKey = "YOUR_UNISOUND_APPKEY";
    public static String secret = "YOUR_UNISOUND_SECRET";
}
