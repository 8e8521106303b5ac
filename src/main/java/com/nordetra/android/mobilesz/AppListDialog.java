/*
 * Builds and shows a list dialog for picking a launchable app. loadApplications has to run before
 * show: it puts a placeholder entry with the add icon, an empty title and no package at position
 * 0, then one entry per package that has a launcher activity and is not already in the caller's
 * list. show inflates the list, and a tap dismisses the dialog and passes the chosen AppInfo, the
 * caller's object and the position to the listener.
 */
package com.nordetra.android.mobilesz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择快捷启动程序的对话框；第0项表示清空
 */
public class AppListDialog {

	public interface AppListDialogListener {
		/**
		 * obj is the object given to the constructor, returned unchanged so the caller can tell
		 * which slot the pick is for.
		 */
		public void onItemSelected(AppInfo app, Object obj, int position);
	}

	public static class AppInfo {
		private CharSequence title;
		private Drawable icon;
		private String packageName;

		public CharSequence getTitle() {
			return title;
		}

		public void setTitle(CharSequence title) {
			this.title = title;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
	}

	private Context mContext;
	private AppListDialogListener mListener;
	/**
	 * Opaque to this class; only passed back through onItemSelected.
	 */
	private Object mObj;
	/**
	 * Replaced whole by loadApplications; the adapter and the click handler both read it by
	 * position.
	 */
	private List<AppInfo> mApps = new ArrayList<AppInfo>();
	/**
	 * Created in show before the list can be tapped; the click handler dismisses it.
	 */
	private AlertDialog mDialog;

	public AppListDialog(Context context, AppListDialogListener listener, Object obj) {
		mContext = context;
		mListener = listener;
		mObj = obj;
	}

	/**
	 * 列出有启动界面的程序，去掉selected中已有的包
	 */
	public void loadApplications(List<AppInfo> selected) {
		Set<String> exclude = new HashSet<String>();
		// Entries with a null package name, such as the placeholder, add nothing to the exclusion
		// set.
		for (AppInfo app : selected) {
			if (app.getPackageName() != null) {
				exclude.add(app.getPackageName());
			}
		}
		List<AppInfo> apps = new ArrayList<AppInfo>();
		// Always at index 0, so position 0 in the callback means this entry.
		AppInfo empty = new AppInfo();
		empty.setIcon(mContext.getResources().getDrawable(R.drawable.app_add));
		empty.setTitle("");
		apps.add(empty);

		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
			String pkg = ri.activityInfo.packageName;
			// Set.add returns false for a package already seen, so selected packages are dropped
			// and a package with several launcher activities appears once. Example: selected holds
			// a, the launcher query returns a, b, b; the list becomes placeholder, b.
			if (exclude.add(pkg)) {
				AppInfo app = new AppInfo();
				app.setPackageName(pkg);
				app.setTitle(ri.loadLabel(pm));
				app.setIcon(ri.loadIcon(pm));
				apps.add(app);
			}
		}
		mApps = apps;
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.list, null);
		ListView listView = (ListView) view.findViewById(R.id.applist);
		listView.setAdapter(new AppAdapter(inflater));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Dismissed before the callback, so the listener is free to open another dialog.
				mDialog.dismiss();
				mListener.onItemSelected(mApps.get(position), mObj, position);
			}
		});
		mDialog = new AlertDialog.Builder(mContext).setTitle(R.string.quickchoice).setView(view).create();
		mDialog.show();
	}

	class AppAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		AppAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mApps.size();
		}

		@Override
		public Object getItem(int position) {
			return mApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is supplied; both icon and label are set below, so no
			// old values remain.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem, parent, false);
			}
			AppInfo app = mApps.get(position);
			((ImageView) convertView.findViewById(R.id.icons)).setImageDrawable(app.getIcon());
			((TextView) convertView.findViewById(R.id.label)).setText(app.getTitle());
			return convertView;
		}
	}
}
