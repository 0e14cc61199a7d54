package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bridges native code to Facebook dialogs and logout; dialog results return through the native
 * onComplete and onDialogFail.
 */
public class JvGFbMgrFacade {
	private final String LOG_TAG = "JvGFbMgrFacade";

	public static boolean isLoggingOut = false;

	// logout listener callbacks
	static private ArrayList<ILogout> logoutCallback = new ArrayList<ILogout>();

	public interface ILogout {
		public void onLogoutFinish();

		public void onLogoutFail(String error);
	};

	/**
	 * One shared listener that removes itself after a finish or an error, so each Logout call
	 * triggers at most one round of callbacks and clears isLoggingOut.
	 */
	static private SessionEvents.LogoutListener logoutListener = new SessionEvents.LogoutListener() {

		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {
			// ILogout callbacks stay registered across logouts; only RemoveLogutListener drops
			// them.
			for (ILogout callback : new ArrayList<ILogout>(logoutCallback)) {
				callback.onLogoutFinish();
			}
			SessionEvents.removeLogoutListener(this);
			isLoggingOut = false;
		}

		@Override
		public void onLogoutError() {
			for (ILogout callback : new ArrayList<ILogout>(logoutCallback)) {
				callback.onLogoutFail("logout fail");
			}
			SessionEvents.removeLogoutListener(this);
			isLoggingOut = false;
		}

	};

	public static void AddLogoutListener(ILogout logout) {
		logoutCallback.add(logout);
	}

	public static void RemoveLogutListener(ILogout logout) {
		logoutCallback.remove(logout);
	}

	/**
	 * render invite Dialog
	 * 
	 * @param jsonData
	 *            the json string of the bundle
	 */
	public void Invite(String jsonData) {
		doDialog(jsonData, "apprequests");
	}

	/**
	 * render publish dialog
	 * 
	 * @param jsonData
	 *            the json string of the bundle
	 */
	public void Publish(String jsonData) {
		doDialog(jsonData, "feed");
	}

	/**
	 * retrieve the jv id
	 * 
	 * @return jv id
	 */
	public final String GetJvId() {
		return MainActivity.GetInstance().getJvId();
	}

	/**
	 * logout the facebook
	 */
	public void Logout() {

		// After a back press nothing is logged out and no ILogout callback runs.
		if (MainActivity.bBackPressed) {
			Log.d(LOG_TAG, "Logout skipped back was pressed not logout");
		} else {
			try {

				isLoggingOut = true;
				SessionEvents.addLogoutListener(logoutListener);
				FacebookManager.Instance().logout();
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Logout error -[" + ex.toString() + "]");
				// Reports the failed logout as finished to whatever logout listeners are already
				// registered.
				SessionEvents.onLogoutFinish();
			}
		}
	}

	/**
	 * check facebook logged in status
	 * 
	 * @return true if logged in, else false
	 */
	public boolean IsLoggedIn() {
		boolean isLogged = false;

		// With no FacebookManager instance the user counts as logged out.
		if (FacebookManager.Instance() != null) {
			isLogged = FacebookManager.Instance().isLoggedIn();
		}
		return isLogged;
	}

	/**
	 * recursively parse the json object to generate the bundle for the dialog
	 * 
	 * @param intParam
	 *            the bundle to fill
	 * @param keyName
	 *            the name of the current item
	 * @param currElement
	 *            the json element
	 * @param isValue
	 *            whether is the current element a value
	 */
	private void buildBundle(Bundle intParam, String keyName,
			JsonElement currElement, boolean isValue) {
		// Flattens JSON into string extras. Nested object keys lose their parent, so {"a":{"b":1}}
		// gives b="1". Array elements that are not objects are joined with commas under the
		// array's key: {"to":["1","2"]} gives to="1,2". JSON null becomes "".
		if (currElement.isJsonPrimitive()) {
			intParam.putString(keyName, currElement.getAsString());
		} else if (currElement.isJsonObject()) {
			JsonObject tempJsonObj = currElement.getAsJsonObject();
			Set<Map.Entry<String, JsonElement>> entrys = tempJsonObj.entrySet();
			for (Map.Entry<String, JsonElement> entry : entrys) {

				JsonElement el = entry.getValue();
				String key = entry.getKey();
				buildBundle(intParam, key, el, true);
			}
		} else if (currElement.isJsonNull()) {
			// NOTE: JsonNull is not itself null
			intParam.putString(keyName, "");

		} else if (currElement.isJsonArray()) {
			JsonArray jArray = currElement.getAsJsonArray();
			Iterator<JsonElement> itr = jArray.iterator();
			String joined = null;
			while (itr.hasNext()) {
				JsonElement currentele = itr.next();
				buildBundle(intParam, keyName, currentele, isValue);
				if (!currentele.isJsonObject()) {
					joined = (joined == null ? "" : joined + ",") + intParam.getString(keyName);
				}
			}
			if (joined != null) {
				intParam.putString(keyName, joined);
			}

		}
	}

	/**
	 * render the facebook dialog
	 * 
	 * @param jsonData
	 *            the json string of the bundle
	 * @param action
	 *            action type
	 */
	private void doDialog(final String jsonData, final String action) {
		final Facebook facebook = FacebookManager.Instance().getFacebook();
		final Context context = MainActivity.GetContext();

		// The context must be a MainActivity; offline shows a message box, and an invalid session
		// is only logged.
		if (((MainActivity) context).IsOnline()) {
			if (facebook.isSessionValid()) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Bundle intParam = new Bundle();
						final Gson gson = new Gson();
						JsonElement rootElement = gson.fromJson(jsonData,
								JsonElement.class);
						buildBundle(intParam, "", rootElement, false);

						Facebook.DialogListener _listener = new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								// Values are not escaped and keys follow Bundle order, e.g.
								// {"request":"12","to":"34"}; a null key set sends "" to native
								// code.
								String resultJson = "";
								if (values.keySet() != null) {
									resultJson = "{";
									String splitstr = (values.keySet().size() > 0) ? "," : "";
									boolean bstart = true;

									for (String tempkey : values.keySet()) {
										if (!bstart) {
											resultJson += splitstr;
										}
										resultJson += ("\"" + tempkey + "\":\"" + values.getString(tempkey) + "\"");
										bstart = false;
									}
									resultJson += "}";
								}
								((MainActivity) context).ResumeVideo();
								MainActivity.NativeOnResume();
								MainActivity.mGLView.onResume();
								((MainActivity) context).ShowResumeDialog();
								JvGFbMgrFacade.onComplete(resultJson);
							}

							@Override
							public void onFacebookError(FacebookError e) {
								((MainActivity) context).ResumeVideo();
								MainActivity.NativeOnResume();
								MainActivity.mGLView.onResume();
								((MainActivity) context).ShowResumeDialog();
								Log.d(LOG_TAG, "onFacebookError Response: "
										+ e.getMessage());
								// Only a Facebook error notifies native code of failure; onError
								// and onCancel do not.
								onDialogFail();
								// This shadows the outer context with the current application
								// context.
								Context context = MainApplication.getInstance()
										.GetContext();
								MainActivity main_activity = (MainActivity) context;
								JNICommon
										.MessageBox_Button_ui(
												main_activity
														.getResources()
														.getString(
																R.string.facebook_connection_error_title),
												main_activity
														.getResources()
														.getString(
																R.string.facebook_connection_error_message),
												"OK");
							}

							@Override
							public void onError(DialogError e) {
								((MainActivity) context).ResumeVideo();
								MainActivity.NativeOnResume();
								MainActivity.mGLView.onResume();
								((MainActivity) context).ShowResumeDialog();
								Log.d(LOG_TAG, "onError Response: "
										+ e.getMessage());
								Context context = MainApplication.getInstance()
										.GetContext();
								MainActivity main_activity = (MainActivity) context;
								JNICommon
										.MessageBox_Button_ui(
												main_activity
														.getResources()
														.getString(
																R.string.facebook_connection_error_title),
												main_activity
														.getResources()
														.getString(
																R.string.facebook_connection_error_message),
												"OK");
							}

							@Override
							public void onCancel() {
								((MainActivity) context).ResumeVideo();
								MainActivity.NativeOnResume();
								MainActivity.mGLView.onResume();
								((MainActivity) context).ShowResumeDialog();
							}
						};

						// The game is paused only after the dialog call; the listener callbacks
						// resume it.
						facebook.dialog(context, action, intParam, _listener);
						((MainActivity) context).getProgressBar()
								.setVisibility(View.VISIBLE);

						((MainActivity) context).PauseVideo();
						MainActivity.NativeOnPause();
						MainActivity.mGLView.onPause();
					}
				});
			} else {
				Log.d(LOG_TAG,
						"Could not complete operation.... Invalid session! action="
								+ action);
			}
		} else {
			JNICommon.MessageBox_Button("Connection Error",
					"Connection interrupted.. please check connection", "OK");
		}
	}

	/**
	 * Callback to native code once the dialog is completed.
	 * 
	 * @param data
	 *            the resultant data
	 */
	private static native void onComplete(String data);

	/**
	 * Callback to native code if the dialog fails.
	 * 
	 */
	private static native void onDialogFail();
}
