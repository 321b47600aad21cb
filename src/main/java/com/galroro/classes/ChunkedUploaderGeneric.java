/*
 * Uploads one file from external storage to the server in numbered chunks, as a retryable web
 * task. init must run first to measure the file and split it; doUpload then does a handshake that
 * yields a hashtag, posts each chunk with its MD5 through HttpLoader, and finally sends an
 * end-of-chunks request. The hashtag and the index of the last accepted chunk stay on the object,
 * so calling tryToSend again after a failure skips the handshake and resumes after that chunk.
 * Progress is folded into a single percent passed to sendPercent.
 */
package com.galroro.classes;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.manager.HttpLoader;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.web.retry.IWebTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChunkedUploaderGeneric implements HttpLoader.HasUpdateProgress, IWebTask {
    protected String fileName;
    private String fileNameName; // without path. Used on handshake stage
    protected String userId;

    protected String uploadUrl = null;

    private long chunkSize;
    private long fileSize;
    final long MaxFileSize = 20971520;// 20 MB
    int chunksCount;
    /**
     * Server-issued upload id; while it is empty, doUpload performs a handshake to get one.
     */
    public String uploadHashTag;
    
    /**
     * Set by processResponse on any non-empty reply and cleared by init; once set, doChunkedUpload
     * reads nothing and doUpload skips the end-of-chunks request.
     */
    private boolean isFinished;

    protected transient Context ctx;//override this to get messageService or other context-related service
    public ChunkedUploaderGeneric() {
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns an empty string when the upload may go ahead, or a reason text otherwise; it also
     * creates a fresh HttpLoader, which tryToSend later replaces with the one it is given.
     */
    public String init() {
        setFinished(false);
        loader = new HttpLoader();
        fileSize = getFileSize();
        // File.length returns 0 for a missing file, so an empty file is reported the same way as a
        // missing one.
        if (0 == fileSize) return "Not exist";
        if (MaxFileSize < fileSize)
            return String.format("Too big file, %d vs %d is max", fileSize, MaxFileSize);
        File file = new File(fileName);
        fileNameName = Uri.fromFile(file).getLastPathSegment();
        chunksCount = getChunksCount();
        if (chunksCount == 1) {
            // at least one chunk will be sent
            chunkSize = fileSize;
        } else if (chunksCount == 2) {
            // at least two chunks will be sent
            chunkSize = fileSize / 2;
        } else {
            // Dividing by chunksCount-1 leaves a short remainder for the last chunk: 500000 bytes
            // in 10 chunks gives 55555-byte chunks, nine of which cover 499995 bytes, leaving 5
            // bytes for the tenth.
            chunkSize = fileSize / (chunksCount - 1);
        }
        Log.i("UPLOAD", "sz=%d chunks=%d chunkSz=%s", fileSize, chunksCount, chunkSize);
        return "";
    }

    long getFileSize() {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        long file_size = file.length();
        return file_size;
    }

    /**
     * A file under 100 KB goes as one chunk, one under 1 MB as 10, and anything larger as 20.
     */
    int getChunksCount() {
        return ((fileSize < 100 * 1024) ? 1 : (fileSize < 1024 * 1024) ? 10 : 20);
    }

     /**
     * @return json string from server
     */
    public String doUpload() {
        {// sending handhsake :)
            // The handshake runs only when no hashtag is held yet, so a resumed upload reuses the
            // earlier one.
            String resp = "OK";
            if (TextUtils.isEmpty(uploadHashTag)) {
                resp = doHandshake();
                if (!"OK".equals(resp)) return resp;
            }
        }
        {// sending chunks
            String resp = doChunkedUpload();
            if (!"OK".equals(resp)) return resp;
        }
        // On this path the server's raw reply to the end-of-chunks request is returned, not the
        // literal "OK".
        if (!isFinished()) { // send EoC request
            String url = uploadUrl + HttpLoader.addUrlEcnodedParameter("hashtag", uploadHashTag, false);
            url += HttpLoader.addUrlEcnodedParameter("userid", userId, true);
            url += HttpLoader.addUrlEcnodedParameter("EoC", "1", true);
            String resp = loader.getHttpDataString(url);
            Log.i("UPLOAD", "EoC response:%s", resp);
            return resp;
        }
        return "OK";
    }

    public String doChunkedUpload() {
        if (lastSuccessfullyUploadedChunk >= chunksCount) {
            return "OK";
        }

        if (!isFinished()) {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            BufferedInputStream stream;
            try {
                stream = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return getFileErrorMessage();
            }

            // One buffer of chunkSize bytes is reused for every chunk, and each chunk uses only
            // its first sz bytes.
            byte[] buffer = new byte[(int) chunkSize];
            String sss = null;
            for (int i = 0; i < chunksCount; i++) {
                long toRead1 = fileSize - chunkSize * i;
                long toRead = (toRead1 > chunkSize) ? chunkSize : toRead1;
                // Stops early when the earlier chunks already cover the file: 450000 bytes in 10
                // chunks of 50000 leave nothing for index 9.
                if (0 == toRead) break;
                int sz = 0;
                try {
                    sz = stream.read(buffer, 0, (int) toRead);
                } catch (IOException e) {
                    e.printStackTrace();
                    closeStream(stream);
                    return getFileErrorMessage();
                }
                // Chunks that were already accepted are still read so that the stream moves past
                // them, then skipped without sending.
                if (i <= lastSuccessfullyUploadedChunk) continue;
                Log.i("UPLOAD", "%d me=%s read=%d toRead=%d toRead1=%d", i, this, sz, toRead, toRead1);
                // Each chunk is written to its own temporary file named by its zero-padded index,
                // uploaded from there with the MD5 of exactly sz bytes, and deleted afterwards.
                Uri uri = Utils.getTempUri(String.format("chunk.%03d", i));
                String path = uri.getPath();
                Utils.storeBufferToFile(buffer, sz, path);
                String fileMd5 = Utils.md5diggest(buffer, sz);//need to compute MD5 of uploaded file
                try {
                    List<NameValuePair> extraParams = new ArrayList<NameValuePair>(2);
                    extraParams.add(new BasicNameValuePair("chunk", "" + (i)));
                    extraParams.add(new BasicNameValuePair("hashtag", uploadHashTag));
                    extraParams.add(new BasicNameValuePair("md5", fileMd5));
                    String serverUrl = "/uploadFileChunked.php";
                    String name = uri.getPath();
                    sss = loader.uploadFileApache(ctx, serverUrl, name, userId, uri, this, "qqfile", extraParams);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sss = null;
                }
                boolean removed = Utils.removeFile(path);
                Log.d("UPLOAD", "Upload Chat Photo %s: resp=%s removed=%b", path, sss, removed);
                // Only the exact reply {"response":"OK"} counts as accepted; any other reply,
                // including null, is returned as is, and lastSuccessfullyUploadedChunk keeps the
                // last good index for a later resume.
                if (!"{\"response\":\"OK\"}".equals(sss)) {
                    closeStream(stream);
                    return sss;
                }
                // Integer math gives whole percents: with 20 chunks, 1000/20 is 50, so index 3
                // yields 50*4/10 = 20; with 10 chunks, each chunk adds 10.
                int pc = 1000 / chunksCount * (i + 1) / 10;
                sendPercent(pc);
                lastSuccessfullyUploadedChunk = i;
            }
            closeStream(stream);
        }
        return "OK";
    }

    private static void closeStream(BufferedInputStream s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the file name with a string resource when a Context is available, and with a fixed
     * English text otherwise.
     */
    public String getFileErrorMessage() {
        return ctx != null ? ctx.getString(2131230870) + ":" + fileName :
                "Error reading file : " + fileName;
    }

    /**
     * Sends the file name without its directory, plus the user id; the value under the reply's
     * "response" key becomes the hashtag. A reply lacking that key is returned unchanged as the
     * error, and an empty reply gives a string resource when a Context exists.
     */
    public String doHandshake() {
        String url = uploadUrl + HttpLoader.addUrlEcnodedParameter("filename", fileNameName, false);
        url += HttpLoader.addUrlEcnodedParameter("userid", userId, true);
        String resp = null;
        try {
            resp = loader.requestDefaultSslGet(url);
        } catch (IOException e) {
            FirebaseCrash.report(e);
            Log.e("UPLOAD", "Error on upload: %s", e);
        }
        if (!TextUtils.isEmpty(resp)) {
            String hashtag = loader.getJsonValue(resp, "response");
            if (hashtag == null) {
                Log.e("UPLOAD", "something is wrong:" + resp);
                return resp;
            } else {
                uploadHashTag = hashtag;
                Log.e("UPLOAD", "hashtag received:" + uploadHashTag);
            }
        } else if (ctx != null) {
            return ctx.getString(2131230953);
        }
        return "OK";
    }

    /**
     * -1 means no chunk has been accepted yet, so the first pass starts sending at index 0.
     */
    private int lastSuccessfullyUploadedChunk = -1;
    private int lastPercentSent = -1;

    @Override
    public boolean sendFailed() {
        //reset some vars if needed
        return false;
    }

    private transient HttpLoader loader;

    @Override
    public String tryToSend(HttpLoader svc) {
        loader = svc;
        // Falls back to Receiver.mContext; a null return here means nothing was attempted.
        if (ctx == null) { //could be that it does not work
            ctx = Receiver.mContext;
            if (ctx == null) return null;// service is about to close down
        }
        return doUpload();
    }

    @Override
    public void processResponse(String resp) {
        if (!TextUtils.isEmpty(resp)) {
            // notify if we want to know status of upload/can UI with broadcast status
            setFinished(true);
        }
    }

    @Override
    public void invalidateContext() {
        ctx = null;
        ctx = Receiver.mContext;
    }

    @Override
    public String getSerializeJson() {
        return null;
    }

    @Override
    public boolean updateProgress(int percent) {
        // Adds the in-chunk percent, divided by chunksCount, to the base from completed chunks:
        // with 20 chunks, three accepted and the current one 60% done, that is 50*3/10 + 60/20 =
        // 15 + 3 = 18.
        int pc = 1000 / chunksCount * (lastSuccessfullyUploadedChunk + 1) / 10; // each finished chunk adds 100/chunksCount percent
        pc += percent / chunksCount; // take % of progress from one chunk
        sendPercent(pc);
        return false;
    }

    public void sendPercent(int pc) {
        // Only a changed value is recorded; here it is just stored once a Context is present, and
        // notification is left to subclasses.
        if (lastPercentSent != pc) {
            if (ctx == null) { //could be that it does not work
                ctx = Receiver.mContext;
                if (ctx == null) return;// service is about to close down
            }
            lastPercentSent = pc;
        }
    }
    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }
}
