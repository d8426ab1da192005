/*
 * Robolectric tests that press the remote's keys after start and check the frames ControlBox
 * received. They cover single sends, resends while a key is held, the stop frame on release,
 * cancel or slide-off, and keys that open a popup, a dialog or the speech recognizer. Command keys
 * are found by a view tag that matches their command byte; for example, key("05") sends
 * frame(0x01, 0, 0x05). Later tests switch pages with the zr keys and start other interface codes
 * to check RichButton press types.
 */
package com.lordetor.rmcontrol;

import static controlbox.RunRemote.sleep;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.view.RichButton;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The remote's keys, from the app's start linked to the stand-in box. */
public class RemoteKeysTest extends AppTest {
    /**
     * This is command 0x01 with two zero bytes, the frame expected when a held key is released.
     */
    private static final String STOP = frame(0x01, 0, 0);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onceLongAndContinueKeysSendAsTheirPressTypeSays() {
        start("zr00");
        // A single tap on this key sends exactly one frame.
        press(key("05"));
        assertEquals(1, sent(frame(0x01, 0, 0x05)));

        View headUp = key("01");
        touch(headUp, MotionEvent.ACTION_DOWN, 1, 1);
        // The key is held half a second, and the app resends while it is down, so at least two
        // copies arrive.
        sleep(500);
        touch(headUp, MotionEvent.ACTION_UP, 1, 1);
        int resent = sent(frame(0x01, 0, 0x01));
        assertTrue("resent while held: " + resent, resent >= 2);
        assertEquals(1, sent(STOP));
        // After release and a further wait, the count must not grow, which shows the resend has
        // stopped.
        sleep(300);
        assertEquals(resent, sent(frame(0x01, 0, 0x01)));

        press(key("10"));
        assertEquals(1, sent(frame(0x01, 0, 0x10)));
        // STOP is still at one, so key 10 adds no stop frame of its own.
        assertEquals(1, sent(STOP));
    }

    @Test
    public void slidingOffAHeldKeyStopsTheResendAndReleaseSendsStop() {
        start("zr00");
        View headDown = key("02");
        touch(headDown, MotionEvent.ACTION_DOWN, 1, 1);
        sleep(250);
        // Moving the pointer far outside the key ends the resend, but stop is sent only by the
        // later UP.
        touch(headDown, MotionEvent.ACTION_MOVE, 1, -100);
        sleep(50);
        // The snapshot is taken after a short settle, then compared after a longer wait.
        int resent = sent(frame(0x01, 0, 0x02));
        sleep(450);
        assertEquals(resent, sent(frame(0x01, 0, 0x02)));
        assertEquals(0, sent(STOP));
        touch(headDown, MotionEvent.ACTION_UP, 1, -100);
        assertEquals(1, sent(STOP));
    }

    @Test
    public void aCancelledHeldKeyStopsAndTheNextKeyStillSends() {
        start("zr00");
        View headUp = key("01");
        touch(headUp, MotionEvent.ACTION_DOWN, 1, 1);
        sleep(250);
        // Cancel sends stop at once and ends the resend; the following press must still send.
        touch(headUp, MotionEvent.ACTION_CANCEL, 1, 1);
        assertEquals(1, sent(STOP));
        int resent = sent(frame(0x01, 0, 0x01));
        sleep(450);
        assertEquals(resent, sent(frame(0x01, 0, 0x01)));
        press(key("05"));
        assertEquals(1, sent(frame(0x01, 0, 0x05)));
    }

    @Test
    public void headAndFootKeysChooseTheMassageCode() {
        start("zr00");
        // The foot toggle swaps the two backgrounds and makes the shared 1112 key send 0x12; head
        // switches it back to 0x11.
        press(key("foot"));
        assertEquals(R.drawable.rec_foot_press, shadowOf(key("foot").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rec_head_normal, shadowOf(key("head").getBackground()).getCreatedFromResId());
        press(key("1112"));
        assertEquals(1, sent(frame(0x01, 0, 0x12)));
        press(key("head"));
        press(key("1112"));
        assertEquals(1, sent(frame(0x01, 0, 0x11)));
    }

    @Test
    public void massageTimerPopupAndSeekBarSendTimerCodesAndTheBarIsRestored() {
        start("zr00");
        press(key("msg_time"));
        // The popup's second entry sends timer code 0x21.
        ViewGroup choices = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        choices.getChildAt(1).performClick();
        assertEquals(1, sent(frame(0x01, 0, 0x21)));

        // Tapping near the bar's right end sends 0x23, and tapping at 30% sends 0x21 again, which
        // is its second copy overall.
        drag((SignSeekBar) key("0235"), 0.95f);
        assertEquals(1, sent(frame(0x01, 0, 0x23)));
        drag((SignSeekBar) key("0235"), 0.3f);
        assertEquals(2, sent(frame(0x01, 0, 0x21)));

        // Switching to the zr01 page and back rebuilds the bar, which must come back at progress
        // 333.
        press(key("zr01"));
        press(key("zr00"));
        assertEquals(333, ((SignSeekBar) key("0235")).getProgress());
    }

    private static void drag(SignSeekBar bar, float fraction) {
        // Worked example: paddings of 10 and width 210 leave a 190 track, so fraction 0.95 lands
        // at x = 10 + 180.5 = 190.5.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        // DOWN and UP at the same x act as a tap at that position.
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    @Test
    public void fanKeyOpensItsDialogAndSendsTheChosenLevel() {
        start("zr00");
        press(key("41"));
        // The third dialog item sends 0x02 as the first data byte together with key 0x41.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(1, sent(frame(0x01, 0x02, 0x41)));
    }

    @Test
    public void voiceKeyAsksForTheMicrophoneThenListensWhileHeld() {
        start("zr00");
        View voice = keyWithText("Voice");
        press(voice);
        // Without the grant, the first press only requests RECORD_AUDIO.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(voice, MotionEvent.ACTION_DOWN, 1, 1);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern {0, 100} is no delay followed by 100 ms of vibration, played when the key
        // goes down after the grant.
        assertArrayEquals(new long[]{0, 100}, shadowOf(vibrator).getPattern());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("flat")));
        // A recognized "flat" makes the app send the same 0x05 frame as the flat key.
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals(1, sent(frame(0x01, 0, 0x05)));
        touch(voice, MotionEvent.ACTION_UP, 1, 1);
        // After the voice key is released, ordinary keys still send.
        press(key("06"));
        assertEquals(1, sent(frame(0x01, 0, 0x06)));
    }

    @Test
    public void pageKeysReplaceTheRemoteAndItsAlarmCommands() {
        start("zr00");
        press(key("zr01"));
        assertNotNull(key("zr00"));
        // utils.alarmCommandList changes with the page, giving two commands for zr01 and eight for
        // zr00.
        assertEquals(Arrays.asList("0c", "0d"), utils.alarmCommandList);
        press(key("zr00"));
        assertNotNull(key("zr01"));
        assertEquals(Arrays.asList("06", "07", "08", "09", "0a", "11", "12", "10"), utils.alarmCommandList);
    }

    @Test
    public void releaseAndHoldSwitchPressTypesOnYgrm() {
        start("ygrm");
        // The ygrm code builds a layout found by id, whose RichButtons carry pressStatus.
        RichButton tv = (RichButton) activity.findViewById(R.id.btnTv);
        View tvLong = activity.findViewById(R.id.btnTvLong);
        press(activity.findViewById(R.id.btnHold));
        // Hold sets the tv key to press type 2 and shows its long variant. Release sets it to 1
        // and hides that variant, while the flat key reads 0 afterwards.
        assertEquals(2, tv.getPressStatus());
        assertEquals(View.VISIBLE, tvLong.getVisibility());
        press(activity.findViewById(R.id.btnRelease));
        assertEquals(1, tv.getPressStatus());
        assertEquals(View.INVISIBLE, tvLong.getVisibility());
        assertEquals(0, ((RichButton) activity.findViewById(R.id.btnFlat)).getPressStatus());
    }

    @Test
    public void holdShowsTheLongKeysOnYfrm() {
        start("yfrm");
        press(activity.findViewById(R.id.btnHold));
        assertEquals(2, ((RichButton) activity.findViewById(R.id.btnM1)).getPressStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnM1Long).getVisibility());
        // The hold key's background switches to its pressed drawable.
        assertEquals(R.drawable.rec_press_hold_press,
                shadowOf(activity.findViewById(R.id.btnHold).getBackground()).getCreatedFromResId());
    }
}
