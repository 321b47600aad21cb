/*
 * Holds one comment's author id, name, avatar, text, timestamp and optional id, plus a firstOfDay
 * flag that starts false; the author id, avatar and timestamp cannot change after construction,
 * while the name, text, id and flag have setters.
 */
package com.galroro.classes;

public class CommentItem {
    private String userId;
    private String userAvatar;
    private String comment;
    private String ts;
    private boolean firstOfDay;
    private String userName;
    private String id;

    /**
     * commentId is stored through setId, so a null id is accepted here as well.
     */
    public CommentItem(String commentId, String userId, String ts, String userName, String userAvatar, String comment) {
        this.userId = userId;
        this.userAvatar = userAvatar;
        this.userName = userName;
        this.comment = comment;
        this.ts = ts;
        setId(commentId);
        firstOfDay = false;
    }

    /**
     * Same as the other constructor but without an id, which stays null until setId is called.
     */
    public CommentItem(String userId, String ts, String userName, String userAvatar, String comment) {
        this.userId = userId;
        this.userAvatar = userAvatar;
        this.userName = userName;
        this.comment = comment;
        this.ts = ts;
        setId(null);
        this.firstOfDay = false;
    }

    public String getUserId() {return this.userId;}

    public String getUserAvatar() {return this.userAvatar;}

    public String getComment() {return this.comment;}

    public String getTs() {return this.ts;}

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isFirstOfDay() {
        return firstOfDay;
    }

    public void setFirstOfDay(boolean firstOfDay) {
        this.firstOfDay = firstOfDay;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
