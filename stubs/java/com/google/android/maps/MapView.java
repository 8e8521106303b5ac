// Stand-in for the Google Maps add-on's MapView: no tiles. It keeps a centre, zoom level, satellite and
// zoom-control flags and a list of overlays, draws the overlays over a plain background, places child views at
// the pixel of their GeoPoint, follows a drag and hands touches and taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Layout parameters of a child placed at a GeoPoint; alignment holds Gravity bits (which side of the child sits on the point). */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		/** The child's place on the map; null puts it at the centre of the view. */
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			this.alignment = BOTTOM_CENTER;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			this.alignment = BOTTOM_CENTER;
		}
	}

	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;

	private GeoPoint center = new GeoPoint(31300000, 120620000);
	private int zoomLevel = 12;
	private boolean satellite;
	private boolean builtInZoomControls;
	private boolean zoomControlsShown;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY, lastX, lastY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/** Test view of setBuiltInZoomControls. */
	public boolean isBuiltInZoomControls() {
		return builtInZoomControls;
	}

	/** Records that the zoom controls were shown (nothing is drawn). */
	public void displayZoomControls(boolean takeFocus) {
		zoomControlsShown = true;
	}

	/** Test view: true once displayZoomControls was called. */
	public boolean isZoomControlsShown() {
		return zoomControlsShown;
	}

	/** Used by MapController: a new centre (null keeps it) and zoom; children are placed again. */
	void moveTo(GeoPoint newCenter, int zoom) {
		if (newCenter != null)
			center = newCenter;
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			ViewGroup.LayoutParams vlp = child.getLayoutParams();
			LayoutParams lp = vlp instanceof LayoutParams ? (LayoutParams) vlp : null;
			if (lp != null && lp.point != null)
				projection.toPixels(lp.point, p);
			else
				p.set((r - l) / 2, (b - t) / 2);
			int align = lp != null ? lp.alignment : LayoutParams.BOTTOM_CENTER;
			int x = p.x;
			int y = p.y;
			int hg = align & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (hg == Gravity.CENTER_HORIZONTAL)
				x -= w / 2;
			else if (hg == Gravity.RIGHT)
				x -= w;
			int vg = align & Gravity.VERTICAL_GRAVITY_MASK;
			if (vg == Gravity.CENTER_VERTICAL)
				y -= h / 2;
			else if (vg == Gravity.BOTTOM)
				y -= h;
			child.layout(x, y, x + w, y + h);
		}
	}

	/** A plain background (darker in satellite mode), the overlays in the order added, then the child views. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF4A5A48 : 0xFFEDE9E0);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * Moves the centre by the distance dragged since the last event (the map follows the finger), then hands the
	 * event to each overlay, most recently added first, until one returns true. If none consumed it and it ends a
	 * tap (ACTION_UP near its ACTION_DOWN), each overlay's onTap gets the tapped point the same way.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
		} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			int dx = Math.round(ev.getX() - lastX);
			int dy = Math.round(ev.getY() - lastY);
			if (dx != 0 || dy != 0) {
				Point c = projection.toPixels(center, null);
				moveTo(projection.fromPixels(c.x - dx, c.y - dy), zoomLevel);
				lastX += dx;
				lastY += dy;
			}
		}
		List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
		for (int i = snapshot.size() - 1; i >= 0; i--) {
			if (snapshot.get(i).onTouchEvent(ev, this))
				return true;
		}
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		if (action == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) <= slop && Math.abs(ev.getY() - downY) <= slop) {
			GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
			for (int i = snapshot.size() - 1; i >= 0; i--) {
				if (snapshot.get(i).onTap(p, this))
					break;
			}
		}
		return true;
	}
}
