/*
 * Stand-in helper for the speech SDK stand-ins (com.baidu.speech, com.unisound.client): an energy
 * voice detector over 16-bit mono PCM chunks that cuts the audio into sentences.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public final class Segmenter {
    /** Flags returned by feed. */
    public static final int START = 1, PARTIAL = 2, END = 4;
    /** RMS level below which nothing counts as speech, however quiet the background is. */
    private static final double MIN_LEVEL = 150;
    private static final int PRE_ROLL_MS = 300;
    private static final int PARTIAL_MS = 1500;
    private static final int MIN_SPEECH_MS = 200;

    private final int bytesPerMs;
    private final int endSilenceMs;
    private final int maxMs;
    private final ByteArrayOutputStream sentence = new ByteArrayOutputStream();
    private final LinkedList<byte[]> preRoll = new LinkedList<>();
    private int preRollBytes;
    private double noise = 50;
    private boolean inSentence;
    private int silenceMs, sentenceMs, speechMs, sincePartialMs;
    private int volume;

    /** A sentence ends after endSilenceMs without speech, or when it reaches maxMs. */
    public Segmenter(int rate, int endSilenceMs, int maxMs) {
        this.bytesPerMs = rate * 2 / 1000;
        this.endSilenceMs = endSilenceMs;
        this.maxMs = maxMs;
    }

    /** Takes the next chunk; returns START when a sentence begins, PARTIAL every 1.5 s of speech, END when it ends. */
    public int feed(byte[] buf, int len) {
        int ms = len / bytesPerMs;
        double sum = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((buf[i] & 0xFF) | buf[i + 1] << 8);
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / Math.max(1, len / 2));
        volume = rms < 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms) * 100 / 90);
        boolean speech = rms > Math.max(MIN_LEVEL, noise * 3);
        if (rms < noise) {
            noise = rms;
        } else {
            noise += (rms - noise) * (speech ? 0.002 : 0.05);
        }
        int flags = 0;
        if (!inSentence) {
            if (!speech) {
                byte[] copy = new byte[len];
                System.arraycopy(buf, 0, copy, 0, len);
                preRoll.add(copy);
                preRollBytes += len;
                while (preRollBytes > PRE_ROLL_MS * bytesPerMs) {
                    preRollBytes -= preRoll.removeFirst().length;
                }
                return 0;
            }
            inSentence = true;
            silenceMs = sentenceMs = speechMs = sincePartialMs = 0;
            for (byte[] b : preRoll) {
                sentence.write(b, 0, b.length);
            }
            preRoll.clear();
            preRollBytes = 0;
            flags |= START;
        }
        sentence.write(buf, 0, len);
        sentenceMs += ms;
        if (speech) {
            silenceMs = 0;
            speechMs += ms;
            sincePartialMs += ms;
            if (sincePartialMs >= PARTIAL_MS) {
                sincePartialMs = 0;
                flags |= PARTIAL;
            }
        } else {
            silenceMs += ms;
        }
        if (silenceMs >= endSilenceMs || sentenceMs >= maxMs) {
            flags |= END;
        }
        return flags;
    }

    public boolean inSentence() {
        return inSentence;
    }

    /** The audio of the sentence so far. */
    public byte[] sentence() {
        return sentence.toByteArray();
    }

    /** Ends the sentence and returns its audio, or null when it held too little speech to send. */
    public byte[] take() {
        byte[] audio = inSentence && speechMs >= MIN_SPEECH_MS ? sentence.toByteArray() : null;
        sentence.reset();
        inSentence = false;
        return audio;
    }

    /** Level of the last chunk, 0..100. */
    public int volume() {
        return volume;
    }
}
