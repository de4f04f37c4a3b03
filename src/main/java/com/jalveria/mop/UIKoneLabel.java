package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * @class UIKoneLabel
 * @brief Extension of text view label for element.
 */
public class UIKoneLabel extends TextView {
	
	private boolean animated = false;

	public UIKoneLabel(Context context) {
		super(context);
		initFont(context);
	}
	
	public UIKoneLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFont(context);
	}
	
	public void reset(){
		// Returns to a 5 px offset rather than 0.
		animate().translationY(5);
		animate().scaleX(1f);
		animate().scaleY(1f);
		
		animated = false;
	}
	
	/**
	 * Initializes text view label.
	 * @param context of text view label.
	 */
	void initFont(Context context) {
		if (!isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf"));
		}
		
		// A pivot at the top-left corner makes scaling shrink the label toward that corner.
		setPivotX(0);
		setPivotY(0);		
	}
	
	/**
	 * @param delay True for delay.
	 * Animates label to top.
	 */
	public void animateUp(boolean delay){
				
		// The animator is shared, so the delay is set either way.
		animate().setStartDelay(delay ? 1000 : 0);
		animate().translationY(-20);
		animate().scaleX(0.5f);
		animate().scaleY(0.5f);
		
		animated = true;
	}
		
	/**
	 * @return boolean state of animation.
	 */
	public boolean getAnimateState(){
		return animated;
	}
	
	/*
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.restore();
	}
}
