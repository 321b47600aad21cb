/*
 * Plays short sounds and vibrations and posts or cancels status bar notifications for chat, local
 * chat and friend-request events, using the context held in Receiver.mContext. Sound requests pass
 * through isSoundAllowed, which checks the ringer mode, a busy check and a per-event preference.
 * They then reach playSoundResourceVolume, which keeps one shared MediaPlayer. Notification
 * creators build a Bundle for the target activity and pass it to createNotificationWithImage,
 * which adds vibration and LED settings and posts under a fixed id, so a later post with the same
 * id replaces the earlier one.
 */
package com.galroro.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.TypedValue;

import com.galroro.ChatActivity;
import com.galroro.FriendActivity;
import com.galroro.LocalChatDetailActivity;
import com.galroro.MessagesActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class for status bar notifications
 */
public class StatusBarNotificationManager {
	/**
	 * Vibrator patterns alternate off and on durations in milliseconds, starting with an off
	 * delay; {0, 100, 200, 300} starts at once, buzzes 100 ms, pauses 200 ms, then buzzes 300 ms.
	 */
	public static final long[] vibratePattern = new long[] {0, 1000, 1000};
	public static final long[] vibratePatternShort = new long[] {0, 100, 200, 300};
	public static final long[] vibratePatternCaLL = new long[] {0, 300};
	public static final long[] vibratePatternRinging = new long[] {0, 100};
	public static HttpLoader httpLoader;
	/**
	 * The single player shared by every sound call; each new sound stops and releases the previous
	 * one, so at most one sound plays at a time.
	 */
	static MediaPlayer mp = null;
	private static boolean noSound = false;
	public static String targetChatNotification;
	
	/**
	 * Filled lazily by vibrateShort and vibrateCall on first use.
	 */
	public static Vibrator vibrator;

	/**
	 * Lazily creates one shared loader on first call and returns the same instance afterwards.
	 */
	public static HttpLoader getHttpLoader() {
		if(httpLoader == null)
			httpLoader = new HttpLoader();
		return httpLoader;
	}
	
	private static void createNotificationWithImage(String title,
													String message,
													Bitmap user_pict,
													String ticker,
													int id,
													int icon,
													Class notify_activity,
													Bundle extras) {

		// This broadcast fires when the user dismisses the notification rather than tapping it.
		Intent i = new Intent("com.galroro.action.NOTIFICATION_CLEARED_ACTION");
		PendingIntent pendingDeletedIntent = PendingIntent.getBroadcast(Receiver.mContext, 0, i, 0);
		
		NotificationManager mNotificationMgr = (NotificationManager) Receiver.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    
		Intent notificationIntent = new Intent(Receiver.mContext, notify_activity);        
		if (extras != null)
			notificationIntent.putExtras(extras);
		// NEW_TASK is needed because the intent starts from a non-activity context; CLEAR_TASK
		// replaces any existing task when the notification is tapped.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Notification notification = new Notification();
		// FLAG_UPDATE_CURRENT with request code 0 makes a matching existing PendingIntent take the
		// new extras, so tapping opens the latest chat or user.
		notification.contentIntent = PendingIntent.getActivity(Receiver.mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.tickerText = ticker;
		notification.deleteIntent = pendingDeletedIntent;

		Bitmap ava_big = null;
		if (user_pict != null) {
			// Converts 80 dp to pixels for the current screen, e.g. 160 px at density 2.0, and
			// scales the picture into a square of that size.
			int smallWidth = (int) TypedValue.applyDimension(
					  TypedValue.COMPLEX_UNIT_DIP, 80, Receiver.mContext.getResources().getDisplayMetrics());
			ava_big = Bitmap.createScaledBitmap(user_pict, smallWidth, smallWidth, false);
		}
		// With a picture, the legacy notification is replaced by a builder-made one that uses a
		// back-stack intent and the default notification sound. Without one, only the small icon
		// is set, so no sound is attached.
		if (ava_big != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(Receiver.mContext);
            stackBuilder.addNextIntent(notificationIntent);
			PendingIntent resultPendingIntent=stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(Receiver.mContext)
			            .setOngoing(false)
			            .setSmallIcon(icon)
			            .setContentTitle(title)
			            .setContentText(message)
			            .setLargeIcon(ava_big)
			            .setTicker(ticker)
			            .setAutoCancel(true)
			            .setSound(alarmSound)
			            .setDeleteIntent(pendingDeletedIntent)
			            .setContentIntent(resultPendingIntent);
			notification = mBuilder.build();
		} else {
			notification.icon = icon;
		}
		
		// Vibration and LED settings are applied after the branch so both notification variants
		// receive them.
		if (isVibraAllowed()) notification.vibrate = vibratePatternShort;
		setLedFlash(notification, 0x00ff00ff);
		
		try {
			// Posting with an id already shown replaces that notification instead of adding a new
			// one.
			mNotificationMgr.notify(id, notification);
		} catch(Exception e) {
			Log.e("StatusNotification", "Error when creating notification:", e);
		}
	}
	
	public static void updateMatchNotification() {
		
	}

	static boolean isInBusyMode() {
		// Busy mode means a context is present and the stored last online status equals 3; with no
		// context it is never busy.
		return Receiver.mContext != null && HttpLoader.readLastOnlineUserStatus(Receiver.mContext) == 3;
	}

	public static boolean isSoundAllowed(String key) {
		return isSoundAllowed(key, true);
	}

	/**
	 * A silent or vibrate ringer, or busy mode, blocks every sound before the preference is read;
	 * otherwise the preference decides, with def as its value when unset.
	 */
	static boolean isSoundAllowed(String key, boolean def) {
		if (isInSilentMode() || isInBusyMode()) return false;
		return Prefs.getPrefBoolean(Receiver.mContext, key, def).booleanValue();
	}

	public static void PlaySoundMessageBark(boolean isContact) {
		if (isSoundAllowed("notifications_barks")) {
			playNotificationsSound(isContact ? R.raw.b_bark0 : R.raw.g_sound_irk);
		}
	}
	
	public static void PlaySoundMessageSent() {
		if (isSoundAllowed("notifications_chat")) {
			Log.i("StatusNotification", "Sound allowed, playing SENT notification sound now");
			playNotificationsSound(R.raw.g_sound_message_sent);
		}
	}
	
	public static void PlaySoundLocalChatSent() {
		if (isSoundAllowed("notifications_chat")) {
			playNotificationsSound(R.raw.g_sound_local_chat_message);
		}
	}
	
	public static void playSoundNewFriendAccepted() {
		if (isSoundAllowed("notifications_friends")) {
			playNotificationsSound(R.raw.h_sound_friends);
		}
	}
	
	public static void playSoundNewMatch() {
		if (isSoundAllowed("notifications_matches")) {
			playNotificationsSound(R.raw.j_sound_match);
		}
	}
	
	public static void playSoundVisitorsNotification() {
	    if (isInSilentMode() || isInBusyMode()) return;
	    // Unlike the other sounds, visitor sounds are off unless the preference has been set to
	    // true.
	    if (isSoundAllowed("notifications_visitors", false)) {
	        playNotificationsSound(R.raw.k_sound_visitors);
	    }
	}
	
	private static void playSoundResourceVolume(int idx, float volume) {
	    String reason = String.format(Locale.US, "playing resource %d", idx);
        if (noSound) {
            Log.i("StatusNotification", "no sound set");
        } else {
            logAudioVolumes(reason);
    		try {
				if (mp != null) {
					mp.stop();
					mp.release();
				}
				
    			// MediaPlayer.create returns null when the resource cannot be prepared, which is
    			// logged instead of started.
    			mp = MediaPlayer.create(Receiver.mContext, idx);
				if (mp == null) {
					Log.e("StatusNotification", "MediaPlayer.create is failed");
				} else {
	    			// Routing through the notification stream makes playback follow the
	    			// notification volume.
	    			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mp.start();
				}
    		} catch (Exception e) {
    			Log.e("StatusNotification", "play sound failed:", e);
    		}
        }
	}
	
	private static void logOneVolume(AudioManager am, String streamType, int stream) {
        Log.i("AUDIO", "%s  VOL:%d", streamType, am.getStreamVolume(stream));
	}
	
	public static void logAudioVolumes(String reason) {
	    String fill = "---------------------";
        if (reason != null) {
            Log.i("AUDIO", fill + reason + fill);
        }
	    if (Receiver.mContext == null) {
            Log.i("AUDIO", "can't log volume no context");
	    } else {
    	    AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
    	    logOneVolume(am, "STREAM_VOICE_CALL",   AudioManager.STREAM_VOICE_CALL);
    	    logOneVolume(am, "STREAM_SYSTEM",        AudioManager.STREAM_SYSTEM);
            logOneVolume(am, "STREAM_RING",          AudioManager.STREAM_RING);
            logOneVolume(am, "STREAM_MUSIC",         AudioManager.STREAM_MUSIC);
            logOneVolume(am, "STREAM_ALARM",         AudioManager.STREAM_ALARM);
            logOneVolume(am, "STREAM_NOTIFICATION",  AudioManager.STREAM_NOTIFICATION);
            Log.i("AUDIO", fill + fill);
	    }
	}
	
	private static void playNotificationsSound(int idx) { 
		float volume = 0.75f;		
		Log.i("StatusNotification", "playNotificationsSound volume = " + volume);
		playSoundResourceVolume(idx, volume);		
	}
	
	public static void playStatusSound(String stat_value) {
		Boolean status_changed = true;
		// Checks only the ringer mode, not busy mode, and also requires the status-sound
		// preference and a call_state other than 3. Status "0" plays the online sound, "1" the
		// offline sound, and any other value, including null, a third sound.
		if(Receiver.mContext!=null && !isInSilentMode()) {
			Boolean prefSoundOn = Prefs.getPrefBoolean(Receiver.mContext, "soundOnUserStatusOn", false);
			if (Receiver.call_state != 3 && prefSoundOn) {
				if ("0".equals(stat_value)) {
					playNotificationsSound(R.raw.d_contact_online_1);
				}
				else
				{
					if ("1".equals(stat_value)) {
						playNotificationsSound(R.raw.e_contact_offline_1);
					}
					else {
						playNotificationsSound(R.raw.i_contact_another_button);
					}
				}
			}
		}
	}
	
	public static void vibrateShort() {
		if (isVibraAllowed()) {
			if (vibrator == null) vibrator = (Vibrator) Receiver.mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// A repeat index of -1 plays the pattern once without looping.
			vibrator.vibrate(vibratePatternShort, -1);
		}
	}
	
	public static void vibrateCall() {
		if (isVibraAllowed()) {
			if (vibrator == null) vibrator = (Vibrator) Receiver.mContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(vibratePatternCaLL, -1);
		}
	}
	
	public static boolean isInSilentMode() {
		boolean ret = false;
		if (Receiver.mContext != null) {
			AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);        
			// Vibrate mode counts as silent as well, so sounds stay off whenever the ringer is not
			// in normal mode.
			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				ret = true;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				ret = true;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	public static boolean isVibraAllowed() {
		if (isInBusyMode()) return false;
		// Vibration is off in busy mode and off by default until the vibraOn preference is
		// enabled.
		return Prefs.getPrefBoolean(Receiver.mContext, "vibraOn", false).booleanValue();
	}
	
	public static void clearNotification(int id) {
	    if (Receiver.mContext != null) {
            NotificationManager mNotificationMgr = (NotificationManager) Receiver.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationMgr.cancel(id);	    
            // Re-sends the last top-bar status after cancelling so that status entry stays
            // current.
            showOrHideLastStatusTopBar();
	    }
	}
	
	public static void createMatchNotification(String userId, String matchName) {
		
	}
	
	public static void createUploadNotification(String title, String text, String ticker, int progress) {
		
	}
	
	public static void showOrHideLastStatusTopBar() {
		if(Receiver.mContext != null) {
			Boolean ShowTopbarIcon = Prefs.getPrefBoolean(Receiver.mContext, "ShowTopbarIcon", false);
			// On SDK levels below 17 with the preference off, the status is sent with icon id 0;
			// otherwise the last stored icon id is used.
			if(ShowTopbarIcon == false && Build.VERSION.SDK_INT<17)
				Receiver.onText(5, Receiver.LastTopBarStatusMessage, 0, 0);
			else 
				Receiver.onText(5, Receiver.LastTopBarStatusMessage, Receiver.LastTopBarStatusIconId, 0);  
		}
	}
	
	public static void removeUploadNotification() {
		if(Receiver.mContext != null) {
		    ((NotificationManager)Receiver.mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(9);
			showOrHideLastStatusTopBar();
		}
	}

	public static void createLocalChatNotification(String fromName, String msg, Bitmap avatarPict, String chatId,
			String chatRoomJson) {
		String ticker = fromName + ": " + msg;
		
		Class activity = LocalChatDetailActivity.class;
		
		Bundle bundle = new Bundle();
		bundle.putString("toLocalChat", "1");
		bundle.putString("chatId", chatId);
		bundle.putString("data", chatRoomJson);

		// Local chat notifications use id 10, so each new one replaces the previous.
		createNotificationWithImage(fromName, msg, avatarPict, ticker, 10, R.drawable.ic_stat_speech_box, activity, bundle);
	}

    public static void clearAllNotifications(Context ccontext) {
        NotificationManager mNotificationMgr = (NotificationManager) ccontext.getSystemService(Context.NOTIFICATION_SERVICE);          
        mNotificationMgr.cancel(6);
        mNotificationMgr.cancel(7);
        mNotificationMgr.cancel(12);
        mNotificationMgr.cancel(13);
        mNotificationMgr.cancel(14);
        showOrHideLastStatusTopBar();
    }
    
    public static void setLedFlash(Notification noti, int colorARGB) {
        String notifications_flashlight = Prefs.getPrefString(Receiver.mContext, "notifications_flashlight", "default");
        // "none" turns lights off, "colored" flashes the given color 125 ms on and 2875 ms off, a
        // 3 second cycle; any other value uses the system default lights.
        if ("none".equalsIgnoreCase(notifications_flashlight)) return;
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;
        boolean colredMsg = "colored".equalsIgnoreCase(notifications_flashlight);
        if (colredMsg) {
            noti.ledARGB = colorARGB;
            noti.ledOnMS = 125;
            noti.ledOffMS = 2875;
        } else {
            noti.defaults |= Notification.DEFAULT_LIGHTS;
        }
    }
	
	public static void createChatNotification(String title, String contactId, String body) {
		String ticker = title + ": " + body;
		
		// Summary text replaces the sender and message: one sender with 3 unread messages shows
		// the unread-messages text and still opens ChatActivity, while 3 messages from 2 senders
		// switch to the unread-chats text and MessagesActivity.
		int unreadMessages = MessageORMManager.getInstance().getUnreadMessageCount(Receiver.mContext);
		if (unreadMessages > 1) {
			title = String.format(Locale.US, Receiver.mContext.getString(R.string.notify_n_unread_messages),
					unreadMessages);
			body = Receiver.mContext.getString(R.string.notify_tap_to_view);
		}
		
		Class activity = ChatActivity.class;
		
		ArrayList<String> userIds = MessageORMManager.getInstance().getUserIdsWithUnreadMessages(Receiver.mContext);
		int userIdSize = userIds.size();
		if (userIdSize > 1) {
			title = String.format(Locale.US, Receiver.mContext.getString(R.string.notify_n_unread_chat),
					userIdSize);
			body = Receiver.mContext.getString(R.string.notify_tap_to_view);
			
			activity = MessagesActivity.class;
		}

		// Tries the locally stored avatar first and, only when that fails, asks the user manager
		// again with the loader and reads from the avatars folder.
		ImageManager im = new ImageManager(Receiver.mContext, getHttpLoader());
		
		UserManager um = UserManager.getInstance();
        String ava_id = um.getAvatarById(contactId);
        Bitmap ava;
        ava = im.readPict(ava_id);            
        if (ava == null) {
            ava_id = um.getAvatarById(contactId, getHttpLoader(), true);
            ava = im.readPict(ava_id, true, "/avatars/");
        }			

		Bundle bundle = new Bundle();
		bundle.putString("toChat", "1");
		bundle.putString("userId", contactId);
		
		// Chat notifications share id 6, which clearAllNotifications cancels.
		createNotificationWithImage(title, body, ava, ticker, 
				6, R.drawable.ic_stat_speech_box, activity, bundle);
	}

	public static void createFriendRequestNotification(String from, String reason, Bitmap userPict) {		 
		String ticker = Receiver.mContext.getString(R.string.notify_friend_request_header) + "\n" + Receiver.mContext.getString(R.string.notify_friend_request_ticker) + " " + from;

		Class activity = FriendActivity.class;

		createNotificationWithImage(from, reason, userPict, ticker, 11, R.drawable.ic_stat_friend_request, activity, null);
	}
	
}
