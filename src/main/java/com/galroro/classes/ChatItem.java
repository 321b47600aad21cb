/*
 * Models one chat message as an ORMLite-mapped row of the messages table, with sender and target
 * ids, a status code, body, date string, read and local flags, a log string, a retry counter and a
 * file path. The status codes fall into three groups: plain delivery states, vote-kick states that
 * isVoteKickMessage checks together, and file-transfer states numbered from 1000 up. Two messages
 * compare equal by their msgId alone.
 */
package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "messages")
public class ChatItem {

    /**
     * Upper bound meant for retryCount; this class only stores and increments the counter and
     * never compares it with this limit.
     */
    public static final int MAX_RETRY_COUNT = 5;

    public static final int MS_FAILED_ABUSE_LIMIT = 5;
    public static final int MS_FAILED_MSG_LIMIT = 6;
    public static final int MS_VOTE_KICK = 7;
    public static final int MS_VOTE_KICK_DONE = 8;
    public static final int MS_VOTE_KICK_KICKED = 9;
    public static final int MS_VOTE_KICK_EXPIRED = 10;
    public static final int MS_VOTE_KICK_RAISED = 11;
    public static final int MS_SENT_TO_SERVER = 12;

    /**
     * File-transfer states use their own range, 1000 to 4001, so they cannot collide with the
     * small delivery and vote-kick codes.
     */
    public static final int MS_SENDFILE = 1000;
    public static final int MS_SENDFILE_ERR = 1500;
    public static final int MS_RECVNOTIF = 2000;
    public static final int MS_RECVFILE = 3000;
    public static final int MS_RECVFILE_DONE = 4000;
    public static final int MS_RECVFILE_REJECT = 4001;

    /**
     * Basic delivery states kept in status; the setter and constructor accept any int, so nothing
     * here forces status to be one of these values.
     */
    public static final int MS_SENT = 1;
    public static final int MS_RECEIVED = 2;
    public static final int MS_PENDING = 3;
    public static final int MS_FAILED = 4;
    @DatabaseField
    private String channelId;
    /**
     * ORMLite assigns this when the row is inserted, so it stays 0 on an object that has never
     * been saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String msgId;
    @DatabaseField
    private String localMsgId;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String targetId;
    @DatabaseField
    private String targetName;
    @DatabaseField
    private int status;
    @DatabaseField
    private String body;
    @DatabaseField
    private String date;
    @DatabaseField
    private boolean unread;
    @DatabaseField
    private  boolean local;
    @DatabaseField
    private String log;
    @DatabaseField
    private int retryCount;
    /**
     * Not annotated with DatabaseField, so this flag and errorResponse are neither stored nor
     * loaded and are false and null on rows read back.
     */
    private boolean firstOfDay;

    private String errorResponse;

    @DatabaseField
    private String filePath;

    /**
     * No-argument constructor that ORMLite needs to instantiate objects for rows before filling in
     * the annotated fields.
     */
    public ChatItem() {

    }

    /**
     * Starts the message with an empty log, zero retries and local set to false; channelId,
     * localMsgId and filePath stay null until set.
     */
    public ChatItem(String msgId, String userId, String targetId, String targetName, int status, String body, String date, boolean unread) {
        super();
        this.msgId = msgId;
        this.userId = userId;
        this.targetId = targetId;
        this.targetName = targetName;
        this.status = status;
        this.body = body;
        this.date = date;
        this.setUnread(unread);
        this.local = false;
        this.log = "";
        this.retryCount = 0;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public String getLocalMsgId() {
        return this.localMsgId;
    }

    public void setLocalMsgId(String localMsgId) {
        this.localMsgId = localMsgId;
    }

    public void setMsgId(String messageId) {
        this.msgId = messageId;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String s) {
        this.log = s;
    }

    /**
     * false by default
     */
    public boolean isFirstOfDay() {
        return firstOfDay;
    }

    public void setFirstOfDay(boolean firstOfDay) {
        this.firstOfDay = firstOfDay;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public boolean equals(Object o) {
        boolean r = false;
        if (o instanceof ChatItem) {
            ChatItem moi = (ChatItem) o;
            // Equality depends only on msgId: two null ids are equal, and when exactly one is null
            // the equals call on the non-null id returns false, so ids "a1" and null compare
            // unequal in either direction.
            if (moi.getMsgId() == null && getMsgId() == null) {
                r = true;
            } else if (moi.getMsgId() != null)
                r = moi.getMsgId().equals(getMsgId());
            else if (getMsgId() != null)
                r = getMsgId().equals(moi.getMsgId());
        }
        return r;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void incRetryCount() {
        this.retryCount++;
    }

    /**
     * True only for the five vote-kick codes, 7 through 11; delivery and file-transfer codes give
     * false.
     */
    public boolean isVoteKickMessage() {
        return status == MS_VOTE_KICK
                || status == MS_VOTE_KICK_DONE
                || status == MS_VOTE_KICK_KICKED
                || status == MS_VOTE_KICK_RAISED
                || status == MS_VOTE_KICK_EXPIRED;

    }

    public void setErrorResponse(String resp) {
        errorResponse = resp;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
