/*
 * Checks a server for a newer version of the app, then either opens an update web page or
 * downloads a package and starts its installation; it also posts user feedback and behavior events
 * to the same server. An update runs as a chain: runUpdate, then checkUpdate's background request,
 * then onPostCheckUpdate's dialog, then doUpdate's download, then onPostDoUpdate, with a listener
 * hook before each default step. The check's background thread fills the instance fields version,
 * message, url and type, and the later dialog and download steps read them. Localized texts live
 * in static fields that each constructor reloads through LoadData.
 */
package com.nordetra.android.common.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.HttpUtil.HttpResponseData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance carries the result of a single check (version, message, url, type) from the
 * background request to the dialog and download, so it is meant to drive one check-then-update
 * sequence.
 */
public class Update {

	/**
	 * Each hook runs before the built-in method of the same name; returning true lets that
	 * built-in step run, and returning false makes the listener take over that step.
	 */
	public interface IUpdateListener {
		public boolean onPreCheckUpdate(Update u, String oldVersion, boolean silent);

		public boolean onPostCheckUpdate(Update u, String newVersion, boolean silent);

		public boolean onPreDoUpdate(Update u);

		/**
		 * isDownloaded is TRUE after a complete download, FALSE after a failed one, and null when
		 * the user cancelled the progress dialog.
		 */
		public boolean onPostDoUpdate(Update u, Boolean isDownloaded, File apkFile);
	}

	/**
	 * These texts are static, so a LoadData call on any instance replaces them for every instance.
	 */
	private static String STR_UPDATE_CHECKMSG;

	private static String STR_UPDATE_FOUNDMSG;

	private static String STR_UPDATE_NOTFOUNDMSG;

	private static String STR_UPDATE_DLG_TITLE;

	private static String STR_UPDATE_CHECKFAILED;

	private static String STR_UPDATE_FAILEDMSG;

	private Context context;

	/**
	 * Sent as the CLIENTID header; when it is null, getClientId builds it on first use.
	 */
	private String clientId;

	/**
	 * Null until getCurrentVersion reads it from the package manager.
	 */
	private String curVersion;

	/**
	 * Set on the check's background thread from the VERSION response header and reset to null when
	 * no usable update came back; a non-null value means an update is available.
	 */
	private String version;

	/**
	 * Response body of the check, shown as release notes in the update dialog.
	 */
	private String message;

	/**
	 * Update target: a web page for TYPE_WEB, or the file to fetch for TYPE_DL.
	 */
	private String url;

	/**
	 * Holds TYPE_DL or TYPE_WEB and is meaningful only while version is non-null.
	 */
	private int type;

	/**
	 * Stays null when the update.ucf asset cannot be read, and every network method dereferences
	 * it.
	 */
	private UpdateConfig config;

	private IUpdateListener listener;

	/**
	 * Builds the client id as imsi@imei and leaves a side empty when its part is null, so imsi "A"
	 * with a null imei gives "A@". When both are null, clientId stays null and getClientId fills
	 * it later.
	 */
	public Update(UpdateConfig ucf, Context context, String imsi, String imei, String curVersion, IUpdateListener listener) {
		this.context = context;

		StringBuilder sb = new StringBuilder();
		if ((imsi != null) || (imei != null)) {
			if (imsi != null) {
				sb.append(imsi);
			}
			sb.append("@");
			if (imei != null) {
				sb.append(imei);
			}
			this.clientId = sb.toString();
		}

		this.curVersion = curVersion;
		this.listener = listener;

		try {
			config = ucf;
		} catch (Exception e) {
		}

		LoadData(context.getResources().getConfiguration().locale);
	}

	/**
	 * Reads the configuration from the app asset update.ucf; any error while opening or parsing it
	 * is swallowed and leaves config null.
	 */
	public Update(Context context, String clientId, String curVersion, IUpdateListener listener) {
		this.context = context;
		this.clientId = clientId;
		this.curVersion = curVersion;
		this.listener = listener;

		try {
			config = new UpdateConfig(context.getAssets().open("update.ucf"));
		} catch (Exception e) {
		}

		LoadData(context.getResources().getConfiguration().locale);
	}

	/**
	 * ResourceBundle falls back to the base bundle when no file matches the locale, and getString
	 * throws MissingResourceException when a key is absent.
	 */
	public void LoadData(Locale locale) {
		ResourceBundle r = ResourceBundle.getBundle("com/nordetra/android/common/update/res/Update", locale);

		STR_UPDATE_CHECKMSG = r.getString("STR_UPDATE_CHECKMSG");
		STR_UPDATE_FOUNDMSG = r.getString("STR_UPDATE_FOUNDMSG");
		STR_UPDATE_NOTFOUNDMSG = r.getString("STR_UPDATE_NOTFOUNDMSG");
		STR_UPDATE_DLG_TITLE = r.getString("STR_UPDATE_DLG_TITLE");
		STR_UPDATE_CHECKFAILED = r.getString("STR_UPDATE_CHECKFAILED");
		STR_UPDATE_FAILEDMSG = r.getString("STR_UPDATE_FAILEDMSG");
	}

	/**
	 * Returns the app's versionName, and rethrows the checked lookup exception unchecked so
	 * callers need no try block.
	 */
	public static String GetCurrentVersion(Context c) {
		try {
			PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return pinfo.versionName;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * With a null curVersion, the version is read lazily from the package manager the first time
	 * it is needed.
	 */
	public static void RunUpdate(Context context, String clientId, boolean silent, IUpdateListener listener) {
		Update u = new Update(context, clientId, null, listener);
		u.runUpdate(silent);
	}

	/**
	 * -1 has every bit set, so the dialog shows the name, email and phone fields as well as the
	 * comment.
	 */
	public static void ShowCommentDialog(Context context, String clientId) {
		Update u = new Update(context, clientId, null, null);
		u.showCommentDialog(-1);
	}

	public static void ShowCommentDialog(Context context, String clientId, int opt) {
		Update u = new Update(context, clientId, null, null);
		u.showCommentDialog(opt);
	}

	/**
	 * Values for type: TYPE_DL downloads the file at url, and TYPE_WEB opens url in a browser.
	 */
	private static final int TYPE_DL = 1;

	private static final int TYPE_WEB = 2;

	/**
	 * Field hints and result messages for the feedback dialog; unlike the update texts, they are
	 * fixed here and not taken from the resource bundle.
	 */
	private static final String STR_COMMENT_LAB_USER = "用户姓名"; //$NON-NLS-1$

	private static final String STR_COMMENT_LAB_EMAIL = "电子邮箱"; //$NON-NLS-1$

	private static final String STR_COMMENT_LAB_PHONE = "联系电话"; //$NON-NLS-1$

	private static final String STR_COMMENT_LAB_COMMENT = "反馈信息"; //$NON-NLS-1$

	private static final String STR_COMMENT_COMMENTSUCCESS = "亲爱的用户，您的反馈信息我们已经收到，我们会认真考虑您的反馈信息，非常感谢您对我们产品的支持和厚爱!"; //$NON-NLS-1$

	private static final String STR_COMMENT_COMMENTFAILED = "非常抱歉，您的反馈信息已保存，但暂时无法提交，请稍后再试"; //$NON-NLS-1$

	private static final String STR_COMMENT_COMMENTEMPTY = "您未填写反馈信息，请填写反馈信息后再提交，谢谢!"; //$NON-NLS-1$

	private static final String STR_COMMENT_TITLE = "用户反馈"; //$NON-NLS-1$

	private static final String STR_COMMENT_UPLOADINGMSG = "正在提交，请稍候..."; //$NON-NLS-1$

	/**
	 * Preferences file that holds the last contact data entered and any comment that could not be
	 * sent.
	 */
	private static final String SP_FILENAME = "akazamcommon_sp"; //$NON-NLS-1$

	private static final String SP_K_NAME = "name"; //$NON-NLS-1$

	private static final String SP_K_EMAIL = "email"; //$NON-NLS-1$

	private static final String SP_K_PHONE = "phone"; //$NON-NLS-1$

	/**
	 * Joined with the package name, so each app keeps its own pending comment in the shared file.
	 */
	private static final String SP_K_COMMENT = "cm_"; //$NON-NLS-1$

	public String getCurrentVersion() {
		if (curVersion == null) {
			curVersion = GetCurrentVersion(context);
		}
		return curVersion;
	}

	public boolean isUpdateAvailable() {
		return version != null;
	}

	public String getNewVersion() {
		return version;
	}

	public UpdateConfig getUpdateConfig() {
		return config;
	}

	/**
	 * Without an id, builds subscriber@device from TelephonyManager; string concatenation turns a
	 * null part into the text "null".
	 */
	public String getClientId() {
		if (clientId == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			clientId = tm.getSubscriberId() + "@" + tm.getDeviceId();
		}
		return clientId;
	}

	/**
	 * If a listener is set and its onPreCheckUpdate returns false, no check is started.
	 */
	public void runUpdate(final boolean silent) {
		final String oldVersion = getCurrentVersion();
		if (listener == null || listener.onPreCheckUpdate(Update.this, oldVersion, silent)) {
			onPreCheckUpdate(oldVersion, silent);
		}
	}

	/**
	 * The background result is null on a network failure (code -1), false when there is no update,
	 * and true when version, message, url and type were filled.
	 */
	public void checkUpdate(final boolean silent) {
		new AsyncTask<Void, Void, Boolean>() {

			ProgressDialog d;

			@Override
			protected void onPreExecute() {
				// A silent check shows no progress or failure dialog; only a found update is
				// announced later.
				if (!silent) {
					d = ProgressDialog.show(context, null, STR_UPDATE_CHECKMSG, true, false);
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (d != null) {
					d.dismiss();
				}
				// Only a network failure lands here; a reply with no update goes on to
				// onPostCheckUpdate, which reports "not found" unless silent.
				if (result == null) {
					if (!silent) {
						new AlertDialog.Builder(context).setTitle(context.getApplicationInfo().labelRes)
								.setIcon(context.getApplicationInfo().icon)
								.setMessage(STR_UPDATE_CHECKFAILED)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				} else {
					if (listener == null || listener.onPostCheckUpdate(Update.this, getNewVersion(), silent)) {
						onPostCheckUpdate(getNewVersion(), silent);
					}
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Deletes any package left by an earlier download before checking again.
				if (config.getTmp() != null) {
					context.deleteFile(config.getTmp());
				}
				// doUpdate, the comment upload and uploadBehavior send the same device
				// identification headers.
				HttpUtil util = new HttpUtil(config.getUa(), 5000, 5000);
				List<Header> header = new ArrayList<Header>();
				header.add(new BasicHeader("PV", "2")); //$NON-NLS-1$ //$NON-NLS-2$
				header.add(new BasicHeader("APID", config.getApid())); //$NON-NLS-1$
				header.add(new BasicHeader("VERSION", getCurrentVersion())); //$NON-NLS-1$
				header.add(new BasicHeader("CLIENTID", getClientId())); //$NON-NLS-1$

				header.add(new BasicHeader("OSVERSION", VERSION.SDK)); //$NON-NLS-1$
				header.add(new BasicHeader("MANUFACTURER", Build.MANUFACTURER)); //$NON-NLS-1$
				header.add(new BasicHeader("MODEL", Build.MODEL)); //$NON-NLS-1$

				HttpResponseData resp = util.doHttpRequest(HttpUtil.METHOD_GET, config.getUrl(), header, null, true);
				version = resp.getHeaderValue("VERSION"); //$NON-NLS-1$
				// HttpUtil's code -1 is taken as a failed connection and reported separately from
				// a plain "no update".
				if (resp.getCode() == -1) {
					return null;
				} else {
					// WEBURL wins over DL when both headers are present; a 200 reply with VERSION
					// but neither header counts as no update.
					if (resp.getCode() == HttpURLConnection.HTTP_OK && version != null) {
						String web = resp.getHeaderValue("WEBURL"); //$NON-NLS-1$
						String dl = resp.getHeaderValue("DL"); //$NON-NLS-1$

						message = resp.getDataString();
						if (web != null) {
							url = web;
							type = TYPE_WEB;
							return true;
						} else if (dl != null) {
							url = dl;
							type = TYPE_DL;
							return true;
						}
					}
				}

				// Clearing version makes isUpdateAvailable false for the following dialog.
				version = null;
				return false;
			}
		}.execute(new Void[0]);

	}

	/**
	 * Does nothing unless a check found an update. A download runs as two chained tasks: the first
	 * opens the connection and returns the content length, and the second copies the stream into
	 * the private file named by config.getTmp().
	 */
	public void doUpdate() {
		if (version != null) {
			if (type == TYPE_WEB) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else if (type == TYPE_DL) {
				new AsyncTask<Void, Void, Integer>() {
					ProgressDialog dlg;

					// Opened by the outer task and read and closed by the inner one, which shares
					// it through this field.
					InputStream inputStream;

					protected void onPreExecute() {
						dlg = ProgressDialog.show(context, null, STR_UPDATE_DLG_TITLE, true, false);
					}

					@Override
					protected void onPostExecute(final Integer result) {
						dlg.dismiss();

						// Started from onPostExecute, so copying begins only after the connection
						// attempt ends; result is the content length, or -1 when it is unknown or
						// the connection failed.
						new AsyncTask<Void, Void, Boolean>() {

							boolean userCancel = false;
							ProgressDialog progDlg = new ProgressDialog(context);
							String apkPath = config.getTmp();

							@Override
							protected void onPreExecute() {
								// With no known length (-1 or 0) no progress dialog is shown, and
								// the copy still runs.
								if (result > 0) {
									progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progDlg.setMessage(STR_UPDATE_DLG_TITLE);
									progDlg.setCancelable(true);
									progDlg.setMax(result);
									progDlg.setProgress(0);
									progDlg.show();
								}
							};

							@Override
							protected void onPostExecute(Boolean result) {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (Exception e) {
									}
								}
								progDlg.dismiss();
								// The listener gets the raw result, but the default handler gets
								// null for a cancel; apkPath resolves to a file in the app's
								// private storage.
								if (listener == null || listener.onPostDoUpdate(Update.this, result, context.getFileStreamPath(apkPath))) {
									onPostDoUpdate(userCancel ? null : result, context.getFileStreamPath(apkPath));
								}
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								Boolean b = null;
								FileOutputStream out = null;
								try {
									// The cancel listener closes this stream so the next write
									// throws, and userCancel makes the catch return null instead
									// of false.
									final FileOutputStream fos = out = context.openFileOutput(apkPath, Context.MODE_WORLD_READABLE);
									progDlg.setOnCancelListener(new OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											userCancel = true;
											try {
												fos.close();
											} catch (Exception e) {
											}
										}
									});
									byte[] buffer = new byte[4096];
									long ts = 0;
									int count = 0;
									while (true) {
										int readed = inputStream.read(buffer);
										if (readed == -1) {
											break;
										}
										count += readed;
										fos.write(buffer, 0, readed);
										// ts starts at 0, so the first chunk always updates the
										// bar, and later updates come at most about every 20 ms;
										// count is bytes so far, matching setMax's content length.
										if (System.currentTimeMillis() > ts + 20) {
											progDlg.setProgress(count);
											ts = System.currentTimeMillis();
										}
									}
								} catch (Exception e) {
									if (userCancel) {
										return null;
									} else {
										return false;
									}
								} finally {
									if (inputStream != null) {
										try {
											inputStream.close();
										} catch (Exception e) {
										}
									}
									if (out != null) {
										try {
											out.close();
										} catch (Exception e) {
										}
									}
								}
								// A cancel that arrives after the loop finished still yields null.
								if (!userCancel) {
									b = true;
								}
								return b;
							}
						}.execute(new Void[0]);
					}

					@Override
					protected Integer doInBackground(Void... params) {
						// Sends the same identification as checkUpdate, as request properties;
						// getContentLength returns -1 when the server gives no length.
						try {
							URLConnection uc = new URL(url).openConnection();
							uc.setConnectTimeout(5000);
							uc.setReadTimeout(5000);
							uc.setRequestProperty("User-Agent", config.getUa());
							uc.setRequestProperty("PV", "2");
							uc.setRequestProperty("APID", config.getApid());
							uc.setRequestProperty("VERSION", getCurrentVersion());
							uc.setRequestProperty("CLIENTID", getClientId());
							uc.setRequestProperty("OSVERSION", Build.VERSION.SDK);
							uc.setRequestProperty("MANUFACTURER", Build.MANUFACTURER);
							uc.setRequestProperty("MODEL", Build.MODEL);

							inputStream = uc.getInputStream();
							return uc.getContentLength();
						} catch (Exception e) {
							if (inputStream != null) {
								try {
									inputStream.close();
									inputStream = null;
								} catch (Exception e1) {
								}
							}
						}
						// After a failure, inputStream is null, so the inner task's first read
						// throws and it reports FALSE.
						return -1;
					}
				}.execute(new Void[0]);

			}
		}
	}

	/**
	 * Builds the form in code, prefilled from preferences; the comment box always appears, and the
	 * other fields appear by opt bits. On OK, non-empty contact fields are saved and the comment
	 * is posted: a failed post keeps the comment stored for the next dialog, and a successful one
	 * removes it.
	 */
	public void showCommentDialog(final int opt) {
		final SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

		ScrollView sv = new ScrollView(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		final EditText userEdit = new EditText(context);
		userEdit.setHint(STR_COMMENT_LAB_USER);
		userEdit.setText(sp.getString(SP_K_NAME, null));
		userEdit.setSingleLine();

		final EditText emailEdit = new EditText(context);
		emailEdit.setHint(STR_COMMENT_LAB_EMAIL);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailEdit.setText(sp.getString(SP_K_EMAIL, null));
		emailEdit.setSingleLine();

		final EditText phoneEdit = new EditText(context);
		phoneEdit.setHint(STR_COMMENT_LAB_PHONE);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.setText(sp.getString(SP_K_PHONE, null));
		phoneEdit.setSingleLine();

		final EditText commentEdit = new EditText(context);
		commentEdit.setHint(STR_COMMENT_LAB_COMMENT);
		// With opt 0, only the comment box is shown, so it gets 7 lines instead of 4.
		commentEdit.setLines(4 + (opt == 0 ? 3 : 0));
		commentEdit.setText(sp.getString(SP_K_COMMENT + context.getPackageName(), null));
		commentEdit.setGravity(Gravity.TOP);

		// opt bits: 1 = name, 2 = email, 4 = phone
		if ((opt & 1) == 1) {
			ll.addView(userEdit);
		}
		if ((opt & 2) == 2) {
			ll.addView(emailEdit);
		}
		if ((opt & 4) == 4) {
			ll.addView(phoneEdit);
		}
		ll.addView(commentEdit);

		// Converts 4 dp to pixels; a density of 2.0 gives 8 px of side padding.
		int pa = (int) (4 * context.getResources().getDisplayMetrics().density);
		ll.setPadding(pa, 0, pa, 0);

		sv.addView(ll);

		new AlertDialog.Builder(context).setView(sv).setTitle(STR_COMMENT_TITLE).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String comstr = commentEdit.getEditableText().toString();

				final String namestr = userEdit.getEditableText().toString();
				final String mailstr = emailEdit.getEditableText().toString();
				final String phonestr = phoneEdit.getEditableText().toString();

				SharedPreferences.Editor editor = sp.edit();

				// Empty fields leave earlier saved values in place instead of clearing them.
				if (namestr != null && !"".equals(namestr)) { //$NON-NLS-1$
					editor.putString(SP_K_NAME, namestr);
				}
				if (mailstr != null && !"".equals(mailstr)) { //$NON-NLS-1$
					editor.putString(SP_K_EMAIL, mailstr);
				}
				if (phonestr != null && !"".equals(phonestr)) { //$NON-NLS-1$
					editor.putString(SP_K_PHONE, phonestr);
				}
				editor.commit();

				// A blank or whitespace-only comment is refused with a toast and nothing is sent,
				// though the contact data above is already saved.
				if (comstr == null || comstr.trim().equals("")) { //$NON-NLS-1$
					Toast.makeText(context, STR_COMMENT_COMMENTEMPTY, Toast.LENGTH_LONG).show();
				} else {
					new AsyncTask<Void, Void, Boolean>() {

						ProgressDialog d;

						@Override
						protected void onPreExecute() {
							d = ProgressDialog.show(context, null, STR_COMMENT_UPLOADINGMSG, true, false);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							d.dismiss();
							SharedPreferences.Editor editor = sp.edit();
							// After a failure, the comment is kept under the per-package key so
							// the next dialog opens with it.
							if (result) {
								editor.remove(SP_K_COMMENT + context.getPackageName());
							} else {
								editor.putString(SP_K_COMMENT + context.getPackageName(), comstr);
							}
							editor.commit();
							new AlertDialog.Builder(context).setTitle(STR_COMMENT_TITLE).setMessage(result ? STR_COMMENT_COMMENTSUCCESS : STR_COMMENT_COMMENTFAILED).setPositiveButton(android.R.string.ok, null).show();
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							HttpUtil http = new HttpUtil(config.getUa(), 5000, 5000);
							ArrayList<Header> headers = new ArrayList<Header>();
							headers.add(new BasicHeader("APID", config.getApid())); //$NON-NLS-1$
							headers.add(new BasicHeader("VERSION", getCurrentVersion())); //$NON-NLS-1$
							headers.add(new BasicHeader("CLIENTID", getClientId())); //$NON-NLS-1$
							headers.add(new BasicHeader("OSVERSION", VERSION.SDK)); //$NON-NLS-1$
							headers.add(new BasicHeader("MANUFACTURER", Build.MANUFACTURER)); //$NON-NLS-1$
							headers.add(new BasicHeader("MODEL", Build.MODEL)); //$NON-NLS-1$

							ArrayList<NameValuePair> nv = new ArrayList<NameValuePair>();

							// Fields hidden by opt still hold the values loaded from preferences
							// and are sent too.
							if (namestr != null) {
								nv.add(new BasicNameValuePair(SP_K_NAME, namestr));
							}
							if (mailstr != null) {
								nv.add(new BasicNameValuePair(SP_K_EMAIL, mailstr));
							}
							if (phonestr != null) {
								nv.add(new BasicNameValuePair(SP_K_PHONE, phonestr));
							}
							nv.add(new BasicNameValuePair("comment", comstr)); //$NON-NLS-1$
							// Drops the last path segment of the check URL and appends /comment,
							// so a/b/check becomes a/b/comment; a URL without a slash gets
							// /comment appended whole.
							String url = config.getUrl();
							int p = url.lastIndexOf("/"); //$NON-NLS-1$
							if (p != -1) {
								url = url.substring(0, p);
							}
							Boolean b;
							try {
								HttpResponseData r = http.doHttpRequest(HttpUtil.METHOD_POST, url + "/comment", headers, new UrlEncodedFormEntity(nv, "UTF-8"), false); //$NON-NLS-1$ //$NON-NLS-2$
								r.close();
								// Any status other than 200 counts as failure and keeps the
								// comment for later.
								if (r.getCode() == HttpURLConnection.HTTP_OK) {
									b = true;
								} else {
									b = false;
								}
							} catch (UnsupportedEncodingException e) {
								Log.w("NORDETRA", "showCommentDialog", e); //$NON-NLS-1$ //$NON-NLS-2$
								b = false;
							}
							return b;
						}
					}.execute(new Void[0]);
				}
			}
		}).show();
	}

	/**
	 * Posts the pairs as a UTF-8 form to /behavior next to the check URL, on the calling thread,
	 * and closes the response without looking at it.
	 */
	public void uploadBehavior(Object... arg) {
		HttpUtil http = new HttpUtil(config.getUa(), 5000, 5000);
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("APID", config.getApid())); //$NON-NLS-1$
		headers.add(new BasicHeader("VERSION", getCurrentVersion())); //$NON-NLS-1$
		headers.add(new BasicHeader("CLIENTID", getClientId())); //$NON-NLS-1$
		headers.add(new BasicHeader("OSVERSION", VERSION.SDK)); //$NON-NLS-1$
		headers.add(new BasicHeader("MANUFACTURER", Build.MANUFACTURER)); //$NON-NLS-1$
		headers.add(new BasicHeader("MODEL", Build.MODEL)); //$NON-NLS-1$

		ArrayList<NameValuePair> nv = new ArrayList<NameValuePair>();

		// Arguments alternate key and value; a null key skips its pair, and each used pair needs a
		// non-null value and an even argument count.
		for (int i = 0; i < arg.length; i += 2) {
			if (arg[i] != null) {
				nv.add(new BasicNameValuePair(arg[i].toString(), arg[i + 1].toString()));
			}
		}
		String url = config.getUrl();
		int p = url.lastIndexOf("/"); //$NON-NLS-1$
		if (p != -1) {
			url = url.substring(0, p);
		}
		try {
			HttpResponseData r = http.doHttpRequest(HttpUtil.METHOD_POST, url + "/behavior", headers, new UrlEncodedFormEntity(nv, "UTF-8"), false); //$NON-NLS-1$ //$NON-NLS-2$
			r.close();
		} catch (UnsupportedEncodingException e) {
			Log.w("NORDETRA", "uploadBehavior", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * When backgroud is true, the upload runs on an AsyncTask so the network call stays off the
	 * calling thread; otherwise it blocks the caller.
	 */
	public void uploadBehavior(boolean backgroud, final Object... arg) {
		if (backgroud) {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					uploadBehavior(arg);
					return false;
				}
			}.execute(new Void[0]);
		} else {
			uploadBehavior(arg);
		}
	}

	/**
	 * Default step after the pre-check hook: start the network check.
	 */
	public void onPreCheckUpdate(String oldVersion, boolean silent) {
		checkUpdate(silent);
	}

	/**
	 * For a found update, shows a dialog the user cannot dismiss by backing out; otherwise shows a
	 * "not found" notice unless silent. Both confirm buttons pass through the listener's
	 * onPreDoUpdate before doUpdate.
	 */
	public void onPostCheckUpdate(String newVersion, boolean silent) {
		if (isUpdateAvailable()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(context.getApplicationInfo().labelRes);
			alert.setIcon(context.getApplicationInfo().icon);
			alert.setCancelable(false);
			if (type == TYPE_DL) {
				// Non-blank release notes get a heading in front; message is changed in place, so
				// a second call adds the heading again.
				if (message != null && message.trim().length() != 0) {
					message = "\n更新内容:\n" + message;
				}
				// STR_UPDATE_FOUNDMSG is formatted with the new version, then the message.
				alert.setMessage(String.format(STR_UPDATE_FOUNDMSG, getNewVersion(), message));
				alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (listener == null || listener.onPreDoUpdate(Update.this)) {
							onPreDoUpdate();
						}
					}
				});
				alert.setNegativeButton(android.R.string.no, null);
			} else if (type == TYPE_WEB) {
				// With no release notes, the text points the user to url.
				if (message == null || message.trim().length() == 0) {
					message = "请到" + url + "更新";
				}
				alert.setMessage(String.format("发现新版本%s\n%s", getNewVersion(), message));
				alert.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (listener == null || listener.onPreDoUpdate(Update.this)) {
							onPreDoUpdate();
						}
					}
				});
				alert.setNegativeButton(android.R.string.no, null);
			}
			// Any exception from show is ignored, so the update is simply not offered when the
			// dialog cannot be displayed.
			try {
				alert.show();
			} catch (Exception e1) {
			}

		} else {
			if (!silent) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(context.getApplicationInfo().labelRes);
				alert.setIcon(context.getApplicationInfo().icon);
				alert.setMessage(String.format(STR_UPDATE_NOTFOUNDMSG, getCurrentVersion()));
				alert.setNegativeButton(android.R.string.ok, null);
				alert.show();
			}
		}
	}

	public void onPreDoUpdate() {
		doUpdate();
	}

	/**
	 * TRUE opens the downloaded file with ACTION_VIEW and the Android package MIME type, which
	 * hands it to the installer; FALSE shows a failure toast; null after a cancel does nothing.
	 */
	public void onPostDoUpdate(Boolean ret, File file) {
		if (ret != null) {
			// Reference comparison holds here because autoboxed true and false are the
			// Boolean.TRUE and Boolean.FALSE constants.
			if (Boolean.TRUE == ret) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(intent);
			} else if (Boolean.FALSE == ret) {
				Toast.makeText(context, STR_UPDATE_FAILEDMSG, Toast.LENGTH_LONG).show();
			}
		}
	}
}
