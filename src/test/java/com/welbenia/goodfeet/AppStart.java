/*
 * Starts the app the way a device would open it, from the manifest's launcher activity, with
 * Robolectric's native graphics so views really draw. Once the main looper is idle, it takes every
 * window root the process holds and paints each one into a single bitmap sized to the activity's
 * window: the activity first, then each dialog centred over it. It writes that bitmap as a PNG and
 * prints every non-empty, visible text in each root, in the same order.
 */
package com.welbenia.goodfeet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's start under Robolectric (mvn test -Dtest=AppStart): starts the partner API stand-in,
 * launches the manifest's launcher activity, saves target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Partner API stand-in: " + StandIn.server().getBaseUrl());
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest's launch intent rather than being named here,
        // so the test follows whichever activity the manifest marks; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work that setup posted to the main looper, such as dialogs shown after the first
        // layout, so their windows exist before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the activity window, so any part of a larger dialog is clipped;
        // createBitmap throws if the decor still has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Copied because the reflected list is the framework's own; reordering it in place would
        // change its window bookkeeping.
        List<View> roots = new java.util.ArrayList<>(windowRoots());
        // The activity's window first, the dialogs over it.
        roots.remove(decor);
        roots.add(0, decor);
        for (View root : roots) {
            canvas.save();
            // Dialog windows are centred on the screen.
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
            printTexts(root);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static List<View> windowRoots() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        // Reads a private field of a hidden platform class; if the field is renamed,
        // NoSuchFieldException fails the test.
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return (List<View>) views.get(instance);
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so labels and typed entries print; hints do
        // not, since getText returns only the content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
