/*
 * Stand-in for the app's remote servers: the Baidu translate API, the speech recognition service
 * (Constant.url), the text to speech service (GoogleVoiceControl), the config server
 * (Constant.recurl) and the location report server (HttpUtile). Each does the work with Debian
 * tools: apertium, pocketsphinx, espeak-ng, sox.
 *
 * Start:  java stubs/server/StandInServer.java <port> [<tlsPort> <keystore>]   (JDK 17 single-file launch, on 127.0.0.1)
 * The app reaches it through the JVM proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>;
 * requests keep the app's absolute URLs, the server dispatches on the path only.
 * HTTPS (the translate API): -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<tlsPort>. That port answers CONNECT,
 * ends TLS with a key made by keytool for fanyi-api.baidu.com into <keystore> (PKCS12, password "standin"; the app's
 * JVM trusts it as its javax.net.ssl.trustStore) and hands the request on to <port>.
 *
 * GET|POST(form) /api/trans/vip/translate  q, from, to, appid, salt, sign = md5(appid+q+salt+key)
 *     -> {"from":"en","to":"spa","trans_result":[{"src":"..","dst":".."}, ...]}  one entry per non-empty line of q
 *     errors {"error_code":"54000"|"52003"|"54001"|"58001","error_msg":".."}: missing param, wrong appid,
 *     bad sign, pair without an apertium mode (only en->spa and spa->en exist; zh is not available).
 * POST /asr  body = WAV audio (any rate/channels; sox makes it 16 kHz mono 16-bit)
 *     -> {"code":0,"text":"recognized words"}  (pocketsphinx, US English model; "" when nothing is heard)
 *     -> {"code":1,"text":"","msg":".."}       when the audio cannot be decoded
 * GET|POST(form) /tts  text, lang (translate API code: en zh jp kor fra spa de ru yue; default en)
 *     -> {"Code":0,"Msg":"<base64 WAV>"}  or  {"Code":1,"Msg":"<error>"}
 * GET /config   -> {"Code":"0","Msg":<standin.engine>,"appKey":<standin.appKey>,"secret":<standin.secret>}
 * GET|POST /location  any params (the app sends appName, deviceName, platform, lon, lat)
 *     -> {"Code":"0"}; each report is kept in a list and printed.
 *
 * Settings, system property (environment variable), default:
 *   standin.baiduAppId (BAIDU_APP_ID) YOUR_BAIDU_APP_ID, standin.baiduKey (BAIDU_SECURITY_KEY) YOUR_BAIDU_SECURITY_KEY,
 *   standin.engine (STANDIN_ENGINE) 1, standin.appKey (UNISOUND_APPKEY) YOUR_UNISOUND_APPKEY,
 *   standin.secret (UNISOUND_SECRET) YOUR_UNISOUND_SECRET.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandInServer {
    static final String APP_ID = setting("standin.baiduAppId", "BAIDU_APP_ID", "YOUR_BAIDU_APP_ID");
    static final String APP_KEY = setting("standin.baiduKey", "BAIDU_SECURITY_KEY", "YOUR_BAIDU_SECURITY_KEY");
    static final Map<String, String> MODES = Map.of("en-spa", "eng-spa", "spa-en", "spa-eng");
    static final Map<String, String> VOICES = Map.of("en", "en", "zh", "cmn", "jp", "ja", "kor", "ko",
            "fra", "fr", "spa", "es", "de", "de", "ru", "ru", "yue", "yue");
    static final List<Map<String, String>> LOCATIONS = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (args.length > 2) tlsProxy(Integer.parseInt(args[1]), Path.of(args[2]), port);
        System.out.println("StandInServer on 127.0.0.1:" + port);
    }

    static void tlsProxy(int tlsPort, Path store, int port) throws Exception {
        Files.deleteIfExists(store);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Run r = run(null, keytool, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "standin", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=fanyi-api.baidu.com", "-ext", "SAN=dns:fanyi-api.baidu.com");
        if (r.code != 0) throw new IOException("keytool: " + r.err);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket listener = new ServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newCachedThreadPool();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    pool.execute(() -> tunnel(client, tls, port, pool));
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.start();
    }

    /** CONNECT host:443, then TLS on the same socket; the plain request inside goes to the HTTP port. */
    static void tunnel(Socket client, SSLContext tls, int port, ExecutorService pool) {
        try (Socket c = client; Socket plain = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
            if (!head.toString().startsWith("CONNECT ")) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), true);
            s.setUseClientMode(false);
            pool.execute(() -> pipe(plain, s));
            pipe(s, plain);
        } catch (IOException ignored) {
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    static String setting(String prop, String env, String def) {
        String v = System.getProperty(prop, System.getenv(env));
        return v == null ? def : v;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        try {
            switch (path) {
                case "/api/trans/vip/translate": answer = translate(params(ex, body)); break;
                case "/asr": answer = asr(body); break;
                case "/tts": answer = tts(params(ex, body)); break;
                case "/config": answer = obj("Code", "0", "Msg", setting("standin.engine", "STANDIN_ENGINE", "1"),
                        "appKey", setting("standin.appKey", "UNISOUND_APPKEY", "YOUR_UNISOUND_APPKEY"),
                        "secret", setting("standin.secret", "UNISOUND_SECRET", "YOUR_UNISOUND_SECRET")); break;
                case "/location": answer = location(params(ex, body)); break;
                default: status = 404; answer = obj("error", "no such path " + path);
            }
        } catch (Exception e) {
            status = 500;
            answer = obj("error", String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + status);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query string plus, for a form POST, the body. */
    static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>();
        if (ex.getRequestURI().getRawQuery() != null) parts.add(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parts.add(new String(body, StandardCharsets.UTF_8));
        for (String part : parts) {
            for (String pair : part.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String translate(Map<String, String> p) throws Exception {
        String q = p.get("q"), from = p.get("from"), to = p.get("to"), appid = p.get("appid"), salt = p.get("salt"), sign = p.get("sign");
        for (String v : new String[]{q, from, to, appid, salt, sign}) {
            if (v == null || v.isEmpty()) return obj("error_code", "54000", "error_msg", "PARAM_FROM_TO_OR_Q_EMPTY");
        }
        if (!appid.equals(APP_ID)) return obj("error_code", "52003", "error_msg", "UNAUTHORIZED USER");
        if (!md5(appid + q + salt + APP_KEY).equalsIgnoreCase(sign)) return obj("error_code", "54001", "error_msg", "Invalid Sign");
        String mode = MODES.get(from + "-" + to);
        if (mode == null) return obj("error_code", "58001", "error_msg", "INVALID_TO_PARAM");
        StringBuilder results = new StringBuilder();
        for (String line : q.split("\r?\n")) {
            if (line.trim().isEmpty()) continue;
            Run r = run(line.getBytes(StandardCharsets.UTF_8), "apertium", "-u", mode);
            if (r.code != 0) return obj("error_code", "52002", "error_msg", "SYSTEM ERROR " + r.err);
            results.append(results.length() == 0 ? "" : ",").append(obj("src", line, "dst", r.out.trim()));
        }
        return "{\"from\":" + str(from) + ",\"to\":" + str(to) + ",\"trans_result\":[" + results + "]}";
    }

    static String asr(byte[] audio) throws Exception {
        Path in = Files.createTempFile("asr", ".wav"), wav = in;
        try {
            Files.write(in, audio);
            if (!isPocketsphinxWav(audio)) {
                wav = Files.createTempFile("asr16k", ".wav");
                Run sox = run(null, "sox", in.toString(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", wav.toString());
                if (sox.code != 0) return obj("code", 1, "text", "", "msg", "sox: " + sox.err.trim());
            }
            Run r = run(null, "pocketsphinx_continuous", "-infile", wav.toString(), "-logfn", "/dev/null");
            if (r.code != 0) return obj("code", 1, "text", "", "msg", "pocketsphinx: " + r.err.trim());
            String text = String.join(" ", r.out.trim().split("\\s*\\n\\s*")).trim();
            return obj("code", 0, "text", text);
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(wav);
        }
    }

    /** RIFF/WAVE with a PCM fmt chunk of 1 channel, 16000 Hz, 16 bits. */
    static boolean isPocketsphinxWav(byte[] a) {
        if (a.length < 12 || !new String(a, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(a, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return false;
        ByteBuffer b = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
        for (int pos = 12; pos + 8 <= a.length; pos += 8 + b.getInt(pos + 4) + (b.getInt(pos + 4) & 1)) {
            if (new String(a, pos, 4, StandardCharsets.US_ASCII).equals("fmt ") && pos + 24 <= a.length) {
                return b.getShort(pos + 8) == 1 && b.getShort(pos + 10) == 1 && b.getInt(pos + 12) == 16000 && b.getShort(pos + 22) == 16;
            }
            if (b.getInt(pos + 4) < 0) break;
        }
        return false;
    }

    static String tts(Map<String, String> p) throws Exception {
        String text = p.getOrDefault("text", "").trim(), lang = p.getOrDefault("lang", "en");
        if (text.isEmpty()) return obj("Code", 1, "Msg", "text is empty");
        Path wav = Files.createTempFile("tts", ".wav");
        try {
            Run r = run(text.getBytes(StandardCharsets.UTF_8), "espeak-ng", "-v", VOICES.getOrDefault(lang, lang), "-w", wav.toString(), "--stdin");
            if (r.code != 0 || Files.size(wav) == 0) return obj("Code", 1, "Msg", "espeak-ng: " + r.err.trim());
            return obj("Code", 0, "Msg", Base64.getEncoder().encodeToString(Files.readAllBytes(wav)));
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    static String location(Map<String, String> p) {
        LOCATIONS.add(p);
        System.out.println("location report #" + LOCATIONS.size() + ": " + p);
        return obj("Code", "0");
    }

    record Run(int code, String out, String err) {
    }

    static Run run(byte[] stdin, String... cmd) throws IOException, InterruptedException {
        Process proc = new ProcessBuilder(cmd).start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(proc.getErrorStream(), err));
        errReader.start();
        try (OutputStream os = proc.getOutputStream()) {
            if (stdin != null) os.write(stdin);
        }
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = proc.waitFor();
        errReader.join();
        return new Run(code, out, err.toString(StandardCharsets.UTF_8));
    }

    static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException ignored) {
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** JSON object from key, value pairs (values: String or Number). */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(str((String) kv[i])).append(':')
                    .append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : str(String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}
