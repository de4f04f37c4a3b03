package com.jalveria.mop;

import android.view.View;

/**
 * The turn of the container that goes the other way in the same flip; it moves as
 * FlipInAnimation does.
 */
class FlipOutAnimation extends FlipInAnimation {

	FlipOutAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			View container, boolean reverse) {
		super(fromDegrees, toDegrees, centerX, centerY, depthZ, container, reverse);
	}
}
