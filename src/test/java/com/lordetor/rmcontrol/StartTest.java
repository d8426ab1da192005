/*
 * Robolectric tests for the app's start. They cover linking to ControlBox, Bluetooth being off, a
 * dropped link and its reconnect, joining notification bytes, the alarm screen, and the location
 * permission flow through PermissionManager. Most tests call start, but the permission tests build
 * RemoteActivity directly and answer each prompt with answerPermission, so the order of prompts
 * can be driven. Utils is a singleton, so its fields expose the link state.
 */
package com.lordetor.rmcontrol;

import static controlbox.RunRemote.answerPermission;
import static controlbox.RunRemote.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.dialog.LoadingDialog;
import com.lx.permission.PermissionManager;

import controlbox.ControlBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the link and the permission helper. */
public class StartTest extends AppTest {
    /**
     * This is the text frame(0x01, 0, 0x05) builds: 6e, 01, 00, 05 and the checksum 0x74.
     */
    private static final String FLAT = "6e01000574";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLinksToTheBoxAndShowsItsRemote() {
        start("zr01");
        // localInterfaceNo holds the code the box was created with.
        assertEquals("zr01", utils.localInterfaceNo);
        assertNotNull(key("zr00"));
        assertTrue(utils.isConnected);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndSendsNothing() {
        start("zr00");
        // Disabling the adapter after start makes the next key ask to enable Bluetooth instead of
        // writing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        press(key("05"));
        assertEquals(0, sent(FLAT));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lostLinkShowsReconnectingOnceThenKeysSendAgain() {
        start("zr00");
        box.dropLink();
        // With the link dropped, a key shows the loading dialog; a second press reuses that same
        // dialog, and neither press writes.
        press(key("05"));
        LoadingDialog dialog = utils.loadingDialog;
        assertTrue(dialog.isShow());
        press(key("05"));
        assertSame(dialog, utils.loadingDialog);
        assertEquals(0, sent(FLAT));
        // Once reconnected, the dialog is hidden and its reference cleared, and only presses after
        // that send.
        waitUntil(() -> utils.loadingDialog == null);
        assertTrue(!dialog.isShow() && utils.isConnected);
        press(key("05"));
        assertEquals(1, sent(FLAT));
    }

    @Test
    public void nothingIsWrittenWhileUnlinked() {
        start("zr00");
        AlarmClockActivity alarm = Robolectric.buildActivity(AlarmClockActivity.class).setup().get();
        box.dropLink();
        // Even a write from the alarm screen leaves box.written empty while the link is down.
        alarm.findViewById(R.id.btn_cancel_alarm).performClick();
        assertTrue(box.written.isEmpty());
    }

    @Test
    public void notificationSplitAcrossPacketsIsJoined() {
        start("zr00");
        Robolectric.buildActivity(AlarmClockActivity.class).setup();
        // The frame arrives split: 6e 07 01 here and 01 77 next, and 0x6e + 0x07 + 0x01 + 0x01 =
        // 0x77. The joined frame produces the set toast.
        box.notifyPacket(new byte[]{0x6e, 0x07, 0x01});
        box.notifyPacket(new byte[]{0x01, 0x77, 0x6e, 0x07, 0x01});
        waitUntil(() -> "Alarm set".equals(ShadowToast.getTextOfLatestToast()));
        // These bytes complete the frame begun in the previous packet, 6e 07 01 02 78, where 0x6e
        // + 0x07 + 0x01 + 0x02 = 0x78. It produces the cancelled toast.
        box.notifyPacket(new byte[]{0x02, 0x78});
        waitUntil(() -> "Alarm cancelled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void alarmKeyOpensTheAlarmScreenAndBackKeepsTheLink() {
        start("zr00");
        press(keyWithText("Alarm"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClockActivity.class.getName(), intent.getComponent().getClassName());
        Activity alarm = Robolectric.buildActivity(AlarmClockActivity.class, intent).setup().get();
        alarm.findViewById(R.id.btn_back).performClick();
        // Back finishes only the alarm screen; Utils still reports a connection and holds bleGatt.
        assertTrue(alarm.isFinishing());
        assertTrue(utils.isConnected && utils.bleGatt != null);
    }

    @Test
    public void permissionDeniedAsksAgainDeniedForGoodOpensSettingsGrantedSkipsThePrompt() {
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // While rationale is allowed, each denial brings the explaining dialog, and its positive
        // button asks again; this is done twice.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        box = new ControlBox("zr00");
        activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        for (int i = 0; i < 2; i++) {
            answerPermission(false);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains("1.获取精确位置权限") && !message.contains("手动开启"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Once rationale is refused, the denial shows the other dialog with the extra phrase. Its
        // positive button opens the app details settings for this package.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location, false);
        answerPermission(false);
        AlertDialog reject = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) reject.findViewById(android.R.id.message)).getText().toString().contains("手动开启"));
        reject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // No remote fragment is added while the permission is missing.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fl_content));

        // granted in settings: the next start asks nothing and links
        shadowOf(app).grantPermissions(location);
        Activity again = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        assertTrue(PermissionManager.getInstance().hasRequestPermission(again, new String[]{location}));
        // With the permission already granted, nothing is started: neither settings nor the
        // request activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        waitUntil(() -> again.getFragmentManager().findFragmentById(R.id.fl_content) != null);
    }

    @Test
    public void requestAgainAfterADenialAsksOnceMoreAndTheGrantLinks() {
        box = new ControlBox("zr00");
        activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        answerPermission(false);
        // requestAgain after a denial brings one more prompt, and granting it lets the remote
        // fragment appear.
        PermissionManager.getInstance().requestAgain(activity);
        answerPermission(true);
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fl_content) != null);
    }

    @Test
    public void requestPermissionRejectsBadArguments() {
        PermissionManager manager = PermissionManager.getInstance();
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        try {
            // An application context is rejected with IllegalArgumentException, and so is an
            // activity when no IPermissionCallback is set.
            manager.requestPermission(app, permissions);
            fail("not an activity");
        } catch (IllegalArgumentException expected) {
        }
        manager.setIPermissionCallback(null);
        try {
            manager.requestPermission(Robolectric.buildActivity(Activity.class).get(), permissions);
            fail("no IPermissionCallback");
        } catch (IllegalArgumentException expected) {
        }
    }
}
