/*
 * Robolectric tests that place FileFragment or MyFragment in MainActivity and drive them only
 * through their views, intents, dialogs and toasts. The FileFragment tests cover the recorder page
 * on a USB drive (folder navigation, playback, share and going up), the local and result text
 * pages (preview, share, rename, delete), search filtering, and a storage-access tree grant used
 * to delete a file on a removable volume. The last test covers MyFragment's wifi switch. Each test
 * depends on clean() resetting the shared static Constant folders and on host() storing the
 * activity that next() reads. Lists change only after AppStart.run lets time pass, so most checks
 * poll through until().
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.RecordingFileBean;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.ui.MainActivity;
import com.caltadex.jwdsvr268.ui.PlayRecordActivity;
import com.caltadex.jwdsvr268.ui.PreviewTxtActivity;
import com.caltadex.jwdsvr268.view.OTGReadFailDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileFragment and MyFragment, which nothing in the app hosts, hosted in MainActivity's main_content. */
@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    /**
     * Broadcast action that makes FileFragment reload the recorder page; tests send it after
     * changing what is on the drive.
     */
    private static final String REFRESH = "com.caltadex.jwdsvr268.REFRESH_FILE_LIST";
    /**
     * Set by host(); next() reads it, so every test calls host() before it looks at started
     * intents.
     */
    private MainActivity activity;

    @Before
    public void clean() {
        // Constant took its folders from the first test's storage; every test keeps that storage.
        File storage = new File(Constant.LOCAL_OTG_PATH).getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Emptying all three folders means each page lists only the files a test creates, so exact
        // lists such as "[会议.txt]" can be asserted.
        FileUtils.deleteFile(Constant.LOCAL_OTG_PATH);
        FileUtils.deleteFile(Constant.mLocalPath);
        FileUtils.deleteFile(Constant.mResultPath);
    }

    /**
     * Permissions are granted before the activity is built so setup runs with them in place.
     * Started intents are then cleared so intents MainActivity fires on its own launch are never
     * returned by next(). commitNow attaches the fragment at once, so getView() works straight
     * after this call.
     */
    private <T extends Fragment> T host(T fragment) throws Exception {
        AppStart.grantPermissions();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).commitNow();
        AppStart.run(300);
        return fragment;
    }

    /**
     * Checks the condition up to 100 times, advancing the app 50 ms after each failed check, which
     * gives at most about 5 s of app time. It then asserts the condition once more, so a timeout
     * fails here.
     */
    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppStart.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The recorder, local and result pages each hold their own fileList and noFile views, so
     * lookups go through the page to reach the right copy.
     */
    private static View page(Fragment f, int layout) {
        return f.getView().findViewById(layout);
    }

    private static ListView list(Fragment f, int layout) {
        return page(f, layout).findViewById(R.id.fileList);
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the result does not depend on
     * the ListView having laid out its children.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * List.toString gives the "[a, b]" form the assertions compare against; an empty adapter gives
     * "[]".
     */
    private static String names(ListView list) {
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.file_name)).getText());
        }
        return names.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the i-th child of the strip's first child; the tests use 1 for the local text page
     * and 2 for the result page.
     */
    private static void tab(Fragment f, int i) {
        ViewGroup strip = f.getView().findViewById(R.id.pager_tab);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(i).performClick();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Always returns the newest dialog, so after one dialog closes and another opens (rename, then
     * delete), the same call reaches the new one.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * With a 16000 Hz, mono, 16-bit header, audio takes 16000 × 2 = 32000 bytes per second, so the
     * 32000 zero bytes make exactly one second. This is why a row later shows "00:00:01". mkdirs
     * lets nested paths such as VOICE/sub/b.wav be created.
     */
    private static File wav(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            FileUtils.writeWavHeader(out, 32000, 16000, 1, 16);
            out.write(new byte[32000]);
        }
        return file;
    }

    @Test
    public void recorderPageOtgFoldersPlayerShareAndUp() throws Exception {
        Constant.isOTGConnected = true; // what MainActivity.isOTGConnect sets for a USB drive
        // Set before host() so the fragment sees this manufacturer when it builds the read-fail
        // dialog, whose text is checked for it below.
        ShadowBuild.setManufacturer("Xiaomi");
        FileFragment ff = host(new FileFragment());
        ListView list = list(ff, R.id.recordfileLayout);
        TextView noFile = page(ff, R.id.recordfileLayout).findViewById(R.id.noFile);
        // tv_root sits in the recorder page's parent, not in the page itself, so the lookup starts
        // one level up.
        View up = ((View) page(ff, R.id.recordfileLayout).getParent()).findViewById(R.id.tv_root);

        // A drive without a VOICE folder: the dialog names the brand and opens its file manager.
        activity.sendBroadcast(new Intent(REFRESH));
        AppStart.run(1300);
        // All shown dialogs are searched for the OTGReadFailDialog rather than taking the latest
        // one; if none was shown, fail stays null and the next line throws.
        OTGReadFailDialog fail = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof OTGReadFailDialog) fail = (OTGReadFailDialog) d;
        }
        assertTrue(fail.isShowing());
        assertTrue(text(fail.getWindow().getDecorView(), R.id.view_msg_text).contains("Xiaomi"));
        fail.findViewById(R.id.view_msg_sure).performClick();
        assertEquals("com.android.fileexplorer.FileExplorerTabActivity", next().getComponent().getClassName());
        // After the file manager is opened, the recorder page falls back to the no_conn_otg
        // message.
        until(() -> noFile.getText().toString().equals(activity.getString(R.string.no_conn_otg)));

        // The drive now holds the recorder's folder: one USB entry, then its folders and recordings.
        File voice = new File(Constant.LOCAL_OTG_PATH, "VOICE");
        // One recording goes in VOICE itself and one in a subfolder, so both folder rows and
        // recording rows appear at the VOICE level.
        File rec = wav(new File(voice, "会议.wav"));
        wav(new File(voice, "sub/b.wav"));
        activity.sendBroadcast(new Intent(REFRESH));
        until(() -> list.getAdapter().getCount() == 1);
        // The top level shows a single entry named Record, not the drive folder's own name.
        assertEquals("[Record]", names(list));
        list.performItemClick(row(list, 0), 0, 0);
        until(() -> names(list).equals("[VOICE]"));
        list.performItemClick(row(list, 0), 0, 0);
        // Recordings are listed without their .wav extension, so 会议.wav appears as 会议 in row 1.
        until(() -> names(list).equals("[sub, 会议]"));
        assertEquals("00:00:01", text(row(list, 1), R.id.file_time));

        // Up from a folder inside VOICE skips VOICE itself.
        list.performItemClick(row(list, 0), 0, 0);
        until(() -> names(list).equals("[b]"));
        up.performClick();
        until(() -> names(list).equals("[VOICE]"));
        list.performItemClick(row(list, 0), 0, 0);
        until(() -> names(list).equals("[sub, 会议]"));

        // Row 1 is the recording; clicking it starts PlayRecordActivity with a RecordingFileBean
        // whose path is the file written above.
        list.performItemClick(row(list, 1), 1, 1);
        Intent play = next();
        assertEquals(PlayRecordActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(rec.getPath(), ((RecordingFileBean) play.getSerializableExtra("recordingFile_bean")).get_path());

        row(list, 1).findViewById(R.id.file_menu).performClick();
        // next() returns the chooser, and the share intent itself is inside its EXTRA_INTENT
        // extra.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".wav"));

        // Up from VOICE, whose parent is named neither storage nor 0, falls back to /storage.
        up.performClick();
        until(() -> noFile.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 0);
    }

    @Test
    public void textPagesPreviewShareRenameDelete() throws Exception {
        // skip.wav sits in the local folder but is never listed, so the local text page shows only
        // .txt files.
        FileUtils.writeText(Constant.mLocalPath + "会议.txt", "第一行\n第二行");
        FileUtils.writeText(Constant.mLocalPath + "skip.wav", "x");
        FileUtils.writeText(Constant.mResultPath + "识别_会议.txt", "结果");
        FileFragment ff = host(new FileFragment());
        tab(ff, 1);
        ListView local = list(ff, R.id.localfileLayout);
        until(() -> names(local).equals("[会议.txt]"));
        // The content preview joins the file's lines with a space.
        assertEquals("第一行 第二行", text(row(local, 0), R.id.file_content));

        local.performItemClick(row(local, 0), 0, 0);
        Intent intent = next();
        assertEquals(PreviewTxtActivity.class.getName(), intent.getComponent().getClassName());
        Activity preview = Robolectric.buildActivity(PreviewTxtActivity.class, intent).setup().get();
        assertEquals("会议.txt", text(preview.getWindow().getDecorView(), R.id.preview_title));
        // The preview adds a newline after every line, including the last.
        assertEquals("第一行\n第二行\n", text(preview.getWindow().getDecorView(), R.id.preview_content));
        preview.findViewById(R.id.img_back).performClick();
        assertTrue(preview.isFinishing());

        row(local, 0).findViewById(R.id.file_share).performClick();
        assertEquals("text/plain", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The long-press listener is called directly; it opens the rename dialog whose input
        // receives the new name.
        local.getOnItemLongClickListener().onItemLongClick(local, row(local, 0), 0, 0);
        ((EditText) dialog().findViewById(R.id.view_msg_input)).setText("纪要.txt");
        dialog().findViewById(R.id.view_msg_sure).performClick();
        until(() -> names(local).equals("[纪要.txt]"));
        assertFalse(new File(Constant.mLocalPath + "会议.txt").exists());

        row(local, 0).findViewById(R.id.file_delete).performClick();
        // The delete prompt names the file without its .txt extension.
        assertEquals(activity.getString(R.string.dialog_delete_info, "纪要"), text(dialog(), R.id.view_msg_text));
        dialog().findViewById(R.id.view_msg_sure).performClick();
        // Deleting the only file leaves the page empty, so its noFile view shows.
        until(() -> page(ff, R.id.localfileLayout).findViewById(R.id.noFile).getVisibility() == View.VISIBLE);
        assertFalse(new File(Constant.mLocalPath + "纪要.txt").exists());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        tab(ff, 2);
        ListView result = list(ff, R.id.txtfileLayout);
        // The result page lists the files in Constant.mResultPath.
        until(() -> names(result).equals("[识别_会议.txt]"));
    }

    @Test
    public void searchFiltersByTitleAndPinyin() throws Exception {
        FileUtils.writeText(Constant.mLocalPath + "会议.txt", "a");
        FileUtils.writeText(Constant.mLocalPath + "note.txt", "b");
        FileFragment ff = host(new FileFragment());
        tab(ff, 1);
        ListView local = list(ff, R.id.localfileLayout);
        until(() -> local.getAdapter().getCount() == 2);
        // The first item object is kept so that a reload can be detected by reference: reloading
        // makes new item objects even when the names are unchanged.
        Object loaded = local.getAdapter().getItem(0);
        ff.getView().findViewById(R.id.searchFile).performClick();
        until(() -> local.getAdapter().getItem(0) != loaded); // opening the search reloads the page
        assertEquals(View.VISIBLE, ff.getView().findViewById(R.id.searchLayout).getVisibility());
        assertEquals(View.VISIBLE, page(ff, R.id.localfileLayout).findViewById(R.id.localView).getVisibility());
        EditText edit = ff.getView().findViewById(R.id.searchEdit);
        edit.setText("hy");
        // Filtering runs at once on setText, so no polling is needed. "hy" matches the pinyin
        // initials, "huiyi" the full pinyin and "no" the start of the English title.
        assertEquals("[会议.txt]", names(local));
        edit.setText("huiyi");
        assertEquals("[会议.txt]", names(local));
        edit.setText("no");
        assertEquals("[note.txt]", names(local));
        edit.setText("xyz");
        // A query that matches nothing shows the page's noFile view.
        assertEquals(View.VISIBLE, page(ff, R.id.localfileLayout).findViewById(R.id.noFile).getVisibility());
        ff.getView().findViewById(R.id.cancelSearch).performClick();
        assertEquals(View.VISIBLE, ff.getView().findViewById(R.id.titleLayout).getVisibility());
        assertEquals(View.GONE, page(ff, R.id.localfileLayout).findViewById(R.id.localView).getVisibility());
        // Cancelling restores the title bar, hides localView and reloads the full list of two
        // files.
        until(() -> local.getVisibility() == View.VISIBLE && local.getAdapter().getCount() == 2);
    }

    /** The system's storage documents provider over one volume folder: lists, names and deletes. */
    public static class Docs extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance; the test sets this before
         * creating the provider, and each document id is resolved under it.
         */
        static File volume;

        /**
         * Takes the part of the document id after the first colon as a path under volume. For
         * example, "0A1B-2C3D:VOICE/会议.wav" gives volume/VOICE/会议.wav. An id with no colon gives
         * indexOf −1, so the whole id is used.
         */
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(volume, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            String[] ids = uri.getPath().endsWith("/children") ? file(uri).list() : new String[]{""};
            for (String name : ids) {
                String child = name.isEmpty() ? id : id + "/" + name;
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, child)
                        .add(Document.COLUMN_DISPLAY_NAME, new File(child).getName());
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            assertEquals("android:deleteDocument", method);
            file((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI)).delete();
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void treeGrantSavedUnderSdFileFindsTheFileToDelete() throws Exception {
        FileFragment ff = host(new FileFragment());
        // The folder is named like a removable volume id, the same id used in the tree URI below.
        Docs.volume = new File(activity.getCacheDir(), "storage/0A1B-2C3D");
        File rec = wav(new File(Docs.volume, "VOICE/会议.wav"));
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        // Registers the provider under the external storage documents authority, so document calls
        // made by the app reach it.
        Robolectric.buildContentProvider(Docs.class).create(info);

        // Without a saved grant, deleting the file fails and the app asks for a folder through
        // ACTION_OPEN_DOCUMENT_TREE.
        assertFalse(ff.deleteFile(rec));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(info.authority, "0A1B-2C3D:VOICE");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The granted tree URI is saved under the "sdFile" key, and a toast confirms the grant.
        assertEquals(tree.toString(), MyApplication.getData("sdFile", ""));
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());

        // A file outside the granted VOICE tree has no document, so it gets null.
        assertNull(FileUtils.getDocumentFile(new File(Docs.volume, "Other/a.wav"), activity));
        // With the grant saved, the delete goes through the provider's call(), which removes the
        // real file.
        assertTrue(ff.deleteFile(rec));
        assertFalse(rec.exists());
    }

    @Test
    public void myFragmentWifiSwitchSavesAndShowsState() throws Exception {
        MyFragment my = host(new MyFragment());
        // Before any click the switch shows off, since clean() leaves no saved wifi choice from
        // another test.
        assertEquals(View.VISIBLE, my.getView().findViewById(R.id.img_off).getVisibility());
        assertEquals(View.GONE, my.getView().findViewById(R.id.img_on).getVisibility());
        my.getView().findViewById(R.id.wifi_switch).performClick();
        assertTrue(SharedPreferencesUtils.getWifiAuto());
        assertEquals(View.VISIBLE, my.getView().findViewById(R.id.img_on).getVisibility());
        assertEquals(View.GONE, my.getView().findViewById(R.id.img_off).getVisibility());

        // A second MyFragment reads the saved choice on creation, so it starts showing on, and its
        // click turns the setting back off.
        MyFragment again = new MyFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, again).commitNow();
        AppStart.run(100); // ButterKnife takes one click per frame
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.img_on).getVisibility());
        again.getView().findViewById(R.id.wifi_switch).performClick();
        AppStart.run(100);
        assertFalse(SharedPreferencesUtils.getWifiAuto());
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.img_off).getVisibility());
    }
}
