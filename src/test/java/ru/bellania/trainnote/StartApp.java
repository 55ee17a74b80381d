/*
 * Runs the launcher's start path once inside Robolectric and renders each screen it reaches. Fixed
 * screen qualifiers and native graphics let the layouts draw into real bitmaps. Its waitFor
 * differs from the tests': it gives up silently after 60 s instead of failing. show idles the
 * looper, prints the visible texts, lays the window out at a fixed pixel size and saves a PNG.
 */
package ru.bellania.trainnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import ru.bellania.trainnote.activityandfragment.BranchChooserActivity;
import ru.bellania.trainnote.activityandfragment.MainActivity;
import ru.bellania.trainnote.activityandfragment.SplashScreen;
import ru.bellania.trainnote.stubserver.ReferenceServer;

/**
 * Not a test: the README's start command. Starts the reference-data server replacement on
 * 127.0.0.1 and the app the way the launcher does (SplashScreen; on the first start the download and
 * the depot chooser; then MainActivity), prints each screen's visible texts and writes PNGs of them
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // the reference-data server replacement on loopback, for the first start's download
        final ReferenceServer server = ReferenceServer.startForApp(0);
        // Mounted external storage, as the tests' startServer sets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        // Either outcome ends the wait: a plain start of MainActivity when data are already
        // present, or the chooser started for result on a first start.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                || shadowOf(splash).peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult chooser = shadowOf(splash).getNextStartedActivityForResult();
        if (chooser != null) {
            // first start: the depot chooser; the user takes the depot it offers
            final Activity activity = Robolectric.buildActivity(BranchChooserActivity.class, chooser.intent).setup().get();
            show(activity, "target/screen-first-start.png");
            activity.findViewById(R.id.but_ok).performClick();
            waitFor(activity::isFinishing);
            // Only the chooser's result code is forwarded. The splash screen gets no result data.
            shadowOf(splash).receiveResult(chooser.intent, shadowOf(activity).getResultCode(), null);
        }
        // On both paths the next plainly started activity is the one built as MainActivity.
        final Intent main = shadowOf(splash).getNextStartedActivity();
        show(Robolectric.buildActivity(MainActivity.class, main).setup().get(), "target/screen.png");
        server.stop();
    }

    /**
     * Unlike the tests' waitFor, this one stops quietly at the deadline, so the run goes on with
     * whatever is on screen.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles first so posted work settles. The decor view is then measured EXACTLY and laid out at
     * 1080 by 1920 pixels to match the bitmap before drawing. The target/ directory must exist, or
     * FileOutputStream throws. PNG compression is lossless, so the quality value of 100 has no
     * effect.
     */
    private static void show(Activity activity, String pngPath) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        final View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File(pngPath);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning early for a view that is not VISIBLE skips its whole subtree, so children of a
        // hidden group are not printed either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
