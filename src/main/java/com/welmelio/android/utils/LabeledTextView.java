/*
 * Single-line text view that draws its own text plus up to three small labels placed by gravity
 * and offsets. Each label has its own paint, and doAutoSize keeps those sizes in proportion to the
 * main text through textScales. onMeasure caches the text width plus the appended label's width in
 * cachedWidth, and every text or size change resets it to -1. onDraw places the text; when it
 * would start at a negative x it calls shrinkText and invalidates, so the font drops a pixel per
 * frame until it fits. Allowing more than one line hands both measuring and drawing back to
 * TextView.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TextView that can draw up to three extra labels around its text.
 * The text will be shrunk to fit.
 */
public class LabeledTextView extends AppCompatTextView {
    private static final Logger log = LoggerFactory.getLogger(LabeledTextView.class);
	/**
	 * onMeasure trace logging only fires for a view whose text equals this value.
	 */
	private static final Object debugText = "TEST";

	protected String lastText;
	/**
	 * Scratch rectangle shared by onDraw for label bounds and for the digit bounds used in
	 * centering.
	 */
	Rect bounds = new Rect();
	/**
	 * Width from the last measure, including paddings and the appended label; -1 makes onMeasure
	 * measure again.
	 */
	protected int cachedWidth;
	/**
	 * labels, labelEnabled and textScales are indexed 0 to 2, one slot per label; a zero scale
	 * leaves that label's paint size as it is.
	 */
	protected String[] labels = new String[3];
	protected boolean [] labelEnabled = new boolean[3];
	protected float[] textScales = new float[3];
	/**
	 * Offsets, gravities and paints are not allocated here, so they must be set before a label is
	 * enabled and drawn.
	 */
	protected int[] labelXOffsets;
	protected int[] labelYOffsets;
	protected int[] gravities;
	protected Paint[] paints;

	/**
	 * Index of the label drawn right after the main text on the same baseline; values outside 0 to
	 * 2 mean none.
	 */
	protected int appendedLabel;
	protected int mainXOffset;
	protected int mainYOffset;
	/**
	 * Set by setMaxLines when more than one line is allowed.
	 */
	protected boolean multiLine;

	/**
	 *  Shrink the text one pixel. With a non zero layout width this is done for every visible
	 *  LabeledTextView child of a horizontal LinearLayout parent.
	 */
    private void shrinkText() {
    	
    	// A zero layout width (a weighted child) shrinks only this view. Otherwise every visible
    	// LabeledTextView in a visible horizontal LinearLayout parent shrinks together, so the row
    	// keeps one size.
    	if ( getLayoutParams().width == 0 ) {
    		int myHeight = getHeight();
    		// Pinning the minimum height to the current height stops the view from getting shorter
    		// as its font shrinks.
    		setMinimumHeight(myHeight);
    		log.trace("shrinkText setting setMinimumHeight to :{}",myHeight);
            float oldTextSize = getTextSize();
            // Goes through the overridden setTextSize, which resets cachedWidth and rescales the
            // label paints.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize-1.f);
            float newTextSize = getTextSize();
            log.trace("shrinkText from :{} to :{}",oldTextSize,newTextSize);           
        } else {
            ViewParent parent = this.getParent();
            if ((parent != null) && (parent instanceof LinearLayout)) {
                LinearLayout linearLayout = (LinearLayout) parent;
                if ((linearLayout.getVisibility() == View.VISIBLE) && (linearLayout.getOrientation() == LinearLayout.HORIZONTAL)) {
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View child = linearLayout.getChildAt(i);
                        if (child != null && (child instanceof LabeledTextView)) {
                            LabeledTextView textView = (LabeledTextView) child;
                            if (textView.getVisibility() == View.VISIBLE) {
                        		int myHeight = textView.getHeight();
                        		textView.setMinimumHeight(myHeight);
                        		log.trace("shrinkText setting setMinimumHeight to :{}",myHeight);
                                float oldTextSize = textView.getTextSize();
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize-1.f);
                                float newTextSize = textView.getTextSize();
                                log.trace("shrinkText from :{} to :{}",oldTextSize,newTextSize);
                            }
                        } else {
                            log.trace("shrinkText Child not LabeledTextView");
                        }
                    }
                }
                linearLayout.requestLayout();
            } else {
                log.info("shrinkText parent not LinearLayout");
            }
        }
    }

    /**
	 * Make sure the paints match the text size.
	 */
	public void doAutoSize() {
		// Example: a text size of 40 px and a scale of 0.5 give a 20 px label paint.
		final float scaleable = getTextSize();
		for( int i=0; i < 3; ++i ) {
			if ( 0 != textScales[i]) {
				paints[i].setTextSize(textScales[i] * scaleable );
			}
		}
	}

    /**
     * Draws the enabled labels, then the main text with custom drawing unless multi line is set,
     * in which case the default drawing is used.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	int[] location = new int[2];
    	getLocationOnScreen(location);
        final int myHeight = getHeight();
        final int myWidth = getWidth();
		for( int i=0; i < 3; ++i ) {
			if ( labelEnabled[i] && labels[i] != null && paints[i] != null ) {
				// The ascent-to-descent height is used only for vertical centering; the measured
				// width is used for centering and right alignment.
				float paintHeight = paints[i].descent()-paints[i].ascent();
				float paintWidth = paints[i].measureText( labels[i] );
			    final int y;
				paints[i].getTextBounds(labels[i],0,labels[i].length(),bounds);
			    switch ( gravities[i] & Gravity.VERTICAL_GRAVITY_MASK ) {
			    default :
				case Gravity.CENTER_VERTICAL  : {
					// Unknown vertical gravity falls into this case. Example: a height of 100 and
					// a paint height of 20 put the baseline at 60.
					y = (myHeight/2)+(int)(paintHeight/2);
					break;
				}
				case Gravity.TOP : {
					// Top gravity uses the negated bounds top so the glyph tops touch the edge,
					// then moves down by the label's y offset.
					y = -bounds.top+labelYOffsets[i];
					break;
				}
				case Gravity.BOTTOM : {
					// For bottom gravity, a larger offset moves the label up.
					y = myHeight-(bounds.bottom)-labelYOffsets[i];
					break;
				}
			    }
			    final int x;
			    switch ( gravities[i] & Gravity.HORIZONTAL_GRAVITY_MASK) {
			    default :
				case Gravity.CENTER_HORIZONTAL  : {
					// Example: a width of 200 and a label width of 50 give x 75.
					x = 0+(myWidth/2)-(int)(paintWidth/2);
					break;
				}
				case Gravity.LEFT : {
					x = labelXOffsets[i];
					break;
				}
				case Gravity.RIGHT : {
					x = myWidth-(int)(paintWidth)-labelXOffsets[i];
					break;
				}
			    }
				canvas.drawText(labels[i], x , y, paints[i]);
			}
		}

		// Now the text finally
		if ( !multiLine ) {
	    	if ( getPaint() != null && getText() != null ) {
	    		Paint p = getPaint();
	    		String text = getText().toString();

	    		int gravity =  getGravity();
	    		// The TextView's own paint is recolored and antialiased here because the text is
	    		// drawn with it directly instead of by super.onDraw.
	    		p.setColor( getTextColors().getDefaultColor() );
		    	p.setAntiAlias(true);

		        float desiredWidth = p.measureText(text);
		        // The digit 8's height serves as the reference, so vertical placement does not
		        // shift with the letters in the text.
		        p.getTextBounds("8",0,1,bounds); // Used as a base for vertical centering
		        final float appendWidth;
		        // The appended label's width is added to the text width for centering and right
		        // alignment, so the pair is placed as one unit.
		        if ((appendedLabel >= 0) && (appendedLabel < 3) && (labels[appendedLabel] != null) && (paints[appendedLabel] != null)) {
		            appendWidth = paints[appendedLabel].measureText(labels[appendedLabel]);
		        } else {
		            appendWidth = 0;
		        }

		        final int y;
			    switch ( gravity & Gravity.VERTICAL_GRAVITY_MASK ) {
			    default :
				case Gravity.CENTER_VERTICAL  : {
					// Example: a height of 100 and a digit top of -30 give a baseline at 65, so
					// the digit spans 35 to 65 around the middle.
					y = (myHeight / 2) + (-bounds.top / 2);
					break;
				}
				case Gravity.TOP : {
					y = -bounds.top+mainYOffset;
					break;
				}
				case Gravity.BOTTOM : {
					y = myHeight-(bounds.bottom)-mainYOffset;
					break;
				}
			    }
			    final int x;
			    switch ( gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			    default :
				case Gravity.CENTER_HORIZONTAL  : {
					// Example: a width of 200, text 150 wide and label 30 wide give x 10; a pair
					// 220 wide would give x -10 and take the shrink branch.
					x = 0+(myWidth/2)-(int)((desiredWidth+appendWidth)/2.0f);
					break;
				}
				case Gravity.LEFT : {
					x = mainXOffset;
					break;
				}
				case Gravity.RIGHT : {
					x = myWidth-(int)(desiredWidth+appendWidth)-mainXOffset;
					break;
				}
			    }

				// A negative x means the text overflows. It is still drawn this frame, without the
				// appended label, then the font shrinks a pixel and a redraw is queued while the
				// size stays above 2 px.
				if ( x < 0 ) {
			        canvas.drawText(text, x, y, p);
		            log.debug("LabeledTextView onDraw Lable :{} X :{} Y :{} Gravity :{} class :{} shrink size :{}",
		            		text.toString(),
		            		x,
		            		y,
		            		gravity,
		            		text.getClass().toString(),
		            		getTextSize());
		            shrinkText();
		            if ( getTextSize() > 2.f )
		            	invalidate();
				} else {
					canvas.drawText(text, x, y, p);
					if ( ( appendedLabel >= 0 ) && (appendedLabel < 3 ) && (labels[appendedLabel] != null) && (paints[appendedLabel] != null) ) {
						// The appended label starts where the main text's measured width ends, on
						// the same baseline.
						canvas.drawText(labels[appendedLabel], x+(int)desiredWidth, y, paints[appendedLabel]);
					}
				}
			}
		} else {
			// Multi-line text uses the default drawing, matching the default measuring in
			// onMeasure.
			super.onDraw(canvas);
		}
    }

	/**
	 * Get the desired width from the text and the appended label if any.
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Multi-line views are measured by TextView, since onDraw also draws them the default way.
    	if ( multiLine ) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}
    	
        int myWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int myHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        final Paint paint = getPaint();
        String text = getText().toString();

        // The text is measured only once per text or size change; later passes reuse cachedWidth.
        if(cachedWidth == -1) {
        	cachedWidth = (int)(paint.measureText(text) + getPaddingLeft() + getPaddingRight());
        	if ((appendedLabel >= 0) && (appendedLabel < 3) && (labels[appendedLabel] != null) && (paints[appendedLabel] != null)) {
                cachedWidth = cachedWidth + (int) paints[appendedLabel].measureText(labels[appendedLabel]);
            }
        }
        // The suggested height is one line of the main paint plus the top and bottom padding.
        int sugH = (int) (paint.descent() - paint.ascent() + getPaddingBottom() + getPaddingTop());
        
    	int minW = getSuggestedMinimumWidth();
    	int minH = getSuggestedMinimumHeight();
    	// A larger minimum width overwrites the cache itself, so it holds until the next reset.
    	if ( minW  > cachedWidth) {
    		cachedWidth = minW;
    		if ( getText().toString().equals(debugText) )
    			log.trace("onMeasure text '{}' using minWidth :{}",text,minW);
    	}
    	if ( minH  > sugH) {
    		if (getText().toString().equals(debugText)) {
                log.trace("onMeasure text '{}' using minHeight :{}", text, minH);
            }
    		sugH = minH;
    	}

    	int resultWidth;
    	// AT_MOST caps the desired width, UNSPECIFIED takes it as is and EXACTLY ignores it.
    	// Example: AT_MOST 100 with a cachedWidth of 140 gives 100, so centered text gets a
    	// negative x in onDraw and starts shrinking.
    	switch ( myWidthMode ) {

    		case MeasureSpec.AT_MOST : {
    			resultWidth =  (myWidth < cachedWidth ) ? myWidth : cachedWidth;
    			if ( getText().toString().equals(debugText) ) {
                    log.trace("onMeasure text '{}' width :{} AT_MOST myWidth :{}", text, resultWidth, cachedWidth);
                }
    			break;
    		}
    		case MeasureSpec.UNSPECIFIED : {
    			if ( getText().toString().equals(debugText) ) {
                    log.trace("onMeasure text '{}' width :{} UNSPECIFIED", text, cachedWidth);
                }
    			resultWidth = cachedWidth;
    			break;
    		}
    		case MeasureSpec.EXACTLY : {
    			if ( getText().toString().equals(debugText) ) {
                    log.trace("onMeasure text '{}' width :{} EXACTLY", text, myWidth);
                }
    			resultWidth = myWidth;
    			break;
    		}
    		default : resultWidth = 0;
     	}

    	int resultHeight;
    	// Height follows the same three rules, using the one-line suggested height.
    	switch ( myHeightMode ) {

    		case MeasureSpec.AT_MOST : {
    			resultHeight =  (myHeight < sugH ) ? myHeight : sugH;
    			if ( getText().toString().equals(debugText) )
    				log.trace("onMeasure text '{}' height :{} AT_MOST myHeight :{}",text,resultHeight,sugH);
    			break;
    		}
    		case MeasureSpec.UNSPECIFIED : {
    			if ( getText().toString().equals(debugText) )
    				log.trace("onMeasure text '{}' height :{} UNSPECIFIED",text,sugH);
    			resultHeight = sugH;
    			break;
    		}
    		case MeasureSpec.EXACTLY : {
    			if ( getText().toString().equals(debugText) )
    				log.trace("onMeasure text '{}' height :{} EXACTLY",text,myHeight);
    			resultHeight = myHeight;
    			break;
    		}
    		default : resultHeight = 0;
     	}
    	setMeasuredDimension(resultWidth, resultHeight);
    }

    /**
     * Sets the text only if it changes
     * @param text
     */
    public void setEfficentText(CharSequence text) {
    	if ( text != null ) {
    		// String.equals is false for any CharSequence that is not a String, such as a Spanned,
    		// so such text is set every time.
    		if (( lastText == null ) || (!lastText.equals(text)) ) {
    			lastText=text.toString();
    			invalidate();
    			cachedWidth=-1;
    			setText( text );
    		}
    	}
    }
    /**
     * Set the max lines
     * @param maxlines
     */
    public void setMaxLines(int maxlines) {
    	super.setMaxLines(maxlines);
    	// Only a limit above one line switches to default measuring and drawing; 1 or less keeps
    	// the custom single-line path.
    	multiLine = maxlines > 1;
    }
    /**
     * Set the text and size cahce
     * @param text
     * @param type
     */
	@Override
    public void setText(CharSequence text, BufferType type) {
		// Every text change, including those from setEfficentText, makes onMeasure measure the
		// width again.
		cachedWidth=-1;
		super.setText(text, type);
    }

	
	/**
	 * Make sure auto size works.
	 * @param size
	 */
    @Override
    public void setTextSize(float size) {
    	// Resetting the cache and rescaling the label paints keeps the labels in proportion to the
    	// text.
    	super.setTextSize(size);
		cachedWidth=-1;
    	doAutoSize();
    }

	/**
	 * Make sure auto size works.
	 * @param size
	 */
    public void setTextSize(int unit, float size) {
    	// shrinkText calls this pixel-unit form, so each shrink step also clears the cached width
    	// and rescales the labels.
    	super.setTextSize(unit, size);
		cachedWidth=-1;
    	doAutoSize();
    }

    public int getApendedLable() {
        return appendedLabel;
    }
	public int getMainXOffset() {
		return mainXOffset;
	}
	/**
	 * @return the mainYOffset
	 */
	public int getMainYOffset() {
		return mainYOffset;
	}

    /**
     * Takes a label index from 0 to 2; any other value turns the appended label off. The cached
     * width is not reset here, so it keeps the old label's width until the text or size changes.
     */
    public void setApendedLable(int v) {
    	appendedLabel = v;
    }
	/**
	 * @param mainXOffset the mainXOffset to set
	 */
	public void setMainXOffset(int mainXOffset) {
		// The offsets take effect on the next draw; these setters do not invalidate the view.
		this.mainXOffset = mainXOffset;
	}

	/**
	 * @param mainYOffset the mainYOffset to set
	 */
	public void setMainYOffset(int mainYOffset) {
		this.mainYOffset = mainYOffset;
	}

	public LabeledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
