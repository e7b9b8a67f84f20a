/*
 * Extends BitmapDrawable so that a bitmap clamped on one axis and repeated on the other is drawn
 * centred. The gaps on both sides are filled with strips that stretch the bitmap's edge row or
 * column. draw picks the axis from the tile modes and builds the start and end strips with the
 * drawClamp helpers, which use a CLAMP BitmapShader to smear the edge pixels. The strips are
 * cached in fields and rebuilt only when their size no longer matches the bounds. It then draws
 * strip, bitmap and strip as a row or column, repeated along the other axis. Any other tile-mode
 * pair falls back to the normal BitmapDrawable drawing.
 */
package com.welmelio.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CenterClampedBitmapDrawable extends BitmapDrawable {

    private static final Logger logger = LoggerFactory.getLogger(CenterClampedBitmapDrawable.class);

    /**
     * Edge strips for the start side (left or top) and the end side (right or bottom). Each is
     * half of the space the bitmap leaves free.
     */
    Bitmap startClamp;
    Bitmap endClamp;
    Paint paint;

    /**
     * Mirroring first turns the leftmost column into the right edge, which the clamp then
     * stretches, so the start strip repeats the bitmap's left column.
     */
    private Bitmap drawHorizontalClamp(Bitmap source) {
        return drawClampHorizontal(mirrorImageHorizontal(source));
    }
    /**
     * Mirroring first makes the top row the one the clamp stretches, so the top strip repeats the
     * bitmap's first row.
     */
    private Bitmap drawTopClamp(Bitmap source) {
        return drawClampVerticle(mirrorImageVerticle(source));
    }

    private Bitmap mirrorImageHorizontal(Bitmap original) {
        Matrix mirror = new Matrix();
        // A 3x3 matrix with x scale -1, i.e. a left-right flip.
        mirror.setValues(new float[] { -1f,0,0, 0,1,0, 0,0,1 });
        return Bitmap.createBitmap(original ,
                0, 0,
                original.getWidth(), original.getHeight(),
                mirror, true);
    }
    private Bitmap mirrorImageVerticle(Bitmap original) {
        Matrix mirror = new Matrix();
        // A 3x3 matrix with y scale -1, i.e. a top-bottom flip.
        mirror.setValues(new float[] { 1,0,0, 0,-1f,0, 0,0,1 });
        return Bitmap.createBitmap(original ,
                0, 0,
                original.getWidth(), original.getHeight(),
                mirror, true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Horizontal clamp, vertical repeat. Take bounds right 300 and a 100x50 bitmap: each strip
        // is (300-100)/2 = 100 px wide, pieces go at x 0, 100 and 200, and rows at y 0, 50, 100
        // and so on.
        if ((getTileModeX()==Shader.TileMode.CLAMP)&&(getTileModeY()==Shader.TileMode.REPEAT)) {
            // Rebuilds only when the bounds width or the bitmap changed the needed strip size.
            // Otherwise the cached strip is reused across draws.
            if ((startClamp==null) || (startClamp.getWidth()!=(getBounds().right-getBitmap().getWidth())/2)
                    || (startClamp.getHeight()!=getBitmap().getHeight())) {
                startClamp = drawHorizontalClamp(getBitmap());
            }
            if ((endClamp==null) || (endClamp.getWidth()!=(getBounds().right-getBitmap().getWidth())/2)
                    || (endClamp.getHeight()!=getBitmap().getHeight())) {
                // No mirror here, so the end strip repeats the bitmap's rightmost column.
                endClamp = drawClampHorizontal(getBitmap());
            }
            float i = 0;
            while (i<(getBounds().bottom- getBounds().top)) {
                canvas.drawBitmap(startClamp, 0, i, paint);
                canvas.drawBitmap(getBitmap(), startClamp.getWidth(), i, paint);
                canvas.drawBitmap(endClamp, startClamp.getWidth()+getBitmap().getWidth(), i, paint);
                i+=getBitmap().getHeight();
            }
        } else  if ((getTileModeY()==Shader.TileMode.CLAMP)&&(getTileModeX()==Shader.TileMode.REPEAT)) {
            if ((startClamp==null) || (startClamp.getHeight()!=(getBounds().bottom-getBitmap().getHeight())/2)
                    || (startClamp.getWidth()!=getBitmap().getWidth())) {
                startClamp = drawTopClamp(getBitmap());
            }
            if ((endClamp==null) || (endClamp.getHeight()!=(getBounds().bottom-getBitmap().getHeight())/2)
                    || (endClamp.getWidth()!=getBitmap().getWidth())) {
                // The unmirrored bitmap makes the bottom strip repeat its last row.
                endClamp = drawClampVerticle(getBitmap());
            }
            float i = 0;
            while (i<(getBounds().right- getBounds().left)) {
                canvas.drawBitmap(startClamp, i, 0, paint);
                canvas.drawBitmap(getBitmap(), i, startClamp.getHeight(), paint);
                canvas.drawBitmap(endClamp, i, startClamp.getHeight()+getBitmap().getHeight(), paint);
                i+=getBitmap().getWidth();
            }
        } else {
            // un clamped
            super.draw(canvas);
        }
    }
    /**
     * The strip width is (bounds.right - icon width)/2, which must be positive for createBitmap to
     * accept it; with bounds right 300 and icon 100 it is 100.
     */
    public Bitmap drawClampHorizontal(Bitmap icon) {

        Bitmap resultBitmap = Bitmap.createBitmap((getBounds().right-icon.getWidth())/2, icon.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas combinedCanvas = new Canvas(resultBitmap);

        Shader bitmapShader =
                new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint shaderPaint = new Paint();
        shaderPaint.setShader(bitmapShader);

        Rect rect = new Rect(icon.getWidth(),0,(getBounds().right/2)+icon.getWidth(), icon.getHeight());

        // After shifting by -width, the rect that starts at x = width lands at the strip's x 0.
        // Every shader sample there lies right of the icon, so CLAMP fills the strip with the
        // icon's last column.
        combinedCanvas.translate(-icon.getWidth(), 0);
        combinedCanvas.drawRect(rect, shaderPaint);

        return resultBitmap;
    }
    public Bitmap drawClampVerticle(Bitmap icon) {

        // The strip height is (bounds.bottom - icon height)/2 and must be positive.
        Bitmap resultBitmap = Bitmap.createBitmap(icon.getWidth(), (getBounds().bottom-icon.getHeight())/2, Bitmap.Config.ARGB_8888);

        Canvas combinedCanvas = new Canvas(resultBitmap);

        Shader bitmapShader =
                new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint shaderPaint = new Paint();
        shaderPaint.setShader(bitmapShader);

        Rect rect = new Rect(0,icon.getHeight(),icon.getWidth(), icon.getHeight()+(getBounds().bottom/2));

        // Shifting up by the icon height puts the strip's samples below the icon, so CLAMP repeats
        // its bottom row.
        combinedCanvas.translate(0, -icon.getHeight());
        combinedCanvas.drawRect(rect, shaderPaint);

        return resultBitmap;
    }
}
