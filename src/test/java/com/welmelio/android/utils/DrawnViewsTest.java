/*
 * Robolectric tests that the app's custom views can be built from a context and draw into a
 * bitmap. A second test checks that CenterClampedBitmapDrawable fills space beyond a small icon by
 * repeating its edge pixels in the clamped direction. Both tests judge the result by reading
 * pixels back.
 */
package com.welmelio.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes Canvas drawing put real pixels into the bitmap, and the pixel checks
 * below depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawnViewsTest {

    private static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel with nonzero alpha was
        // painted by the view.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void viewsAreBuiltFromAContextAndDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        for (TextView view : new TextView[] {new AutoSizeButton(activity, null),
                new AutoSizeToggleButton(activity, null), new LabeledTextView(activity, null)}) {
            view.setText("88");
            view.setTextColor(Color.BLACK);
            // With no background only the text can leave ink, so the count below checks that the
            // text itself was drawn.
            view.setBackground(null);
            row.addView(view, new LinearLayout.LayoutParams(200, 60));
            Bitmap bitmap = draw(view, 200, 60);
            int inked = 0;
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 60; y++) {
                    inked += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
                }
            }
            assertTrue(view.getClass().getSimpleName(), inked > 0);
        }

        RotateView rotateView = new RotateView(activity, null);
        View child = new View(activity);
        child.setBackgroundColor(Color.RED);
        rotateView.addView(child);
        // The red child must be drawn over the view's centre pixel.
        assertEquals(Color.RED, draw(rotateView, 100, 100).getPixel(50, 50));

        assertTrue(new DbSpinner(activity, null).performClick());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ComboBoxDialog);
    }

    @Test
    public void clampedStripsRepeatTheIconEdges() {
        Bitmap icon = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 4; y++) {
                // Each pixel gets its own colour, so a matching pixel shows which icon pixel was
                // copied. For example, icon pixel (1, 3) is rgb(100, 180, 200).
                icon.setPixel(x, y, Color.rgb(100 * x, 60 * y, 200));
            }
        }
        CenterClampedBitmapDrawable drawable = new CenterClampedBitmapDrawable();
        drawable.setBitmap(icon);

        drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
        drawable.setBounds(0, 0, 10, 4);
        Bitmap wide = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(wide));
        // Clamped across a 10-pixel width, the leftmost column repeats the icon's left column. The
        // rightmost column, 9, repeats the icon's right column, 1.
        assertEquals(icon.getPixel(0, 1), wide.getPixel(0, 1));
        assertEquals(icon.getPixel(1, 1), wide.getPixel(9, 1));

        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        drawable.setBounds(0, 0, 2, 12);
        Bitmap tall = Bitmap.createBitmap(2, 12, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(tall));
        // Clamped down a 12-pixel height, row 0 repeats the icon's top row and row 11 repeats its
        // bottom row, 3.
        assertEquals(icon.getPixel(1, 0), tall.getPixel(1, 0));
        assertEquals(icon.getPixel(1, 3), tall.getPixel(1, 11));
    }
}
