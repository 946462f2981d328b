/*
 * Stand-in for com.max.demo.MixManager (a native MP3 to WAV converter): decodes MP3 with JLayer
 * (or reads a 16-bit WAV), mixes it down to mono, resamples it to the asked rate by linear
 * interpolation and writes a 16-bit PCM WAV. getCurrSizeMp3() is the input read so far, in bytes.
 */
package com.max.demo;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import standin.Wav;

/**
 * Converts one file per call under the object's lock, because the resampler position, last mono
 * sample, output stream and byte count live in fields that put() reads and advances across chunks.
 * TransMp3ToWav clears that state, writes a header with zero data length, streams all PCM or
 * decoded MP3 frames through put(), then seeks back and rewrites the header with the real count. A
 * read wrapper adds each byte read to the volatile counter that getCurrSizeMp3 can poll from
 * another thread, and a caught exception or an empty output gives -1.
 */
public class MixManager {
    private static final String TAG = "MixManager";
    private volatile int currSize;

    // Resampler state of the running conversion.
    private double step;
    private double next;
    private long index;
    private int previous;
    private OutputStream out;
    private int written;

    public int getCurrSizeMp3() {
        return currSize;
    }

    /**
     * Converts in to a mono 16-bit WAV at sampleRate. bitRate and chunkSize are the converter's
     * tuning values and change nothing here. Returns 0 on success, -1 on failure.
     */
    public synchronized int TransMp3ToWav(String in, String outPath, int sampleRate, int bitRate, int chunkSize) {
        currSize = 0;
        written = 0;
        next = 0;
        index = 0;
        previous = 0;
        InputStream input = null;
        RandomAccessFile file = null;
        try {
            input = new BufferedInputStream(new FilterInputStream(new FileInputStream(in)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        currSize += n;
                    }
                    return n;
                }
            });
            file = new RandomAccessFile(outPath, "rw");
            file.setLength(0);
            file.write(Wav.header(0, sampleRate, 1));
            final RandomAccessFile target = file;
            out = new BufferedOutputStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    target.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    target.write(b, off, len);
                }
            });
            Wav wav = Wav.readHeader(input);
            if (wav != null) {
                if (wav.bits != 16) {
                    throw new IOException("only 16-bit WAV: " + in);
                }
                step = (double) wav.rate / sampleRate;
                byte[] buf = new byte[4096 * wav.channels];
                short[] samples = new short[buf.length / 2];
                int n;
                int kept = 0;
                while ((n = input.read(buf, kept, buf.length - kept)) > 0) {
                    n += kept;
                    int frames = n / (2 * wav.channels);
                    for (int i = 0; i < frames * wav.channels; i++) {
                        samples[i] = (short) ((buf[2 * i] & 0xFF) | buf[2 * i + 1] << 8);
                    }
                    put(samples, frames * wav.channels, wav.channels);
                    kept = n - frames * 2 * wav.channels;
                    System.arraycopy(buf, n - kept, buf, 0, kept);
                }
            } else {
                Bitstream bitstream = new Bitstream(input);
                Decoder decoder = new Decoder();
                Header header;
                while ((header = bitstream.readFrame()) != null) {
                    SampleBuffer decoded = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    step = (double) decoded.getSampleFrequency() / sampleRate;
                    put(decoded.getBuffer(), decoded.getBufferLength(), decoded.getChannelCount());
                    bitstream.closeFrame();
                }
            }
            out.flush();
            if (written == 0) {
                throw new IOException("no audio in " + in);
            }
            file.seek(0);
            file.write(Wav.header(written, sampleRate, 1));
            return 0;
        } catch (IOException | JavaLayerException | RuntimeException e) {
            Log.e(TAG, "TransMp3ToWav failed: " + e);
            return -1;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
        }
    }

    /** Mixes interleaved samples to mono and writes them resampled. */
    private void put(short[] samples, int count, int channels) throws IOException {
        for (int i = 0; i + channels <= count; i += channels) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += samples[i + c];
            }
            int sample = sum / channels;
            while (next <= index) {
                double f = next - (index - 1);
                int v = (int) Math.round(previous + (sample - previous) * f);
                out.write(v);
                out.write(v >> 8);
                written += 2;
                next += step;
            }
            previous = sample;
            index++;
        }
    }
}
