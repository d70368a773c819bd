/*
 * Drives the app through one JUnit test, run by main, on Robolectric's main looper. idle
 * interleaves looper runs with real sleeps so that background work can post its results back.
 * start builds IndexActivity, clears the agreement dialog if one shows, and logs in or skips. It
 * then waits for the next started Activity and builds MainActivity from that Intent. show and
 * printTexts report each screen along the way.
 */
package com.dalvonor.healthy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvonor.healthy.activity.IndexActivity;
import com.dalvonor.healthy.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README), not a test: runs the app under Robolectric, its host here,
 * from IndexActivity (agreement, login with -Dstart.account / -Dstart.password, or on without
 * logging in) to MainActivity, printing the texts each screen shows and saving a PNG of each
 * under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // JUnitCore runs the Robolectric runner without a test harness; each failure prints its
        // trace, and the exit code is 0 only on success.
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start and resume, so its views exist before
        // anything is clicked.
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        idle(200);
        // The newest dialog is taken to be the agreement, and it is clicked only while still
        // showing.
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            show("Agreement dialog", agreement.getWindow().getDecorView());
            agreement.findViewById(R.id.dialog_argee).performClick();
            idle(200);
        }
        show("IndexActivity", index.getWindow().getDecorView());

        String account = System.getProperty("start.account", "");
        // A missing start.account property reads as empty and takes the skip-login path.
        if (account.isEmpty()) {
            index.findViewById(R.id.tv_skip_login).performClick();
        } else {
            ((EditText) index.findViewById(R.id.et_account)).setText(account);
            ((EditText) index.findViewById(R.id.et_password)).setText(System.getProperty("start.password", ""));
            index.findViewById(R.id.btn_login).performClick();
        }
        Intent next = null;
        // Polls up to 100 times, each at least 100 ms, for the Intent IndexActivity started;
        // Robolectric only records started activities, so MainActivity is built by hand from it.
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(index).getNextStartedActivity();
        }
        // On timeout the index screen is saved first so that the failure can be seen, then the run
        // fails.
        if (next == null) {
            show("IndexActivity after login", index.getWindow().getDecorView());
            throw new AssertionError("IndexActivity did not go on to MainActivity");
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the start-up sync with the server, when logged in
        idle(3000);
        show("MainActivity", main.getWindow().getDecorView());
    }

    /** Runs the main looper while background work (HTTP) goes on. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass runs what is queued on the main looper and then sleeps 50 ms so other threads
        // can post; idle(200) makes about five passes, and the final idle runs whatever arrived
        // last.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String title, View root) throws Exception {
        System.out.println("=== " + title);
        printTexts(root);
        // Measuring and laying out at exactly 1080 x 1920 gives every screen the same size as the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill shows wherever the views draw nothing.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File dir = new File("target/start");
        dir.mkdirs();
        // Spaces become underscores: "IndexActivity after login" is saved as
        // IndexActivity_after_login.png.
        File png = new File(dir, title.replace(' ', '_') + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + png.getPath() + ")");
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children, so only texts a
        // user could see are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first in child order; a view is checked both as a TextView and as a ViewGroup.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
