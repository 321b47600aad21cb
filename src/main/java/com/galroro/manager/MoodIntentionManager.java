/*
 * Builds the app's mood and intention choice lists from resource arrays and keeps them in one
 * shared instance. Each list entry pairs a label string with the drawable id at the same index of
 * a parallel icon array. Male and female mood lists share one icon array and differ only in their
 * labels. Lists are read once when the instance is first created and again only when
 * reReadMoodsAndIntentions is called.
 */
package com.galroro.manager;

import android.content.Context;
import android.content.res.TypedArray;

import com.galroro.R;

public class MoodIntentionManager {

    /**
     * toString returns the label, so a plain list adapter shows the text of each entry.
     */
    public static class IconTextItem {

        public final String text;
        public final int icon;

        /**
         * The Integer is unboxed into the int field.
         */
        public IconTextItem(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    static private MoodIntentionManager instance;
    private IconTextItem[] moods;
    private IconTextItem[] moodsFemale;
    private IconTextItem[] intentions;

    public MoodIntentionManager(Context ctx) {
        reReadMoodsAndIntentions(ctx);
    }

    public void reReadMoodsAndIntentions(Context ctx) {
        TypedArray moodPictArray = ctx.getResources().obtainTypedArray(R.array.moodArrayLogo);
        TypedArray moodStringArray = ctx.getResources().obtainTypedArray(R.array.moodArray);
        TypedArray moodStringArrayFemale = ctx.getResources().obtainTypedArray(R.array.moodArrayFemale);

        // Array sizes come from the icon array, and the label array is read at the same indices,
        // so labels line up with icons position by position.
        moods = new IconTextItem[moodPictArray.length()];
        for (int i = 0; i < moodPictArray.length(); i++) {
            moods[i] = new IconTextItem(
                    moodStringArray.getString(i),
                    moodPictArray.getResourceId(i, -1));
        }

        // Female labels reuse the same icons as the male list, index for index.
        moodsFemale = new IconTextItem[moodPictArray.length()];
        for (int i = 0; i < moodPictArray.length(); i++) {
            moodsFemale[i] = new IconTextItem(
                    moodStringArrayFemale.getString(i),
                    moodPictArray.getResourceId(i, -1));
        }

        // Recycling must follow all reads; a TypedArray cannot be used after it is recycled.
        moodPictArray.recycle();
        moodStringArray.recycle();
        moodStringArrayFemale.recycle();


        TypedArray intentionPictArray = ctx.getResources().obtainTypedArray(R.array.inteniononsLogo);
        TypedArray intentionStringArray = ctx.getResources().obtainTypedArray(R.array.inteniononsMin);

        intentions = new IconTextItem[intentionPictArray.length()];
        for (int i = 0; i < intentionPictArray.length(); i++) {
            intentions[i] = new IconTextItem(
                    intentionStringArray.getString(i),
                    intentionPictArray.getResourceId(i, -1));
        }

        intentionPictArray.recycle();
        intentionStringArray.recycle();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; ctx is used only on
     * that first call and ignored afterwards.
     */
    public synchronized static MoodIntentionManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new MoodIntentionManager(ctx);
        }
        return instance;
    }

    /**
     * id is a position in the intentions array; a value outside 0 to length minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getIntentionString(int id) {
        return intentions[id].text;
    }

    public IconTextItem[] getIntentions () {
        // Returns the shared array itself, so a change made by a caller is seen by every user of
        // the instance.
        return intentions;
    }
}
