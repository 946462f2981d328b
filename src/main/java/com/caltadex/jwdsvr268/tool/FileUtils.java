/*
 * Gathers the app's file work: creating its folders, reading and writing UTF-8 text, deleting
 * trees, finding the recorder's VOICE folders, resolving files through a saved storage-access
 * tree, and cutting audio. Audio cutting reads the WAV header with readWavInfo, writes a fresh
 * 44-byte header with writeWavHeader and copies the chosen byte range; other formats are cut by
 * byte proportion. The list tasks in this package also use readWavInfo and findVoiceDirs. Most
 * failures are logged and reported through return values (false, null or empty) instead of being
 * thrown.
 */
package com.caltadex.jwdsvr268.tool;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.jwdsvr268.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 描述：     文件工具类
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Separator line between recognized text and its translation in saved text files; readTxtFile
     * splits at the first line that contains it.
     */
    private static final String TRAN_MARK = "=====译文=====";

    /**
     * 创建应用的文件夹
     */
    public static void CreateFile() {
        String[] dirs = {Constant.LOCAL_OTG_PATH, Constant.mLocalPath, Constant.mResultPath,
                Constant.mTmpPath, Constant.mRawPath};
        for (String dir : dirs) {
            File file = new File(dir);
            // Folders that already exist are left alone; a failed mkdirs is only logged, and the
            // loop goes on with the next folder.
            if (!file.exists() && !file.mkdirs()) {
                Log.e(TAG, "CreateFile: 创建文件夹失败" + dir);
            }
        }
    }

    /**
     * 毫秒转为 HH:MM:SS
     */
    public static String toTime(long ms) {
        // Only whole seconds count: 3723500 ms gives 3723 s, printed as 01:02:03. Hours do not
        // wrap, so 90000000 ms prints 25:00:00.
        long total = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60);
    }

    /**
     * 读取识别翻译文本，返回[识别内容, 语言行, 翻译内容]；没有语言行时按空行分段
     */
    public static List<String> readTxtFile(String path) {
        List<String> list = new ArrayList<>();
        String content = readTxtContent(path);
        String[] lines = content.split("\n");
        // Holds the index of the first line containing the separator, or -1 when there is none.
        int mark = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(TRAN_MARK)) {
                mark = i;
                break;
            }
        }
        // With a separator, the separator line sits in the middle, with the recognized text before
        // it and the translation after it, each added only when non-blank. The list can therefore
        // hold one to three entries, and its first entry is not always the recognized text.
        if (mark >= 0) {
            String rec = joinLines(lines, 0, mark).trim();
            String tran = joinLines(lines, mark + 1, lines.length).trim();
            if (!TextUtils.isEmpty(rec)) {
                list.add(rec);
            }
            list.add(lines[mark].trim());
            if (!TextUtils.isEmpty(tran)) {
                list.add(tran);
            }
        } else {
            // Paragraphs split at blank lines, including lines that hold only whitespace; an empty
            // file yields an empty list.
            for (String part : content.split("\n\\s*\n")) {
                if (!TextUtils.isEmpty(part.trim())) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    private static String joinLines(String[] lines, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            // Each line gets a trailing newline; callers trim the joined result.
            sb.append(lines[i]).append("\n");
        }
        return sb.toString();
    }

    /**
     * 读取整个文本文件，每行以"\n"结尾；文件不存在时返回""
     */
    public static String readTxtContent(String path) {
        StringBuilder sb = new StringBuilder();
        File file = new File(path);
        // A missing path and a folder both give an empty string.
        if (!file.isFile()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            // readLine drops both \r\n and \n, so the result always uses \n line endings, with one
            // after the last line too.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned.
            Log.e(TAG, "readTxtContent: " + e.getLocalizedMessage());
        } finally {
            closeQuietly(reader);
        }
        return sb.toString();
    }

    /**
     * 覆盖写入文本文件
     */
    public static boolean writeText(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the parent still cannot be made, opening the
            // stream below fails and false is returned.
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            // false opens the file for overwrite, replacing any earlier content.
            writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeText: " + e.getLocalizedMessage());
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 删除文件或文件夹
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete refuses a
     * non-empty folder. Failures inside are not reported here, but the folder's own delete then
     * fails and false comes back. A path that does not exist returns false.
     */
    private static boolean deleteFile(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * 去掉文件名的后缀
     */
    public static String ReplaceFileName(String title) {
        if (title == null) {
            return "";
        }
        // Only the last dot counts, and a leading dot is not an extension: "a.b.wav" gives "a.b",
        // while ".nomedia" stays whole.
        int index = title.lastIndexOf(".");
        return index > 0 ? title.substring(0, index) : title;
    }

    /**
     * 文件夹中的文件数
     */
    public static int getFolderFileCount(String dir) {
        File[] files = new File(dir).listFiles();
        int count = 0;
        if (files != null) {
            for (File f : files) {
                // Counts only regular files directly inside dir; subfolders and their contents are
                // skipped, and a missing folder gives 0.
                if (f.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * root下（一级或两级目录中）是否有录音笔的VOICE文件夹
     */
    public static boolean isRecordStorageExists(String root) {
        return !findVoiceDirs(root).isEmpty();
    }

    /**
     * root下各存储设备中的VOICE文件夹，返回[存储名, VOICE路径]
     */
    static List<String[]> findVoiceDirs(String root) {
        // Treats each child of root as a storage volume. A volume adds at most one entry: its own
        // VOICE folder if present, otherwise the first VOICE folder one level below, in listFiles
        // order. Example: /storage/ABCD/VOICE gives {"ABCD", "/storage/ABCD/VOICE"}.
        List<String[]> result = new ArrayList<>();
        File[] volumes = new File(root).listFiles();
        if (volumes == null) {
            return result;
        }
        for (File vol : volumes) {
            String name = vol.getName();
            // Skips entries that are not folders and the names self, emulated and anything
            // containing sdcard, which on Android usually lead to internal shared storage.
            if (!vol.isDirectory() || name.equals("self") || name.equals("emulated") || name.contains("sdcard")) {
                continue;
            }
            File voice = new File(vol, "VOICE");
            if (voice.isDirectory()) {
                result.add(new String[]{name, voice.getPath()});
                continue;
            }
            File[] subs = vol.listFiles();
            if (subs != null) {
                for (File sub : subs) {
                    File voice2 = new File(sub, "VOICE");
                    if (voice2.isDirectory()) {
                        result.add(new String[]{name, voice2.getPath()});
                        // break keeps one entry per volume even when several subfolders hold a
                        // VOICE folder.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 通过保存的SD卡授权（"sdFile"）得到文件的DocumentFile，没有授权时返回null
     */
    public static DocumentFile getDocumentFile(File file, Context context) {
        // Reads the tree URI string saved under "sdFile"; an empty value means no folder access
        // was granted, and null is returned.
        String tree = (String) MyApplication.getData("sdFile", "");
        if (TextUtils.isEmpty(tree)) {
            return null;
        }
        Uri treeUri = Uri.parse(tree);
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        if (document == null) {
            return null;
        }
        //树的文档ID形如"1234-5678:VOICE"，冒号前为存储卷，后为树根在卷中的路径
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = docId.indexOf(':');
        String volume = colon >= 0 ? docId.substring(0, colon) : docId;
        String treePath = colon >= 0 ? docId.substring(colon + 1) : "";
        // The volume "primary" maps to /storage/emulated/0/; any other volume id is searched for
        // as "/<id>/" anywhere in the file path.
        String volumeRoot = volume.equals("primary") ? "/storage/emulated/0/" : "/" + volume + "/";
        String path = file.getAbsolutePath();
        int index = path.indexOf(volumeRoot);
        if (index < 0) {
            return null;
        }
        // Example: tree id "1234-5678:VOICE" and file /storage/1234-5678/VOICE/a.wav give
        // volumeRoot "/1234-5678/" and relative "VOICE/a.wav". Cutting off the tree path leaves
        // "/a.wav", which takes one findFile step for "a.wav".
        String relative = path.substring(index + volumeRoot.length());
        if (!TextUtils.isEmpty(treePath)) {
            // A file outside the granted tree cannot be reached through it, so null is returned.
            if (!relative.startsWith(treePath)) {
                return null;
            }
            relative = relative.substring(treePath.length());
        }
        for (String part : relative.split("/")) {
            // Empty pieces come from leading or doubled slashes and are skipped.
            if (part.isEmpty()) {
                continue;
            }
            // Walks down one name per level; any missing level ends the walk with null.
            document = document.findFile(part);
            if (document == null) {
                return null;
            }
        }
        return document;
    }

    /**
     * 截取音频的[startSec, endSec)秒写入dst（endSec不小于时长的整秒数时截到末尾）。WAV按头信息截取并写入新的WAV头，
     * 其它格式按文件长度和时长durationMs的比例截取
     */
    public static boolean cutAudioFile(String src, String dst, long startSec, long endSec, long durationMs) {
        File srcFile = new File(src);
        long[] wav = readWavInfo(srcFile);
        long start, end, dataStart, dataEnd;
        // WAV offsets count from the start of the data chunk and round down to a whole sample
        // frame. Example: 16-bit mono at 16000 Hz has byteRate 32000 and blockAlign 2, so startSec
        // 10 maps to dataStart + 320000.
        if (wav != null) {
            dataStart = wav[0];
            dataEnd = wav[0] + wav[1];
            // max(1, ...) keeps the division defined when channels times bits is below 8.
            long blockAlign = Math.max(1, wav[4] * wav[5] / 8);
            start = dataStart + startSec * wav[2] / blockAlign * blockAlign;
            end = dataStart + endSec * wav[2] / blockAlign * blockAlign;
        } else {
            // Without a WAV header the cut is proportional to file size, which needs a known
            // duration; a zero or negative duration makes the cut fail.
            if (durationMs <= 0) {
                return false;
            }
            dataStart = 0;
            dataEnd = srcFile.length();
            // Example: a 1000000-byte file lasting 100000 ms, cut from second 10, starts at
            // 1000000 × 10 × 1000 / 100000 = 100000 bytes.
            start = srcFile.length() * startSec * 1000 / durationMs;
            end = srcFile.length() * endSec * 1000 / durationMs;
        }
        // Clamps start into the data range, so a start past the end gives an empty cut instead of
        // a seek beyond the data.
        start = Math.max(dataStart, Math.min(start, dataEnd));
        // 调用方按整秒计：结束于录音最后一个整秒即截到文件末尾（不丢掉最后不足一秒的音频）
        end = durationMs > 0 && endSec >= durationMs / 1000 ? dataEnd : Math.max(start, Math.min(end, dataEnd));
        RandomAccessFile in = null;
        OutputStream out = null;
        try {
            File dstFile = new File(dst);
            if (dstFile.getParentFile() != null) {
                dstFile.getParentFile().mkdirs();
            }
            in = new RandomAccessFile(srcFile, "r");
            out = new FileOutputStream(dstFile, false);
            if (wav != null) {
                // The header goes first and gives end − start as the data length, with the
                // source's sample rate, channels and bit depth.
                writeWavHeader(out, end - start, (int) wav[3], (int) wav[4], (int) wav[5]);
            }
            in.seek(start);
            byte[] buffer = new byte[8192];
            // end was clamped to at least start, so left starts at zero or more; an empty range
            // still writes a header with data length 0.
            long left = end - start;
            while (left > 0) {
                // Reads at most one buffer or the bytes still wanted, whichever is smaller; a
                // short read just loops again.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // If the file ends before the range is done, copying stops and the method still
                // returns true.
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cutAudioFile: " + e.getLocalizedMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 读取WAV文件头，返回{数据起始位置, 数据长度, 每秒字节数, 采样率, 声道数, 位深}，不是WAV时返回null
     */
    static long[] readWavInfo(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            byte[] head = new byte[12];
            // A WAV file starts with "RIFF", a 4-byte size and "WAVE"; anything shorter or
            // different is not treated as WAV.
            if (raf.read(head) != 12 || !new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                return null;
            }
            long sampleRate = 0, byteRate = 0, channels = 0, bits = 0;
            byte[] chunk = new byte[8];
            // Walks the chunks in file order; each has a 4-byte id and a 4-byte little-endian
            // size, read as unsigned.
            while (raf.read(chunk) == 8) {
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = readInt(chunk, 4) & 0xFFFFFFFFL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    // Reads only the first 16 bytes of fmt: format, channels at offset 2, sample
                    // rate at 4, byte rate at 8, block align, and bits per sample at 14.
                    raf.readFully(fmt);
                    channels = (fmt[2] & 0xFF) | (fmt[3] & 0xFF) << 8;
                    sampleRate = readInt(fmt, 4);
                    byteRate = readInt(fmt, 8);
                    bits = (fmt[14] & 0xFF) | (fmt[15] & 0xFF) << 8;
                    // Skips any fmt bytes past 16, plus one pad byte when the size is odd, since
                    // chunks are padded to even length.
                    raf.seek(raf.getFilePointer() + size - 16 + (size & 1));
                } else if (id.equals("data")) {
                    long start = raf.getFilePointer();
                    // The length is capped at the bytes actually in the file, so a header size
                    // larger than the file cannot push reads past its end.
                    long length = Math.min(size, raf.length() - start);
                    // The fmt chunk must come before data, or these values are still 0 and the
                    // file counts as not WAV. This also keeps callers that divide by byteRate from
                    // dividing by zero.
                    if (byteRate <= 0 || channels <= 0 || bits <= 0) {
                        return null;
                    }
                    return new long[]{start, length, byteRate, sampleRate, channels, bits};
                } else {
                    raf.seek(raf.getFilePointer() + size + (size & 1));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "readWavInfo: " + e.getLocalizedMessage());
        } finally {
            closeQuietly(raf);
        }
        return null;
    }

    private static int readInt(byte[] b, int off) {
        // Reads a little-endian 32-bit value. The result is signed, so a caller that needs an
        // unsigned size masks it with 0xFFFFFFFFL.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /**
     * 写入44字节的PCM WAV文件头
     */
    public static void writeWavHeader(OutputStream out, long dataLength, int sampleRate, int channels,
                                      int bits) throws IOException {
        long byteRate = (long) sampleRate * channels * bits / 8;
        // The RIFF size covers everything after its own 8 bytes: 36 header bytes plus the data.
        long riffLength = dataLength + 36;
        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, header, 0, 4);
        putInt(header, 4, riffLength);
        System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, header, 8, 8);
        putInt(header, 16, 16);
        // Format code 1 means uncompressed PCM.
        header[20] = 1;
        // Only the low byte of channels and bits is written; the high bytes stay 0 from the fresh
        // array.
        header[22] = (byte) channels;
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        // Block align is the bytes per sample frame, e.g. 2 for 16-bit mono.
        header[32] = (byte) (channels * bits / 8);
        header[34] = (byte) bits;
        System.arraycopy("data".getBytes("US-ASCII"), 0, header, 36, 4);
        putInt(header, 40, dataLength);
        out.write(header);
    }

    private static void putInt(byte[] b, int off, long value) {
        // Writes the low 32 bits little-endian and drops any higher bits of value.
        b[off] = (byte) (value & 0xFF);
        b[off + 1] = (byte) (value >> 8 & 0xFF);
        b[off + 2] = (byte) (value >> 16 & 0xFF);
        b[off + 3] = (byte) (value >> 24 & 0xFF);
    }

    static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                // Close errors are swallowed so cleanup in finally blocks does not throw; a null
                // argument is ignored.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
