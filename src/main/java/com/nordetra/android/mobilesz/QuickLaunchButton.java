/*
 * A RelativeLayout tile that shows an app's icon and label and launches that app when tapped. The
 * app's package name is kept in the "QuickLaunch" SharedPreferences under the key passed to
 * setPackage, and the string "null" marks an empty slot. A tap on an empty slot, or any long
 * press, opens an AppListDialog: a PageTask shows a spinner, loads the list on a worker thread,
 * then shows the dialog. The choice comes back through onItemSelected, which updates the view and
 * the stored package name. setPackage must run before any tap, because pkg is the preferences key.
 */
package com.nordetra.android.mobilesz;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordetra.android.mobilesz.AppListDialog.AppInfo;
import com.nordetra.android.mobilesz.AppListDialog.AppListDialogListener;

import java.util.ArrayList;
import java.util.List;

public class QuickLaunchButton extends RelativeLayout implements
		AppListDialogListener {

	private Context mContext;
	private ImageView ivQk;
	private TextView tvQk;
	/**
	 * Preferences key for this tile's slot, not the package name that gets launched.
	 */
	private String pkg;
	/** 进度对话框 */
	private ProgressDialog mypDialog;

	public QuickLaunchButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		init();

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				runQuickStartApp();
			}
		});

		this.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AppListDialog selectApp = new AppListDialog(mContext,
						QuickLaunchButton.this, this);
				// Passes the listener itself as the dialog's second argument, while the tap path
				// passes this tile.
				new PageTask().execute(selectApp);
				return true;
			}
		});
	}

	/**
	 * Stacks the icon view to fill the tile and the label along the parent's bottom edge.
	 */
	public void init() {

		LayoutParams ivparams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		ivparams.addRule(ALIGN_BOTTOM);

		if (ivQk == null) {
			ivQk = new ImageView(getContext());
			ivQk.setScaleType(ImageView.ScaleType.FIT_XY);
			ivQk.setAdjustViewBounds(true);
			ivQk.setBackgroundResource(R.drawable.bt_press);

		}

		this.addView(ivQk, ivparams);

		LayoutParams tvparams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tvparams.addRule(ALIGN_PARENT_BOTTOM);

		if (tvQk == null) {
			tvQk = new TextView(getContext());
			tvQk.setSingleLine(true);
			tvQk.setEllipsize(TextUtils.TruncateAt.END);
			tvQk.setGravity(Gravity.CENTER_HORIZONTAL);
			// The size is 10 times scaledDensity, so a display with scaledDensity 2.0 passes 20.
			tvQk.setTextSize(10
					* this.getResources().getDisplayMetrics().scaledDensity);
			// The label is set on each update but stays hidden, so only the icon shows.
			tvQk.setVisibility(View.INVISIBLE);

		}

		this.addView(tvQk, tvparams);

	}

	private void setAppInfo(AppInfo app) {
		setTitle(app.getTitle());
		setIcon(app.getIcon());
	}

	private void setTitle(final CharSequence title) {
		tvQk.setText(title);
	}

	private void setIcon(final Drawable drawable) {
		ivQk.setImageDrawable(drawable);
	}

	public void setPackage(String pkg) {
		this.pkg = pkg;
		// A missing key yields "null", which getAppInfoByPkg turns into the add-app placeholder.
		String apppkg = mContext.getSharedPreferences("QuickLaunch", Context.MODE_PRIVATE)
				.getString(pkg, "null");
		setAppInfo(getAppInfoByPkg(apppkg));

	}

	/**
	 * Entry 0 is this app's own package, followed by the four stored APP_PACKAGE slots in order.
	 */
	private List<AppInfo> getAppSelected() {
		List<AppInfo> appTmp = new ArrayList<AppInfo>(5);
		SharedPreferences sp = mContext.getSharedPreferences("QuickLaunch",
				Context.MODE_PRIVATE);

		appTmp.add(getAppInfoByPkg(mContext.getPackageName()));

		appTmp.add(getAppInfoByPkg(sp.getString("APP_PACKAGE_1", "null")));
		appTmp.add(getAppInfoByPkg(sp.getString("APP_PACKAGE_2", "null")));
		appTmp.add(getAppInfoByPkg(sp.getString("APP_PACKAGE_3", "null")));
		appTmp.add(getAppInfoByPkg(sp.getString("APP_PACKAGE_4", "null")));

		return appTmp;
	}

	/**
	 * Gives the add-app icon and an empty title when the name is "null" or the package lookup
	 * throws, for example for an uninstalled app. In those cases the package name is never set.
	 */
	private AppInfo getAppInfoByPkg(String apppkg) {
		AppInfo appInfo = new AppInfo();

		if (!apppkg.equals("null")) {
			try {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi;
				pi = pm.getPackageInfo(apppkg, 0);
				appInfo.setIcon(pi.applicationInfo.loadIcon(pm));
				appInfo.setPackageName(apppkg);
				appInfo.setTitle(pi.applicationInfo.loadLabel(pm));
			} catch (Exception e) {
				appInfo.setIcon(this.getResources().getDrawable(
						R.drawable.app_add));
				appInfo.setTitle("");
			}
		} else {
			appInfo.setIcon(this.getResources().getDrawable(R.drawable.app_add));
			appInfo.setTitle("");
		}
		return appInfo;
	}

	/** 快捷方式调用 */

	private void runQuickStartApp() {
		String apppkg = mContext.getSharedPreferences("QuickLaunch", Context.MODE_PRIVATE)
				.getString(pkg, "null");

		if (!apppkg.equals("null")) {
			runApp(apppkg);
		} else {
			AppListDialog selectApp = new AppListDialog(mContext, this, this);
			new PageTask().execute(selectApp);
		}

	}

	/**
	 * Finds the package's launcher activities and starts the first one. An empty result makes
	 * next() throw, and the catch swallows it, so nothing launches and no error shows.
	 */
	public void runApp(String apppkg) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(apppkg, 0);

			Intent rIntent = new Intent(Intent.ACTION_MAIN, null);
			rIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			rIntent.setPackage(pi.packageName);

			List<ResolveInfo> apps = pm.queryIntentActivities(rIntent, 0);

			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				mContext.startActivity(intent);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Position 0 clears the slot back to "null" with the placeholder. Any other position stores
	 * the chosen package name under this tile's key.
	 */
	@Override
	public void onItemSelected(AppInfo app, Object obj, int position) {

		SharedPreferences.Editor editor = mContext.getSharedPreferences("QuickLaunch", Context.MODE_PRIVATE).edit();
		if (position == 0) {
			editor.putString(pkg, "null");
			setIcon(QuickLaunchButton.this.getResources().getDrawable(
					R.drawable.app_add));
			setTitle("");
		} else {
			setAppInfo(app);
			editor.putString(pkg, app.getPackageName());
		}
		// commit writes synchronously, so runQuickStartApp sees the new value at once.
		editor.commit();
	}

	/**
	 * onPreExecute shows the spinner on the UI thread, doInBackground fills the dialog's list, and
	 * onPostExecute hides the spinner and shows the dialog.
	 */
	class PageTask extends AsyncTask<AppListDialog, Object, AppListDialog> {

		@Override
		protected void onPostExecute(AppListDialog result) {
			if (mypDialog.isShowing()) {
				mypDialog.dismiss();
			}

			result.show();

		}

		@Override
		protected void onPreExecute() {
			if (mypDialog == null) {
				mypDialog = new ProgressDialog(mContext);
				mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog.setMessage(mContext.getString(R.string.addapping));
			}
			mypDialog.show();
		}

		@Override
		protected AppListDialog doInBackground(AppListDialog... params) {
			// The preferences and PackageManager lookups for the list happen here, off the UI
			// thread.
			params[0].loadApplications(getAppSelected());
			return params[0];
		}

	}
}
