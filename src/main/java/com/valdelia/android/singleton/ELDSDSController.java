/*
 * Caches the latest SDS mode change in private shared preferences: the mode, the time it was
 * cached and optional notes. The getters return 0, 0 and null when nothing has been cached.
 */
package com.valdelia.android.singleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.valdelia.android.util.DebugLog;

public class ELDSDSController {
	
	private static final String TAG = "ELDSDSController";
	
	
	// Singleton instance 
	private static ELDSDSController singleton = null;

	public static ELDSDSController getInstance() {
		if (singleton == null)
			singleton = new ELDSDSController();
		return singleton;
	}
	
	
	@SuppressLint("CommitPrefEdits")
	public synchronized void cacheSDSChange(Context context, int newMode, String notes) {
		DebugLog.v(TAG, "cacheSDSChange: " + newMode + " notes: " + notes);
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("sds_mode_cache", newMode);
		// Epoch seconds, from milliseconds divided by 1000.
		editor.putLong("sds_time_cache", System.currentTimeMillis()/1000);
		editor.putString("sds_notes_cache", notes);
		editor.commit();
	}
	
	public synchronized int getCacheMode(Context context) {
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		// 0 is returned when no mode has been cached.
		return sp.getInt("sds_mode_cache", 0);
	}
	
	public synchronized long getCacheTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		return sp.getLong("sds_time_cache", 0);
	}
	
	public synchronized String getCacheNotes(Context context) {
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		return sp.getString("sds_notes_cache", null);
	}

}
