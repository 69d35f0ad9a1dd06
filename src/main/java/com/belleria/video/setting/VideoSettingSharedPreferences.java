/*
 * Reads and writes the app's saved settings as SharedPreferences values through static helpers,
 * each opening its file in private mode. The values fall into four files: VideoSetting for overlay
 * flags, personal title and logo, frame rate, asset version, video hash, cache number and unique
 * ids; AUDIO_SETTING for the chosen and custom soundtracks; APPLICATION for the app version;
 * USER_PERMISSION for the location flag. Every write goes through commit, which saves
 * synchronously and returns whether it succeeded. Every read falls back to a default when its key
 * is absent: "NONE" for strings, 0 for numbers, and false for booleans except the three overlay
 * flags, which read true.
 */
package com.belleria.video.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoSettingSharedPreferences {

	/**
	 * File names handed to getSharedPreferences; PREF_KEY_APPLICATION also serves as a file name,
	 * the one holding the app version.
	 */
	private static final String	PREF_FILE_VideoSetting			= "VideoSetting",
			PREF_FILE_AUDIO_SETTING = "AUDIO_SETTING", PREF_KEY_APPLICATION = "APPLICATION",
			PREF_KEY_APP_VERSION = "APP_VERSION", PREF_FILE_USER_PERMISSION = "USER_PERMISSION";

	/**
	 * Keys inside those files; each key here is read and written in one file only, so the audio
	 * keys live only in AUDIO_SETTING.
	 */
	private static final String	PREF_KEY_Video_CustomTitle		= "customTitle", PREF_KEY_Video_CustomLogo = "customLogo",
			PREF_KEY_Video_Overlay_Date = "overlay_date", PREF_KEY_Video_Overlay_Title = "overlay_title",
			PREF_KEY_Video_Overlay_Image = "overlay_image", PREF_KEY_Audio_Path = "Audio_Path",
			PREF_KEY_Audio_Position = "Audio_Position", PREF_KEY_Audio_Duration = "Audio_Duration",
			PREF_KEY_Custom_Audio_Path = "Custom_Audio_Path", PREF_KEY_Custom_Audio_Duration = "Custom_Audio_Duration",
			PREF_KEY_Video_Framerate = "framerate", PREF_KEY_Assets_Version = "assetsVersion",
			PREF_KEY_Host_Unique_Id = "hostUniqueId", PREF_KEY_Client_Unique_Id = "clientUniqueId",
			PREF_KEY_Bitmap_Cache = "bitmapCache", PREF_KEY_Location = "Location", PREF_KEY_Video_Hash = "videoHash";

	/**
	 * An absent string key reads as "NONE" rather than null.
	 */
	private static final String	DEFAULT_STRING					= "NONE";
	private static final int	DEFAULT_INTEGER					= 0;
	/**
	 * Declared int but passed to getFloat and getLong, where it widens to 0.0f and 0L.
	 */
	private static final int	DEFAULT_FLOAT					= 0;
	private static final int	DEFAULT_LONG					= 0;
	/**
	 * Used only for the location flag; the overlay readers pass true instead.
	 */
	private static final boolean DEFAULT_BOOLEAN				= false;

	/**
	 * Returns 0 until writeCacheSeriaNumber has stored a value under bitmapCache.
	 */
	public static int readCacheSeriaNumber(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		return preferences.getInt(PREF_KEY_Bitmap_Cache, DEFAULT_INTEGER);
	}

	public static boolean writeCacheSeriaNumber(Context context, int number) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putInt(PREF_KEY_Bitmap_Cache, number);
		return editor.commit();
	}
	/**
	 * clear personal overlay setting.
	 */
	public static boolean clearPersonalSetting(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE).edit();
		// All five removals share one editor and one commit; afterwards readPersonalTitle and
		// readPersonalLogo give "NONE" and the three overlay readers give true, their defaults.
		editor.remove(PREF_KEY_Video_CustomTitle).remove(PREF_KEY_Video_CustomLogo).remove(PREF_KEY_Video_Overlay_Date)
				.remove(PREF_KEY_Video_Overlay_Title).remove(PREF_KEY_Video_Overlay_Image);
		return editor.commit();
	}



	/*************************************************************************
	 * APIs for common preference keys
	 ************************************************************************/
	public static boolean writeHasDateOverlay(Context context, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putBoolean(PREF_KEY_Video_Overlay_Date, b);
		return editor.commit();
	}

	public static boolean readHasDateOverlay(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// An unset flag reads true, so the date overlay counts as on until it is written false.
		return preferences.getBoolean(PREF_KEY_Video_Overlay_Date, true);
	}

	public static boolean writeHasTitleOverlay(Context context, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putBoolean(PREF_KEY_Video_Overlay_Title, b);
		return editor.commit();
	}

	public static boolean readHasTitleOverlay(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Same default as the date flag: absent means true.
		return preferences.getBoolean(PREF_KEY_Video_Overlay_Title, true);
	}

	public static boolean writeHasImageOverlay(Context context, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putBoolean(PREF_KEY_Video_Overlay_Image, b);
		return editor.commit();
	}

	public static boolean readHasImageOverlay(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Absent also means true here, matching the other two overlay flags.
		return preferences.getBoolean(PREF_KEY_Video_Overlay_Image, true);
	}

	public static boolean writePersonalTitle(Context context, String title) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Stores the title as given; clearPersonalSetting removes it again.
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Video_CustomTitle, title);
		return editor.commit();
	}

	public static boolean writePersonalLogo(Context context, String picPath) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Only the path string is stored; the file it names is not touched here.
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Video_CustomLogo, picPath);
		return editor.commit();
	}

	public static String readPersonalTitle(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY_Video_CustomTitle, DEFAULT_STRING);
	}

	public static String readPersonalLogo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY_Video_CustomLogo, DEFAULT_STRING);
	}

	public static boolean writeAudioSetting(Context context, String audioPath, int index,long duration) {
		// Kept in AUDIO_SETTING, apart from the video settings, so clearPersonalSetting leaves the
		// soundtrack choice in place.
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Audio_Path, audioPath)
				.putInt(PREF_KEY_Audio_Position, index).putLong(PREF_KEY_Audio_Duration, duration);
		return editor.commit();
	}

	public static String readAudioPath(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY_Audio_Path, DEFAULT_STRING);
	}

	public static int readAudioPosition(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		// An unset index reads as 0, which matches a saved first row; only readAudioPath, which
		// reads "NONE" when unset, tells the two apart.
		return preferences.getInt(PREF_KEY_Audio_Position, DEFAULT_INTEGER);
	}

	public static long readAudioDuration(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		// An unset duration reads as 0L.
		return preferences.getLong(PREF_KEY_Audio_Duration, DEFAULT_LONG);
	}

	public static boolean writeCustomAudio(Context context, String path, long duration) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		// The custom keys sit beside the default-track keys in the same file but never overwrite
		// them, so both choices can be saved at once.
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Custom_Audio_Path, path)
				.putLong(PREF_KEY_Custom_Audio_Duration, duration);
		return editor.commit();
	}

	public static String readCustomAudioPath(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY_Custom_Audio_Path, DEFAULT_STRING);
	}

	public static long readCustomAudioDuration(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_AUDIO_SETTING, Context.MODE_PRIVATE);
		return preferences.getLong(PREF_KEY_Custom_Audio_Duration, DEFAULT_LONG);
	}

	public static boolean writeVideoFrameRate(Context context, float framerate) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// The rate is stored as a float; readVideoFrameRate returns 0.0 when none was written.
		SharedPreferences.Editor editor = preferences.edit().putFloat(PREF_KEY_Video_Framerate, framerate);
		return editor.commit();
	}

	public static float readVideoFrameRate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		return preferences.getFloat(PREF_KEY_Video_Framerate, DEFAULT_FLOAT);
	}
	
	public static boolean writeAppVersion(Context context, int appVersion) {
		// Kept in its own APPLICATION file under APP_VERSION, apart from every video setting.
		SharedPreferences preferences = context.getSharedPreferences(PREF_KEY_APPLICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putInt(PREF_KEY_APP_VERSION, appVersion);
		return editor.commit();
	}

	public static int readAppVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_KEY_APPLICATION, Context.MODE_PRIVATE);
		return preferences.getInt(PREF_KEY_APP_VERSION, DEFAULT_INTEGER);
	}

	public static boolean writeAssetsFileMapping(Context context, String appVersion) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Writes under assetsVersion, the same key readAssetsFileVersion reads; the argument is
		// stored as a string.
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Assets_Version, appVersion);
		return editor.commit();
	}

	public static String readAssetsFileVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY_Assets_Version, DEFAULT_STRING);
	}


	public static boolean writeVideoHashMap(Context context, String hash) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Stores the whole hash argument as one string under videoHash.
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Video_Hash, hash);
		return editor.commit();
	}

	public static String readVideoHashMap(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY_Video_Hash, DEFAULT_STRING);
	}

	public static boolean writeHostUniqleId(Context context, String uniqleId) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Host and device ids use separate keys, hostUniqueId and clientUniqueId, so writing one
		// never replaces the other.
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Host_Unique_Id, uniqleId);
		return editor.commit();
	}

	public static String readHostUnuqleId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Reads back what writeHostUniqleId stored, or "NONE".
		return preferences.getString(PREF_KEY_Host_Unique_Id, DEFAULT_STRING);
	}

	public static boolean writeDeviceUniqleId(Context context, String uniqleId) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putString(PREF_KEY_Client_Unique_Id, uniqleId);
		return editor.commit();
	}

	public static String readDeviceUnuqleId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_VideoSetting, Context.MODE_PRIVATE);
		// Reads back what writeDeviceUniqleId stored, or "NONE".
		return preferences.getString(PREF_KEY_Client_Unique_Id, DEFAULT_STRING);
	}


	public static boolean writeLocationPermission(Context context, boolean isGranted) {
		// Kept in the USER_PERMISSION file, apart from every other setting.
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_USER_PERMISSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit().putBoolean(PREF_KEY_Location, isGranted);
		return editor.commit();
	}

	public static boolean readLocationPermission(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_USER_PERMISSION, Context.MODE_PRIVATE);
		// Returns false until a value has been written.
		return preferences.getBoolean(PREF_KEY_Location, DEFAULT_BOOLEAN);
	}




}
