package com.caltadex.jwdsvr268.impl;

/**
 * 语音测试页（SpeechActivity）的音频源：与 AudioSourceImpl 相同，读蓝牙话筒并写入
 * AudioFileFunc.getRawFilePath()，页面边识别边回放该文件，每次开始识别新建一个。
 */
public class AudioSourceImpl2 extends AudioSourceImpl {
}
