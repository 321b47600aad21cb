/*
 * Generic row model for list screens. It holds drawable ids, text, an optional avatar or picture
 * path, and arrays of extra values whose meaning is left to the code that builds each row. Each
 * shorter int-based constructor delegates to the seven-argument one and fills the unused arrays
 * with null. Equality and hashing use only id, which no constructor sets, so id must be assigned
 * through setId before items are compared or put in sets.
 */
package com.galroro.classes;

public class ListItem {
    private int mainPict;
    private int avatarPict;
    private int flag;
    private String avatar = null;
    private String title;
    private String pict = null;
    private String subtitle;
    /**
     * No constructor fills extraFloats; it is only set through setExtraFloats.
     */
    private int[] extraInts;
    private float[] extraFloats;
    private String[] extraStrings;
    private String userId = null;
    private String id;
    private String dir;

    public ListItem() {
    }

    /**
     * The pic argument goes into avatar, not pict, and dir is stored as given; the drawable ids
     * and flag stay 0.
     */
    public ListItem(String dir, String pic, String title) {
        this.dir = dir;
        this.avatar = pic;
        this.title = title;
    }

    public ListItem(String avatar, String t, String st, int[] extra) {
        this.avatar = avatar;
        this.title = t;
        this.subtitle = st;
        this.extraInts = extra;
    }

    public ListItem(int mainPict, int avatarPict) {
        // Uses empty strings rather than null for title and subtitle, and flag 0, so a row built
        // from just two images still has non-null text.
        this(mainPict, avatarPict, 0, "", "", null, null);
    }

    public ListItem(int mainPict, int avatarPict, int flag, String title, String subtitle) {
        this(mainPict, avatarPict, flag, title, subtitle, null, null);
    }

    public ListItem(int mainPict, int avatarPict, int flag, String title, String subtitle,
                    int[] extraInts) {
        this(mainPict, avatarPict, flag, title, subtitle, extraInts, null);
    }

    public ListItem(int mainPict, int avatarPict, int flag, String title, String subtitle,
                    String[] extraStrings) {
        this(mainPict, avatarPict, flag, title, subtitle, null, extraStrings);
    }

    /**
     * The arrays are kept by reference, not copied, so later changes to an array passed in show up
     * in this item, and the getters hand back the same arrays.
     */
    public ListItem(int mainPict, int avatarPict, int flag, String title, String subtitle,
                    int[] extraInts, String[] extraStrings) {
        this.mainPict = mainPict;
        this.avatarPict = avatarPict;
        this.flag = flag;
        this.title = title;
        this.subtitle = subtitle;
        this.extraInts = extraInts;
        this.extraStrings = extraStrings;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMainPict() {
        return mainPict;
    }

    public void setMainPict(int mainPict) {
        this.mainPict = mainPict;
    }

    public int getAvatarPict() {
        return avatarPict;
    }

    public void setAvatarPict(int avatarPict) {
        this.avatarPict = avatarPict;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int[] getExtraInts() {
        return extraInts;
    }

    public void setExtraInts(int[] extraInts) {
        this.extraInts = extraInts;
    }

    public String[] getExtraStrings() {
        return extraStrings;
    }

    public void setExtraStrings(String[] extraStrings) {
        this.extraStrings = extraStrings;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getPict() {
        return pict;
    }

    public void setPict(String pict) {
        this.pict = pict;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // ListItem.
        if (o == null || getClass() != o.getClass()) return false;

        ListItem listItem = (ListItem) o;

        // Two items whose ids are both null count as equal, so items without ids collapse into one
        // entry in a set; hashCode returns 0 for a null id to match.
        if (id != null ? !id.equals(listItem.id) : listItem.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public float[] getExtraFloats() {
        return extraFloats;
    }

    public void setExtraFloats(float[] extraFloats) {
        this.extraFloats = extraFloats;
    }
}
