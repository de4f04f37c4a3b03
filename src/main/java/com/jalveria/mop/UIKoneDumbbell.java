package com.jalveria.mop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalveria.democall.R;

/**
 * @class UIKoneDumbbell
 * @brief Common element of MoP appication. Appears in dumbbell or link style. In dumbbell style has two touch areas. Implements behaviour for selections.
 */
public class UIKoneDumbbell extends View {
	/**
	 * Hit areas and drawing are both derived from the measured width: the ends are squares of side
	 * width, stacked at the top and bottom.
	 */
	private Context context;
	float firstCenterX;
	float firstCenterY;
	float secondCenterX;
	float secondCenterY;

	private boolean useCircles;

	float circleRadius;
	private Typeface typeface;
	private float density;
	private String topLabel;
	private String bottomLabel;
	private boolean active;
	private boolean highlighted;

	boolean clickable = true;
	private int mode = 0; //'center line mode' : 	// 0 = dashes (menu mode),  // 1 = arrow up (floor select mode) 4 = arrow down
	private boolean invertedVideo = false;
	private int invertedMode = 0; // 1 = color first circle, 2 = color second circle
	
	int size = 0; // 0 = small arrows, otherwise large arrows
	private int style = -1; // 0 = circles, 1 = rounded rect
	
	boolean pressed = false;
	int lastTouchX = 0;
	int lastTouchY = 0;
	
	private float width = 0;
	private float height = 0;
	private Paint paint = null;
	
	private final int innerGap = 3;
	private final int outerGap = 4;

	private Bitmap arrowBitmap = null;	
	private RectF roundRect = null;
	private Rect textBounds = null;
	private DashPathEffect dashEffect = null;

	DumbbellListener dumbbellListener = null;

	/**
	 * Load my bitmaps for arrows from resources.
	 */
	void loadArrowBitmap() {
		// Other modes leave the previous bitmap in place. onDraw reads it only for modes 1 and 4.
		if (mode == 1) {
			if (size == 0) {
				arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up_small);
			} else {
				arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
			}
		} else if (mode == 4) {
			if (size == 0) {
				arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down_small);
			} else {
				arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
			}
		}
	}

	public UIKoneDumbbell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * @param context element.
	 * @param attrs element.
	 * Initializes UIKoneDumbbell.
	 * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
	 */
	public UIKoneDumbbell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public UIKoneDumbbell(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Initializes UIKoneDumbbell.
	 * @param context Context related to this UIKoneDumbbell.
	 * @param attrs Attributes for this UIKoneDumbbell.
	 */
	void init(Context context, AttributeSet attrs) {		
		
		this.context = context;
		useCircles = true;
		density = this.context.getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3);
		
		// Attributes related to this element.
		TypedArray typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.UIKoneDumbbell);
		
		// Size, mode and style all default to 0.
		size = typedArray.getInt(R.styleable.UIKoneDumbbell_dumbbellSize, 0);
		style = typedArray.getInt(R.styleable.UIKoneDumbbell_dumbbellShape, 0);
		mode = typedArray.getInt(R.styleable.UIKoneDumbbell_dumbbellMode, 0);
		typedArray.recycle();
		loadArrowBitmap();

		// Style 0 draws circles, otherwise rounded rectangles.
		useCircles = (style == 0);
		
		roundRect = new RectF();
		textBounds = new Rect();
		dashEffect = new DashPathEffect(new float[] { 5, 5 }, 0);

		typeface = Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf");
		topLabel = "";
		bottomLabel = "";
		highlighted = false;
		active = false;

		// Software rendering mode for shadows etc.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// When not clickable the listener returns false, so the view does not take the
				// gesture and later events of it are not delivered here.
				if (clickable) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						
						MopHelper.playSoundIfEnabled(R.raw.click, getContext());
						
						if (!pressed) {
							pressed = true;
							// The listener is dereferenced on every event, so setDumbellInterface
							// must be called before the view is touched while clickable.
							dumbbellListener.onTouchStateChanged(256);
							Rect viewRect = new Rect(0, 0, view.getWidth(), view.getHeight());
							view.getLocalVisibleRect(viewRect);
							if (!viewRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {
								// cancelled by user.
							} else {
													
								// Hit tests use the square around each center, so corners outside
								// a drawn circle still count. The first end reports false and the
								// second end reports true.
								RectF first = new RectF(firstCenterX - circleRadius, firstCenterY - circleRadius, firstCenterX + circleRadius, firstCenterY + circleRadius);
								RectF second = new RectF(secondCenterX - circleRadius, secondCenterY - circleRadius, secondCenterX + circleRadius, secondCenterY + circleRadius);
								
								dumbbellListener.onTouchStateChanged(8);
								dumbbellListener.onTouchStateChanged(32);
								
								if (first.contains(event.getX(), event.getY())) {							
									dumbbellListener.onDumbbellSelectedWithState(UIKoneDumbbell.this, false);
								} else if (second.contains(event.getX(), event.getY())) {							
									dumbbellListener.onDumbbellSelectedWithState(UIKoneDumbbell.this, true);
								}
								dumbbellListener.onDumbbellDeselected(UIKoneDumbbell.this);
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						pressed = false;
						break;
					case MotionEvent.ACTION_UP:
						pressed = false;
						dumbbellListener.onTouchStateChanged(512);
						Rect viewRect = new Rect(0, 0, view.getWidth(), view.getHeight());
						view.getLocalVisibleRect(viewRect);
						if (!viewRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {							
														
							// Unless size is 1, the grandparent must be a FavoriteOverlay
							// containing deleteFavorite, or the cast or lookup fails. Raw screen
							// coordinates are compared against the button's global rect.
							if(size != 1){							
								FavoriteOverlay selectionList = (FavoriteOverlay)getParent().getParent();
								Rect hitRectSelectionList = new Rect();								
								selectionList.getHitRect(hitRectSelectionList);
								
								Rect hitRectDeleteButton = new Rect();
								selectionList.findViewById(R.id.deleteFavorite).getGlobalVisibleRect(hitRectDeleteButton);
								
								// Check if we still have touch focus on the delete selectionList overlay.
								if (hitRectDeleteButton.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))){
									// do favorite deletion
									dumbbellListener.onDumbbellSelected(UIKoneDumbbell.this);
								}
								else {
									// cancelled by user
									dumbbellListener.onTouchStateChanged(64);
									dumbbellListener.onTouchStateChanged(8);
								}
								selectionList.findViewById(R.id.deleteFavorite).setVisibility(View.INVISIBLE);
							}
							
						} else {
							
							RectF first = new RectF(firstCenterX - circleRadius, firstCenterY - circleRadius, firstCenterX + circleRadius, firstCenterY + circleRadius);
							RectF second = new RectF(secondCenterX - circleRadius, secondCenterY - circleRadius, secondCenterX + circleRadius, secondCenterY + circleRadius);
							
							if (first.contains(event.getX(), event.getY())) {							
								dumbbellListener.onDumbbellToggled(UIKoneDumbbell.this, false);
							} else if (second.contains(event.getX(), event.getY())) {							
								dumbbellListener.onDumbbellToggled(UIKoneDumbbell.this, true);
							} else {
								
									dumbbellListener.onTouchStateChanged(64);
									dumbbellListener.onTouchStateChanged(8);							 						
									setInvertedVideo(false);
									setInvertedMode(-1);
							}
						}						


						break;
					case MotionEvent.ACTION_MOVE:
						// ignore superfluous move events
						if (lastTouchX == Math.round(event.getX()) && lastTouchY == Math.round(event.getY()))
							break;
						Rect pointFrame = new Rect(0, 0, view.getWidth(), view.getHeight());
						view.getLocalVisibleRect(pointFrame);
						lastTouchX = Math.round(event.getX());
						lastTouchY = Math.round(event.getY());
						// our finger moved inside dumbbell area.						
						if (pointFrame.contains(lastTouchX, lastTouchY)) {
							
							dumbbellListener.onTouchStateChanged(8);
							dumbbellListener.onTouchStateChanged(32);
							
							RectF first = new RectF(firstCenterX - circleRadius, firstCenterY - circleRadius, firstCenterX + circleRadius, firstCenterY + circleRadius);
							RectF second = new RectF(secondCenterX - circleRadius, secondCenterY - circleRadius, secondCenterX + circleRadius, secondCenterY + circleRadius);
							
							if (first.contains(event.getX(), event.getY())) {							
								dumbbellListener.onDumbbellSelectedWithState(UIKoneDumbbell.this, false);
							} else if (second.contains(event.getX(), event.getY())) {							
								dumbbellListener.onDumbbellSelectedWithState(UIKoneDumbbell.this, true);
							}
						} 
						// our finger moved outside dumbbell area.
						else {							
							
							// In case of present selectionList/parent.
							if(size != 1){
								FavoriteOverlay selectionList = (FavoriteOverlay)getParent().getParent();
								Rect hitRectSelectionList = new Rect();
								selectionList.getHitRect(hitRectSelectionList);
								Rect hitRectDeleteButton = new Rect();
								selectionList.findViewById(R.id.deleteFavorite).getGlobalVisibleRect(hitRectDeleteButton);
								// While moving, the delete button's hit area extends 55 px below
								// it. On release, only its plain rect counts.
								hitRectDeleteButton.set(hitRectDeleteButton.left, hitRectDeleteButton.top, hitRectDeleteButton.right, hitRectDeleteButton.bottom+55);							
								// Check if we still have touch focus on the delete selectionList overlay.
								if (hitRectDeleteButton.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))){
									
										dumbbellListener.onTouchStateChanged(8);
										dumbbellListener.onTouchStateChanged(16);
									
										setInvertedVideo(false);
										setInvertedMode(-1);									
								}
								else {
									
									dumbbellListener.onDumbbellDeselectedWithState(UIKoneDumbbell.this, true);
								}
							}
							else{								
								dumbbellListener.onDumbbellDeselectedWithState(UIKoneDumbbell.this, true);
							}
						}
						// end of case MotionEvent.ACTION_MOVE
						break;				
					// switch on motion
					}
					return true;				
				}
				return false;
			}
		});
	}
	
	/**
	 * Sets labels for the UIKoneDumbbell.
	 * @param top String.
	 * @param bot String.
	 */
	public void setLabels(String top, String bot) {
		topLabel = top;
		bottomLabel = bot;
		invalidate();
	}

	/**
	 * @param useCircle flag e true if should use circles instead of rounded rectangles.
	 */
	public void setCircleStyle(boolean useCircle) {
		// Neither style setter invalidates, so the change shows at the next redraw.
		useCircles = useCircle;
	}

	/**
	 * @param useCircle flag e true if should use circles instead of rounded rectangles.
	 */
	public void setUseCircles(boolean useCircle) {
		useCircles = useCircle;
	}

	/**
	 * Gives the state of active mode of the dumbell.
	 * @return True if dumbell is in active mode.
	 */
	public boolean getActive() {
		return active;
	}
	
	/**
	 * Returns the text of bottom dumbell item.
	 * @return String text.
	 */
	public String getBottomLabel() {
		return bottomLabel;
	}
	
	/**
	 * Returns the text of top dumbell item.
	 * @return String text.
	 */
	public String getTopLabel() {
		return topLabel;
	}
	
	/*
	 * All the drawing is done here, and if necessary, textures are created.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		
		// The paint is kept between draws, so style, color, stroke width and shadow set here carry
		// into later frames unless set again.
		if (invertedVideo)
			paint.setStyle(Paint.Style.FILL);
		else
			paint.setStyle(Paint.Style.STROKE);

		if (active) {
			paint.setColor(Color.WHITE);
		} else if(highlighted){
				paint.setColor(Color.WHITE);				
				paint.setShadowLayer(4.0f, 0.0f, 0.0f, 0xc0FFFFFF);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
				}
			} else {
				paint.setColor(Color.rgb(128, 128, 128));
			}		
		
		// The crosshair is drawn only on the first end while inactive, and never on the
		// recent-call dumbbell.
		if (!active && this.getId() != R.id.recentCall) {
			
			// Crosshair in the first end.		
			canvas.drawLine(firstCenterX - circleRadius / 4, firstCenterY, firstCenterX + circleRadius / 4, firstCenterY, paint);
			canvas.drawLine(firstCenterX, firstCenterY - circleRadius / 4, firstCenterX, firstCenterY + circleRadius / 4, paint);											
		}

		// Recent calls.
		if (this.getId() == R.id.recentCall) {
			paint.setStrokeWidth(6f);
		}
		
		if (useCircles) {
												
			if (invertedMode == 0 || invertedMode == -1) {
				
				// Both circles.
				canvas.drawCircle(firstCenterX, firstCenterY, circleRadius - outerGap, paint);
				canvas.drawCircle(secondCenterX, secondCenterY, circleRadius - outerGap, paint);
			}
			else if (invertedMode == 1) {
				
				// First end inverted only.
				canvas.drawCircle(firstCenterX, firstCenterY, circleRadius - outerGap, paint);
				// The inverted end is drawn first with the current style. Only after that does the
				// other end switch to an outline.
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(secondCenterX, secondCenterY, circleRadius - outerGap, paint);
			}
			else if (invertedMode == 2) {
				
				// Second end inverted only.
				canvas.drawCircle(secondCenterX, secondCenterY, circleRadius - outerGap, paint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(firstCenterX, firstCenterY, circleRadius - outerGap, paint);
			}			
		}
		else {
			
			// Corners are rounded by 15 when one end is inverted and by 10 otherwise.
			float roundAmount = 15;
			
			if (invertedMode == 0 || invertedMode == -1) {
				
				// Both dumbbell rings.
				float roundAmount2 = 10;
				
				// Top dumbell ring.
				roundRect.set(firstCenterX - (circleRadius - outerGap), firstCenterY - (circleRadius - outerGap), firstCenterX + (circleRadius - outerGap), firstCenterY + (circleRadius - outerGap));
				canvas.drawRoundRect(roundRect, roundAmount2, roundAmount2, paint);

				// Bottom dumbell ring.
				roundRect.set(secondCenterX - (circleRadius - outerGap), secondCenterY - (circleRadius - outerGap), secondCenterX + (circleRadius - outerGap), secondCenterY + (circleRadius - outerGap));
				canvas.drawRoundRect(roundRect, roundAmount2, roundAmount2, paint);
			}
			else if (invertedMode == 1) {
				
				// First end inverted only.
				roundRect.set(firstCenterX - (circleRadius - outerGap), firstCenterY - (circleRadius - outerGap), firstCenterX + (circleRadius - outerGap), firstCenterY + (circleRadius - outerGap));
				canvas.drawRoundRect(roundRect, roundAmount, roundAmount, paint);
				paint.setStyle(Paint.Style.STROKE);
				roundRect.set(secondCenterX - (circleRadius - outerGap), secondCenterY - (circleRadius - outerGap), secondCenterX + (circleRadius - outerGap), secondCenterY + (circleRadius - outerGap));
				canvas.drawRoundRect(roundRect, roundAmount, roundAmount, paint);
			}
			else if (invertedMode == 2) {
				
				// Second end inverted only.
				roundRect.set(secondCenterX - (circleRadius - outerGap), secondCenterY - (circleRadius - outerGap), secondCenterX + (circleRadius - outerGap), secondCenterY + (circleRadius - outerGap));
				canvas.drawRoundRect(roundRect, roundAmount, roundAmount, paint);
				paint.setStyle(Paint.Style.STROKE);
				roundRect.set(firstCenterX - (circleRadius - outerGap), firstCenterY - (circleRadius - outerGap), firstCenterX + (circleRadius - outerGap), firstCenterY + (circleRadius - outerGap));
				canvas.drawRoundRect(roundRect, roundAmount, roundAmount, paint);
			}
		}

		if (mode == 0) {
			
			// Dashed line between dumbbell rings.
			paint.setPathEffect(dashEffect);
			canvas.drawLine(firstCenterX, firstCenterY + circleRadius, secondCenterX, secondCenterY - circleRadius, paint);
			paint.setPathEffect(null);
			
		} else if (mode == 1 || mode == 4) {
			// Centers the arrow in the view. For example, a 200x500 view with a 40x60 bitmap draws
			// it at (80,220).
			float px = width / 2 - arrowBitmap.getWidth() / 2;
			float py = height / 2 - arrowBitmap.getHeight() / 2;

			canvas.drawBitmap(arrowBitmap, px, py, paint);
		}

		// Labels are drawn only when active. An inverted end gets black text on its fill, and the
		// other end gets white text.
		if (active) {
			if (invertedVideo) {
				paint.setColor(Color.BLACK);
			}

			paint.setTextSize(Math.round(21 * density));
			paint.setTypeface(typeface);
			paint.setStyle(Paint.Style.FILL);

			if (invertedMode == 1) {
				paint.setColor(Color.BLACK);
				if (topLabel.length() > 0) {

					if (invertedMode == 1) {
						float textWidth = paint.measureText(topLabel);
						paint.getTextBounds(topLabel, 0, topLabel.length(), textBounds);
						// Half the text bounds height is added to the baseline to center the
						// glyphs vertically on the end.
						canvas.drawText(topLabel, firstCenterX - textWidth / 2, firstCenterY + textBounds.height() / 2, paint);
					}
				}
				paint.setColor(Color.WHITE);
			}

			if (invertedMode == 2) {
				paint.setColor(Color.BLACK);
				if (bottomLabel.length() > 0) {

					if (invertedMode == 2) {

						float textWidth = paint.measureText(bottomLabel);
						paint.getTextBounds(bottomLabel, 0, bottomLabel.length(), textBounds);

						canvas.drawText(bottomLabel, secondCenterX - textWidth / 2, secondCenterY + textBounds.height() / 2, paint);
					}
				}
				paint.setColor(Color.WHITE);
			}

			if (topLabel.length() > 0 && invertedMode != 1) {
				float textWidth = paint.measureText(topLabel);
				paint.getTextBounds(topLabel, 0, topLabel.length(), textBounds);
				canvas.drawText(topLabel, firstCenterX - textWidth / 2, firstCenterY + textBounds.height() / 2, paint);
			}

			if (bottomLabel.length() > 0 && invertedMode != 2) {
				float textWidth = paint.measureText(bottomLabel);
				paint.getTextBounds(bottomLabel, 0, bottomLabel.length(), textBounds);
				canvas.drawText(bottomLabel, secondCenterX - textWidth / 2, secondCenterY + textBounds.height() / 2, paint);
			}
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = this.getMeasuredWidth();
		height = this.getMeasuredHeight();

		// Example: at 200x500 the centers are (100,100) and (100,400) and the radius is 100.
		// Shapes are drawn at radius 96, and the dashed line runs from y=200 to y=300.
		firstCenterX = firstCenterY = secondCenterX = width / 2;
		secondCenterY = height - width / 2;
		circleRadius = width / 2;
	}


	/**
	 * Sets active mode for dumbell.
	 * @param active State of mode.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Sets clickable.
	 * @param clickable True if touches are handled.
	 */
	@Override
	public void setClickable(boolean clickable) {
		// Only sets the flag checked by the touch listener. The View's own clickable state is left
		// unchanged.
		this.clickable = clickable;
	}
	
	/**
	 * Sets interface for this UIKoneDumbbell.
	 * @param dl DumbbellListener.
	 */
	void setDumbellInterface(DumbbellListener	dl) {
		dumbbellListener = dl;
	}
	
	/**
	 * @param mode 1 inverts the first end, 2 inverts the second end, 0 or -1 inverts none.
	 */
	public void setInvertedMode(int mode) {
		invertedMode = mode;
		invalidate();
	}
	
	/**
	 * @param invert True if inverted video.
	 */
	public void setInvertedVideo(boolean invert) {
		this.invertedVideo = invert;
	}

	/**
	 * 0 = Line mode, 1 = arrow up mode, 4 = arrow down mode.
	 * @param mode 0 line mode, 1 arrow up, 4 arrow down.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		loadArrowBitmap();
	}
}
