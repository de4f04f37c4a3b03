/*
 * Shows a modal tooltip by adding views to the anchor view's root: a half-transparent full-screen
 * overlay, this view, a title TextView and a subtitle TextView, plus a FloorPointerView arrow when
 * a target view is given. The constructor stores its arguments and calls init, which builds and
 * adds all of them at once. Each onDraw snaps this view to the subtitle's bounds, paints a filled
 * and outlined rounded rectangle, then moves itself and both texts above or below the target by
 * the screen quadrant the target is in, or to a fixed offset from screen centre with no target.
 * Lifting a finger on the overlay removes the added views and reports the index to the listener.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.widget.TextView;

public class TooltipView extends View {
	private Typeface typeface;
    private Context context;
    private float density;

    // Title and subtitle
    TextView titleView, subtitleView;
    View dimOverlay, arrowView;

	Bitmap icon = null;

	/**
	 * Quadrant of the target set in onDraw: 0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right.
	 */
	private int position;
	/**
	 * centerX and centerY are set in init to half the display width and height in pixels.
	 */
	private float centerX = 0;
	private float centerY = 0;

	// Drawing stuff
	private Paint paint = null;
    RectF bounds = null;
    Rect clipRect = null;
    DashPathEffect dashEffect = null;

    // Margins, insets
    private final int basePadding = 3;
    /**
     * Starts at 15 units and is scaled to pixels in init; at density 2.0 it becomes (int)(15 * 2 +
     * 0.5) = 30.
     */
    private int padding = basePadding*5;
    /**
     * Scaled the same way in init; at density 2.0 it becomes 6 pixels.
     */
    private int inset = 3;

    // Strings
	private String header = "", subtitle;
	private View targetView, anchorView;
    private final int backgroundColor = 0xFF333333;
    private int index;
    /**
     * Refreshed from the arrow view on each draw.
     */
    private int arrowHeight = 0;
	
    ValueListener listener;
	
    public TooltipView(final ValueListener listener, int index, Context context, View anchorView, View targetView, String header, String subtxt) {
        super(context);

        // Fields are assigned before init because init reads anchorView, targetView, header and
        // subtitle, and its touch handler reports index.
        this.index = index;
        this.anchorView = anchorView;
        this.subtitle = subtxt;
        this.targetView = targetView;
        this.header = header;
        this.listener = listener;

        init(context, null);
    }

    void init(Context context, AttributeSet attrs) {

        this.context = context;
        
        typeface = Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf");
        
        // Every view this tooltip adds goes into this root, and the overlay's touch handler
        // removes them from it again.
        final ViewGroup rootView = (ViewGroup) anchorView.getRootView();
        density = this.context.getResources().getDisplayMetrics().density;

        // Paint object for drawing in onDraw
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3.0f);

        dimOverlay = new View(context);
        dimOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                this.context.getResources().getDisplayMetrics().widthPixels,
                this.context.getResources().getDisplayMetrics().heightPixels));

        if (targetView != null) {
            // Arrow view is used to draw the arrow that points to the target
            arrowView = new FloorPointerView(context, targetView, TooltipView.this);
        }

        // Converts the unit values to pixels with rounding; init runs once per instance, so they
        // are scaled only once.
        padding = (int)(padding * density + 0.5f);
        inset = (int)(inset * density + 0.5f);
        centerX = 0.5f * this.context.getResources().getDisplayMetrics().widthPixels;
        centerY = 0.5f * this.context.getResources().getDisplayMetrics().heightPixels;

        // Dim overlay
        dimOverlay.setBackgroundColor(0x7F000000);
        dimOverlay.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP dismisses, but the handler returns true for every event,
                // consuming all touches on the overlay.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    rootView.removeView(TooltipView.this);
                    rootView.removeView(subtitleView);
                    rootView.removeView(dimOverlay);
                    rootView.removeView(titleView);

                    if (targetView != null)
                        rootView.removeView(arrowView);
                        
                    listener.onValue(index);
                }	
                return true;
            }	
        });	

        // Added above the overlay, this view consumes its own touches so taps on the box do not
        // dismiss the tooltip.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				return true;
			}	
		});	

        titleView = new TextView(context);
        titleView.setTypeface(typeface);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextSize(22.0f);
        titleView.setText(header);
        titleView.setTextColor(Color.WHITE);

        subtitleView = new TextView(context);
        subtitleView.setTypeface(typeface);
        // Top padding of four times padding leaves room for the title, which onDraw places at the
        // same Y as the subtitle.
        subtitleView.setPadding(padding, 4 * padding, padding, padding);
        subtitleView.setTextSize(15.0f);
        subtitleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setBackgroundColor(Color.TRANSPARENT);

        // Add order sets drawing order: overlay at the bottom, then this box, then the texts and
        // the arrow on top.
        rootView.addView(dimOverlay);
		rootView.addView(this);	
		rootView.addView(titleView);
        rootView.addView(subtitleView);
        if (targetView != null)
            rootView.addView(arrowView);
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
       
        canvas.save();

        // Re-matches this view's bounds to the subtitle view on every draw, so the painted box
        // follows the subtitle's size.
        layout(subtitleView.getLeft(), subtitleView.getTop(), subtitleView.getRight(), subtitleView.getBottom());

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		paint.setStrokeWidth(3.0f);

        // The rectangle is pulled in by inset on every side, e.g. 6 pixels at density 2.0.
        RectF rect = new RectF(getLeft() + inset, getTop() + inset, getRight() - inset, getBottom() - inset);
        canvas.drawRoundRect(rect, 10.0f, 10.0f, paint);

		// The same rectangle is drawn again as a near-white outline over the fill.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xE0FFFFFF);
        canvas.drawRoundRect(rect, 10.0f, 10.0f, paint);

        if (targetView != null) {
            int[] location = new int[2];
            // Get the x, y location and store it in the location[] array
            // location[0] = x, location[1] = y.
            targetView.getLocationOnScreen(location);

            arrowHeight = arrowView.getHeight();
            // The quadrant uses the target's top-left corner; e.g. on a 1080x1920 screen a target
            // at (600, 500) gives position 1, since 600 is at least 540 and 500 is below 960.
            float coordx = location[0];
            float coordy = location[1];

            // Position check
            if (coordx < centerX) {
                if (coordy < centerY) {
                    position = 0;
                }
                else {
                    position = 2;
                }
            }
            else {
                if (coordy < centerY) {
                    position = 1;
                }
                else {
                    position = 3;
                }
            }

            // Position self
            if (position == 0 || position == 1) {
                // Situated below
                setY(coordy + padding + arrowHeight);

                // For the top quadrants the box and both texts share one Y, padding plus
                // arrowHeight below the target's top edge.
                subtitleView.setY(coordy + padding + arrowHeight);
                titleView.setY(coordy + padding + arrowHeight);
            } else {
                // Situated above
                setY(coordy - getHeight() - arrowHeight);
                // For the bottom quadrants the box's bottom ends arrowHeight above the target's
                // top edge; getHeight reflects the layout call above.
                subtitleView.setY(coordy - getHeight() - arrowHeight);
                titleView.setY(coordy - getHeight() - arrowHeight);
            }
        }
        else {
            // Y is centerY minus the midpoint of the current top and bottom; e.g. with centerY
            // 960, top 200 and bottom 400, all three views get Y 660.
            setY(centerY - 0.5f * (getTop() + getBottom()));
            subtitleView.setY(centerY - 0.5f * (getTop() + getBottom()));
            titleView.setY(centerY - 0.5f * (getTop() + getBottom()));
        }

        canvas.restore();
	}

    public void setHeader(String header) {
        // Only the field changes; titleView keeps the text it was given in init.
        this.header = header;
    }
}
