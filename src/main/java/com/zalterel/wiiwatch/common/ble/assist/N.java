/*
 * Listens for status-bar notifications, keeps the latest one for each numeric id in a map, and
 * turns each post or removal into a text record that it broadcasts to receivers in this app's
 * package. Records are sent only when there is a title and text, the notification may be sent, and
 * its package is in none of the block, ignore or exclusion lists. Call packages get their own
 * rules. onStartCommand can cancel a tracked notification by id. A receiver registered in onCreate
 * and unregistered in onDestroy answers a check broadcast.
 */
package com.zalterel.wiiwatch.common.ble.assist;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.module.noti.set.BlockList;
import com.zalterel.wiiwatch.module.noti.set.IgnoreList;

import java.util.HashMap;
import java.util.HashSet;

public class N extends NotificationListenerService {

	private static final String TAG = "BleNotiReceiver";
	private static final int MSG_NOTIFICATION_POSTED = 1;
	private static final int MSG_NOTIFICATION_REMOVED = 2;
    /**
     * Keyed only by the decimal id string, so notifications from different packages with the same
     * id replace each other and the last post wins.
     */
    private HashMap<String, StatusBarNotification> mNotificationMap = null;
	
	public N() {
	    if (mNotificationMap == null) {
	        mNotificationMap = new HashMap<String, StatusBarNotification>();
	    }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wiiWatch.notification.beginCheck");
		// This registration must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(checkNotificationReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(checkNotificationReceiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // With START_STICKY the system may restart the service with a null intent, so that case is
	    // treated like a missing id.
	    String notiId = intent == null ? null : intent.getStringExtra("notiId");
	    if (notiId != null) {
    	    // The extra must use the same form as getNotificationId: id 42 is looked up as "42".
    	    StatusBarNotification postedNoti = mNotificationMap.get(notiId);
    	    if (postedNoti != null) {
                cancelNotification(postedNoti.getKey());
    	    }
	    }
	    return START_STICKY;
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
    	handleNotification(sbn, MSG_NOTIFICATION_POSTED);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	    handleNotification(sbn, MSG_NOTIFICATION_REMOVED);
	}
	
	/**
	 * Only the numeric id is used here. Package and tag are left out, which is why removal also
	 * compares keys.
	 */
	private String getNotificationId(StatusBarNotification sbn){
	    return String.valueOf(sbn.getId());
	}

	private void handleNotification(StatusBarNotification sbn, int notiType) {
        if (sbn == null || sbn.getNotification() == null) {
            return;
        }
        if (notiType == MSG_NOTIFICATION_POSTED) {
            mNotificationMap.put(getNotificationId(sbn), sbn);
        } else if (notiType == MSG_NOTIFICATION_REMOVED) {
            // The stored entry is dropped only when its key matches the removed notification's
            // key.
            StatusBarNotification posted = mNotificationMap.get(getNotificationId(sbn));
            // Another app's notification with the same id stays.
            if (posted != null && posted.getKey().equals(sbn.getKey())) {
                mNotificationMap.remove(getNotificationId(sbn));
            }
        }
	    
	    
        // "android.title" and "android.text" are the standard Notification extras keys for the
        // title and text.
        Bundle bundle = sbn.getNotification().extras;
        CharSequence notificationTitle = bundle.getCharSequence("android.title");
        CharSequence notificationText = bundle.getCharSequence("android.text");
        PendingIntent pendingIntent = sbn.getNotification().contentIntent;
        String groupKey = sbn.getKey();
        // A missing tag becomes the literal "null", so the record always has a tag field.
        String tag = sbn.getTag() == null ? "null" : sbn.getTag();
        int sbnId = sbn.getId();
        boolean isClearable = sbn.isClearable();
        long postTime = sbn.getPostTime();
	    Log.i(TAG, "通知来了噢 =  notificationTitle:"+ notificationTitle
	            + "， notificationText:"+notificationText
	            +", packageName:"+sbn.getPackageName()
	            +", isClearable:"+isClearable
	            +"， sbnId："+sbnId);
        // By default only clearable notifications are sent. Ongoing ones are dropped unless a call
        // branch below overrides this.
        boolean needSend = isClearable;
        int sendId = sbnId;
        if (sbn.getPackageName().equals("com.android.incallui") || sbn.getPackageName().equals("com.android.dialer")) {
            // call notifications are always sent, except for an ongoing call
            if (notificationTitle == null || notificationText == null) {
                notificationTitle = getString(R.string.unknown_call);
                notificationText = getString(R.string.inCall);
                // The type is forced to posted, so even a removal callback is sent as a post.
                notiType = MSG_NOTIFICATION_POSTED;
            }
            // This check runs after the substitution, so a notification whose text equals this
            // fixed literal is never sent.
            if("正在通话".equals(notificationText)){
                return;
            }
            // Call notifications bypass the clearable check.
            needSend = true;
        }
        if (sbn.getPackageName().equals("com.android.server.telecom")) {
            // telecom call notification without title or text
            if (notificationTitle == null || notificationText == null) {
                notificationTitle = getString(R.string.unknown_call);
                notificationText = getString(R.string.inCall);
                // Here the type is forced to removed, and the real id is replaced by the fixed
                // value 2. needSend is not set, so the record still goes out only if the
                // notification is clearable.
                notiType = MSG_NOTIFICATION_REMOVED;
                sendId = 2;
            }
        }
	    Log.i(TAG,"notiType: "+notiType);
	    if (notificationTitle != null && notificationText != null && needSend) {
	        // Fields are title, text, post time, tag, id and type, joined by "♖". For example,
	        // title "Bob", text "Hi", time 1000, tag "null", id 5 and type 1 give
	        // "Bob♖Hi♖1000♖null♖5♖1".
	        String data = notificationTitle + "♖" + notificationText + "♖" + postTime + "♖" + tag + "♖" + sendId + "♖" + notiType;
	        // The prefix is "N", the byte length and a dot. Android's default charset is UTF-8, so
	        // each "♖" counts 3 bytes. The example above has 15 ASCII bytes and 15 separator
	        // bytes, giving "N30.Bob♖Hi♖1000♖null♖5♖1".
	        data = "N" + data.getBytes().length + "." + data;
	        
	        // The lists are read again for every notification, so list changes take effect on the
	        // next one.
	        HashSet<CharSequence> blockList = BlockList.getInstance().getBlockList();
	        HashSet<String> ignoreList = IgnoreList.getInstance().getIgnoreList();
	        HashSet<String> exclusionList = IgnoreList.getInstance().getExclusionList();
	        
    		String packageName = sbn.getPackageName();
    		// only forward when the package is in none of the lists
    		if (!blockList.contains(packageName) && !ignoreList.contains(packageName) && !exclusionList.contains(packageName)) {
                Log.i(TAG, "in list not contains"); 
    			Log.i(TAG, "Notice: notification need send, package name=" + packageName);
    			Intent notifyIntent = new Intent();
    			notifyIntent.setAction("com.weitetech.smartconnect.wiiwear.bluetooth.notification");
    			// setPackage limits delivery to receivers in this app.
    			notifyIntent.setPackage(getPackageName());
    			notifyIntent.putExtra("notiData", data);
    			sendBroadcast(notifyIntent);
    			// Returning here means the log below is reached only for filtered packages.
    			return;
    		}
    		Log.i(TAG, "Notice: notification don't need send, package name=" + packageName);
	    }
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}
	
	/**
	 * It replies only while the service is created and registered, so the response broadcast shows
	 * that the listener is running.
	 */
	BroadcastReceiver checkNotificationReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null && action.equals("com.wiiWatch.notification.beginCheck")) {
				// A missing extra reads as false and sends no reply.
				if(intent.getBooleanExtra("beginCheck", false) == true) {
					Intent intent1 = new Intent();
					intent1.setAction("com.wiiWatch.notification.response");
					sendBroadcast(intent1);
				}
			}
		}
	};

}
