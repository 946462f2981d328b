/*
 * Stand-in for the recognition cloud of the two speech SDKs (com.baidu.speech, com.unisound.client):
 * posts 16 kHz mono 16-bit audio as a WAV body to the recognition service and returns its text.
 * The service answers {"code":0,"text":"..."}; it is reached through the JVM's HTTP proxy setting.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsrCloud {
    public static final String URL = "http://YOUR_ASR_SERVER/asr";
    public static final int RATE = 16000;

    /** The service answered, but with a non-zero code or a reply that is not its JSON. */
    public static class ServiceException extends IOException {
        public final int code;

        ServiceException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private AsrCloud() {
    }

    public static String recognize(byte[] pcm, int len) throws IOException {
        byte[] body = Wav.wrap(pcm, len, RATE);
        HttpURLConnection c = (HttpURLConnection) new URL(URL).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "audio/wav");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    reply.write(buf, 0, n);
                }
                in.close();
            }
            try {
                JSONObject json = new JSONObject(reply.toString("UTF-8"));
                int code = json.optInt("code", -1);
                if (code != 0) {
                    throw new ServiceException(code, json.optString("msg", "HTTP " + status));
                }
                return json.optString("text").trim();
            } catch (JSONException e) {
                throw new ServiceException(-1, "HTTP " + status + ": " + reply);
            }
        } finally {
            c.disconnect();
        }
    }

    /** One worker, so requests are answered in the order they were made; it ends when idle. */
    public static ExecutorService newQueue(final String name) {
        ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
        queue.allowCoreThreadTimeOut(true);
        return queue;
    }
}
