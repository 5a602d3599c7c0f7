/*
 * Clips the image to a circle inset by one stroke width and draws two rings of that width. The
 * outer ring fills the band between the image's edge and the view's edge. The inner ring overlaps
 * the image's outermost stroke width. For example, a 70 px view with a 2 px stroke has radius 35:
 * the image is clipped at 33, the inner ring covers 31 to 33 and the outer ring 33 to 35.
 */
package com.calvirix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle, with an outer border and an inner border inside it.
 */
public class CircleImageView extends ImageView {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path clipPath = new Path();
	private int borderColor = Color.WHITE;
	private int borderColor2 = Color.WHITE;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Center crop fills the whole square, so the circle never shows empty edges.
		setScaleType(ScaleType.CENTER_CROP);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(MyUtils.dpToPx(getContext(), 2));
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public void setBorderColor2(int color) {
		borderColor2 = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float border = paint.getStrokeWidth();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Uses the smaller half so that a non-square view still gets a whole circle.
		float radius = Math.min(cx, cy);

		clipPath.reset();
		clipPath.addCircle(cx, cy, radius - border, Path.Direction.CW);
		// The save and restore keep the clip on the image only, so the rings drawn after it are
		// not cut.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();

		paint.setColor(borderColor2);
		canvas.drawCircle(cx, cy, radius - border * 1.5f, paint);
		paint.setColor(borderColor);
		canvas.drawCircle(cx, cy, radius - border / 2, paint);
	}
}
