/*
 * Shows a grid of CustomMenuItems in a PopupWindow at the bottom of the anchor's window. show lays
 * the items into table rows whose width depends on orientation, and each item click reports the
 * item to the listener and then hides the menu unless hide-on-select was turned off. show sets
 * mIsShowing and hide clears it, setMenuItems refuses to replace the list while it is set, and
 * these three methods share one lock.
 */
package com.nordetra.android.mobilesz;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 从屏幕底部弹出的自定义菜单
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		public void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private Context mContext;
	private OnMenuItemSelectedListener mListener;
	private LayoutInflater mInflater;
	private ArrayList<CustomMenuItem> mItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow;
	/**
	 * True from show until hide; checked by setMenuItems.
	 */
	private boolean mIsShowing = false;
	private boolean mHideOnSelect = true;
	/**
	 * Both per-row counts must be positive, since show takes the item index modulo the chosen
	 * count.
	 */
	private int mItemsPerLineInPortrait = 3;
	private int mItemsPerLineInLandscape = 6;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
		mContext = context;
		mListener = listener;
		mInflater = inflater;
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setHideOnSelect(boolean doHideOnSelect) {
		mHideOnSelect = doHideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscape = count;
	}

	/**
	 * 菜单显示时不能修改菜单项
	 */
	public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		// Throws rather than swapping, because the rows on screen were built from the current
		// list.
		if (mIsShowing) {
			throw new Exception("Menu list may not be modified while menu is displayed.");
		}
		mItems = items;
	}

	/**
	 * 在anchor所在窗口的底部显示菜单
	 */
	public synchronized void show(View anchor) {
		mIsShowing = true;
		boolean isLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int perLine = isLandscape ? mItemsPerLineInLandscape : mItemsPerLineInPortrait;
		View menuView = mInflater.inflate(R.layout.custom_menu, null);
		TableLayout table = (TableLayout) menuView.findViewById(R.id.custom_menu_table);
		TableRow row = null;
		for (int i = 0; i < mItems.size(); i++) {
			// A new row starts at each multiple of perLine; e.g. seven items in portrait give rows
			// of 3, 3 and 1.
			if (i % perLine == 0) {
				row = new TableRow(mContext);
				table.addView(row);
			}
			// Final local so each click listener reports its own item.
			final CustomMenuItem cmi = mItems.get(i);
			View itemView = mInflater.inflate(R.layout.custom_menu_item, null);
			ImageView icon = (ImageView) itemView.findViewById(R.id.custom_menu_item_icon);
			TextView caption = (TextView) itemView.findViewById(R.id.custom_menu_item_caption);
			icon.setImageResource(cmi.getImageResourceId());
			caption.setText(cmi.getCaption());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.MenuItemSelectedEvent(cmi);
					if (mHideOnSelect) {
						hide();
					}
				}
			});
			row.addView(itemView);
		}
		table.setStretchAllColumns(true);
		// Full width, content height, and not focusable.
		mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public synchronized void hide() {
		// Cleared even when no popup was ever created, so hide can be called at any time.
		mIsShowing = false;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
}
