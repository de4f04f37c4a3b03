package com.jalveria.mop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalveria.democall.R;

/**
 * @class UIKoneEditText
 * @brief Custom edit text class for Kone specific font.
 */
public class UIKoneEditText extends EditText {

	/**
	 * @param context of the edit text.
	 * @param attrs of the edit text.
	 * Initializes UIKoneEditText.
	 * @see android.widget.TextView#TextView(android.content.Context, android.util.AttributeSet)
	 */
	public UIKoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The asset font cannot be loaded in the layout editor, so setup is skipped there.
		if (isInEditMode()) {
			return;
		} else {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf"));
			
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIKoneEditText);
			int size = typedArray.getInt(R.styleable.UIKoneEditText_maxLength, 0);
			typedArray.recycle();
			// Caps input at the size attribute. If the attribute is absent, size is 0 and no
			// characters can be entered.
			this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(size) });
		}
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
