/*
 * Robolectric tests that open the alarm screen from the remote's Alarm key, tick action boxes,
 * pick a time, press set or cancel, and then check the frames ControlBox received and the toasts.
 * Each test calls start first and then openAlarm. set clears every box before clicking the chosen
 * ones, so earlier choices never leak in. assertSent expects a countdown in minutes split over two
 * frames: command 0x05 carries the low byte, and command 0x06 carries the high byte plus the
 * single combined action key.
 */
package com.lordetor.rmcontrol;

import static controlbox.RunRemote.sleep;
import static controlbox.RunRemote.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.lordetor.rmcontrol.activity.AlarmClockActivity;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The alarm screen, opened from the remote's alarm key, linked to the stand-in box. */
public class AlarmClockTest extends AppTest {
    /**
     * These are all the boxes the screen can hold; set unchecks every one, including those hidden
     * for the current remote.
     */
    private static final int[] CHECK_BOXES = {R.id.cb_tv, R.id.cb_snore, R.id.cb_zg, R.id.cb_lounge, R.id.cb_m1,
            R.id.cb_m2, R.id.cb_m3, R.id.cb_buzzer, R.id.cb_all_on, R.id.cb_head_on, R.id.cb_foot_on};
    private AlarmClockActivity alarm;

    private AlarmClockActivity openAlarm() {
        press(keyWithText("Alarm"));
        // The activity is built from the intent the remote just started, so it gets the same
        // extras a real launch would.
        alarm = Robolectric.buildActivity(AlarmClockActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        return alarm;
    }

    private CheckBox box(int id) {
        return (CheckBox) alarm.findViewById(id);
    }

    private void set(int... checked) {
        for (int id : CHECK_BOXES) {
            box(id).setChecked(false);
        }
        for (int id : checked) {
            // performClick goes through click handling as a tap does; since every box was just
            // unchecked, each click checks its box.
            box(id).performClick();
        }
        alarm.findViewById(R.id.btn_set_alarm).performClick();
    }

    /** Picks now + offset minutes on the picker (away from a minute's end, as the app reads the clock too). */
    private void pick(int offset) {
        // The loop waits out seconds 57 to 59, so the minute cannot roll over between setting the
        // picker and the app reading the clock.
        while (Calendar.getInstance().get(Calendar.SECOND) > 56) {
            sleep(500);
        }
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, offset);
        TimePicker picker = (TimePicker) alarm.findViewById(R.id.time_picker);
        // Setting a different hour first makes the following setHour a change even when that hour
        // is already shown.
        picker.setHour((at.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
    }

    private void assertSent(int minutes, int key) {
        // Worked example: 1440 is 0x5a0, so frame 0x05 carries 0xa0 and frame 0x06 carries 0x05
        // followed by the key.
        assertEquals(1, sent(frame(0x05, minutes & 0xff, 0)));
        assertEquals(1, sent(frame(0x06, minutes >> 8, key)));
    }

    @Test
    public void setSendsCountdownAndChoiceAndTheConfirmationSavesIt() {
        start("zr00");
        openAlarm();
        int[] shown = {R.id.ll_tv, R.id.ll_snore, R.id.ll_zg, R.id.ll_m1, R.id.ll_m2, R.id.ll_all_on, R.id.ll_head_on,
                R.id.ll_foot_on};
        for (int id : shown) {
            assertEquals(View.VISIBLE, alarm.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.ll_lounge, R.id.ll_m3, R.id.ll_buzzer}) {
            assertEquals(View.GONE, alarm.findViewById(id).getVisibility());
        }
        box(R.id.cb_tv).performClick();
        // The time is picked 90 minutes ahead, so the countdown sent is 90.
        pick(90);
        set(R.id.cb_tv, R.id.cb_snore, R.id.cb_all_on, R.id.cb_head_on);
        // The tv box was clicked by set, yet the app leaves it unchecked after the later choices,
        // and the reopened screen below still shows it unchecked.
        assertFalse(box(R.id.cb_tv).isChecked());
        // two massage options go as "all on": snore + all on
        assertSent(90, 0x33);
        waitUntil(() -> "Alarm set".equals(ShadowToast.getTextOfLatestToast()));
        // The icon is checked only after waiting for the toast, when the box's confirmation has
        // arrived.
        assertEquals(R.drawable.alarm_clock, shadowOf(alarm.findViewById(R.id.btn_icon).getBackground()).getCreatedFromResId());

        alarm.findViewById(R.id.btn_back).performClick();
        openAlarm();
        // Reopening the screen reads back the saved choice.
        assertTrue(box(R.id.cb_snore).isChecked() && box(R.id.cb_all_on).isChecked() && box(R.id.cb_head_on).isChecked());
        assertFalse(box(R.id.cb_tv).isChecked());
        assertEquals(R.drawable.alarm_clock, shadowOf(alarm.findViewById(R.id.btn_icon).getBackground()).getCreatedFromResId());
    }

    @Test
    public void setWithNothingChosenShowsAnErrorAndSendsNothing() {
        start("zr00");
        openAlarm();
        set();
        assertEquals("Choose an action for the alarm", ShadowToast.getTextOfLatestToast());
        // box.written collects every frame written; an empty list proves set wrote nothing.
        assertTrue(box.written.isEmpty());
    }

    @Test
    public void cancelClearsTheChoiceSendsZerosAndTheConfirmationHidesTheIcon() {
        start("zr00");
        openAlarm();
        set(R.id.cb_tv);
        waitUntil(() -> "Alarm set".equals(ShadowToast.getTextOfLatestToast()));
        alarm.findViewById(R.id.btn_cancel_alarm).performClick();
        // Cancel sends a zero countdown and a zero key.
        assertSent(0, 0);
        waitUntil(() -> "Alarm cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // After the confirmation, the icon's background is removed.
        assertNull(alarm.findViewById(R.id.btn_icon).getBackground());
        alarm.findViewById(R.id.btn_back).performClick();
        openAlarm();
        assertFalse(box(R.id.cb_tv).isChecked());
    }

    @Test
    public void countdownRunsToTheNextTimeThePickerShows() {
        start("zr00");
        openAlarm();
        // an untouched picker and the current minute both mean a full day
        set(R.id.cb_m1);
        assertSent(1440, 0x09);
        // Each row holds a minute offset, the expected countdown, a box and the expected key. An
        // offset of -10 is already past, so the next occurrence gives 1440 - 10 = 1430. An offset
        // of 0 gives a full 1440, and 61 stays 61.
        int[][] cases = {{-10, 1430, R.id.cb_zg, 0x06}, {0, 1440, R.id.cb_tv, 0x07}, {61, 61, R.id.cb_m2, 0x0a}};
        for (int[] c : cases) {
            // The list is cleared between rows so each assertSent counts only that row's frames.
            box.written.clear();
            pick(c[0]);
            set(c[2]);
            assertSent(c[1], c[3]);
        }
    }

    @Test
    public void bedAndMassageOptionsCombineIntoOneKey() {
        start("zr00");
        openAlarm();
        // Each row lists boxes followed by the expected key, and copyOf drops the last element to
        // get the boxes. For example, {cb_foot_on, 0x12} sends foot-on alone as 0x12.
        int[][] cases = {{R.id.cb_tv, R.id.cb_head_on, 0x31}, {R.id.cb_zg, R.id.cb_foot_on, 0x38},
                {R.id.cb_m1, R.id.cb_all_on, 0x39}, {R.id.cb_foot_on, 0x12}};
        for (int[] c : cases) {
            box.written.clear();
            set(Arrays.copyOf(c, c.length - 1));
            // No time is picked, so every countdown is the full 1440.
            assertSent(1440, c[c.length - 1]);
        }
    }
}
