/*
 * A toggle button that draws its own one-line label and shrinks the text when that label would
 * overflow. Text wrapped over more than one line is drawn by ToggleButton itself. For one line,
 * onDraw places the label by gravity and measured width, and a start below 1 px makes it call
 * shrinkText instead of drawing. shrinkText takes 1 px off every AutoSizeToggleButton in the
 * parent LinearLayout, and invalidate repeats the attempt until the text fits or reaches 2 px.
 * Static colours feed private helpers that build a gradient StateListDrawable for pressed,
 * disabled, checked and default, scaled by density.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSizeToggleButton extends ToggleButton {
    private static final Logger logger = LoggerFactory.getLogger(AutoSizeToggleButton.class);

    private static boolean initialised = false;

    public static ColorStateList textColors=null;

    private static float density=1; // scales stroke width and corner radius
    public static boolean shrinkEnabled = false;

    public static int defaultColorStart=0xFF6060FF;
    public static int defaultColorEnd=0xFF000080;
    public static int disabledColorStart=0x80C0C0C0;
    public static int pressedColorStart=0xFFE06000;
    public static int defaultStrokeColor=0xFFFF8000;
    public static int disabledStrokeColor=0xFF6060FF;
    public static int pressedStrokeColor=0xFF6060FF;
    public static int lightTextColor=0xFFFFFFFF;
    public static int darkTextColor=0xFF404040;
    /**
     * The checked-state colours; checkedStrokeColor is not among those passed to getMyShape below.
     */
    public static int checkedStrokeColor=0xFF6060FF;
    public static int checkedColorEnd=0xFF000080;
    public static int checkedColorStart=0xFF6060FF;
    public static int checkedStrokeAltColor=0xFFE06000;
    public static int spareColor=0xFFE06000;


    /**
     * Builds a rectangle with a bottom-to-top gradient from start to end; the parameter order is
     * end, then start. Stroke width and corner radius are multiplied by density, so radius 10 at
     * density 2 gives 20 px.
     */
    private static GradientDrawable getMyShape(int end,int start,int strokeColor,int cornerRadius,int strokeWidth) {

        int[] colors = {start,end};
        GradientDrawable res = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        // Mutated so its changes stay on this drawable instead of a shared constant state.
        res.mutate();
        res.setStroke( (int)(strokeWidth*density), strokeColor );
        res.setShape(GradientDrawable.RECTANGLE);
        res.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        res.setCornerRadius(cornerRadius*density);
        return res;
    }

    /**
     * The first matching state set wins. A pressed button therefore shows the pressed shape even
     * when checked, and disabled beats checked.
     */
    private static StateListDrawable getMyStateListDrawable() {
        StateListDrawable res = new StateListDrawable();
        res.mutate();

        res.addState( new int[] {android.R.attr.state_pressed}, getMyShape(pressedColorStart,pressedColorStart,pressedStrokeColor,2,4));
        res.addState( new int[] {-android.R.attr.state_enabled}, getMyShape(disabledColorStart,disabledColorStart,disabledStrokeColor,10,2));
        // The checked shape is told apart by a thicker 6-unit stroke in checkedStrokeAltColor and
        // a tighter 2-unit radius.
        res.addState( new int[] {android.R.attr.state_checked}, getMyShape(checkedColorEnd,checkedColorStart,checkedStrokeAltColor,2,6));
        res.addState( new int[] {}, getMyShape(defaultColorEnd,defaultColorStart,defaultStrokeColor,10,2));


        return res;

    }

    /**
     * Reused each draw for the bounds of the "0" glyph.
     */
    Rect textBounds = new Rect();
    /**
     * Margins onDraw uses for gravity-based placement. This class never assigns them, so they are
     * 0 unless a subclass sets them.
     */
    protected int paddingLeft;
    protected int paddingBottom;

    /**
     * Takes 1 px off every AutoSizeToggleButton under the same LinearLayout so the group shrinks
     * together. Any other parent type makes it a no-op. When the layout is hidden no size changes,
     * but requestLayout still runs.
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
                if ((child!=null) && (child instanceof AutoSizeToggleButton)) {
                    AutoSizeToggleButton autoSize = (AutoSizeToggleButton)child;
                    // tweak text size
                    float size = autoSize.getTextSize();

                    // Sizes are read in pixels, so they are written back in pixels to avoid unit
                    // rescaling.
                    autoSize.setTextSize(TypedValue.COMPLEX_UNIT_PX,size -1 );

                    float newSize = autoSize.getTextSize();
                    logger.debug("AutoSizeToggleButton.shrinkText from :{} to :{} to :",size,newSize);

                } else {
                    logger.trace("shrinkText Child not AutoSizeToggleButton");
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

        // The manual path below draws only one line, so wrapped text is left to ToggleButton's own
        // onDraw.
        if (getLineCount()>1) {
            super.onDraw(canvas);
            return;
        }

        if ((this.getPaint()==null) || (this.getText()==null)) {
            return;
        }

        Paint paint = this.getPaint();
        CharSequence text = this.getText();
        int gravity = this.getGravity();
        ColorStateList textColors= this.getTextColors();
        // The colour follows the current state (checked, pressed, disabled) from the text colour
        // list, with its default as fallback.
        paint.setColor( textColors.getColorForState(this.getDrawableState(), textColors.getDefaultColor()));
        paint.setAntiAlias(true);

        float textLength = paint.measureText(text.toString());
        // The "0" glyph bounds give the digit height, with top negative because it lies above the
        // baseline.
        paint.getTextBounds("0", 0, 1, textBounds);

        // horizontal placement
        int horgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Centred by default: width 120 and text 80 give startX 20. Right gravity takes
        // paddingLeft as its margin.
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
        // startY is a baseline. For centring, h 80 and top -16 give 40 + 8 = 48.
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

        // A start below 1 means the text is wider than the room available. This pass shrinks
        // instead of drawing, and once the size is 2 px or less no redraw is requested, so that
        // frame has no label.
        if (startX < 1 ) {
            logger.debug("AutoSizeToggleButton onDraw Lable :{} X :{} Y :{} Gravity :{} class :{} size :{}",text.toString(),startX,startY,gravity,text.getClass().toString(),this.getTextSize());
            shrinkText();
            if (this.getTextSize() > 2 ) {
                invalidate();
            }
        } else {
            canvas.drawText(text.toString(), startX, startY, paint);
        }
    }

    /**
     * Inflation constructor that hands everything to ToggleButton.
     */
    public AutoSizeToggleButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }
}
