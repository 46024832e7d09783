/*
 * Static helpers for push registration. storePushRegistration saves a token with the current
 * version code, and getStoredToken returns it only while that registration passes isValidFor.
 * registerFcmToken builds a payload and sends it through sendPayload, which posts to the
 * registration URL with the auth token from the ServerConfig in AppPreferences.
 */
package app.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiUrls;
import app.api.PlainMessageParser;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.jaltalio.BuildFlags;

public abstract class PushUtils {

	public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";

	/**
	 * Reads versionCode for this app's own package; a NameNotFoundException is rethrown as an
	 * unchecked RuntimeException.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns an empty string, not null, when the saved registration fails isValidFor.
	 */
	public static String getStoredToken(Context context) {
		AppPreferences prefs = AppPreferences.of(context);
		PushRegistration registration = prefs.getRegistration();
		int versionCode = PushUtils.getAppVersionCode(context);
		if (registration.isValidFor(versionCode))
			return registration.getToken();
		else
			return "";
	}

	public static String getSenderId() {
		return BuildFlags.isLoggingEnabled() ? SENDER_ID : SENDER_ID;
	}

	/**
	 * True only when the config, its auth token and its id are all non-null.
	 */
	public static boolean isConfigured(ServerConfig config) {
		return config != null && config.getAuthToken() != null && config.getId() != null;
	}

	public static ServerConfig getServerConfig(Context context) {
		AppPreferences appPrefs = AppPreferences.of(context);
		return appPrefs.getUser();
	}

	/**
	 * Returns false when offline, before any request is made; otherwise it returns true exactly
	 * when the response is a 200 with a body. The config must be non-null, since getAuthToken is
	 * called on it.
	 */
	public static boolean sendPayload(Context context, Map payload) {
		ServerConfig config = getServerConfig(context);
		if (!RestClient.isOnline(context))
			return false;

		String url = ApiUrls.registrationUrl(config);
		String token = config.getAuthToken();
		ApiResponse response = RestClient.post(context, url, payload, token, new PlainMessageParser());
		return !response.isFailure();
	}

	/**
	 * A null or empty id is logged and rejected without a request; otherwise the payload carries
	 * the id, an android flag and the "Fcm" delivery type.
	 */
	public static boolean registerFcmToken(Context context, String fcmId) {
		if (TextUtils.isEmpty(fcmId)) {
			JaltalioLog.log("MAINACTIVITY fcm token:", "no token");
			return false;
		}
		Map payload = new HashMap();
		payload.put("pushNotificationId", fcmId);
		payload.put("android", true);
		payload.put("deliveryType", "Fcm");
		return sendPayload(context, payload);
	}

	/**
	 * The sender id is left null, so getSenderId falls back to SENDER_ID when validity is checked
	 * later.
	 */
	public static void storePushRegistration(Context context, String token) {
		PushRegistration registration = new PushRegistration();
		int versionCode = getAppVersionCode(context);
		registration.setAppVersion(versionCode);
		registration.setToken(token);

		AppPreferences prefs = AppPreferences.of(context);
		prefs.saveRegistration(registration);
	}
}
