/*
 * Saves and reads back each setting through MyApplication.saveData and getData, with one key per
 * setting. Every getter casts the stored object to the type its setter writes and passes a default
 * (0, false or an empty string) for when nothing was saved. Language and option choices are kept
 * as int indexes.
 */
package com.caltadex.jwdsvr268.tool;

import com.caltadex.jwdsvr268.MyApplication;

/**
 * 描述：     保存的设置，存在MyApplication的SharedPreferences中
 */
public class SharedPreferencesUtils {
    /**
     * Keep these keys unchanged, or values saved under an old key are no longer found.
     */
    private static final String FROM_LAN = "from_lan";
    private static final String TO_LAN = "to_lan";
    private static final String REC_TO_LAN = "rec_to_lan";
    private static final String REC_TRAN = "rec_tran";
    private static final String RECORD_TYPE = "record_type";
    private static final String MINUTE_ITEM = "minute_item";
    private static final String SHUTDOWN = "shutdown";
    private static final String BLE_MAC = "ble_mac";
    private static final String SPP_MAC = "spp_mac";
    private static final String DEVICE_NAME = "device_name";
    private static final String WIFI_AUTO = "wifi_auto";
    private static final String FIRST = "first";

    //识别语言
    public static void fromLan(int index) {
        MyApplication.saveData(FROM_LAN, index);
    }

    public static int getFromLan() {
        // The cast expects the int that fromLan saved; a value of another type under this key
        // makes it throw ClassCastException.
        return (int) MyApplication.getData(FROM_LAN, 0);
    }

    //实时翻译的目标语言
    public static void toLan(int index) {
        MyApplication.saveData(TO_LAN, index);
    }

    public static int getToLan() {
        // Defaults to index 0 until toLan is called.
        return (int) MyApplication.getData(TO_LAN, 0);
    }

    //文件转写的目标语言
    public static void recToLan(int index) {
        MyApplication.saveData(REC_TO_LAN, index);
    }

    public static int getRecToLan() {
        return (int) MyApplication.getData(REC_TO_LAN, 0);
    }

    //文件转写是否显示翻译
    public static void saveRecTran(boolean isTran) {
        MyApplication.saveData(REC_TRAN, isTran);
    }

    public static boolean getRecTran() {
        // The unboxing cast returns false until saveRecTran has been called.
        return (boolean) MyApplication.getData(REC_TRAN, false);
    }

    //录音品质
    public static void saveRecordType(int type) {
        MyApplication.saveData(RECORD_TYPE, type);
    }

    public static int getRecordType() {
        return (int) MyApplication.getData(RECORD_TYPE, 0);
    }

    //背光时间
    public static void saveMinuteItem(int item) {
        MyApplication.saveData(MINUTE_ITEM, item);
    }

    public static int getMinuteItem() {
        return (int) MyApplication.getData(MINUTE_ITEM, 0);
    }

    //自动关机开关
    public static void saveShutdown(boolean shutdown) {
        MyApplication.saveData(SHUTDOWN, shutdown);
    }

    public static boolean getShutdown() {
        // Auto shutdown reads as off until it is saved.
        return (boolean) MyApplication.getData(SHUTDOWN, false);
    }

    public static void setBleMac(String mac) {
        MyApplication.saveData(BLE_MAC, mac);
    }

    public static String getBleMac() {
        // An empty string means no BLE address has been saved.
        return (String) MyApplication.getData(BLE_MAC, "");
    }

    public static void setSppMac(String mac) {
        MyApplication.saveData(SPP_MAC, mac);
    }

    public static String getSppMac() {
        // An empty string means no SPP address has been saved.
        return (String) MyApplication.getData(SPP_MAC, "");
    }

    public static void setDeviceName(String name) {
        MyApplication.saveData(DEVICE_NAME, name);
    }

    public static String getDeviceName() {
        // An empty string means no device name has been saved.
        return (String) MyApplication.getData(DEVICE_NAME, "");
    }

    public static void setWifiAuto(boolean auto) {
        MyApplication.saveData(WIFI_AUTO, auto);
    }

    public static boolean getWifiAuto() {
        // Reads as off until setWifiAuto stores a value.
        return (boolean) MyApplication.getData(WIFI_AUTO, false);
    }

    public static void setFirst(boolean first) {
        MyApplication.saveData(FIRST, first);
    }
}
