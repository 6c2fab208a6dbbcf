/*
 * Launches the app's launcher activity under Robolectric with native graphics and prints one line
 * for each rule row on screen, giving its six fields. It then draws the decor view into a PNG so
 * the start screen can be looked at.
 */
package com.bravifen.silencer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the package manager's launcher intent, prints each row of
 * the list and writes a picture of the window to target/start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher component's class name is loaded by reflection, so the test starts
        // whichever activity the package manager reports as the launcher.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Idling the main looper runs the work the activity posted during setup, so the list rows
        // exist before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.listViewRules);
        // Only rows the ListView has laid out as child views are printed, and these may be fewer
        // than the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.sRAName) + " | " + text(row, R.id.sRARepeat) + " | "
                    + text(row, R.id.sRAStartDateTime) + " | " + text(row, R.id.sRAEndDateTime) + " | "
                    + text(row, R.id.sRASetting) + " | "
                    + (((Switch) row.findViewById(R.id.sRAEnableSwitch)).isChecked() ? "enabled" : "disabled"));
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode is what lets draw
        // produce real pixels here.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
