package com.jalveria.mop;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of FloorListActivity's lists, top floor first: position p shows floors[size-1-p]. The
 * pinned row is the chosen floor, drawn inverted; the selected row is the origin floor, dimmed in
 * the destination list. Two overlay labels show the chosen origin and destination on their rows
 * once the destination list has faded, and then guidance opens.
 */
class FloorListAdapter extends BaseAdapter {
	private final FloorListActivity activity;
	private final int background;
	private final float density;
	private List<Floor> floors;
	private int pinnedPosition = -1;
	private int selectedPosition = -1;
	private TextView originOverlay = null;
	private TextView destinationOverlay = null;
	private boolean overlayShown = false;

	FloorListAdapter(FloorListActivity activity, int background, List<Floor> floors) {
		this.activity = activity;
		this.background = background;
		this.floors = floors;
		density = activity.getResources().getDisplayMetrics().density;
	}

	void setFloors(List<Floor> floors) {
		this.floors = floors;
		notifyDataSetChanged();
	}

	void setPinnedPosition(int position) {
		pinnedPosition = position;
	}

	void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getCount() {
		return floors.size();
	}

	@Override
	public Floor getItem(int position) {
		return floors.get(floors.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TextView row = (TextView) view;
		if (row == null) {
			row = makeLabel();
		}
		row.setText(getItem(position).mMark);
		if (position == pinnedPosition) {
			row.setBackgroundColor(Color.WHITE);
			row.setTextColor(Color.BLACK);
		} else {
			row.setBackgroundResource(background);
			row.setTextColor(Color.WHITE);
		}
		row.setAlpha(position == selectedPosition && position != pinnedPosition ? 0.3f : 1.0f);
		return row;
	}

	private TextView makeLabel() {
		TextView label = new UIKoneLabel(activity);
		label.setLayoutParams(new AbsListView.LayoutParams((int) (240 * density), (int) (64 * density)));
		label.setGravity(Gravity.CENTER);
		label.setTextSize(24.0f);
		return label;
	}

	/**
	 * Adds the two overlay labels, hidden, beside the destination list.
	 */
	void createOverlayViews() {
		ViewGroup container = (ViewGroup) activity.listView2.getParent();
		originOverlay = makeLabel();
		destinationOverlay = makeLabel();
		for (TextView overlay : new TextView[] { originOverlay, destinationOverlay }) {
			overlay.setLayoutParams(new ViewGroup.LayoutParams((int) (240 * density), (int) (64 * density)));
			overlay.setBackgroundColor(Color.WHITE);
			overlay.setTextColor(Color.BLACK);
			overlay.setVisibility(View.INVISIBLE);
			container.addView(overlay);
		}
	}

	/**
	 * Once shown, each overlay stays on its row while the list scrolls, and is hidden while its
	 * row is off screen.
	 */
	void updateOverlayVisibility() {
		if (overlayShown) {
			placeOverlay(originOverlay, selectedPosition);
			placeOverlay(destinationOverlay, pinnedPosition);
		}
	}

	private void placeOverlay(TextView overlay, int position) {
		ListView list = activity.listView2;
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			overlay.setVisibility(View.INVISIBLE);
		} else {
			overlay.setX(list.getLeft() + row.getLeft());
			overlay.setY(list.getTop() + row.getTop());
			overlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the origin (selected) and destination (pinned) floors, then opens guidance.
	 */
	void showOverlay() {
		originOverlay.setText(getItem(selectedPosition).mMark);
		destinationOverlay.setText(getItem(pinnedPosition).mMark);
		overlayShown = true;
		updateOverlayVisibility();
		destinationOverlay.setAlpha(0.0f);
		destinationOverlay.animate().alpha(1.0f).setDuration(500).withEndAction(new Runnable() {
			public void run() {
				activity.openGuidance();
			}
		});
	}
}
