/*
 * Forwards drawing, clipping, transform and save-stack calls made on it to the delegate canvas, so
 * whatever a caller draws lands on the delegate with the delegate's matrix and clip. The wrapper
 * has no state of its own that these calls read or change. Every overridden method passes its
 * arguments through unchanged and returns the delegate's result. Canvas methods not overridden
 * here run Canvas's own code on this object and never reach the delegate. The delegate must be
 * assigned before the first call and can be swapped between draws.
 */
package com.welmelio.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Canvas that passes the drawing calls children make on to {@link #delegate}, so RotateView can
 * hand its children a canvas of its own. isHardwareAccelerated() is deliberately not passed on:
 * children then draw through these calls instead of casting the canvas to a recording canvas.
 */
public class SmoothCanvas extends Canvas {
	/**
	 * Public and unguarded: any forwarded call made while this is null throws
	 * NullPointerException.
	 */
	public Canvas delegate;

	/**
	 * Size and density come from the delegate, so a child that lays out by canvas size sees the
	 * target's size, not this wrapper's.
	 */
	@Override public int getWidth() { return delegate.getWidth(); }
	@Override public int getHeight() { return delegate.getHeight(); }
	@Override public int getDensity() { return delegate.getDensity(); }
	@Override public boolean isOpaque() { return delegate.isOpaque(); }

	/**
	 * Save counts come from the delegate's own stack, so a count a child gets here can be passed
	 * back to restoreToCount. Saves made directly on the delegate share the same stack.
	 */
	@Override public int save() { return delegate.save(); }
	@Override public int save(int saveFlags) { return delegate.save(saveFlags); }
	/**
	 * Layers are opened on the delegate, and the matching restore must also come through this
	 * canvas or the delegate.
	 */
	@Override public int saveLayer(RectF bounds, Paint paint) { return delegate.saveLayer(bounds, paint); }
	@Override public int saveLayer(float l, float t, float r, float b, Paint paint) { return delegate.saveLayer(l, t, r, b, paint); }
	@Override public int saveLayerAlpha(RectF bounds, int alpha) { return delegate.saveLayerAlpha(bounds, alpha); }
	@Override public int saveLayerAlpha(float l, float t, float r, float b, int alpha) { return delegate.saveLayerAlpha(l, t, r, b, alpha); }
	@Override public void restore() { delegate.restore(); }
	@Override public void restoreToCount(int saveCount) { delegate.restoreToCount(saveCount); }
	@Override public int getSaveCount() { return delegate.getSaveCount(); }

	/**
	 * Transforms add to the delegate's matrix, so they also apply to anything drawn on the
	 * delegate until the matching restore.
	 */
	@Override public void translate(float dx, float dy) { delegate.translate(dx, dy); }
	@Override public void rotate(float degrees) { delegate.rotate(degrees); }
	@Override public void scale(float sx, float sy) { delegate.scale(sx, sy); }
	@Override public void skew(float sx, float sy) { delegate.skew(sx, sy); }
	@Override public void concat(Matrix matrix) { delegate.concat(matrix); }
	/**
	 * Replaces the delegate's whole matrix, including any transform set on the delegate before it
	 * was wrapped.
	 */
	@Override public void setMatrix(Matrix matrix) { delegate.setMatrix(matrix); }
	@Override public void getMatrix(Matrix ctm) { delegate.getMatrix(ctm); }

	/**
	 * Clip calls narrow the delegate's clip and return its result.
	 */
	@Override public boolean clipRect(Rect rect) { return delegate.clipRect(rect); }
	@Override public boolean clipRect(RectF rect) { return delegate.clipRect(rect); }
	@Override public boolean clipRect(float l, float t, float r, float b) { return delegate.clipRect(l, t, r, b); }
	@Override public boolean clipRect(int l, int t, int r, int b) { return delegate.clipRect(l, t, r, b); }
	@Override public boolean clipPath(Path path) { return delegate.clipPath(path); }
	@Override public boolean getClipBounds(Rect bounds) { return delegate.getClipBounds(bounds); }
	/**
	 * Rejection is tested against the delegate's current clip and matrix.
	 */
	@Override public boolean quickReject(RectF rect) { return delegate.quickReject(rect); }
	@Override public boolean quickReject(float l, float t, float r, float b) { return delegate.quickReject(l, t, r, b); }
	@Override public boolean quickReject(RectF rect, EdgeType type) { return delegate.quickReject(rect, type); }
	@Override public boolean quickReject(float l, float t, float r, float b, EdgeType type) { return delegate.quickReject(l, t, r, b, type); }

	/**
	 * Draw calls pass the paint and coordinates unchanged, so they are mapped by the delegate's
	 * current matrix and clip.
	 */
	@Override public void drawARGB(int a, int r, int g, int b) { delegate.drawARGB(a, r, g, b); }
	@Override public void drawRGB(int r, int g, int b) { delegate.drawRGB(r, g, b); }
	@Override public void drawColor(int color) { delegate.drawColor(color); }
	@Override public void drawColor(int color, PorterDuff.Mode mode) { delegate.drawColor(color, mode); }
	@Override public void drawPaint(Paint paint) { delegate.drawPaint(paint); }
	@Override public void drawPoint(float x, float y, Paint paint) { delegate.drawPoint(x, y, paint); }
	@Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) { delegate.drawLine(x0, y0, x1, y1, paint); }
	@Override public void drawLines(float[] pts, Paint paint) { delegate.drawLines(pts, paint); }
	@Override public void drawRect(Rect r, Paint paint) { delegate.drawRect(r, paint); }
	@Override public void drawRect(RectF r, Paint paint) { delegate.drawRect(r, paint); }
	@Override public void drawRect(float l, float t, float r, float b, Paint paint) { delegate.drawRect(l, t, r, b, paint); }
	@Override public void drawRoundRect(RectF r, float rx, float ry, Paint paint) { delegate.drawRoundRect(r, rx, ry, paint); }
	@Override public void drawOval(RectF oval, Paint paint) { delegate.drawOval(oval, paint); }
	@Override public void drawCircle(float cx, float cy, float radius, Paint paint) { delegate.drawCircle(cx, cy, radius, paint); }
	@Override public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) { delegate.drawArc(oval, start, sweep, useCenter, paint); }
	@Override public void drawPath(Path path, Paint paint) { delegate.drawPath(path, paint); }
	@Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) { delegate.drawBitmap(bitmap, left, top, paint); }
	@Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) { delegate.drawBitmap(bitmap, src, dst, paint); }
	@Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) { delegate.drawBitmap(bitmap, src, dst, paint); }
	@Override public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) { delegate.drawBitmap(bitmap, matrix, paint); }
	@Override public void drawPatch(NinePatch patch, Rect dst, Paint paint) { delegate.drawPatch(patch, dst, paint); }
	@Override public void drawPatch(NinePatch patch, RectF dst, Paint paint) { delegate.drawPatch(patch, dst, paint); }
	@Override public void drawPicture(Picture picture) { delegate.drawPicture(picture); }
	@Override public void drawText(String text, float x, float y, Paint paint) { delegate.drawText(text, x, y, paint); }
	@Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { delegate.drawText(text, start, end, x, y, paint); }
	@Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { delegate.drawText(text, index, count, x, y, paint); }
	@Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { delegate.drawText(text, start, end, x, y, paint); }
	/**
	 * Text runs also forward their context range and direction unchanged, so shaping matches
	 * drawing on the delegate directly.
	 */
	@Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) { delegate.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint); }
	@Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) { delegate.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint); }
	@Override public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) { delegate.drawTextOnPath(text, path, hOffset, vOffset, paint); }
}
