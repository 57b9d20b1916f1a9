/*
 * Plays one audio file at a time through a single static MediaPlayer. Each play request first
 * releases any current player, then creates and starts a new one for the given path. Stop just
 * releases the player.
 */
package com.melleno.selene;

import android.media.MediaPlayer;
import android.net.Uri;

import com.melleno.selene.annotations.CogFunc;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class CogAudio {
	static MediaPlayer mediaPlayer;
	
	/**
	 * Does nothing when no player exists, so play and stop can both call it unconditionally.
	 */
	private static void Shutdown() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	@CogFunc(args="path")
	public static Boolean PlatformPlayAudio(JSONArray args) {
		String filepath;
		try {
			filepath = args.getString(0);
		} catch (JSONException e) {
			CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to parse arguments for PlatformPlayAudio: "+e.toString());
			throw new Error("Failed to parse arguments : "+e.toString());
		}
		Shutdown();
		File file = new File(filepath);
		Uri filepathUri = Uri.fromFile(file);
		mediaPlayer = MediaPlayer.create(CogAndroidHelper.getApplicationContext(), filepathUri);
		// MediaPlayer.create returns null when the file can't be prepared; the field then stays
		// null, so a later Shutdown is a no-op.
		if (mediaPlayer == null) {
			CLogger.Log(CLogger.LOG_ALERT, 0, "Failed to create MediaPlayer with file: "+filepathUri.toString()+" MediaPlayer is: "+mediaPlayer);
			return false;
		}
		mediaPlayer.start();
		return true;
	}
	@CogFunc
	public static Boolean PlatformStopAudio(JSONArray args) {
		Shutdown();
		return true;
	}
}
