package com.jalveria.mop;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a container about the vertical axis through (centerX, centerY) from fromDegrees to
 * toDegrees, pushed back by up to depthZ. Without reverse the container starts deep and comes
 * forward; with reverse it moves away. The container is shown when the turn is made, and hidden
 * when the turn ends edge-on.
 */
class FlipInAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final View container;
	private final boolean reverse;
	private Camera camera;

	FlipInAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			View container, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.container = container;
		this.reverse = reverse;
		container.setVisibility(View.VISIBLE);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		camera.save();
		if (reverse) {
			camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
		} else {
			camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
		}
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);

		if (interpolatedTime >= 1.0f && Math.abs(toDegrees) == 90.0f) {
			container.setVisibility(View.INVISIBLE);
		}
	}
}
