/*
 * Holds the app's shared state as public mutable static fields: screen size, recorder connection
 * and Bluetooth channel flags, recording and recognition status, engine choice, server addresses
 * and storage folders. The folder paths are built once, when the class is first loaded, from the
 * external storage directory plus an SVR268 root. The folder fields that end in "/" take a file
 * name appended directly. LOCAL_OTG_PATH has no trailing slash and needs one added.
 */
package com.caltadex.jwdsvr268.tool;

import android.os.Environment;

/**
 * 描述：     全局变量和常量
 */
public class Constant {
    //屏幕宽高
    public static int height = 0;
    /**
     * Both stay 0 until they are assigned, so any code that divides by them must run after that.
     */
    public static int width = 0;

    //录音笔名称（大写，与设备名比较前先转成大写）
    public static String DEVICE_NAME = "SVR268";
    //已连接录音笔的SPP地址
    public static String BT_DEVICE_MAC = "";
    //SPP或BLE连接
    public static boolean IS_SPP = true;

    //录音笔是否连接
    public static boolean isConnected = false;
    //录音笔的手机音频（HFP）是否未打开
    public static boolean noAudio = false;
    //SPP连接是否建立
    public static boolean sppConn = false;
    //蓝牙扫描界面是否打开
    public static boolean isScan = false;
    //蓝牙语音通道（HFP/SCO）是否打开
    public static boolean isHfp = false;
    public static boolean isBtSco = false;

    //是否正在实时识别/翻译
    public static boolean isSpeech = false;
    //录音笔是否正在录音、暂停、继续
    public static boolean isRecord = false;
    public static boolean isPause = false;
    public static boolean isContinue = false;
    //是否在通话中
    public static boolean isPhone = false;
    //设置界面是否打开
    public static boolean isSetting = false;
    //应用是否在前台
    public static boolean isForeground = false;
    //是否连接了OTG设备
    public static boolean isOTGConnected = false;

    //定位到的地址
    public static String city = "";

    //识别引擎：true百度，false云知声（由服务器决定）
    public static boolean isBdRec = false;
    //文件转写：是否切割，单段最大时长和切割时长（秒）
    public static boolean isLongAudio = false;
    public static int MAX_TIME = 300;
    public static int CUT_TIME = 300;

    //识别引擎和密钥配置地址
    public static String recurl = "http://YOUR_CONFIG_SERVER/config";
    //文件转写地址
    public static String url = "http://YOUR_ASR_SERVER/asr";

    //应用根目录
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/SVR268";
    //手机录音文件目录（含info.txt），末尾不带"/"
    public static String LOCAL_OTG_PATH = ROOT_PATH + "/Record";
    //识别和翻译文本目录
    public static String mLocalPath = ROOT_PATH + "/Text/";
    //转写文本目录
    public static String mResultPath = ROOT_PATH + "/Result/";
    //临时文件目录
    public static String mTmpPath = ROOT_PATH + "/Temp/";
    //录音中的PCM原始数据目录
    public static String mRawPath = ROOT_PATH + "/Raw/";
}
