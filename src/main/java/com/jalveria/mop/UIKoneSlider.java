/*
 * A vertical two-knob picker. A first tap and release places the "from" knob on a floor, and a
 * second tap and drag places the "to" knob on a different floor. Each release that leaves both
 * knobs engaged passes their indices to the host activity through setPositions. sliderState steps
 * through 0, 2, 4, 8 and 32, and the listener also gets 0x40 on touch down, 0x80 on touch up,
 * 0x100 after animateKnobs and 0 from setFloorsChanged. The context must be a SliderActivity, and
 * the view must be inflated with the knob, label and halo ids.
 */
package com.jalveria.mop;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalveria.democall.R;

public class UIKoneSlider extends RelativeLayout {

    private Paint paint;
    private DashPathEffect dashEffect;
    Context context;
    float density;
    float touchDownX, touchDownY;
    /**
     * This is how far the finger, in pixels on either axis, must be from the touch-down point
     * before the halo follows it.
     */
    private final float touchSlop = 20;
	UIKoneSliderKnob fromKnob;
	UIKoneSliderKnob toKnob;
	UIKoneLabel floorLabel;
	ImageView haloView;
	/**
	 * Null until setSliderListener is called. Touch handling, the animation end and
	 * setFloorsChanged call it without a check, so it must be set first.
	 */
	SliderStateListener sliderListener = null;
	int haloRadius;
	private boolean floorsChanged = false;
	float topBound, bottomBound; 
	int sliderState; 
	private boolean animating = false;
	
	public UIKoneSlider(Context context) {
		super(context);
		init(context);
	}
	
	public UIKoneSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public UIKoneSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Computes the left offset for the floating floor label: a fifth of the knob width plus the
	 * text width scaled by twice the density. With knob width 100, text width 30 and density 2,
	 * the offset is 20 + 120 = 140 px.
	 */
	float measureLabel(String txt)
	{
		return ((float)(fromKnob.getWidth() * 0.2)) + (paint.measureText(txt) * density * 2.0f);
	}
	
	public void animateKnobs()
	{
	
		AnimatorSet animSet = null;
		ObjectAnimator anim1 = null, anim2 = null, anim3 = null, anim4 = null;
		int ydiff1, ydiff2;
		
		animating = true;
		
		// The knob lower on screen (larger Y) is sent toward 85% of the height and the other
		// toward 70%. With height 1000, toKnob at Y 600 and fromKnob at Y 400, toKnob's top
		// animates to 850 - 600 = 250 and fromKnob's to 700 - 400 = 300. Each bottom animates to
		// that value plus the knob's height.
		if (fromKnob.getY() < toKnob.getY()) 
		{
			int antiOverlapY = (int)(getHeight() * 0.7f); 
			int centerY = (int)(getHeight() * 0.85f);
			ydiff1 = (int)(centerY - toKnob.getY());
			ydiff2 = (int)(antiOverlapY - fromKnob.getY());
			
			anim1 = ObjectAnimator.ofInt(toKnob, "top", ydiff1);
			anim2 = ObjectAnimator.ofInt(fromKnob, "top", ydiff2);
			anim3 = ObjectAnimator.ofInt(toKnob, "bottom", ydiff1 + toKnob.getHeight());
			anim4 = ObjectAnimator.ofInt(fromKnob, "bottom", ydiff2 + fromKnob.getHeight());
		}
		else
		{
			int antiOverlapY = (int)(getHeight() * 0.7f); 
			int centerY = (int)(getHeight() * 0.85f);
			ydiff1 = (int)(centerY - fromKnob.getY());
			ydiff2 = (int)(antiOverlapY - toKnob.getY());
			
			anim1 = ObjectAnimator.ofInt(fromKnob, "top", ydiff1);
			anim2 = ObjectAnimator.ofInt(toKnob, "top", ydiff2);
			anim3 = ObjectAnimator.ofInt(fromKnob, "bottom", ydiff1 + fromKnob.getHeight());
			anim4 = ObjectAnimator.ofInt(toKnob, "bottom", ydiff2 + toKnob.getHeight());
		}
		
		animSet = new AnimatorSet();
		animSet.setDuration(500);
		animSet.playTogether(anim1,anim2,anim3,anim4);
		animSet.start();
		animSet.addListener(new Animator.AnimatorListener() 
		{
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) 
			{
				// Clearing the flag lets onDraw draw the dashed guide again before the listener
				// hears 0x100.
				animating = false;
				sliderListener.onSliderStateChanged(0x100);
			}
			@Override
			public void onAnimationRepeat(Animator animation) 
			{
			}
			@Override
			public void onAnimationStart(Animator animation) 
			{
			}
		});
	}
	
	void init(Context context) 
	{
		this.context = context;
		sliderState = 0; // initializing state

		density = this.context.getResources().getDisplayMetrics().density;
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		dashEffect = new DashPathEffect(new float[] { 5, 5 }, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		canvas.save();
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		
		// The dashed guide runs from topBound to bottomBound at the horizontal center and is left
		// out while animateKnobs runs.
		if (!animating)
		{
			paint.setPathEffect(dashEffect);
			canvas.drawLine(getWidth() * 0.5f, topBound, getWidth() * 0.5f, bottomBound, paint);
		}
		paint.setPathEffect(null);

		// When both knobs are placed, a solid line joins them, using each knob's Y plus half its
		// width as the center.
		if (fromKnob.isEngaged() && toKnob.isEngaged()) 
		{
			paint.setPathEffect(null);
			paint.setStrokeWidth(6);
			paint.setColor(Color.WHITE);

			canvas.drawLine(getWidth() * 0.5f, fromKnob.getY() + fromKnob.getWidth() * 0.5f, getWidth() * 0.5f, toKnob.getY() + toKnob.getWidth() * 0.5f, paint);
		}

		canvas.restore();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		fromKnob = (UIKoneSliderKnob) this.findViewById(R.id.knobFrom);
		toKnob = (UIKoneSliderKnob) this.findViewById(R.id.knobTo);
		floorLabel = (UIKoneLabel) this.findViewById(R.id.floorPosition);
		haloView = (ImageView)this.findViewById(R.id.halo);

		setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) 
				{
				case MotionEvent.ACTION_DOWN:
					
					MopHelper.playSoundIfEnabled(R.raw.click, getContext());
					
					// While the favorite overlay is open, down and up do nothing but call
					// resetOverlay. Move events are not gated this way.
					if(!((SliderActivity)context).getFavoriteOverlay().isOpen()){	
					
						sliderListener.onSliderStateChanged(0x40);
						
						if (sliderState == 0)
						{
							sliderState = 2;
							sliderListener.onSliderStateChanged(sliderState);
						}
						else if (sliderState == 2)
						{
							floorLabel.setVisibility(View.VISIBLE);
						}
						else if (sliderState == 32)
						{
							((SliderActivity)context).cancelTimeout();
							// Both knobs were set (state 32). After the timeout is cancelled, the
							// "to" knob is cleared and picking it starts again in state 8.
							toKnob.setLabel("");
							toKnob.setInvertedVideo(false);
							sliderState = 8;
							sliderListener.onSliderStateChanged(sliderState);
							floorLabel.setVisibility(View.VISIBLE);
						}
						else if (sliderState == 4)
						{
							toKnob.setVisibility(View.INVISIBLE);
							floorLabel.setVisibility(View.VISIBLE);
							sliderState = 8;
							sliderListener.onSliderStateChanged(sliderState);
						}
						else if (sliderState == 8)
						{
							((SliderActivity)context).cancelTimeout();
							
							// indexForPosition also stores the touched index in toKnob's curIndex.
							// Touching the "from" knob's own floor disengages the "to" knob
							// instead of only hiding it.
							if (toKnob.indexForPosition(event.getY()) != fromKnob.getCurIndex())
							{
								toKnob.setLabel("");
								toKnob.setInvertedVideo(false);
								toKnob.setVisibility(View.INVISIBLE);
								floorLabel.setVisibility(View.VISIBLE);
							}
							else
							{
								toKnob.disengage();
								floorLabel.setVisibility(View.INVISIBLE);
								toKnob.setVisibility(View.INVISIBLE);
							}
						}

						touchDownX = event.getX();
						touchDownY = event.getY();
	
					
						// The halo appears under the finger only away from the "from" knob's
						// floor. Subtracting haloRadius centers it on the touch point.
						if (toKnob.indexForPosition(event.getY()) != fromKnob.getCurIndex()) {
							haloView.setX(event.getX() - haloRadius);
							haloView.setY(event.getY() - haloRadius);
							haloView.setVisibility(View.VISIBLE);
						}
					}
					((SliderActivity)context).resetOverlay();
					break;
				case MotionEvent.ACTION_UP:
					if(!((SliderActivity)context).getFavoriteOverlay().isOpen()){
	
					haloView.setVisibility(View.INVISIBLE);
					sliderListener.onSliderStateChanged(0x80);
					
					if (sliderState == 2)
					{
						// Releasing in state 2 places the "from" knob at the clamped touch
						// position, labels it with its floor mark and inverts its colors, then
						// moves to state 4.
						fromKnob.moveTo(event.getY());
						fromKnob.setLabel(((SliderActivity)context).getFloorMark(fromKnob.getCurIndex()));
						fromKnob.updateIndex(event.getY());
						fromKnob.setInvertedVideo(true);
						sliderState = 4;
						sliderListener.onSliderStateChanged(sliderState);
						floorLabel.setVisibility(View.INVISIBLE);
					}
					else if (sliderState == 8)
					{
						// The "to" knob is placed only on a floor other than the "from" floor and
						// strictly inside the track. Otherwise it is disengaged and hidden, and
						// the state stays 8 for another try.
						if (toKnob.indexForPosition(event.getY()) != fromKnob.getCurIndex()) 
						{
							if ((event.getY() > topBound) && (event.getY() < bottomBound))
							{
								toKnob.moveTo(event.getY());
								toKnob.updateIndex(event.getY());
								toKnob.setInvertedVideo(true);
								toKnob.setLabel(((SliderActivity)context).getFloorMark(toKnob.getCurIndex()));
								sliderState = 32;
								floorLabel.setVisibility(View.INVISIBLE);
								sliderListener.onSliderStateChanged(sliderState);
							} else {
								toKnob.disengage();
								floorLabel.setVisibility(View.INVISIBLE);
								toKnob.setVisibility(View.INVISIBLE);
							}
						} 
						else 
						{
							toKnob.disengage();
							floorLabel.setVisibility(View.INVISIBLE);
							toKnob.setVisibility(View.INVISIBLE);
						}
					}
						
					// This also runs on releases that moved no knob, as long as both knobs remain
					// engaged.
					if (fromKnob.isEngaged() && toKnob.isEngaged()) {

						((SliderActivity)context).setPositions(
								fromKnob.getCurIndex(), toKnob.getCurIndex());

					}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The halo follows the finger only while the finger is more than touchSlop
					// pixels from the touch-down point on either axis.
					if (((Math.abs(event.getX() - touchDownX) > touchSlop)
							|| (Math.abs(event.getY() - touchDownY) > touchSlop))) {
						haloView.setX(event.getX() - haloRadius);
						haloView.setY(event.getY() - haloRadius);
					}
					
					if (sliderState == 2)
					{
						fromKnob.moveTo(event.getY());
						if ((event.getY() > topBound) && (event.getY() < bottomBound))
						{
							String txt = ((SliderActivity)context).getFloorMark(fromKnob.getCurIndex()); 
							floorLabel.setTranslationX(fromKnob.getX() - measureLabel(txt));
							// The label floats 60 dp above the finger. The click plays only when
							// the floor text changes, compared ignoring case.
							floorLabel.setTranslationY(event.getY() - (60 * density));
							if (!floorLabel.getText().toString().equalsIgnoreCase(txt))
								MopHelper.playSoundIfEnabled(R.raw.click, v.getContext());
							floorLabel.setText(txt);
						}
					}
					else if (sliderState == 8)
					{
						if (toKnob.indexForPosition(event.getY()) != fromKnob.getCurIndex()) 
						{
							if ((event.getY() > topBound) && (event.getY() < bottomBound))
							{
								toKnob.moveTo(event.getY());
								String txt = ((SliderActivity)context).getFloorMark(toKnob.getCurIndex()); 
								floorLabel.setTranslationX(toKnob.getX() - measureLabel(txt));
								floorLabel.setTranslationY(event.getY() - (60 * density));
								if (!floorLabel.getText().toString().equalsIgnoreCase(txt))
									MopHelper.playSoundIfEnabled(R.raw.click, v.getContext());

								floorLabel.setText(txt);
							}
						}
					}
					
					invalidate();
					break;
				}

				return true;
			}

		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	
		// Positions and bounds are recomputed when focus is gained or after setFloorsChanged,
		// because they use the measured sizes of this view and its children.
		if (hasFocus || floorsChanged) 
		{
			floorsChanged = false;
			int count = ((SliderActivity)this.context).getFloorCount();
			haloView.setVisibility(View.INVISIBLE);
			haloRadius = haloView.getWidth() / 2;
			fromKnob.setX(getWidth() * 0.5f - fromKnob.getWidth() * 0.5f);
			fromKnob.setY(getHeight() * 0.5f);
			toKnob.setX(getWidth() * 0.5f - toKnob.getWidth() * 0.5f);
			toKnob.setY(getHeight() * 0.5f);
			// Fewer than 6 floors use the middle 30%-70% of the height, and more use 14%-89%. With
			// height 1000 and 4 floors the track is 300..700, and each floor gets 100 px.
			if (count < 6)
			{
				topBound = getHeight() * 0.3f;
				bottomBound = getHeight() * 0.7f;
			}
			else
			{
				topBound = getHeight() * 0.14f;
				bottomBound = getHeight() * 0.89f;
			}
			fromKnob.setRange(count, topBound, bottomBound);
			toKnob.setRange(count, topBound, bottomBound);
		}
	}

	void setFloorsChanged(boolean val)
	{
		// Always marks the floors as changed, so the next window focus change lays out the knobs
		// again even when focus is lost. Setting state 2 clears both knobs.
		floorsChanged = true;
		sliderListener.onSliderStateChanged(0);
		setSliderState(2);
	}
	
	public void setSliderListener(SliderStateListener sliderListener) {
		this.sliderListener = sliderListener;
	}
	
	public void setSliderState(int sliderState)
	{
		this.sliderState = sliderState;
		
		// State 8 clears only the "to" knob and state 2 clears both. Any other value is only
		// stored.
		if (this.sliderState == 8) 
		{
			toKnob.setLabel("");
			toKnob.setInvertedVideo(false);
			toKnob.setVisibility(View.INVISIBLE);
			toKnob.disengage();
		}
		else if (this.sliderState == 2) 
		{
			fromKnob.setLabel("");
			fromKnob.setInvertedVideo(false);
			fromKnob.setVisibility(View.INVISIBLE);
			fromKnob.disengage();
			toKnob.setLabel("");
			toKnob.setInvertedVideo(false);
			toKnob.setVisibility(View.INVISIBLE);
			toKnob.disengage();
		}
	
	}
	
}
