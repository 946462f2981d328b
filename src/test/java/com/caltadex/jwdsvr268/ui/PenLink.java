package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.pen.PenStandIn;
import com.caltadex.jwdsvr268.tool.Constant;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the link tests share: the pen stand-in, the app's screens as it opens them, and a reset of its statics. */
public abstract class PenLink {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    PenStandIn pen;
    MainActivity main;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startPen() {
        Constant.isConnected = Constant.sppConn = Constant.isScan = Constant.isHfp = Constant.noAudio = false;
        Constant.isRecord = Constant.isSpeech = Constant.isPhone = false;
        Constant.BT_DEVICE_MAC = "";
        AppStart.grantPermissions();
        pen = PenStandIn.start(app);
    }

    @After
    public void stopPen() {
        destroy(Activity.class);
        pen.stop();
    }

    /** The system destroys the open screens of the given class (Activity: all, as on leaving the app). */
    void destroy(Class<? extends Activity> cls) {
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> c = it.next();
            if (cls.isInstance(c.get())) {
                c.pause().stop().destroy();
                it.remove();
            }
        }
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    void startMain() {
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** The scan screen that the app has just asked to open. */
    ScanBtActivity2 openedScan() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanBtActivity2.class.getName(), next.getComponent().getClassName());
        return start(ScanBtActivity2.class, next);
    }

    /** Starts the app; the pen, linked as headset, is taken over by the scan screen. */
    void connect() throws InterruptedException {
        startMain();
        until(openedScan()::isFinishing);
        assertTrue(Constant.isConnected);
    }

    void found(BluetoothDevice... devices) {
        for (BluetoothDevice d : devices) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        shadowOf(app.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppStart.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
