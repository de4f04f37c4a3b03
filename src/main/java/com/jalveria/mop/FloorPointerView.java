package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * The arrow between a tooltip and its target: it sits on the tooltip's edge that faces the target,
 * centred on the target, and points at it. Like TooltipView, it takes a target in the upper half
 * of the screen to have the tooltip below it.
 */
class FloorPointerView extends View {
	private final View targetView;
	private final TooltipView tooltip;
	private final Paint paint;
	private final Path path = new Path();

	FloorPointerView(Context context, View targetView, TooltipView tooltip) {
		super(context);
		this.targetView = targetView;
		this.tooltip = tooltip;
		int size = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
		setLayoutParams(new ViewGroup.LayoutParams(size, size));
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xE0FFFFFF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] location = new int[2];
		targetView.getLocationOnScreen(location);
		boolean pointsUp = location[1] < 0.5f * getResources().getDisplayMetrics().heightPixels;

		setX(location[0] + 0.5f * (targetView.getWidth() - getWidth()));
		setY(pointsUp ? tooltip.getY() - getHeight() : tooltip.getY() + tooltip.getHeight());

		path.reset();
		if (pointsUp) {
			path.moveTo(0.5f * getWidth(), 0);
			path.lineTo(getWidth(), getHeight());
			path.lineTo(0, getHeight());
		} else {
			path.moveTo(0, 0);
			path.lineTo(getWidth(), 0);
			path.lineTo(0.5f * getWidth(), getHeight());
		}
		path.close();
		canvas.drawPath(path, paint);
	}
}
