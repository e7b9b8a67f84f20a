/*
 * A button that draws its own one-line label and, when that label would overflow, shrinks the text
 * instead of drawing. onDraw works out the label's start point from gravity, the padding fields
 * and the measured text width. A start below 1 px makes it call shrinkText, which takes 1 px off
 * every AutoSizeButton in the same parent LinearLayout, and then invalidate to try again. This
 * repeats on each draw until the text fits or falls to 2 px. Static colour fields feed private
 * helpers that build a gradient StateListDrawable for the pressed, disabled and default states,
 * scaled by density.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSizeButton extends AppCompatButton {
    private static final Logger logger = LoggerFactory.getLogger(AutoSizeButton.class);

    private static boolean initialised = false;

    public static ColorStateList textColors=null;

    private static float density=1; // scales stroke width and corner radius
    public static boolean shrinkEnabled = false;

    /**
     * ARGB colours that getMyStateListDrawable reads each time it runs, so a change affects only
     * drawables built after it.
     */
    public static int defaultColorStart=0xFF6060FF;
    public static int defaultColorEnd=0xFF000080;
    public static int disabledColorStart=0x80C0C0C0;
    public static int pressedColorStart=0xFFE06000;
    public static int defaultStrokeColor=0xFFFF8000;
    public static int disabledStrokeColor=0xFF6060FF;
    public static int pressedStrokeColor=0xFF6060FF;
    public static int lightTextColor=0xFFFFFFFF;
    public static int darkTextColor=0xFF404040;
    public static int spareColor=0xFF6060FF;

    /**
     * Rounded rectangle whose gradient runs bottom to top, from start at the bottom to end at the
     * top; note end comes first in the parameters. Stroke and radius are scaled by density, so
     * strokeWidth 2 at density 1.5 gives a 3 px stroke.
     */
    private static GradientDrawable getMyShape(int end,int start,int strokeColor,int cornerRadius,int strokeWidth) {

        int[] colors = {start,end};
        GradientDrawable res = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        // Mutated so that stroke and radius changes stay on this instance rather than on a shared
        // constant state.
        res.mutate();
        res.setStroke( (int)(strokeWidth*density), strokeColor );
        res.setShape(GradientDrawable.RECTANGLE);
        res.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        res.setCornerRadius(cornerRadius*density);
        return res;
    }

    /**
     * States are matched in the order added, so pressed wins over disabled, and the empty state
     * set last catches every other case. Pressed and disabled pass the same colour twice, which
     * gives a flat fill.
     */
    private static StateListDrawable getMyStateListDrawable() {
        StateListDrawable res = new StateListDrawable();
        res.mutate();

        res.addState( new int[] {android.R.attr.state_pressed}, getMyShape(pressedColorStart,pressedColorStart,pressedStrokeColor,2,4));
        res.addState( new int[] {-android.R.attr.state_enabled}, getMyShape(disabledColorStart,disabledColorStart,disabledStrokeColor,10,2));
        res.addState( new int[] {}, getMyShape(defaultColorEnd,defaultColorStart,defaultStrokeColor,10,2));


        return res;

    }

    /**
     * Reused on every draw to hold the bounds of the "0" glyph.
     */
    Rect textBounds = new Rect();
    /**
     * Margins onDraw uses for left, right, top and bottom gravity. Nothing in this class assigns
     * them, so they stay 0 unless a subclass sets them.
     */
    protected int paddingLeft;
    protected int paddingBottom;

    /**
     * Takes 1 px off every AutoSizeButton sibling, this one included, so a row of buttons keeps
     * one shared size. If the parent is not a LinearLayout it does nothing. If the layout is not
     * visible no size changes, but a relayout is still requested.
     */
    private void shrinkText() {
        LinearLayout linearLayout;
        ViewParent parent = getParent();
        if ((parent!=null) && (parent instanceof LinearLayout)) {
            linearLayout = (LinearLayout)parent;
        } else {
            logger.trace("afterTextChanged parent not LinearLayout");
            return;
        }

        if (linearLayout.getVisibility() == View.VISIBLE) {
            int count = linearLayout.getChildCount();
            View child;
            for (int i = 0 ; i < count ; i++) {
                child = linearLayout.getChildAt(i);
                if ((child!=null) && (child instanceof AutoSizeButton)) {
                    AutoSizeButton autoSize = (AutoSizeButton)child;
                    // tweak text size
                    float size = autoSize.getTextSize();

                    // getTextSize returns pixels, so the new size is set in pixels too; the
                    // default sp unit would rescale it.
                    autoSize.setTextSize(TypedValue.COMPLEX_UNIT_PX,size -1 );

                    float newSize = autoSize.getTextSize();
                    logger.info("AutoSizeButton.shrinkText from :{} to :{} to :",size,newSize);

                } else {
                    logger.trace("shrinkText Child not AutoSizeButton");
                }
            }
        }
        // Parent will still need a relayout.
        linearLayout.requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] location = new int[2];
        this.getLocationOnScreen(location);

        int h = this.getHeight();
        int w = this.getWidth();

        if ((this.getPaint()==null) || (this.getText()==null)) {
            return;
        }

        Paint paint = this.getPaint();
        CharSequence text = this.getText();
        int gravity = this.getGravity();
        ColorStateList textColors= this.getTextColors();
        // Takes the colour for the current drawable state from the text colour list and falls back
        // to its default.
        paint.setColor( textColors.getColorForState(this.getDrawableState(), textColors.getDefaultColor()));
        paint.setAntiAlias(true);

        float textLength = paint.measureText(text.toString());
        // The bounds of "0" give the digit height used for vertical placement, with top negative
        // because it lies above the baseline.
        paint.getTextBounds("0", 0, 1, textBounds);

        // horizontal placement
        int horgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Centring is the default: width 200 and text 150 give startX 25. Right gravity uses
        // paddingLeft as the right margin.
        int startX=0;
        switch (horgravity) {
        default:
        case Gravity.CENTER_HORIZONTAL:
            startX = w / 2 - ((int)textLength/2);
            break;
        case Gravity.LEFT:
            startX = paddingLeft;
            break;
        case Gravity.RIGHT:
            startX = w - (int) textLength - paddingLeft;
            break;
        }

        // vertical placement
        int vergravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // startY is the text baseline. When centred, top is negative, so h/2 - top/2 moves the
        // baseline down by half the digit height: h 100 and top -20 give 60.
        int startY = 0;
        switch (vergravity) {
        case Gravity.TOP:
            startY = -textBounds.top  + paddingBottom;
            break;
        case Gravity.CENTER_VERTICAL:
        default:
            startY = h / 2 - textBounds.top/2;
            break;
        case Gravity.BOTTOM:
            startY = h - textBounds.bottom - paddingBottom;
            break;
        }

        // Width 100 with 120 px of centred text gives startX -10, so nothing is drawn this pass.
        // Once the size is 2 px or less no further redraw is requested, and that frame stays
        // without a label.
        if (startX < 1 ) {
            logger.debug("AutoSizeButton onDraw Lable :{} X :{} Y :{} Gravity :{} text :'{}' size :{}",text.toString(),startX,startY,gravity,text.toString(),this.getTextSize());
            shrinkText();
            if (this.getTextSize() > 2 ) {
                invalidate();
            }
        } else {
            canvas.drawText(text.toString(), startX, startY, paint);
        }
    }

    /**
     * Inflation constructor; context and attributes go straight to AppCompatButton.
     */
    public AutoSizeButton(Context context, AttributeSet attrs){
        super(context,attrs);
    }
}
