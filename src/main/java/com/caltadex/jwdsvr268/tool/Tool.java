/*
 * Static helpers used across the app: toasts posted to the main thread, network and storage
 * checks, bringing the app forward and waking the screen, hex conversion for device commands,
 * mapping language indexes, and sharing files through a FileProvider. syncRecordTime builds its
 * command bytes and passes them through bytesToHexString. Its output therefore has the same
 * spaced, uppercase form that HexCommandtoByte parses back. fixedThreadPool is one shared
 * three-thread executor, and tasks beyond three wait in its unbounded queue. Helpers that take a
 * Context use the caller's, while wakeUpAndUnlock fetches the application context from
 * MyApplication.
 */
package com.caltadex.jwdsvr268.tool;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.R;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 描述：     工具类
 */
public class Tool {
    private static final String TAG = "Tool";
    //文件转写上传线程池
    public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
    //手机剩余空间低于此值时认为存储已满
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;
    //识别语言（rec_language：普通话、英语、四川话、粤语）对应的翻译源语言
    private static final String[] TRAN_FROM = {"zh", "en", "zh", "yue"};

    /**
     * Short toast. Like showLengthToast it goes through show, so it may be called from any thread.
     */
    public static void showToast(final Context context, final String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLengthToast(final Context context, final String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        // A null context makes the call a silent no-op rather than a crash.
        if (context == null) {
            return;
        }
        // Toast needs a Looper thread. On the main thread the toast shows at once; otherwise the
        // same toast is posted to a main-looper Handler and shown later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // Returns false when the context or the connectivity service is missing, or when no
        // network is active.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active; otherwise isConnected decides,
        // so a network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 将应用切换到前台
     */
    public static void setTopApp(Context context) {
        // The launch intent is null when the package has no launcher activity, and then nothing is
        // started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        // NEW_TASK allows starting from a non-Activity context; with RESET_TASK_IF_NEEDED the
        // app's existing task is brought to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * 点亮屏幕并解锁
     */
    @SuppressWarnings("deprecation")
    public static void wakeUpAndUnlock() {
        Context context = MyApplication.getAppContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is taken only when the screen is off. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on, and the 10 000 ms timeout releases the lock without an explicit release call.
        if (pm != null && !pm.isScreenOn()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "jwdsvr268:bright");
            wl.acquire(10 * 1000L);
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) {
            // Each call creates a new KeyguardLock and disables the keyguard through it; the lock
            // object is not kept after the call.
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            kl.disableKeyguard();
        }
    }

    /**
     * 十六进制字符串转字节数组，如"AE 08 01 00 00 09 00 BF"
     */
    public static byte[] HexCommandtoByte(String hex) {
        // Null or blank input gives an empty array.
        if (hex == null || hex.trim().isEmpty()) {
            return new byte[0];
        }
        // Tokens are split on any run of whitespace, so extra spaces between bytes are accepted; a
        // token that is not hex throws NumberFormatException.
        String[] items = hex.trim().split("\\s+");
        byte[] data = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            // The cast keeps the low 8 bits. For example, "AE" parses to 174 and is stored as the
            // signed byte -82.
            data[i] = (byte) Integer.parseInt(items[i], 16);
        }
        return data;
    }

    /**
     * 字节数组转十六进制字符串，大写，以单个空格分开，如"AE 20 01 31 00 11 00 BF"
     */
    public static String bytesToHexString(byte[] data) {
        // Null gives an empty string, and so does an empty array.
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF turns the signed byte back into 0..255, so -82 prints as "AE"
            // rather than "FFFFFFAE".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 同步录音笔时间的指令：AE 08 07 时 分 校验 00 BF，校验为第1到4字节的异或
     */
    public static String syncRecordTime() {
        // Only the hour and minute of the current local time are sent.
        Calendar c = Calendar.getInstance();
        byte[] cmd = new byte[8];
        cmd[0] = (byte) 0xAE;
        cmd[1] = 0x08;
        cmd[2] = 0x07;
        cmd[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        cmd[4] = (byte) c.get(Calendar.MINUTE);
        // Checksum example at 14:30: 0x08 ^ 0x07 = 0x0F, then ^ 0x0E = 0x01, then ^ 0x1E = 0x1F,
        // giving "AE 08 07 0E 1E 1F 00 BF".
        cmd[5] = (byte) (cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4]);
        cmd[6] = 0x00;
        cmd[7] = (byte) 0xBF;
        return bytesToHexString(cmd);
    }

    /**
     * 手机存储空间是否已满
     */
    public static boolean isSDCardFull() {
        // The external storage directory may not exist yet, so the walk climbs to the nearest
        // existing ancestor and reads its usable space. If no ancestor exists, storage is reported
        // as full.
        File file = Environment.getExternalStorageDirectory();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return true;
        }
        long free = file.getUsableSpace();
        Log.e(TAG, "isSDCardFull: 剩余空间" + free);
        // MIN_FREE_SPACE is 50 * 1024 * 1024 = 52 428 800 bytes, so having exactly that much free
        // counts as not full.
        return free < MIN_FREE_SPACE;
    }

    public static String toTime(long ms) {
        return FileUtils.toTime(ms);
    }

    /**
     * 识别语言的位置转换为翻译接口的源语言
     */
    public static String getTranValue(int recIndex) {
        // Indexes 0 to 3 map to zh, en, zh and yue, so index 2 shares zh with index 0. Anything
        // out of range, including -1, falls back to "auto".
        if (recIndex >= 0 && recIndex < TRAN_FROM.length) {
            return TRAN_FROM[recIndex];
        }
        return "auto";
    }

    /**
     * 语言名称在数组中的位置，找不到时返回0
     */
    public static int getLangValue(String[] names, String name) {
        // Returns the first matching index. A null array, a missing name or a null name all give
        // 0, which cannot be told apart from a match at index 0. Entries of names must be
        // non-null, since equals is called on them.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The two share wrappers differ only in the MIME type they pass to shareFile.
     */
    public static void shareTxtFile(Context context, File file) {
        shareFile(context, file, "text/plain");
    }

    public static void shareAudioFile(Context context, File file) {
        shareFile(context, file, "audio/*");
    }

    /**
     * Registers a receiver of the app's own actions, not exported: from Android 13 with
     * RECEIVER_NOT_EXPORTED, before that through the app's own signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13, the receiver only accepts broadcasts from senders holding the
            // permission named by the package name plus this suffix.
            context.registerReceiver(receiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private static void shareFile(Context context, File file, String type) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority. That call is outside the try below, so the exception
        // reaches the caller.
        Uri uri = FileProvider.getUriForFile(context, "com.caltadex.jwdsvr268.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.tv_share));
        // Starting an activity from a non-Activity context requires NEW_TASK, otherwise Android
        // throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Failures to start the chooser are logged and swallowed.
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "shareFile: 分享异常" + e.getLocalizedMessage());
        }
    }

    /**
     * Logs to logcat only, at info level, under the tag write_log.
     */
    public static void write_log(String msg) {
        Log.i("write_log", msg);
    }

    public static String getMobileBrand() {
        return Build.MANUFACTURER;
    }
}
