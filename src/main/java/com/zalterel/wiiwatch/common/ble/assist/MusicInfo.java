/*
 * Holds a song name, a music volume and a play flag, starting as null, 0 and false.
 */
package com.zalterel.wiiwatch.common.ble.assist;

class MusicInfo {
	String songname = null;
	int volume = 0;
	boolean playstatus = false;

	public MusicInfo() {}
	
	@Override
	public String toString() {
	    return "MusicInfo[songname=" + songname + " volume=" + volume + " playstatus=" + playstatus + "]";
	}
}
