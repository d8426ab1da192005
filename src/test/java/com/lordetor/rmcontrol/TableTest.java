/*
 * Tests the standing-table remote for a box advertising "wfrm" by driving its views and checking
 * the frames the app writes and the state the box reports back. The box answers on its own thread,
 * so checks on shown values go through waitUntil, which idles the main looper until the condition
 * holds or 10 s pass.
 */
package com.lordetor.rmcontrol;

import static controlbox.RunRemote.sleep;
import static controlbox.RunRemote.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RulerView;

import controlbox.ControlBox;
import controlbox.RunRemote;

import org.junit.Test;

/** The standing table (interface wfrm) against the stand-in box. */
public class TableTest extends AppTest {

    private String value() {
        return ((TextView) activity.findViewById(R.id.tvValue)).getText().toString();
    }

    /**
     * The box's first state reply carries height 7 and 25, that is 725 tenths of a cm, so every
     * test starts from a shown 72.5.
     */
    private void startTable() {
        start("wfrm");
        waitUntil(() -> "72.5".equals(value()));
    }

    @Test
    public void draggingTheRulerSendsTheHeightAndTheBoxMovesTheTableThere() {
        startTable();
        RulerView ruler = (RulerView) activity.findViewById(R.id.rulerView);
        assertEquals(72.5f, ruler.getPositionMm(), 0.01f);
        // the box's range 62..120 cm spans the ruler from its bottom to its top
        touch(ruler, MotionEvent.ACTION_DOWN, 10, 0);
        // Touching the top row shows the maximum, 120 cm, before any frame is checked.
        assertEquals("120.0", value());
        touch(ruler, MotionEvent.ACTION_MOVE, 10, ruler.getHeight());
        touch(ruler, MotionEvent.ACTION_UP, 10, ruler.getHeight());
        // The frame carries 6 and 20, which the box reads as 6*100+20 = 620 tenths and clamps to
        // 620..1200; exactly one such frame means neither the move nor the release sent it again.
        assertEquals(1, sent(frame(0x88, 6, 20)));
        // The box steps at most 10 tenths every 200 ms, so going from 725 to 620 takes 11 steps,
        // about 2.2 s, well inside the 10 s wait.
        waitUntil(() -> box.height == 620 && "62.0".equals(value()));
        assertEquals(62.0f, ruler.getPositionMm(), 0.01f);
    }

    @Test
    public void unitSwitchSendsTheUnitAndHeightsThenShowInInches() {
        startTable();
        Switch unit = (Switch) activity.findViewById(R.id.swUnit);
        unit.performClick();
        assertEquals(1, sent(frame(0x91, 0, 1)));
        assertEquals("inch", ((TextView) activity.findViewById(R.id.tvUnit)).getText().toString());
        waitUntil(() -> box.notified.contains(frame(0x91, 0, 1)));
        // Height 9 and 3 is 903 tenths, that is 90.3 cm, and 90.3 / 2.54 = 35.55, which shows as
        // 35.6 once the unit is inch.
        box.notifyPacket(Utils.hexStringToBytes(frame(0x94, 9, 3)));
        waitUntil(() -> "35.6".equals(value()));
        // a unit from the box sets the switch
        box.notifyPacket(Utils.hexStringToBytes(frame(0x91, 0, 0)));
        waitUntil(() -> !unit.isChecked());
        assertEquals("cm", ((TextView) activity.findViewById(R.id.tvUnit)).getText().toString());
    }

    @Test
    public void memoryKeysResendWhileHeldAndM4Stops() {
        startTable();
        View m1 = activity.findViewById(R.id.ivM1);
        // The box stores 700 under key 0x04, so each 0x96 frame moves the table 1 cm down; a 650
        // ms hold must give at least two frames.
        touch(m1, MotionEvent.ACTION_DOWN, 1, 1);
        sleep(650);
        touch(m1, MotionEvent.ACTION_UP, 1, 1);
        int resent = sent(frame(0x96, 0, 0x04));
        assertTrue("resent while held: " + resent, resent >= 2);
        sleep(400);
        // The count stays fixed after release, and a height below 725 shows the box took at least
        // one step.
        assertEquals(resent, sent(frame(0x96, 0, 0x04)));
        assertTrue(box.height < 725);
        View m4 = activity.findViewById(R.id.ivM4);
        touch(m4, MotionEvent.ACTION_DOWN, 1, 1);
        sleep(250);
        touch(m4, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(sent(frame(0x95, 0, 0)) >= 1);
        // a cancelled press stops like a release
        View m2 = activity.findViewById(R.id.ivM2);
        touch(m2, MotionEvent.ACTION_DOWN, 1, 1);
        touch(m2, MotionEvent.ACTION_CANCEL, 1, 1);
        sleep(450);
        // At most one frame for key 0x08 means the cancel ended the repeat as a release would.
        assertTrue(sent(frame(0x96, 0, 0x08)) <= 1);
    }

    @Test
    public void leavingTheTablePageWhileTheRulerStillStepsKeepsItsThreadAlive() {
        startTable();
        // Any exception on any thread lands here, and the old handler is put back in finally so
        // later tests keep it.
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try {
            // A reported step to 755 tenths (7 and 55) sets the ruler moving before the page
            // changes.
            box.notifyPacket(Utils.hexStringToBytes(frame(0x89, 7, 55)));
            waitUntil(() -> !"72.5".equals(value()));
            utils.setFragment(activity, "zr00");
            waitUntil(() -> key("zr01") != null);
            // Sleeping 700 ms gives any pending ruler step time to run after the table page is
            // gone.
            sleep(700);
            assertNull(thrown[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void tableWithoutMemoryHidesItsKeysAndLocksTheRuler() {
        // The box is built here rather than through startTable, so memory is off before the app
        // asks for the table's state; the box then answers 0x93 with 0.
        box = new ControlBox("wfrm");
        box.memory = false;
        activity = RunRemote.start();
        waitUntil(() -> activity.findViewById(R.id.ivM1).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.swUnit).getVisibility());
        View ruler = activity.findViewById(R.id.rulerView);
        touch(ruler, MotionEvent.ACTION_DOWN, 10, 0);
        touch(ruler, MotionEvent.ACTION_UP, 10, 0);
        // Written frames are lower-case hex led by 0x6e, so "6e88" matches go-to-height frames,
        // and a locked ruler must send none.
        assertEquals(0, box.written.stream().filter(f -> f.startsWith("6e88")).count());
    }
}
