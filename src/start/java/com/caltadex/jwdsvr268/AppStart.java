package com.caltadex.jwdsvr268;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltadex.jwdsvr268.pen.PenStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part under Robolectric. Starts the stand-in server and the pen stand-in, sends the sticky
 * network broadcast, launches MainActivity as the system would and then the Activity named by -Dstart.activity by
 * explicit intent, launches each Activity of the app that it starts in turn, runs the main looper for
 * -Dstart.seconds, then saves target/screens/NAME.png and prints the text on each screen. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Starts stubs/server/StandInServer.java once per JVM and points the JVM's HTTP and HTTPS proxies at it; the JVM
     * trusts the key it makes for HTTPS.
     */
    public static void startServer() throws Exception {
        if (System.getProperty("http.proxyPort") != null) return;
        int port, tlsPort;
        try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) {
            port = s.getLocalPort();
            tlsPort = t.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java", store = "target/stand-in-tls.p12";
        final Process server = new ProcessBuilder(java, "stubs/server/StandInServer.java", String.valueOf(port),
                String.valueOf(tlsPort), store)
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", tlsPort)) {
                break;
            } catch (Exception e) {
                if (i > 300 || !server.isAlive()) throw new IllegalStateException("stand-in server did not start", e);
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tlsPort));
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The permissions a new user allows when the app asks. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper for the given time, letting the app's own threads work meanwhile. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void start() throws Exception {
        startServer();
        grantPermissions();
        PenStandIn pen = PenStandIn.start(RuntimeEnvironment.getApplication());
        // the system's part: the last network broadcast is sticky, so MainActivity's receiver gets it when it registers
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<Activity> screens = new ArrayList<>();
        // MainActivity first, as the app always runs (it makes the pen's link); then the named screen
        for (String name : new LinkedHashSet<>(Arrays.asList("MainActivity",
                System.getProperty("start.activity", "MainActivity")))) {
            Class<?> cls = Class.forName(getClass().getPackage().getName() + ".ui." + name);
            screens.add((Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class),
                    new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get());
        }
        long seconds = Long.getLong("start.seconds", 6);
        for (long t = 0; t < seconds * 1000; t += 250) {
            run(250);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                System.out.println("started: " + cls.getSimpleName());
                screens.add((Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get());
            }
        }
        new File("target/screens").mkdirs();
        for (Activity a : screens) {
            String screen = a.getClass().getSimpleName();
            View root = a.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("== " + screen + (a.isFinishing() ? " (closed)" : "") + ": target/screens/"
                    + screen + ".png\n" + text);
        }
        pen.stop();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
