/*
 * Binds chat messages into a RecyclerView and groups the rows under sticky headers, one per
 * calendar day. Each item's numeric status picks both the row layout and the display branch in
 * onBindViewHolder. Statuses 1000–1150 are outgoing transfers with progress status−1000, and
 * 3000–3150 are incoming downloads with progress status−3000. The named ChatItem constants pick
 * the offer, finished, rejected, sent and failed displays. File details come from the item's log,
 * parsed as JSON into FileNameUrl. All rows share one MediaPlayer and the playingPath field to
 * toggle audio, and downloadFileTransferTasks links message ids to downloads so the cancel button
 * can find them.
 */
package com.galroro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rey.material.widget.ProgressView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.galroro.classes.ChatItem;
import com.galroro.classes.DownloadFileTransferTask;
import com.galroro.classes.FileNameUrl;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.MessageORMManager;
import com.galroro.util.Log;
import com.galroro.util.SmileyParser;
import com.galroro.util.Utils;
import com.yalantis.ucrop.R;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as both the message adapter and the sticky-header adapter. getHeaderId and
 * onBindHeaderViewHolder read the same itemList that the rows are bound from.
 */
public class ChatDetailMesssageAdapter extends RecyclerView.Adapter<ChatDetailMesssageAdapter.MessageViewHolder>
            implements StickyRecyclerHeadersAdapter<ChatDetailMesssageAdapter.DateHeaderViewHolder>{
    /**
     * Used to inflate rows, resolve strings and drawables, start viewer activities, show toasts
     * and reach the main looper in rejectNewFile.
     */
    Context context;
    /**
     * The constructor stores the list it is given. removeChatMessage and rejectNewFile change the
     * entries of that same list and then notify the adapter.
     */
    private ArrayList<ChatItem> itemList;
    public Gson gson;
    /**
     * One player is shared by every audio row. A click stops and resets it before starting another
     * file, so only one clip plays at a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Absolute path of the clip that is playing, or an empty string after playback stops or
     * completes. Binding compares each audio row's path with it to choose that row's icon.
     */
    private String playingPath;
    private HttpLoader loader;
    /**
     * Keyed by message id. An entry is added when an offered file is accepted, and the cancel
     * button reads it to stop or forget the transfer.
     */
    private HashMap<String, DownloadFileTransferTask> downloadFileTransferTasks;

    public ChatDetailMesssageAdapter(Context mContext, ArrayList<ChatItem> l, Gson g, MediaPlayer mp, HttpLoader hl) {
        context = mContext;
        itemList = l;
        gson = g;
        mediaPlayer = mp;
        loader = hl;
        downloadFileTransferTasks = new HashMap<>();
    }

    /**
     * viewId comes from getItemViewType: 0 for incoming rows and 1 for outgoing or any other
     * status. Each type inflates its own layout.
     */
    @Override
    public ChatDetailMesssageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewId) {
        int layoutId;
        if(viewId==0) {
            layoutId = 2130903133;
        }else {
            layoutId = 2130903206;
        }
        // The view is inflated with no parent, so no layout params from the XML root are applied.
        // Type 1 rows are given explicit right-aligned params so outgoing messages sit on the
        // right.
        View v = LayoutInflater.from(context).inflate(layoutId, null, false);
        if(viewId == 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT;
            v.setLayoutParams(params);
        }
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ChatDetailMesssageAdapter.MessageViewHolder holder, int position) {
        // Every branch below first resets the views it uses. Holders are recycled, so a view left
        // unset would show the previous item's state.
        final ChatItem o = itemList.get(position);
        String body = o.getBody();
        // Status 1045 counts as sending with 45% progress. Status 3045 counts as receiving with
        // 45% progress.
        boolean isSending = o.getStatus() >= 1000 && o.getStatus() <= 1150; // message is sent
        boolean isReceiving = o.getStatus() >= 3000 && o.getStatus() <= 3150; // message is received
        String date = o.getDate();

        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        // The time label uses 24-hour HH:mm with the US locale, whatever the device language.
        holder.chatTime.setText(new SimpleDateFormat("HH:mm", Locale.US).format(Utils.parseDate(date)));

        // A message without a server id may carry an error in its log JSON. When the error is
        // present, it replaces the time label, for example "Error:" followed by the error value.
        if (o.getMsgId() == null) {
            String error = loader.getJsonValue(o.getLog(), "error");
            if (!TextUtils.isEmpty(error)) {
                holder.chatTime.setText("Error:" + error);
            }
        }

        // These resets undo visibility and click handlers left over from a recycled row. Only the
        // image, audio and file branches set a new root click handler.
        holder.chatTimeContainer.setVisibility(View.VISIBLE);
        holder.deliveryStatus.setVisibility(View.GONE);
        holder.recvContainer.setVisibility(View.GONE);
        holder.root.setOnClickListener(null);

        // bt is the text view that receives the body at the end of the method. Branches that show
        // file UI clear body, so the text ends up empty.
        TextView bt = holder.mText;

        // This condition must match getItemViewType returning 0. Otherwise a row built from one
        // layout would be bound with the other branch's logic.
        if (!isSending && (o.getStatus() == ChatItem.MS_RECEIVED
                || o.getStatus() == ChatItem.MS_RECVNOTIF
                || o.getStatus() == ChatItem.MS_RECVFILE_REJECT
                || o.getStatus() == ChatItem.MS_RECVFILE_DONE  // confirmed
                || isReceiving)) {
            bt = holder.mText;
            holder.mText.setVisibility(View.VISIBLE);

            holder.thumbnail.setVisibility(View.GONE);
            holder.fileProgress.setVisibility(View.GONE);
            // A file offer shows the sender's name, the file name, and accept and reject buttons.
            if (o.getStatus() == ChatItem.MS_RECVNOTIF) {//offer
                holder.recvContainer.setVisibility(View.VISIBLE);
                holder.recvTitle.setText(o.getTargetName() + " " + context.getString(2131230920));
                String fn = "";
                // If the log cannot be parsed, fn stays empty and the name label shows nothing.
                try {
                    FileNameUrl fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                    fn = fnu.fileName;
                }catch (Exception e) {
                }
                // Long names are cut to 30 characters plus an ellipsis. A 40-character name shows
                // its first 30 characters followed by "...".
                if (fn.length() > 30) {
                    fn = fn.substring(0, 30) + "...";
                }
                holder.fileProgress.setVisibility(View.GONE);
                holder.fileName.setVisibility(View.VISIBLE);
                holder.fileName.setText(fn);
                holder.fileYes.setVisibility(View.VISIBLE);
                holder.fileNo.setVisibility(View.VISIBLE);
                holder.fileCancel.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageResource(2130838574);

                body = "";
                // Reject parses the offer again at click time and hands off to rejectNewFile,
                // which updates the database, the list and the server off the main thread.
                holder.fileNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            FileNameUrl fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                            rejectNewFile(o.getMsgId(), o.getTargetId(), fnu.fileId);
                        }catch (Exception e) {
                        }
                    }
                });
                // Accept registers the task under the message id before starting it. The cancel
                // handler in the receiving branch can then find it once the status moves into the
                // 3000–3150 range.
                holder.fileYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            FileNameUrl fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                            DownloadFileTransferTask dftt = new DownloadFileTransferTask(context, o.getMsgId(), o.getTargetId(), fnu);
                            downloadFileTransferTasks.put(o.getMsgId(), dftt);
                            dftt.execute(new String[0]);
                        }catch (Exception e) {
                        }
                    }
                });
            } else if (o.getStatus() == ChatItem.MS_RECVFILE_DONE) { // received file
                // A finished download is shown according to its file extension: image, audio, or
                // any other file.
                body = "";
                holder.recvContainer.setVisibility(View.VISIBLE);
                holder.recvTitle.setText(context.getString(2131230887));
                holder.fileName.setVisibility(View.VISIBLE);
                holder.fileYes.setVisibility(View.GONE);
                holder.fileNo.setVisibility(View.GONE);
                holder.fileCancel.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.GONE);
                holder.mText.setVisibility(View.GONE);

                FileNameUrl fnu = null;
                try {
                    fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                }catch (Exception e) {
                }
                // Without parsable metadata the method returns here. That skips setting the body
                // text and the long-press handler at the end.
                if (fnu == null) {
                    return;
                }
                String localFilePath = "";
                if (fnu.pathFull != null) {
                    localFilePath = fnu.pathFull;
                }
                else {
                    localFilePath = String.format("/%s/%s/%s/%s", "galroro/files",  HttpLoader.getMyId(context), o.getTargetId(), fnu.fileName);
                }
                // Extensions are compared in lower case, so "PHOTO.JPG" counts as an image.
                if (fnu.fileName.toLowerCase(Locale.US).endsWith(".jpg") || fnu.fileName.toLowerCase(Locale.US).endsWith(".png")) {
                    body = "";
                    holder.recvContainer.setVisibility(View.VISIBLE);
                    holder.recvTitle.setText("");
                    holder.thumbnail.setVisibility(View.VISIBLE);

                    // The thumbnail width is the screen width in pixels minus two margins of 77
                    // dp. At 1080 px wide and density 3, that gives 1080 − 462 = 618 px.
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    float dpWidth = metrics.widthPixels;
                    dpWidth -= 77 * 2 * metrics.density; // space left - 2 margins
                    final float width = dpWidth;
                    final File fileForOpen = new File(
                            Environment.getExternalStorageDirectory().toString() + localFilePath);
                    // The Target is stored in the holder so a strong reference exists while
                    // Picasso loads. Rebinding the holder replaces it with the new row's target.
                    Picasso.with(context).load(fileForOpen).into(
                        holder.thumbnailTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The bitmap is scaled to the fixed width while keeping its aspect
                                // ratio. A 2000×1500 image at width 618 gives kof 0.309 and a
                                // 618×463 thumbnail.
                                float kof = width / bitmap.getWidth();
                                holder.thumbnail.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)width, (int) (bitmap.getHeight() * kof), false));
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                holder.thumbnail.setImageResource(2130838574);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        }
                    );
                    holder.fileName.setText("");
                    final String openPath = localFilePath;
                    holder.root.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file = new File(Environment.getExternalStorageDirectory(), openPath);
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Log.d("CHAT", "opening pict with uri " + file.toURI().toString());
                            intent.setDataAndType(Uri.fromFile(fileForOpen), "image/*");
                            context.startActivity(intent);
                        }
                    });
                }
                else if (fnu.fileName.toLowerCase(Locale.US).endsWith(".ogg") || fnu.fileName.toLowerCase(Locale.US).endsWith(".mp3") ) {
                    // Audio rows hide the time container. Their thumbnail doubles as the play
                    // indicator.
                    holder.chatTimeContainer.setVisibility(View.GONE);
                    final File ff = new File(Environment.getExternalStorageDirectory(), localFilePath);
                    String fullPath = ff.getAbsolutePath();
                    // One drawable is shown when this file is not the one playing and the other
                    // when it is. notifyDataSetChanged after each tap rebinds every row, so all
                    // icons follow playingPath.
                    if (!fullPath.equals(playingPath)) {
                        holder.thumbnail.setImageResource(2130838603);
                    }
                    else {
                        holder.thumbnail.setImageResource(2130838604);
                    }
                    holder.fileName.setText("");
                    final String openPath = localFilePath;
                    holder.root.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file = new File(Environment.getExternalStorageDirectory(), openPath);
                            String fullPath = file.getAbsolutePath();
                            // Whatever is playing is stopped and reset first, so the shared player
                            // is idle before it may take a new data source.
                            boolean prevPlaying = mediaPlayer.isPlaying();
                            Log.i("CHAT", "FullPath=%s, PlayPath=%s, prevPlaying=%s", fullPath, playingPath, String.valueOf(prevPlaying));
                            if (prevPlaying) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                            }
                            // The icon is found inside the clicked row view, so the completion
                            // listener below updates this row's thumbnail.
                            final AniImageView incomingThumbnail = (AniImageView) v.findViewById(R.id.thumbnail);
                            if (prevPlaying && fullPath.equals(playingPath)) {
                                incomingThumbnail.setImageResource(2130838603);
                            }
                            // Tapping a different file while A plays stops A and starts the new
                            // file. Tapping A again stops it and clears playingPath, so the tap
                            // after that starts A from the beginning.
                            if (!fullPath.equals(playingPath)) {
                                try {
                                    Log.d("CHAT", "Start playing ... " + fullPath);
                                    mediaPlayer.setDataSource(fullPath);
                                    mediaPlayer.setLooping(false);
                                    // prepare() loads the file synchronously on the calling
                                    // thread. If any step throws, the player is reset so the next
                                    // tap can set a new source, and playingPath keeps its previous
                                    // value.
                                    mediaPlayer.prepare();

                                    mediaPlayer.start();
                                    playingPath = fullPath;
                                    // The listener is replaced on every start. On completion it
                                    // resets the player, restores this row's icon if its imgSrc
                                    // matches playingPath, and clears playingPath.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            if (incomingThumbnail.imgSrc.equals(playingPath)) {
                                                incomingThumbnail.setImageResource(2130838603);
                                            }
                                            mediaPlayer.reset();
                                            playingPath = "";
                                        }
                                    });
                                    incomingThumbnail.setImageResource(2130838604);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mediaPlayer.reset();
                                }
                            }
                            else {
                                // The tapped file was the one playing and was already stopped
                                // above. Clearing the path marks the player as idle.
                                playingPath = "";
                            }
                            // Rebinding all rows refreshes every audio icon against the new
                            // playingPath.
                            notifyDataSetChanged();
                        }
                    });

                }
                else { //not photo not sound, simple file
                    // Any other received file shows the generic file drawable and its possibly
                    // shortened name.
                    holder.thumbnail.setImageResource(2130838574);
                    holder.thumbnail.setVisibility(View.VISIBLE);

                    String fn = fnu.fileName;
                    if (fn.length() > 30) {
                        fn = fn.substring(0, 30) + "...";
                    }
                    holder.fileName.setText(fn);
                    final String openPath = localFilePath;
                    holder.root.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file = new File(Environment.getExternalStorageDirectory(), openPath);
                            Log.d("CHAT", "opening app with uri " + file.toURI().toString());
                            Intent openIntent = new Intent(Intent.ACTION_VIEW);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            // The extension is everything after the first dot, in lower case; for
                            // "notes.TXT" it is "txt". An unknown extension yields a null MIME
                            // type in the intent.
                            String ext = file.getName().substring(file.getName().indexOf(".") + 1).toLowerCase(Locale.US);
                            String type = mime.getMimeTypeFromExtension(ext);
                            openIntent.setDataAndType(Uri.fromFile(file), type);
                            file.getParent();
                            // If no activity can handle the intent, the exception is caught and a
                            // toast shows the file name instead of crashing.
                            try {
                                context.startActivity(openIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, String.format(context.getString(2131230805), file.getName()), Toast.LENGTH_SHORT).show();
                           }
                        }
                    });

                }
            }else if (o.getStatus() == ChatItem.MS_RECVFILE_REJECT) { //reject
                // A rejected offer keeps only the title line. The name, buttons, thumbnail and
                // text are all hidden.
                body = "";
                holder.recvContainer.setVisibility(View.VISIBLE);
                holder.recvTitle.setText(context.getString(2131230994));
                holder.fileName.setVisibility(View.GONE);
                holder.fileYes.setVisibility(View.GONE);
                holder.fileNo.setVisibility(View.GONE);
                holder.fileCancel.setVisibility(View.GONE);

                holder.thumbnail.setVisibility(View.GONE);
                holder.thumbnail.setImageResource(2130838574);
                holder.mText.setVisibility(View.GONE);
            } else if (isReceiving) { // load, progress, cancel
                // A download in progress shows a progress bar fed from the status. Status 3072
                // displays 72.
                body = "";
                holder.recvContainer.setVisibility(View.VISIBLE);
                holder.recvTitle.setText(o.getTargetName() + " " + context.getString(2131230920));
                String fn = "";
                try {
                    FileNameUrl fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                    fn = fnu.fileName;
                }catch (Exception e) {
                }
                if (fn.length() > 30) {
                    fn = fn.substring(0, 30) + "...";
                }
                holder.fileName.setText(fn);
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageResource(2130838574);
                holder.fileName.setVisibility(View.VISIBLE);
                holder.fileYes.setVisibility(View.GONE);
                holder.fileNo.setVisibility(View.GONE);
                holder.fileCancel.setVisibility(View.VISIBLE);
                holder.fileProgress.setVisibility(View.VISIBLE);
                holder.fileProgress.setProgress(o.getStatus() - 3000);
                // If the task is still loading, cancel only sets its cancel flag and leaves the
                // rest to the task. Otherwise the task is forgotten, the message is deleted from
                // the database and the list, and the server is told with the flag true.
                holder.fileCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String updateMsgId = o.getMsgId();
                        if (downloadFileTransferTasks.containsKey(updateMsgId)) {
                            if (downloadFileTransferTasks.get(updateMsgId).isLoading()) {
                                downloadFileTransferTasks.get(updateMsgId).setRequestCancel(true);
                                return;
                            }
                            downloadFileTransferTasks.remove(updateMsgId);
                        }
                        removeChatMessage(updateMsgId);
                        FileNameUrl fnu = null;
                        try {
                            fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                        }catch (Exception e) {
                        }
                        if (fnu != null) {
                            loader.confirmNewFileDownloaded(context, o.getTargetId(), fnu.fileId, true);
                        }
                    }
                });

            }
        } else {
            // Everything not handled as incoming ends up here, including sent text, transfers in
            // progress, pending and failed messages.
            bt = holder.mText;

            holder.fileProgress.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.deliveryStatus.setVisibility(View.VISIBLE);
            holder.mText.setVisibility(View.VISIBLE);

            // progress only has meaning for 1000–1150. For other statuses the value falls outside
            // 0–100 and is used only where isSending is true.
            int progress = o.getStatus() - 1000;
            Log.d("CHAT", " outgoing message, progress=%d", o.getStatus());
            // The delivery icon depends on the status. MS_SENT shows one of two drawables
            // depending on isUnread, pending and failed show their own, and MS_SENT_TO_SERVER
            // shows none.
            if (o.getStatus() == ChatItem.MS_SENT_TO_SERVER) {
                // invisible
                holder.deliveryStatus.setVisibility(View.GONE);
            } else if (o.getStatus() == ChatItem.MS_SENT) {
                holder.deliveryStatus.setImageResource(o.isUnread() ? 2130837651 : 2130837650);
                holder.deliveryStatus.setVisibility(View.VISIBLE);
            } else if (o.getStatus() == ChatItem.MS_PENDING) {
                holder.deliveryStatus.setImageResource(2130837703);
                holder.deliveryStatus.setVisibility(View.VISIBLE);
            } else if (o.getStatus() == ChatItem.MS_FAILED) {
                holder.deliveryStatus.setImageResource(2130837653);
                holder.deliveryStatus.setVisibility(View.VISIBLE);
            } else if (o.getStatus() == ChatItem.MS_SENDFILE_ERR) {
                holder.deliveryStatus.setImageResource(2130837653);
                holder.deliveryStatus.setVisibility(View.VISIBLE);
            } else if (isSending) {
                //sending
                if (progress < 100) {
                    holder.deliveryStatus.setVisibility(View.GONE);
                }
                else {
                    holder.deliveryStatus.setImageResource(o.isUnread() ? 2130837651 : 2130837650);
                    holder.deliveryStatus.setVisibility(View.VISIBLE);
                }
            }
            // The path is resolved in order: the raw log, then pathFull from the log JSON, then
            // getFilePath(), with the last non-empty value winning. The external storage prefix is
            // then removed and a leading slash added, so "/storage/emulated/0/DCIM/a.jpg" with
            // that storage root becomes "/DCIM/a.jpg".
            if (isSending) {
                // display image/file name
                String fileName = o.getLog();
                FileNameUrl fnu = null;
                try {
                    // When the log is not JSON, parsing fails, fnu stays null and the raw log is
                    // treated as the file name.
                    fnu = gson.fromJson(o.getLog(), FileNameUrl.class);
                }catch (Exception e) {
                }
                if ( fnu != null  && !TextUtils.isEmpty(fnu.pathFull)) {
                    fileName = fnu.pathFull;
                }
                String filePath = o.getFilePath();
                if (!TextUtils.isEmpty(filePath)) {
                    fileName = filePath;
                }
                String sdPath = Environment.getExternalStorageDirectory().getPath();
                if (fileName.startsWith(sdPath)) {
                    fileName = fileName.substring(sdPath.length());
                }
                if (!fileName.startsWith("/")) {
                    fileName = "/" + fileName;
                }

                // Below 100 the progress bar shows the upload. After that it is hidden, and for
                // image and audio files the text view is hidden so the thumbnail stands alone.
                if (progress < 100) {
                    holder.fileProgress.setProgress(progress);
                    holder.fileProgress.setVisibility(View.VISIBLE);
                }
                else {
                    String lowerName = fileName.toLowerCase(Locale.US);
                    if (lowerName.endsWith(".jpg") || lowerName.endsWith(".png") || lowerName.endsWith(".mp3") || lowerName.endsWith(".ogg") ) {
                        holder.mText.setVisibility(View.GONE);
                    }
                    holder.fileProgress.setVisibility(View.GONE);
                }
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageResource(2130838574);
                Log.d("CHAT","Showing progress as " + progress + " for " + o.getLog());

                Log.d("CHAT", "fileName=%s", fileName);
                // sentFile is rebuilt under external storage from the normalized relative name.
                // Both the audio and the generic-file handlers open this same file.
                final File sentFile =  new File(Environment.getExternalStorageDirectory(), fileName);
                if (fileName.toLowerCase(Locale.US).endsWith(".jpg") || fileName.toLowerCase(Locale.US).endsWith(".png")) {
                    // getSDPathFile applies the same prefix stripping and leading slash as above
                    // and returns a File under external storage.
                    File localFile = getSDPathFile(fileName);
                    if (localFile == null) { // not local path
                        String localFilePath = String.format("/%s/%s/%s/%s", "galroro/files",  HttpLoader.getMyId(context), o.getTargetId(), fileName);
                        localFile = new File(localFilePath);
                        Log.d("CHAT", "localFile=%s", localFile);
                    }
                    if (localFile != null) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        float dpWidth = metrics.widthPixels;
                        // The width and scaling match the received-image branch: screen width
                        // minus two 77 dp margins, with height scaled in proportion.
                        dpWidth -= 77 * 2 * metrics.density; // space left - 2 margins
                        final float width = dpWidth;
                        Picasso.with(context).load(Uri.fromFile(localFile)).into(
                            holder.thumbnailTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                                    float kof = width / bitmap.getWidth();
                                    holder.thumbnail.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) width, (int) (bitmap.getHeight() * kof), false));
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    holder.thumbnail.setImageResource(2130838574);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            }
                        );
                    }
                    else {
                        holder.thumbnail.setImageResource(2130838574);
                    }
                    // The tap handler opens the file chosen for the thumbnail, while its log line
                    // prints sentFile.
                    final Uri urlForOpen = Uri.fromFile(localFile);
                    holder.root.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Log.d("CHAT", "opening pict with uri " + sentFile.toURI().toString());
                            intent.setDataAndType(urlForOpen,"image/*");
                            context.startActivity(intent);
                        }
                    });

                }
                else if (fileName.toLowerCase(Locale.US).endsWith(".ogg") || fileName.toLowerCase(Locale.US).endsWith(".mp3") ) {
                    // Sent audio uses the same play and stop toggle as received audio, driven by
                    // the shared player and playingPath.
                    bt.setVisibility(View.GONE);
                    final File ff = sentFile;
                    String fullPath = ff.getAbsolutePath();
                    if (!fullPath.equals(playingPath)) {
                        holder.thumbnail.setImageResource(2130838603);
                    }
                    else {
                        holder.thumbnail.setImageResource(2130838604);
                    }
                    holder.fileName.setText("");
                    holder.root.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fullPath = sentFile.getAbsolutePath();
                            boolean prevPlaying = mediaPlayer.isPlaying();
                            Log.i("CHAT", "FullPath=%s, PlayPath=%s, prevPlaying=%s", fullPath, playingPath, String.valueOf(prevPlaying));
                            if (prevPlaying) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                            }
                            final AniImageView outgoingThumbnail = (AniImageView) v.findViewById(R.id.thumbnail);
                            if (prevPlaying && fullPath.equals(playingPath)) {
                                outgoingThumbnail.setImageResource(2130838603);
                            }
                            // Same toggle as the received audio branch. A different file starts
                            // playing, while the file already playing is stopped and playingPath
                            // is cleared.
                            if (!fullPath.equals(playingPath)) {
                                try {
                                    Log.d("CHAT", "Start playing ... " + fullPath);
                                    mediaPlayer.setDataSource(fullPath);
                                    mediaPlayer.setLooping(false);
                                    mediaPlayer.prepare();

                                    mediaPlayer.start();
                                    playingPath = fullPath;
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            if (outgoingThumbnail.imgSrc.equals(playingPath)) {
                                                outgoingThumbnail.setImageResource(2130838603);
                                            }
                                            mediaPlayer.reset();
                                            playingPath = "";
                                        }
                                    });
                                    outgoingThumbnail.setImageResource(2130838604);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mediaPlayer.reset();
                                }
                            }
                            else {
                                playingPath = "";
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
                else {
                    // Other sent files open through ACTION_VIEW with a MIME type taken from the
                    // text after the first dot of the name, and a toast appears if no app accepts
                    // the intent.
                    holder.thumbnail.setImageResource(2130838574);
                    holder.thumbnail.setVisibility(View.VISIBLE);
                    holder.root.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("CHAT", "opening app with uri " + sentFile.toURI().toString());
                            Intent openIntent = new Intent(Intent.ACTION_VIEW);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String ext = sentFile.getName().substring(sentFile.getName().indexOf(".") + 1).toLowerCase(Locale.US);
                            String type = mime.getMimeTypeFromExtension(ext);
                            openIntent.setDataAndType(Uri.fromFile(sentFile), type);
                            try {
                                context.startActivity(openIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, String.format(context.getString(2131230805), sentFile.getName()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }else { // not sending
                // A plain outgoing text message has no progress bar and no thumbnail.
                holder.fileProgress.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.GONE);
            }

        } // END SENDING
        // Only statuses below 1000 get smiley spans and clickable links. Transfer statuses such as
        // 1045 show the trimmed body as plain text, which is empty in branches that cleared it.
        if (body != null) {
            if (o.getStatus() < 1000) {
                bt.setText(SmileyParser.getInstance().addSmileySpans(context, body.trim()));
                Linkify.addLinks(bt, Linkify.ALL);
            }else {
                bt.setText(body.trim());
            }
        }
        // Long press asks for confirmation and then copies the item's body to the clipboard.
        // Failed messages get no dialog, but the press is still consumed.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (o.getStatus() != ChatItem.MS_FAILED) {
                    new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage(context.getString(2131230837))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(o.getBody());
                                    Toast.makeText(context, context.getString(2131230838), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

    }
    /**
     * Strips the external storage root from the start of the name and ensures a leading slash. It
     * always returns a new File under external storage and never null.
     */
    private File getSDPathFile(String fileName) {
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        if (fileName.startsWith(sdPath)) {
            fileName = fileName.substring(sdPath.length());
        }
        if (!fileName.startsWith("/")) {
            fileName = "/" + fileName;
        }
        File localFile = new File(Environment.getExternalStorageDirectory(),fileName);
        return localFile;

    }
    /**
     * Caches each row's views once at creation. Both row layouts are bound through these same
     * fields.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder{
        final LinearLayout chatTimeContainer;
        final LinearLayout root;
        final EmojiconTextView mText;
        final ProgressView fileProgress;
        final TextView chatTime;
        final ImageView deliveryStatus;
        RelativeLayout recvContainer;
        ImageButton fileYes;
        ImageButton fileNo;
        ImageButton fileCancel;
        final TextView recvTitle;
        final TextView fileName;
        final AniImageView thumbnail;
        Target thumbnailTarget; // Picasso holds a Target weakly
        public MessageViewHolder(View v) {
            super(v);
            chatTimeContainer = (LinearLayout) v.findViewById(R.id.chat_time_container);
            root = (LinearLayout) v.findViewById(R.id.root);
            mText = (EmojiconTextView) v.findViewById(R.id.message_text);
            fileProgress = (ProgressView) v.findViewById(R.id.fileProgress);
            chatTime = (TextView) v.findViewById(R.id.chat_time);
            deliveryStatus = (ImageView) v.findViewById(R.id.delivery_status);
            recvContainer = (RelativeLayout) v.findViewById(R.id.recv_container);
            fileYes = (ImageButton) v.findViewById(R.id.file_yes);
            fileNo = (ImageButton) v.findViewById(R.id.file_no);
            fileCancel = (ImageButton) v.findViewById(R.id.file_cancel);
            recvTitle = (TextView) v.findViewById(R.id.recv_title);
            fileName = (TextView) v.findViewById(R.id.fileName);
            thumbnail = (AniImageView) v.findViewById(R.id.thumbnail);
        }

    }
    /**
     * Holds the single text view of a day header, filled by onBindHeaderViewHolder.
     */
    class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        public DateHeaderViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.text);
        }
    }

    /**
     * Runs on a new thread: it loads the message, marks it rejected and saves it, then posts the
     * list update to the main thread, then tells the server with the flag false. The server call
     * runs on the background thread and may finish before or after the posted UI update.
     */
    private void rejectNewFile(String msgId, String userId, String fileId) {
        final String updateMsgId = msgId;
        final String userIdToConfirm = userId;
        final String fileIdToConfirm = fileId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message must exist in the database for this id. The status change is written
                // with createOrUpdate.
                final ChatItem mi = MessageORMManager.getInstance().getMessageByMsgId(context, updateMsgId);
                mi.setStatus(ChatItem.MS_RECVFILE_REJECT);
                try {
                    MessageORMManager.getInstance().getMessageDao(context).createOrUpdate(mi);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The in-memory list and the adapter notification are updated on the main looper,
                // where RecyclerView expects its changes.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is on a string literal, which is interned, so this block and
                        // removeChatMessage share one monitor.
                        synchronized ("item_list_lock") {
                            for (int i = 0; i < itemList.size(); i++) {
                                ChatItem moi = itemList.get(i);
                                // Only the first item with a matching non-null id is updated. Its
                                // status is copied from the saved message.
                                if (moi.getMsgId() != null && moi.getMsgId().equals(updateMsgId)) {
                                    moi.setStatus(mi.getStatus());
                                    break;
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
                loader.confirmNewFileDownloaded(context, userIdToConfirm, fileIdToConfirm, false);
            }
        }).start();
    }

    /**
     * Deletes the message from the database, then removes the first list item with that id and
     * notifies the exact index so the row animates out. It is called from a click handler on the
     * main thread.
     */
    private void removeChatMessage(String msgId) {
        final String updateMsgId = msgId;
        //delete message
        MessageORMManager.getInstance().deleteMessageById(context, updateMsgId);

        synchronized ("item_list_lock") {
            for (int i = 0; i < itemList.size(); i++) {
                ChatItem moi = itemList.get(i);
                if (moi.getMsgId() != null && moi.getMsgId().equals(updateMsgId)) {
                    itemList.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns local midnight of the item's date in milliseconds, so all messages of one day share
     * a header. Positions past the end of the list return 0.
     */
    @Override
    public long getHeaderId(int position) {
        if (position >= itemList.size()) {
            return 0L;
        }
        else {
            ChatItem item = itemList.get(position);
            Date date = Utils.parseDate(item.getDate());
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date);
            // Hour of day, minutes, seconds and milliseconds are zeroed, so times of one day map
            // to one header id.
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);
            return cal1.getTimeInMillis();
        }
    }

    /**
     * The header view is inflated with no parent and given full-width, wrap-content params by
     * hand.
     */
    @Override
    public DateHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2130903084, null, false);
        v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        return new DateHeaderViewHolder(v);
    }

    /**
     * Headers past the end of the list are left unbound. Otherwise the date is formatted by
     * Utils.formatDate with mode 2.
     */
    @Override
    public void onBindHeaderViewHolder(DateHeaderViewHolder holder, int position) {
        if (position < getItemCount()) {
            ChatItem item = itemList.get(position);
            holder.text.setText(Utils.formatDate(context, Utils.parseDate(item.getDate()), 2));
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Returns 0 for incoming statuses (received, offer, finished, rejected or 3000–3150) and 1 for
     * everything else. MS_RECEIVED gives 0, 1045 gives 1 and 3045 gives 0.
     */
    @Override
    public int getItemViewType(int position) {
        ChatItem o = itemList.get(position);
        boolean isSending = o.getStatus() >= 1000 && o.getStatus() <= 1150;
        boolean isReceiving = o.getStatus() >= 3000 && o.getStatus() <= 3150; // message is received

        return (isSending || (o.getStatus() != ChatItem.MS_RECEIVED
                    && o.getStatus() != ChatItem.MS_RECVNOTIF
                    && o.getStatus() != ChatItem.MS_RECVFILE_DONE
                    && o.getStatus() != ChatItem.MS_RECVFILE_REJECT && !isReceiving)
            )?1:0;
    }
}
