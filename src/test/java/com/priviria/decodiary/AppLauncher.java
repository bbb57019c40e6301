/*
 * Boots the app's launcher activity under Robolectric and dumps what it shows. launch() takes the
 * launch intent from the package manager, builds that activity through setup(), then passes it to
 * show(). show() prints the view tree through the recursive print() and copies the window into a
 * PNG with PixelCopy. If the launched activity started another one, that activity is built from
 * the recorded intent and dumped the same way to a second file. The shot system property sets the
 * PNG path.
 */
package com.priviria.decodiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a launcher would (Robolectric is the host): finds the LAUNCHER activity in
 * the manifest, starts it with the real Application, prints what the screen shows and saves a
 * screenshot (-Dshot=FILE). Not matched by Surefire's default includes; run it with
 *   mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no manifest activity has MAIN and LAUNCHER,
        // so the class to start is known only from the intent's component and is loaded by
        // reflection.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new AssertionError("no LAUNCHER activity in the manifest");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the decor view is laid out and has a
        // size before show() reads it.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("started " + launcher.getName());
        show(activity, new File(System.getProperty("shot", "target/shot.png")).getAbsoluteFile());
        // a screen that the launcher starts on top of itself (the intro on a fresh install)
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> top = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity onTop = Robolectric.buildActivity(top, next).setup().get();
            System.out.println("started on top " + top.getName());
            // The second path comes from the first by text replacement: target/shot.png becomes
            // target/shot-top.png. A path without ".png" is unchanged, so both shots are then
            // written to the same file.
            show(onTop, new File(System.getProperty("shot", "target/shot.png").replace(".png", "-top.png")).getAbsoluteFile());
        }
    }

    static void show(Activity activity, File png) throws Exception {
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A one-element array lets the lambda store the copy result; -1 remains if the callback
        // never ran.
        int[] result = {-1};
        PixelCopy.request(activity.getWindow(), bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        // The PixelCopy callback is posted to the main looper, so idling it here makes result[0]
        // final before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The PNG is written even when the copy failed; the failure shows only in this message.
        System.out.println("screenshot " + png + (result[0] == PixelCopy.SUCCESS ? "" : " (PixelCopy failed)"));
    }

    /**
     * Prints the tree depth-first, parent before children, with two more spaces of indent per
     * level.
     */
    static void print(View v, String indent) {
        // A GONE view is skipped together with its whole subtree.
        if (v.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that have no resource entry, so those ids
                // are printed in hex instead.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        // GONE has already returned above, so the only state that reaches this line is INVISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            line.append(" INVISIBLE");
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
