/*
 * Checks the settings screens Setting2Activity and SettingActivity against a linked PenStandIn.
 * Each row click or sheet choice must send the expected frame to the pen and update the row's text
 * or switch image. Where asserted, the choice must also be stored in SharedPreferencesUtils. pick
 * opens a row's bottom sheet and taps one item, and last reads the newest frame the pen received,
 * so every frame check follows the action that sent the frame. Both tests end by disconnecting
 * from the screen and waiting for the link to drop.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.caltadex.jwdsvr268.ui.RecordingTest.click;
import static com.caltadex.jwdsvr268.ui.RecordingTest.next;
import static com.caltadex.jwdsvr268.ui.RecordingTest.text;
import static com.caltadex.jwdsvr268.ui.RecordingTest.toast;
import static com.caltadex.jwdsvr268.ui.RecordingTest.wavCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PenLink {

    private static boolean shown(Activity a, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a row, then the item (from 0) of the sheet that it opened. */
    private static void pick(Activity a, int row, int item) throws Exception {
        // The sheet is taken as the latest dialog, so pick fails if anything else opens a dialog
        // after this click.
        click(a, row);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.view_sheet_list)).performItemClick(null, item, item);
        AppStart.run(500);
    }

    private String last() {
        return pen.received().get(pen.received().size() - 1);
    }

    @Test
    public void setting2ReadsAndSetsThePen() throws Exception {
        connect();
        AppStart.run(4000);
        SharedPreferencesUtils.saveRecordType(1); // the phone's copy differs from the pen's (02, high quality)
        click(main, R.id.setting_tv);
        Setting2Activity s = start(Setting2Activity.class, next(Setting2Activity.class));
        String[] types = s.getResources().getStringArray(R.array.record_type);
        // The row must show the pen's answer rather than the saved 1, and the switch must show
        // img_on, once the reads are answered.
        until(() -> types[0].equals(text(s, R.id.record_type)) && shown(s, R.id.img_on));
        assertTrue(pen.received().contains("AE 08 05 04 00 09 00 BF"));
        assertTrue(pen.received().contains("AE 10 03 00 00 13 00 BF")); // backlight 14: the switch is on
        // Running 4 s more must bring no setting_error toast.
        AppStart.run(4000);
        assertFalse(toast(s, R.string.setting_error));

        click(s, R.id.layout_switch);
        until(() -> shown(s, R.id.img_off));
        assertEquals("AE 10 04 08 00 1C 00 BF", last());
        // Item 1 of the record-type sheet sends this frame to the pen and is saved as 1 on the
        // phone.
        pick(s, R.id.layout_record_type, 1);
        until(() -> types[1].equals(text(s, R.id.record_type)));
        assertEquals("AE 08 05 00 00 0D 00 BF", last());
        assertEquals(1, SharedPreferencesUtils.getRecordType());

        // the clock: no answer within 1 s ends the wait with setting_error, then the pen's answer comes
        ShadowToast.reset();
        synchronized (pen) { // the pen's thread answers only while it holds its own lock
            click(s, R.id.layout_time);
            // With the pen blocked, 1 s is enough for setting_error. setting_success may appear
            // only after the lock is released.
            AppStart.run(1000);
            assertTrue(toast(s, R.string.setting_error));
            assertFalse(toast(s, R.string.setting_success));
        }
        until(() -> toast(s, R.string.setting_success));
        assertEquals(Tool.syncRecordTime(), last());

        // About and the guide only start other screens; next checks each started intent in turn.
        click(s, R.id.layout_about);
        next(AboutActivity.class);
        click(s, R.id.layout_app_guide);
        next(SettingGuideActivity.class);

        click(s, R.id.dis_devices);
        until(() -> !Constant.isConnected); // the pen drops the link
        assertEquals("AE 10 08 00 00 18 00 BF", last());

        // not connected: the phone's own microphone test
        int wavs = wavCount();
        // With no link, bt_start records on the phone. recordStatus is 1 at once, and stopping
        // after 1 s adds exactly one .wav.
        click(s, R.id.bt_start);
        assertEquals(1, AudioFileFunc.recordStatus);
        AppStart.run(1000);
        click(s, R.id.bt_stop);
        until(() -> wavCount() == wavs + 1);
    }

    @Test
    public void settingActivityRows() throws Exception {
        connect();
        AppStart.run(4000);
        SettingActivity s = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        String[] types = s.getResources().getStringArray(R.array.record_type);
        until(() -> types[1].equals(text(s, R.id.record_type))); // pen's 02

        // The recognition-language choice updates the preference and the row; no pen frame is
        // checked for it.
        pick(s, R.id.layout_rec_lang, 1);
        assertEquals(1, SharedPreferencesUtils.getFromLan());
        assertEquals(s.getResources().getStringArray(R.array.rec_language)[1], text(s, R.id.rec_lang));
        // Item 3 here sends the same frame that item 1 sent on Setting2Activity.
        pick(s, R.id.layout_record_type, 3);
        until(() -> types[3].equals(text(s, R.id.record_type)));
        assertEquals("AE 08 05 00 00 0D 00 BF", last());
        pick(s, R.id.layout_back_light, 1);
        until(() -> s.getResources().getStringArray(R.array.light_type)[1].equals(text(s, R.id.light_time)));
        assertEquals("AE 10 04 14 00 00 00 BF", last());

        // auto shutdown: on (the pen reports 5 minutes), 30 minutes, off
        String[] minutes = s.getResources().getStringArray(R.array.shutdown_type);
        // Switching on shows the pen's reported 5 minutes as minutes[0]. Item 2 sends 1E (0x1E =
        // 30 minutes), and switching off sends 00 and clears the saved flag.
        click(s, R.id.layout_switch);
        until(() -> shown(s, R.id.img_on));
        assertEquals("AE 10 01 00 00 11 00 BF", last());
        assertEquals(minutes[0], text(s, R.id.shutdown_time));
        pick(s, R.id.layout_shutdown, 2);
        until(() -> minutes[2].equals(text(s, R.id.shutdown_time)));
        assertEquals("AE 10 02 1E 00 0C 00 BF", last());
        click(s, R.id.layout_switch);
        until(() -> shown(s, R.id.img_off));
        assertEquals("AE 10 02 00 00 12 00 BF", last());
        assertFalse(SharedPreferencesUtils.getShutdown());

        click(s, R.id.dis_devices);
        // Here the disconnect frame is checked before the drop, and it differs from the frame
        // Setting2Activity sends.
        assertEquals("AE 10 05 00 00 15 00 BF", last());
        until(() -> !Constant.isConnected); // the pen drops the link
    }
}
