/*
 * Stand-in helper for the audio stand-ins (com.baidu.speech, com.unisound.client, com.max.demo):
 * reads and writes the RIFF/WAV header of 16-bit PCM.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Wav {
    public final int rate;
    public final int channels;
    public final int bits;

    private Wav(int rate, int channels, int bits) {
        this.rate = rate;
        this.channels = channels;
        this.bits = bits;
    }

    /**
     * Reads the header and leaves {@code in} at the first sample. Returns null, with {@code in}
     * back at its start, when it holds no RIFF header ({@code in} must support mark).
     */
    public static Wav readHeader(InputStream in) throws IOException {
        in.mark(12);
        DataInputStream d = new DataInputStream(in);
        byte[] id = new byte[4];
        if (in.read(id) != 4 || !"RIFF".equals(new String(id, "US-ASCII"))) {
            in.reset();
            return null;
        }
        d.readInt();
        d.readFully(id);
        int rate = 0, channels = 0, bits = 0;
        while (true) {
            d.readFully(id);
            long size = le32(d) & 0xFFFFFFFFL;
            String chunk = new String(id, "US-ASCII");
            if ("data".equals(chunk)) {
                return new Wav(rate, channels, bits);
            }
            if ("fmt ".equals(chunk)) {
                le16(d);
                channels = le16(d);
                rate = le32(d);
                le32(d);
                le16(d);
                bits = le16(d);
                size -= 16;
            }
            d.skipBytes((int) (size + (size & 1)));
        }
    }

    /** The 44-byte header of 16-bit PCM with {@code dataLen} bytes of samples. */
    public static byte[] header(int dataLen, int rate, int channels) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(44);
        put(b, "RIFF");
        put32(b, 36 + dataLen);
        put(b, "WAVE");
        put(b, "fmt ");
        put32(b, 16);
        put16(b, 1);
        put16(b, channels);
        put32(b, rate);
        put32(b, rate * channels * 2);
        put16(b, channels * 2);
        put16(b, 16);
        put(b, "data");
        put32(b, dataLen);
        return b.toByteArray();
    }

    /** Mono 16-bit PCM made into a whole WAV file. */
    public static byte[] wrap(byte[] pcm, int len, int rate) {
        byte[] head = header(len, rate, 1);
        byte[] out = new byte[head.length + len];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(pcm, 0, out, head.length, len);
        return out;
    }

    private static int le16(DataInputStream d) throws IOException {
        return d.readUnsignedByte() | d.readUnsignedByte() << 8;
    }

    private static int le32(DataInputStream d) throws IOException {
        return le16(d) | le16(d) << 16;
    }

    private static void put(ByteArrayOutputStream b, String s) {
        for (int i = 0; i < 4; i++) {
            b.write(s.charAt(i));
        }
    }

    private static void put16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    private static void put32(ByteArrayOutputStream b, int v) {
        put16(b, v);
        put16(b, v >> 16);
    }
}
