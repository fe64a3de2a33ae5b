/*
 * The test finds the launcher by querying the package manager with a MAIN and LAUNCHER intent
 * instead of naming a class, then follows whatever each screen starts until MainActivity comes up.
 * print and collect walk a screen's view tree depth first and write its visible texts to standard
 * output, so each step of the launch can be read in the test log. Native graphics mode lets the
 * final draw produce real pixels.
 */
package com.ixdevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdevan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would: the launcher activity of the manifest, with the host's part
 * done. Answers the consent form as a first-time user, goes through the splash to the main screen,
 * prints what each screen shows and saves the main screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = AppHost.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // MATCH_ALL returns every matching activity and the first is taken; an empty list makes
        // get(0) throw.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, and idle then runs whatever
        // it posted.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        AppHost.idle();
        print(screen);
        // The latest dialog is taken as the consent form; its first two list items are printed,
        // and the first is clicked.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("  dialog: " + form.getListView().getAdapter().getItem(0) + " / " + form.getListView().getAdapter().getItem(1));
        shadowOf(form).clickOnItem(0);
        AppHost.idle();
        while (!(screen instanceof MainActivity)) {
            // peek reads the intent the current screen started without removing it, and its class
            // becomes the next screen, built by AppHost.next.
            String next = shadowOf(screen).peekNextStartedActivity().getComponent().getClassName();
            screen = AppHost.next(screen, Class.forName(next).asSubclass(Activity.class));
            print(screen);
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing onto its canvas captures the
        // whole window; PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(screen.getClass().getSimpleName() + ":" + texts);
    }

    /**
     * A view that is invisible or gone is skipped along with all its children. For example, a
     * layout holding a visible Record label and an empty TextView adds only " [Record]".
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
