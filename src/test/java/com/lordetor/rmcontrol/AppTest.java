/*
 * Base class for the app's Robolectric tests. start creates a ControlBox for an interface code and
 * launches the app through RunRemote. The helpers find the remote's views inside the fragment at
 * fl_content, dispatch touches, and count the frames the box received. Subclasses must call start
 * before key, root or sent, because those read activity and box.
 */
package com.lordetor.rmcontrol;

import static controlbox.RunRemote.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lordetor.rmcontrol.tools.Utils;

import controlbox.ControlBox;
import controlbox.RunRemote;

import java.util.ArrayList;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher entry against the control-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ControlBox box;
    protected Activity activity;
    protected final Utils utils = Utils.getInstance();

    protected Activity start(String interfaceNo) {
        box = new ControlBox(interfaceNo);
        activity = RunRemote.start();
        return activity;
    }

    @After
    public void releaseKeys() {
        // This resets the shared Utils singleton after each test, so the next test does not
        // inherit the previous mode.
        utils.setComMode(-1);
    }

    /** The remote's view with this tag (a key, the seek bar). */
    protected View key(String tag) {
        return root().findViewWithTag(tag);
    }

    protected View root() {
        return activity.getFragmentManager().findFragmentById(R.id.fl_content).getView();
    }

    protected View keyWithText(String text) {
        ArrayList<View> views = new ArrayList<>();
        root().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match wins; if no view shows the text, views.get(0) throws
        // IndexOutOfBoundsException.
        return views.get(0);
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event has one pointer, equal down and event times, and meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        // Draining the main looper runs the work the key handlers posted, so it finishes before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame as the link carries it: 6e, command, two bytes and the checksum, in hex. */
    protected static String frame(int command, int b2, int b3) {
        // Worked example: frame(0x01, 0, 0x05) gives "6e01000574", because 0x6e + 0x01 + 0x00 +
        // 0x05 = 0x74, kept to the low byte.
        return String.format("6e%02x%02x%02x%02x", command, b2, b3, (0x6e + command + b2 + b3) & 0xff);
    }

    /** How many times the app wrote this frame (hex, checksum included). */
    protected int sent(String frame) {
        // The list's monitor is held while the stream walks it.
        synchronized (box.written) {
            return (int) box.written.stream().filter(frame::equals).count();
        }
    }

    protected void waitSent(String frame) {
        waitUntil(() -> sent(frame) > 0);
    }
}
