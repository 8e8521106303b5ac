// Stand-in for the Google Maps add-on's ItemizedOverlay: a list of OverlayItems read through createItem by
// populate(), one focused item with a listener, taps that pick the item under (or near) the tapped pixel, and
// each item's marker drawn at its point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public static interface OnFocusChangeListener {
		void onFocusChanged(@SuppressWarnings("rawtypes") ItemizedOverlay overlay, OverlayItem newFocus);
	}

	/** A tap this close (pixels) to an item's point picks it even outside its marker. */
	private static final int TAP_RADIUS = 30;

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private int lastFocusedIndex = -1;
	private OnFocusChangeListener listener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable's bottom centre is at 0,0; returns it. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth() >= 0 ? d.getIntrinsicWidth() : d.getBounds().width();
		int h = d.getIntrinsicHeight() >= 0 ? d.getIntrinsicHeight() : d.getBounds().height();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem; a focused item no longer among them is dropped (no callback). */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++)
			items.add(createItem(i));
		if (focus != null && !items.contains(focus)) {
			focus = null;
			lastFocusedIndex = -1;
		}
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	public final Item getItem(int i) {
		return items.get(i);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		listener = l;
	}

	public Item getFocus() {
		return focus;
	}

	/** Focuses the item (null clears) and tells the listener when the focus changes. */
	public void setFocus(Item item) {
		if (item == focus)
			return;
		focus = item;
		if (item != null)
			lastFocusedIndex = items.indexOf(item);
		if (listener != null)
			listener.onFocusChanged(this, item);
	}

	/** Draws each item's marker (its own, else the default) with the bounds it has, moved to the item's pixel; the first item on top. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable m = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
			if (m == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			m.draw(canvas);
			canvas.restore();
		}
	}

	protected boolean onTap(int index) {
		setFocus(items.get(index));
		return true;
	}

	/**
	 * Picks the item whose marker (bound centre-bottom at the item's pixel) contains the tapped pixel, or whose
	 * point is within 30 pixels of it; the nearest such item wins. None: the focus is cleared and false returned.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(p, null);
		Point at = new Point();
		int best = -1;
		long bestDist = Long.MAX_VALUE;
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			proj.toPixels(item.getPoint(), at);
			int dx = tap.x - at.x;
			int dy = tap.y - at.y;
			long dist = (long) dx * dx + (long) dy * dy;
			Drawable m = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
			boolean hit = dist <= TAP_RADIUS * TAP_RADIUS;
			if (!hit && m != null) {
				Rect b = m.getBounds();
				int w = b.width();
				hit = dx >= -w / 2 && dx <= w - w / 2 && dy >= -b.height() && dy <= 0;
			}
			if (hit && dist < bestDist) {
				best = i;
				bestDist = dist;
			}
		}
		if (best < 0) {
			setFocus(null);
			return false;
		}
		return onTap(best);
	}
}
