/*
 * Opens the app as the home screen would and reports the screen it lands on. The launcher activity
 * comes from the manifest, is built through its full lifecycle, and the main looper is drained
 * before anything is read. The test prints the title, the visible options-menu items, the visible
 * texts and the list row count. It then lays out and draws the decor view at 480x800 into a PNG.
 */
package com.welmelio.android.ipantman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the launcher activity that the manifest names, as a person would, prints what
 * the screen shows and writes a PNG of the window to target/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void open() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The query is limited to the app's own package. get(0) takes the first launcher match and
        // throws if the manifest declares none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted to the main thread during startup, so its effect shows in
        // the printed texts and in the image.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + info.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        Menu menu = new RoboMenu(activity);
        // The menu is built through the same panel callbacks the window uses, so both
        // onCreateOptionsMenu and onPrepareOptionsMenu run, and items hidden in prepare are
        // skipped by the loop below.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
        printTexts(root, "");
        // Prints 0 when the layout has no view with the list id.
        ListView list = root.findViewById(android.R.id.list);
        System.out.println("List rows: " + (list == null ? 0 : list.getAdapter().getCount()));

        // The EXACTLY specs force a 480x800 layout whatever the window size, matching the bitmap
        // so the draw fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; without a target folder there, the stream
        // throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
    }

    /**
     * Depth-first walk that stops at any view that is not VISIBLE, so nothing under an INVISIBLE
     * or GONE parent prints. ListView children are not walked; the list shows up only as its row
     * count.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their labels here too; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
