/*
 * A knob that maps a vertical pixel position to a floor index. setRange splits the track into
 * equal steps, and moveTo, updateIndex and indexForPosition each clamp a position into that range
 * and floor it to an index. moveTo also centers the knob on the position. The knob starts
 * invisible and disengaged and becomes engaged only when moveTo makes it visible. onDraw paints a
 * filled circle, a ring and an optional label.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class UIKoneSliderKnob extends View {

	private float minValue, maxValue, step;
	private int maxIndex, curIndex;
	private boolean active, selected, engaged, invertedVideo;
	private float density;
	private Context context;
	private Typeface typeface;
	private Paint paint;
	private Rect textBounds;
	private String label;
	
	public UIKoneSliderKnob(Context context)
	{
		super(context);
		init(context);
	}
	
	public UIKoneSliderKnob(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public UIKoneSliderKnob(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Clamps pos and the index like moveTo, and also stores the result in curIndex. With 4 floors
	 * over 300..700, pos 700 gives 3.
	 */
	public int indexForPosition(float pos)
	{
		if (pos < minValue)
			pos = minValue;
		if (pos > maxValue)
			pos = maxValue;
		curIndex = (int)Math.floor((pos - minValue) / step);
		if (curIndex > maxIndex) curIndex = maxIndex;
		return curIndex;
	}
	
	public void setRange(int range, float start, float end)
	{
		// With range 4 from 300 to 700, maxIndex is 3 and step is 100.
		this.maxIndex = range - 1;
		this.minValue = start;
		this.maxValue = end;
		this.step = (end - start) / range;
	}
	
	void init(Context context) 
	{
		this.context = context;
		active = true;
		selected = false;
		density = this.context.getResources().getDisplayMetrics().density;
		typeface = Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf");
		textBounds = new Rect();
		this.label = "";
		engaged = false;
		// The knob starts hidden; moveTo's visibility check relies on this to set engaged.
		setVisibility(View.INVISIBLE);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3);					
		paint.setShadowLayer(15, 0, 0, 0xC0FFFFFF);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(LAYER_TYPE_SOFTWARE, paint);
	}

	public boolean isEngaged() { return engaged; }

	public void disengage()	{ engaged = false; }

	public void moveTo(float yPos) {
		if (yPos < minValue)
			yPos = minValue;
		if (yPos > maxValue)
			yPos = maxValue;
		// Centers the knob on yPos. With step 100 from 300, yPos 450 gives index floor(150 / 100)
		// = 1. A yPos at the end value is pulled back to the last index.
		this.setY(yPos - getHeight() / 2);
		curIndex = (int) Math.floor((yPos - minValue) / step);
		if (curIndex > maxIndex)  curIndex = maxIndex;
		if (curIndex < 0) curIndex = 0;
		// engaged turns true only on the change from invisible to visible. disengage does not hide
		// the knob, so callers must also hide it before a later moveTo can engage it again.
		if (this.getVisibility() == View.INVISIBLE) {
			this.setVisibility(View.VISIBLE);
			engaged = true;
		}
	}
	
	public void updateIndex(float yPos)
	{
		if (yPos < minValue)
			yPos = minValue;
		if (yPos > maxValue)
			yPos = maxValue;
		// Uses the same index calculation as moveTo, without moving, showing or engaging the knob.
		curIndex = (int) Math.floor((yPos - minValue) / step);
		if (curIndex > maxIndex) curIndex = maxIndex;
		if (curIndex < 0) curIndex = 0;
	}
	
	public int getCurIndex()
	{
		return curIndex;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		canvas.save();

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		if (invertedVideo)
			paint.setColor(Color.WHITE);
		else
			paint.setColor(Color.BLACK);
		// The radius leaves 5 dp per side plus 6 px, so width 120 px at density 2 gives (120 - 20)
		// / 2 - 6 = 44 px. The fill is white when inverted and black otherwise.
		canvas.drawCircle(this.getWidth() * 0.5f, this.getHeight() * 0.5f, ((this.getWidth() - (density * 10)) * 0.5f) - 6, paint);
		
		paint.setStyle(Paint.Style.STROKE);

		if (active) paint.setColor(Color.WHITE);
		else if (selected) paint.setColor(Color.WHITE);
		else paint.setColor(Color.rgb(0x80, 0x80, 0x80));
		canvas.drawCircle(this.getWidth() * 0.5f, this.getHeight() * 0.5f, ((this.getWidth() - (density * 10)) * 0.5f) - 6, paint);
		
		paint.setTextSize(Math.round(21 * density));
		paint.setTypeface(typeface);
		paint.setStyle(Paint.Style.FILL);

		if (label.length() > 0)
		{
			float length = paint.measureText(label);
			paint.getTextBounds(label, 0, label.length(), textBounds);
			if (invertedVideo) paint.setColor(Color.BLACK);
			else paint.setColor(Color.WHITE);
			// The label is centered horizontally by its measured width and vertically by half its
			// text bounds height. It is drawn in the color opposite the fill.
			canvas.drawText(label, (this.getWidth() * 0.5f) - (0.5f * length), (this.getHeight() * 0.5f) + textBounds.height() * 0.5f, paint);
		}

		canvas.restore();
	}

	public void setCurIndex(int curIndex) {		this.curIndex = curIndex; }
	/**
	 * Unlike setLabel, this does not invalidate, so the new colors show only on the next redraw.
	 */
	public void setInvertedVideo(boolean val) {	this.invertedVideo = val; }
	public void setLabel(String val) { this.label = val; invalidate(); }

}
