/*
 * Sets up process-wide state when the app starts and hands it out through static helpers. onCreate
 * stores the instance, opens a private preferences file and the audio service, copies the display
 * size into Constant, registers lifecycle callbacks and starts the crash/upgrade library. The
 * static helpers (getInstance, getAppContext, saveData, getData) and the audio methods read fields
 * that onCreate assigns, so they need it to have run first. The audio methods move output between
 * Bluetooth SCO, the loudspeaker and normal mode, and copy the SCO state into Constant.isBtSco.
 * The callbacks count started activities to keep Constant.isForeground up to date.
 */
package com.caltadex.jwdsvr268;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.ui.MainActivity;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

public class MyApplication extends Application {
    /**
     * Static so that the static saveData and getData can reach it; it stays null until onCreate
     * assigns it.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * The preferences file is named after the class's simple name.
     */
    final String PREFERENCES = MyApplication.class.getSimpleName();
    static MyApplication instance;
    private static AudioManager mAudioManager;
    static final String TAG = "APP";
    /**
     * Number of activities that are started but not yet stopped; only the lifecycle callbacks
     * below change it.
     */
    private int activityCount = 0;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that code reached from the later steps can already call
        // getInstance.
        instance = this;
        mSharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        //音频管理
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Display size in pixels, read once at startup. The width goes into Constant.width.
        Constant.height = wm.getDefaultDisplay().getHeight();
        Constant.width = wm.getDefaultDisplay().getWidth();
        // Activities started from here on are counted; one that started earlier would not be.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        initTencentBugly();
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * 开启Bluetooth Sco
     */
    public void setVoiceByBt() {
        Log.e(TAG, "setVoiceByBt: " + mAudioManager.isBluetoothScoOn());
        // If SCO is already on, the mode is left as it is and only the flag is recorded.
        if (mAudioManager.isBluetoothScoOn()) {
            Constant.isBtSco = mAudioManager.isBluetoothScoOn();
            return;
        }
        // Sets communication mode, then the SCO flag, then starts the link. startBluetoothSco
        // works asynchronously, so the value logged and stored in Constant.isBtSco just after may
        // still be false.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();
        Log.e(TAG, "setVoiceByBt: 打开" + mAudioManager.isBluetoothScoOn());
        Constant.isBtSco = mAudioManager.isBluetoothScoOn();
    }

    /**
     * Reads the live AudioManager value, so it can differ from Constant.isBtSco, which is only
     * refreshed by setVoiceByBt and setCloseByBt.
     */
    public boolean getSco() {
        return mAudioManager.isBluetoothScoOn();
    }

    /**
     * 切换到外放
     */
    public void changeToSpeaker() {
        Log.e("tag", "切换到外放");
        // Forces normal mode whatever the earlier mode was, then turns the speakerphone on.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);
    }

    /**
     * 切换到内放
     */
    public void changeToHeadset() {
        Log.e(TAG, "切换到内放");
        // Only communication mode is reset to normal; any other mode is left alone before the
        // speakerphone is turned off.
        if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * 手机模式
     */
    public void changeToReceiver() {
        Log.e(TAG, "changeToReceiver: 手机放音" + mAudioManager.isMicrophoneMute()
                + "==" + mAudioManager.isSpeakerphoneOn() + "==" + mAudioManager.getMode());
        // Puts the device in communication mode if it isn't already and turns the speakerphone on;
        // mute, speaker and mode are logged before and after for comparison.
        if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        mAudioManager.setSpeakerphoneOn(true);
        Log.e(TAG, "changeToReceiver: 手机放音" + mAudioManager.isMicrophoneMute()
                + "==" + mAudioManager.isSpeakerphoneOn() + "==" + mAudioManager.getMode());
    }


    public void setCloseByBt() {
        // When SCO is already off nothing is changed, but Constant.isBtSco is still refreshed from
        // the live value below.
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        Constant.isBtSco = mAudioManager.isBluetoothScoOn();
        Log.e(TAG, "setCloseByBt: 关闭sco" + Constant.isBtSco);
    }


    /**
     * Picks the typed put from the runtime class of data, e.g. saveData("k", 5) stores an int. A
     * null or any other type matches no branch, so commit runs with nothing staged. commit writes
     * synchronously and blocks the calling thread.
     */
    public static void saveData(String key, Object data) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        }
        editor.commit();
    }

    /**
     * The class of defaultObject selects the getter and the return type, e.g. getData("k", 0)
     * returns an Integer the caller must cast. A null default or an unlisted type returns null. If
     * the key holds a value of another type, the typed getter throws ClassCastException.
     */
    public static Object getData(String key, Object defaultObject) {
        Object result = null;
        if (defaultObject instanceof String) {
            result = mSharedPreferences.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            result = mSharedPreferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            result = mSharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            result = mSharedPreferences.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            result = mSharedPreferences.getLong(key, (Long) defaultObject);
        }
        return result;
    }

//判断前后台切换

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d("hzx", "onActivityCreated: ");

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // When one activity opens another, the new one starts before the old one stops, so the
            // count goes 1 → 2 → 1 and the flag stays true.
            activityCount++;
            if (activityCount > 0) {
                Constant.isForeground = true;
                Log.d("hzx", "onActivityStarted: 前台");
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d("hzx", "onActivityResumed: ");

        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d("hzx", "onActivityPaused: ");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the stop that brings the count back to zero marks the app as in the background.
            activityCount--;
            if (activityCount == 0) {
                Constant.isForeground = false;
                Log.d("hzx", "onActivityStopped: 后台");
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log.d("hzx", "onActivitySaveInstanceState: ");

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("hzx", "onActivityDestroyed: ");

        }
    };


    /**
     * Configures automatic init and upgrade checks with a 1000 ms delay, shows the upgrade dialog
     * only over MainActivity and saves downloads to the public Downloads directory. All of these
     * are set before Bugly.init so they are in place when it runs.
     */
    private void initTencentBugly() {
        //开启Beta自动初始化
        Beta.autoInit = true;

        //开启Beta自动检查更新
        Beta.autoCheckUpgrade = true;

        //初始化延迟
        Beta.initDelay = 1000;

        //设置更新框可见的窗口类型
        Beta.canShowUpgradeActs.add(MainActivity.class);

        //设置下载保存路径
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        Beta.showInterruptedStrategy = true;

        //Bugly初始化
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }


}
