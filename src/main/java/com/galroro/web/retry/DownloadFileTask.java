/*
 * Downloads one file sent in chat over resumable runs, then records it on the chat message.
 * tryToSend finds or creates the message and asks the loader for a stream starting at
 * contentDownloaded. It saves the stream through ImageManager with this task as progress listener.
 * Once the saved count reaches contentSize, it calls markMessageAsDownloaded to store the final
 * status, notify the chat screen and call the loader's confirmNewFileDownloaded. The loading and
 * finished flags make overlapping or repeated runs do nothing, and setRequestCancel turns the
 * final status into a reject.
 */
package com.galroro.web.retry;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.galroro.classes.ChatItem;
import com.galroro.classes.FileNameUrl;
import com.galroro.manager.Broadcasts;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.manager.MessageORMManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.manager.UiManager;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Resumable download into galroro/files/<myId>/<fromId>/ on external storage. Only mActivity is
 * transient, so the byte counts and flags travel with a serialized task.
 */
public class DownloadFileTask implements HttpLoader.HasUpdateProgress, IWebTask {

	private transient Context 	mActivity;	
	private FileNameUrl fnu;
	/**
	 * An empty value turns off progress reports; the value is replaced when no message with this
	 * id exists.
	 */
	private String updateMsgId;
	private long contentDownloaded = 0;
	/**
	 * Zero means unknown: the first run then takes the size from the loader and writes the file
	 * from the start rather than appending.
	 */
	private long contentSize;
	private boolean requestCancel=false;
	private boolean finished = false;
	private boolean loading = false;
	private String fromId;
	/**
	 * Steps are multiples of 5, so the initial -1 makes the first progress call always notify.
	 */
	private int lastPercent = -1;
	private String fullParth = null;
	
	public DownloadFileTask() {
	}
	
	public DownloadFileTask(Context act, String updateMsgId, String fromId, FileNameUrl fnu) {
		this.updateMsgId = updateMsgId;
		this.mActivity = act;
		this.fromId = fromId;
		this.fnu = fnu;
		Log.i("CHAT", "Starting DownloadFileTask, FileNameUrl=%s", fnu);
	}
	

	@Override
	public boolean sendFailed() {
		return false;
	}

	@Override
	public String tryToSend(HttpLoader downloadLoader) {
		// A call during a run or after completion does nothing and returns null.
		if (loading || finished) {
			Log.e("CHAT", "Starting DownloadFileTask, loading=%b finished=%b", loading, finished);
			return null;
		}
		loading = true;
		
		String url = fnu.url;
		String fileName = fnu.fileName;
		String fileId = fnu.fileId;			

		if (mActivity == null) {
			Log.e("CHAT", "No activity set");
			loading = false;
			return null;
		}
		
		ChatItem mi = MessageORMManager.getInstance().getMessageByMsgId(mActivity, updateMsgId);
		mi = createNewChatmessageIfNecessary(downloadLoader, fromId, mi);
		
		boolean appendToFileEnd = true;
		
		Log.i("CHAT", "File download Trying contentDownloaded=%d contentSize=%d", contentDownloaded, contentSize);
		InputStream is = downloadLoader.getHttpDataViaConnection(url, contentDownloaded, contentSize);
		if (0 == this.contentSize) {
			appendToFileEnd = false;
			 this.contentSize = downloadLoader.getLastContentLength();
		}
		
		// fileName and fromId are used as given, so the check below rejects, for example, a
		// fileName of ../../x whose canonical path leaves galroro/files. That case is marked
		// finished so it is not run again.
		String localFileName = String.format("/%s/%s/%s/%s", "galroro/files", HttpLoader.getMyId(mActivity), fromId, fileName);
		File fileToSave = new File(Environment.getExternalStorageDirectory(), localFileName);
		if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "galroro/files"), fileToSave)) {
			Log.e("CHAT", "File download, path outside files folder: %s", localFileName);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("DEBUG", "%s", e);
				}
			}
			finished = true;
			loading = false;
			return null;
		}
		fnu.pathFull = localFileName;
		
		if (is != null) {
			ImageManager avatarManager = new ImageManager(mActivity, downloadLoader);
			try {
				// On IOException contentDownloaded keeps its earlier value, so the next run asks
				// again from that offset.
				contentDownloaded = avatarManager.saveStream(is, fileToSave, updateMsgId.equals("") ? null : DownloadFileTask.this, appendToFileEnd);
			} catch (IOException e) {
				FirebaseCrash.report(e);
				Log.e("DEBUG", "%s", e);
			}
			Log.i("CHAT", "Saved to:%s", localFileName);
		} else {
			Log.i("CHAT", "InputStream is null");
		}
		
		String retStr = null;
		
		Log.i("CHAT", "File download Done contentDownloaded=%d contentSize=%d", contentDownloaded, contentSize);
		// For example, with contentSize 1000, saving 1000 bytes returns loaded OK. Saving 600
		// returns null with finished still false, so a later run resumes at byte 600. A size still
		// 0 after the request counts as done, since 0 >= 0.
		if (contentDownloaded >= this.contentSize) {
			markMessageAsDownloaded(downloadLoader, fileId, mi);
			
			retStr = "loaded OK";
		} 
		
		Log.i("CHAT", "File download, returing=%s", retStr);
		loading = false;
		return retStr;
		
	}
	
	
	/**
	 * Canonical paths resolve .. parts, and the appended separator keeps a sibling such as files2
	 * from passing as files. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * mi must be non-null. finished is set only at the end, so an early return for a missing
	 * context leaves the task able to run again.
	 */
	public void markMessageAsDownloaded(HttpLoader downloadLoader, String fileId,
			ChatItem mi) {
		if (mActivity == null) {
			Log.e("CHAT", "No activity set in markMessageAsDownloaded");
			return;
		}
		mi.setBody(mActivity.getString(2131230887));
		mi.setLog(new Gson().toJson(fnu));
		
		if (!this.requestCancel) {
			mi.setStatus(ChatItem.MS_RECVFILE_DONE);
			Log.i("CHAT", "Setting status:ChatItem.MS_RECVFILE_DONE");
		} else {
			mi.setStatus(ChatItem.MS_RECVFILE_REJECT);
			Log.i("CHAT", "Setting status:ChatItem.MS_RECVFILE_REJECT");
		}
		
		try {
			MessageORMManager.getInstance().getMessageDao(mActivity).createOrUpdate(mi);
		} catch (SQLException e) {
			e.printStackTrace();
		}
				
		notifyChatActivity(mi);
		
		MessageORMManager.getInstance().updateChatMessage();
		
		downloadLoader.confirmNewFileDownloaded(mActivity, fromId, fileId, false);
		finished = true;
	}

	/**
	 * Returns mi as is when present. Otherwise it adds a done file-transfer message from fromId
	 * and reloads it by the new id now stored in updateMsgId. It then broadcasts chat_action with
	 * fromId as the notification target when the app is outside the chat screen, paused without a
	 * chat target, or in another recipient's chat.
	 */
	public ChatItem createNewChatmessageIfNecessary(HttpLoader downloadLoader, String fromId, ChatItem mi) {
		if (mActivity == null) return null;
		if (mi == null)
		{
			UserManager um = UserManager.getInstance();
			String fromName = um.getUserNameById(fromId, downloadLoader);
			
			boolean isChatting = Receiver.currChatRecepientId != null && Receiver.currChatRecepientId.equals(fromId);
			updateMsgId = MessageORMManager.getInstance().addChatFileTransferMessage(mActivity, HttpLoader.getMyId(mActivity), 
					fromId, fromName, mActivity.getString(2131230887), ChatItem.MS_RECVFILE_DONE, !isChatting);
			
			mi = MessageORMManager.getInstance().getMessageByMsgId(mActivity, updateMsgId);
		
			// A null currChatRecepientId also counts as being in a chat UI; only the empty string
			// does not.
			boolean inChatUI = !"".equals(Receiver.currChatRecepientId);
			
			if (!UiManager.isInChat || 
				    (UiManager.chatTarget == null && Receiver.isPaused()) ||
				    (inChatUI && !isChatting)) {
		        StatusBarNotificationManager.targetChatNotification = fromId;
				Broadcasts.broadcastLocalIntent(mActivity, "chat_action", 2);
			}		
		}
		return mi;
	}	
	
	public void notifyChatActivity(ChatItem mi) {
		MessageORMManager.getInstance().notifyChatActivity(Receiver.mContext, updateMsgId, mi.getLog(), mi.getStatus());
	}

	@Override
    public void processResponse(String response) {
		// Do nothing here silently
	}
	
	@Override
	public String getSerializeJson() {
		 Gson gson = new Gson();
		 String taskJson = gson.toJson(this, getClass()); // get json for current
		 String ret = String.format(Locale.US, "{\"klass\":\"%s\",\"value\":%s}", getClass().getName(), taskJson);
		return ret;
	}	

    public void invalidateContext() {
		mActivity = null;
    	// A context that is not an Activity leaves mActivity null, and tryToSend then returns null
    	// without downloading.
    	if (Receiver.mContext instanceof Activity)
    		mActivity = (Activity) Receiver.mContext;
	}	
	
	@Override
	public boolean updateProgress(int percent) {
		
		int percent_step = 5;
		
		// The argument is scaled against contentSize like a byte count: 512 of 2048 gives
		// 512*20/2048 = 5, times 5 = 25. The 20L keeps the product in long, and an unknown size
		// gives 0.
		int currentPercent = contentSize != 0 ? (int) (percent * 20L / contentSize) * percent_step : 0;
		// Only a step change notifies the chat screen and reports a cancel; calls within one step
		// return true.
		if (lastPercent != currentPercent) {
			lastPercent = currentPercent;
			
			String fileName = fnu.pathFull == null ? fnu.fileName : fnu.pathFull;
			Log.i("CHAT", "DownloadFileTaskk.updateProgress: %d", currentPercent);
			MessageORMManager.getInstance().notifyChatActivityProgress(mActivity, updateMsgId, currentPercent , fileName, null, 2);
			return !this.requestCancel;	// allows caller to stop
		}
		
						
		return true;
	}

	public void setRequestCancel(boolean b) {
		requestCancel = b;
	}
	
	public boolean isLoading() {
		return loading;
	}

	
}
