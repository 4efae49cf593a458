/*
 * Keeps the last-update time for each key in the list_update_time preferences and hands it back as
 * yyyy/MM/dd HH:mm:ss text.
 */
package com.veldelin.image.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.veldelin.image.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateTimeStore {
	
	/**
	 * Zero or negative times, including a key that was never saved, show the none string instead
	 * of a date.
	 */
	private static String formatTime(Context context, long time){
		if(time > 0){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			return sdf.format(new Date(time));
		}
		return context.getString(R.string.none);
	}
	
	/**
	 * Get the stored update time for the given key, formatted
	 */
	public static String getUpdateTime(Context context, String updateAction){
		SharedPreferences prefs = context.getSharedPreferences("list_update_time", Context.MODE_PRIVATE);
		long time = prefs.getLong(updateAction, 0);
		
		return formatTime(context, time);
	}
	
	/**
	 * Save update time for the given key
	 * @return formatted time string
	 */
	public static String saveUpdateTime(Context context, String updateAction, long time){
		// A null key or a negative time is not stored, yet the time is still formatted and
		// returned.
		if(updateAction != null && time >= 0){
			SharedPreferences prefs = context.getSharedPreferences("list_update_time", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putLong(updateAction, time);
			// commit writes synchronously, so a read right after sees the value.
			editor.commit();
		}
		
		return formatTime(context, time);
	}
	
	/**
	 * Clear all stored update times
	 */
	public static void clearUpdateTimes(Context context){
		SharedPreferences prefs = context.getSharedPreferences("list_update_time", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Clears every key in the file, so each list then reads back as none.
		editor.clear();
		editor.commit();
	}

}
