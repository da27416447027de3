/*
 * Stand-in for Google's old GCM client library (com.google.android.gcm), which no registry serves.
 * No push service: register() gives the app a registration id of its own and keeps it in the app's
 * preferences, so that getRegistrationId() answers "" before the first registration and that id after it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Both checks do nothing here; the library's versions throw when the device or the manifest
	 * can't use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = "APA" + UUID.randomUUID().toString().replace("-", "");
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
