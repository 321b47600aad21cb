/*
 * Points the chunked upload at the chat file endpoint and reports its progress to
 * MessageORMManager under the message id given to setUpdateMessage, which is null until that call.
 */
package com.galroro.classes;

import android.content.Context;

import com.galroro.manager.MessageORMManager;

public class ChunkedUploader extends ChunkedUploaderGeneric {
    private String updateMsgId;

    public ChunkedUploader() {
        super();
        uploadUrl = "/uploadFileChunked.php?";
    }

    public ChunkedUploader(Context ctx, String from, String fileName) {
        super();
        userId = from;
        this.fileName = fileName;
        uploadUrl = "/uploadFileChunked.php?";
        this.ctx = ctx;
    }

    /**
     * The base class first marks the upload finished for any non-empty reply; then 100 percent is
     * reported along with the server's raw JSON.
     */
    public void processResponse(String respJson) {
        super.processResponse(respJson);
        MessageORMManager.getInstance().notifyChatActivityProgress(ctx, updateMsgId, 100, fileName, respJson, 1);
    }

    public void setUpdateMessage(String messageId) {
        updateMsgId = messageId;
    }

    /**
     * Notifies on every call, even for a repeated percent, always with a fixed OK response string.
     */
    @Override
    public void sendPercent(int percent) {
        super.sendPercent(percent);
        MessageORMManager.getInstance().notifyChatActivityProgress(ctx, updateMsgId, percent, fileName, "{\"response\":\"OK\"}", 1);
    }
}
