package controlbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.view.RichButton;
import com.lx.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The README's start (not a test: Surefire's default includes skip it). It plays the control box
 * "BOX-" + -Dbox (default zr00, a bed), starts the app from its launcher entry, allows the location
 * prompt as a user would, and prints the remote's keys and the frames exchanged.
 * Run: mvn test -Dtest=RunRemote -Dbox=wfrm
 */
@RunWith(RobolectricTestRunner.class)
public class RunRemote {

    @Test
    public void run() {
        String no = System.getProperty("box", "zr00");
        ControlBox box = new ControlBox(no);
        Activity activity = start();
        if (no.equals("wfrm")) {
            waitUntil(() -> box.notified.size() >= 4);
            sleep(500);
        }
        System.out.println("Remote shown for BOX-" + no + ":");
        print(((ViewGroup) activity.findViewById(R.id.fl_content)).getChildAt(0));
        System.out.println("app -> box: " + box.written);
        System.out.println("box -> app: " + box.notified);
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String press = view instanceof RichButton ? " press=" + ((RichButton) view).getPressStatus() : "";
            System.out.println("  " + view.getClass().getSimpleName() + " '" + ((TextView) view).getText()
                    + "' tag=" + view.getTag() + press);
        } else {
            System.out.println("  " + view.getClass().getSimpleName());
        }
    }

    /** Starts the app as the launcher does and allows the location prompt; returns once the remote shows. */
    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        answerPermission(true);
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.fl_content) != null);
        return activity;
    }

    /** Plays the user on the system prompt that the permission helper opened. */
    public static void answerPermission(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        PermissionActivity prompt = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        shadowOf(app).getNextStartedActivity(); // the system's prompt, answered here
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app and the box also work on threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
