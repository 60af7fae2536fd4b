/*
 * Turns numeric commands from the watch into phone music actions. Media-key commands become
 * down/up key broadcasts. These go to every media-button receiver, or only to the receiver of the
 * package set by setMusicApp when that package has one. Volume commands step the music stream up
 * or down. The info command sends a text status reply through BleOperatingManager. A single
 * instance is created lazily and keeps the first context it is given.
 */
package com.zalterel.wiiwatch.common.ble.assist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.zalterel.wiiwatch.common.ble.BleOperatingManager;

import java.util.List;

/**
 * 
 * Music control Manager.
 * 
 */
public class RemoteMusicManager {

	public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

	/**
	 * onByteReceive acts only on LAUNCH, PLAY, PAUSE, VOLUME_UP, VOLUME_DOWN, PREV, NEXT and
	 * GET_INFO. Any other value does nothing there.
	 */
	public static final int POSITION_OF_COMMAND = 0;

	public static final int POSITION_OF_LAUNCH = 1;

	public static final int POSITION_OF_EXIT = 2;

	public static final int POSITION_OF_PLAY = 3;

	public static final int POSITION_OF_PAUSE = 4;

	public static final int POSITION_OF_VOLUME_UP = 5;
	
	public static final int POSITION_OF_VOLUME_DOWN = 6;

	public static final int POSITION_OF_PREV = 7;
	
	public static final int POSITION_OF_NEXT = 8;

	public static final int POSITION_OF_GET_INFO = 9;
	
	public static final int POSITION_OF_NOTIFY = 13;
	public static final int POSITION_OF_VOLUME_CHANGE = 14;
	
	private static RemoteMusicManager mInstance;
	private AudioManager mAudioManager;
	private Context mContext;
	private String mMusicAppName = null;
	
	/**
	 * The context from the first call is kept, and later context arguments are ignored.
	 */
	public static RemoteMusicManager getInstance(Context context) {
		if (mInstance != null) {
			return mInstance;
		}

		mInstance = new RemoteMusicManager(context);

		return mInstance;
	}
	
	private RemoteMusicManager(Context context) {
		mContext = context;
		if (mContext != null) {
			// With a null context the audio manager stays null, and the volume and info branches
			// skip the audio calls.
			mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		}
	}
	
	/**
	 * Null selects the untargeted broadcast path. Any other name is looked up among media-button
	 * receivers when a key is sent.
	 */
	public void setMusicApp(String appName) {
	    mMusicAppName = appName;
	}
	
	public void onByteReceive(int command) {
		if ((command == POSITION_OF_LAUNCH) 
				|| (command == POSITION_OF_PLAY) 
				|| (command == POSITION_OF_PAUSE) 
				|| (command == POSITION_OF_PREV) 
				|| (command == POSITION_OF_NEXT)) {
			int keyCode = KeyEvent.KEYCODE_UNKNOWN;
			switch (command) {
			case POSITION_OF_PLAY:
				keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
				break;
			case POSITION_OF_PAUSE:
				keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
				break;
			case POSITION_OF_PREV:
				keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				break;
			case POSITION_OF_NEXT:
				keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;

				break;
			// LAUNCH, and any value that reaches default, sends KEYCODE_MUSIC.
			case POSITION_OF_LAUNCH:
			default:
				keyCode = KeyEvent.KEYCODE_MUSIC;

				break;
			}

			forwardKeyCode(keyCode);
		} else if (command == POSITION_OF_VOLUME_UP) {
			if (mAudioManager != null) {
				// Raises the music stream by one step, showing the volume UI and vibrating.
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
			}
		} else if (command == POSITION_OF_VOLUME_DOWN) {
			if (mAudioManager != null) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
			}
		} else if (command == POSITION_OF_GET_INFO) {
		    // Only the volume is filled in. The song name stays null, sent as empty, and the play
		    // status stays false, sent as 0.
		    MusicInfo musicInfo = new MusicInfo();
		    
		    if (mAudioManager != null) {
		        musicInfo.volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
			
		    int playStatus = (musicInfo.playstatus == true) ? 1 : 0;
		    String songname = musicInfo.songname == null ? "" : musicInfo.songname;

			// Space-separated fields, with a length before the song name and before the volume.
			// Volume 7 gives "9 0 00 31 0  30 1 0 32 1 7 FF", where the empty name leaves two
			// spaces. Volume 12 gives "32 2 12". The name length counts chars, not bytes.
			String playInfo = "9" + " " + "0" + " " + "00" + " " + "31" + " " + songname.length() + " "
					+ songname + " " + "30" + " " + "1" + " " + playStatus + " " + "32" + " "
					+ ((musicInfo.volume + "").length()) + " " + musicInfo.volume + " " + "FF";
			BleOperatingManager.getInstance(mContext).sendData(playInfo.getBytes());
		}
	}
	
	private void forwardKeyCode(int keyCode) {
	    if (mMusicAppName == null || mMusicAppName == "") {
	        forwardKeyCodeToMusic(keyCode);
	    } else {
	        forwardKeyCodeToMusicPackages(keyCode);
	    }
	}
	
	/**
	 * A full press is a down event followed by an up event. Both go as ordered broadcasts to every
	 * ACTION_MEDIA_BUTTON receiver, starting with result RESULT_OK.
	 */
	private void forwardKeyCodeToMusic(int keyCode) {
	    Intent downEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent downKey = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0);
        downEvent.putExtra(Intent.EXTRA_KEY_EVENT, downKey);
        
        
        Intent upEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent upKey = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0);
        upEvent.putExtra(Intent.EXTRA_KEY_EVENT, upKey);

        mContext.sendOrderedBroadcast(downEvent, null, null, null, Activity.RESULT_OK, null, null);
        mContext.sendOrderedBroadcast(upEvent, null, null, null, Activity.RESULT_OK, null, null);
	}
	
	private void forwardKeyCodeToMusicPackages(int keyCode) {
	    ComponentName componetName = null; 
	    Intent queryIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
	    PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(queryIntent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        boolean hasMusicApp = false;
        ResolveInfo musicApp = null;
        // The first receiver whose package equals the chosen name wins. Null entries are skipped.
        for (ResolveInfo receiver : receivers) {  
            if (receiver == null) {
                continue;
            }
            
            componetName = new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name); 
            
            if (mMusicAppName.equals(componetName.getPackageName())) {
                hasMusicApp = true;
                musicApp = receiver;
                break;
            }
        } 
        
        // If no receiver of the chosen package is found, the key goes to all receivers instead.
        if (hasMusicApp == false) {
            forwardKeyCodeToMusic(keyCode);
            return;
        }
        
        
        Intent downEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent downKey = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0);
        downEvent.putExtra(Intent.EXTRA_KEY_EVENT, downKey);
        
        
        Intent upEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent upKey = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0);
        upEvent.putExtra(Intent.EXTRA_KEY_EVENT, upKey);
        
        // Setting the component makes both events explicit, so only that app's receiver gets them.
        downEvent.setComponent(new ComponentName(musicApp.activityInfo.packageName, musicApp.activityInfo.name));
        upEvent.setComponent(new ComponentName(musicApp.activityInfo.packageName, musicApp.activityInfo.name));

        mContext.sendOrderedBroadcast(downEvent, null, null, null, Activity.RESULT_OK, null, null);
        mContext.sendOrderedBroadcast(upEvent, null, null, null, Activity.RESULT_OK, null, null);
	}
}
