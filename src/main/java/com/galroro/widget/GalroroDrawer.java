/*
 * Builds a navigation side panel. It inflates its own layout and pairs each title and icon from
 * two resource arrays with the activity class at the same index. An inner list adapter shows these
 * rows and opens the chosen activity on tap. A background task finds the signed-in user,
 * preferring a login JSON saved in preferences when the user manager has no cached self, and hands
 * it to updateUserInfo. That method draws the avatar from the image cache or loads it in a second
 * background task.
 */
package com.galroro.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galroro.ActivitiesActivity;
import com.galroro.AroundActivity;
import com.galroro.FaceplayActivity;
import com.galroro.FriendActivity;
import com.galroro.LocalChatActivity;
import com.galroro.MessagesActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.SearchResultActivity;
import com.galroro.SettingsCompatActivity;
import com.galroro.GalroroDrawerActivity;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.ImageManager;
import com.galroro.manager.UserManager;
import com.galroro.util.ImageHelper;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroProfiler;
import com.galroro.util.GalroroTask;
import com.yalantis.ucrop.R;

import java.util.ArrayList;

public class GalroroDrawer extends LinearLayout {

    /**
     * Order matters here: index i of this array is the target of the row built from index i of the
     * title and icon arrays, so the three must stay aligned. The row whose class equals the host
     * context's class is highlighted.
     */
    private Class[] itemActivities = new Class[]{FaceplayActivity.class, LocalChatActivity.class, FriendActivity.class, MessagesActivity.class, AroundActivity.class, ActivitiesActivity.class, SearchResultActivity.class, SettingsCompatActivity.class};
    private DrawerItemAdapter adapter;
    private ArrayList<ListItem> drawerItems;
    private Context context;
    private ImageView avatar;
    private View actionBarPlaceHolder;
    private ImageManager imageManager;
    /**
     * A profiling session opened in setupView and closed only when an avatar finishes loading in
     * the background.
     */
    private GalroroProfiler profiler;

    public GalroroDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }

    private void setupView(Context context, AttributeSet attrs) {
        this.context = context;

        imageManager = new ImageManager(context, new HttpLoader());

        profiler = new GalroroProfiler();
        profiler.startProfiling("Drawer");
        profiler.showProfileTime("Start view creation");

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children to the drawer itself, so
        // the findViewById calls below search inside it.
        li.inflate(2130903132, this);

        actionBarPlaceHolder = findViewById(2131689887);

        String[] navItemTitles = getResources().getStringArray(2131296274);

        TypedArray navItemIcons = getResources().obtainTypedArray(2131296273);

        drawerItems = new ArrayList<ListItem>();
        for (int i = 0; i < navItemTitles.length; i++) {
            // Only the icon resource and the title are set. The subtitle is null, so each row's
            // badge stays hidden until a subtitle is given.
            ListItem item = new ListItem(0, navItemIcons.getResourceId(i, 0), 0, navItemTitles[i], null);
            // The row id is the fully qualified class name of its activity; for example, index 0
            // gets FaceplayActivity's name.
            item.setId(itemActivities[i].getName());
            drawerItems.add(item);
        }
        // The TypedArray is recycled after the loop; the resource ids already read stay valid.
        navItemIcons.recycle();

        ListView drawerView = (ListView) findViewById(2131689889);

        //setting adapter to list view
        adapter = new DrawerItemAdapter(context, 2130903107, drawerItems);
        drawerView.setAdapter(adapter);

        OnClickListener showProfile = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The drawer is hidden only when the host is a GalroroDrawerActivity. The profile
                // screen opens either way.
                if (context instanceof GalroroDrawerActivity) {
                    ((GalroroDrawerActivity) context).hideDrawer();
                }
                Intent intent = new Intent(getContext(), ProfileEditActivity.class);
                getContext().startActivity(intent);

            }
        };

        avatar = ((ImageView) findViewById(2131689732));
        avatar.setOnClickListener(showProfile);


        new GalroroTask<String, Void, Person>() {

            @Override
            protected Person doInBackground(String... params) {
                // When no own id is known or the cache lacks that user, the saved login JSON is
                // parsed into a Person. If that JSON is also empty, the code falls through to
                // getSelf.
                if (TextUtils.isEmpty(UserManager.MY_ID) || UserManager.getInstance().getCachedUserById(UserManager.MY_ID) == null) {
                    String prevLoginJson = Prefs.getLoginJsonFromPrefferences(context);
                    if (!TextUtils.isEmpty(prevLoginJson)) {
                        return new Gson().fromJson(prevLoginJson, Person.class);
                    }
                }
                return UserManager.getInstance().getSelf();
            }

            @Override
            protected void onPostExecute(Person self) {
                // The result may be null; updateUserInfo then only logs and leaves the avatar view
                // unchanged.
                updateUserInfo(self);
            }

        }.execute();

    }

    /**
     * With no avatar id, this shows a circled bundled placeholder. A cached bitmap is shown
     * directly, and otherwise the avatar is read in a background task.
     */
    public void updateUserInfo(Person self) {
        if (self != null) {
            Log.d("Drawer", "Found self in UserManager");
            if (TextUtils.isEmpty(self.getAvatar())) {
                Log.d("Drawer", "Self doesn't have avatar");
                avatar.setImageBitmap(ImageHelper.getCircledBitmap(BitmapFactory.decodeResource(getResources(), 2130839590), (int) getResources().getDimension(2131361883)));
            } else {

                // The cache key prefixes the avatar id, so avatar "abc" becomes "circle_big_abc".
                // The same key is used for the cache lookup and for readPict.
                final String avaId = "circle_big_" + self.getAvatar();

                Bitmap bitmap = imageManager.getAvatarFromCache(avaId);

                if (bitmap != null) {
                    Log.d("Drawer", "Avatar is already in cache, showing it");
                    avatar.setImageBitmap(bitmap);
                } else {
                    Log.d("Drawer", "Avatar isn't in cache, loading from server");
                    new GalroroTask<String, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(String... params) {
                            return imageManager.readPict(avaId);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            // Ends the "Drawer" profiling session. On a cache hit or a missing
                            // avatar, nothing here ends it.
                            profiler.endProfiling("Finished loading avatar for drawer");
                            avatar.setImageBitmap(result);
                        }
                    }.execute();
                }
            }

        } else {
            Log.d("Drawer", "CANNOT FIND SELF in UserManager");
        }
    }

    /**
     * The adapter keeps its own list reference instead of passing the items to ArrayAdapter. For
     * that reason getCount is overridden to report this list's size.
     */
    private class DrawerItemAdapter extends ArrayAdapter<ListItem> {

        private ArrayList<ListItem> items;
        private int layoutId;

        public DrawerItemAdapter(Context context, int resource, ArrayList<ListItem> items) {
            super(context, resource);
            layoutId = resource;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Recycled row views are reused, and only a missing one is inflated, with no parent.
            if (v == null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(layoutId, null);
            }

            ListItem item = items.get(position);

            if (item != null) {
                {
                    TextView title = (TextView) v.findViewById(R.id.title);
                    title.setText(item.getTitle());

                    TextView badge = (TextView) v.findViewById(2131689774);
                    // The badge is hidden for a null, empty or "0" subtitle; a subtitle of "3"
                    // shows it with that text.
                    if (TextUtils.isEmpty(item.getSubtitle()) || (item.getSubtitle() != null && item.getSubtitle().equals("0"))) {
                        badge.setVisibility(View.GONE);
                    } else {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(item.getSubtitle());
                        if (item.getExtraInts() != null) {
                            // The first extra int is tried as a drawable resource. If that throws,
                            // the same value is used as a color.
                            try {
                                badge.setBackgroundResource(item.getExtraInts()[0]);
                            } catch (Exception e) {
                                badge.setBackgroundColor(item.getExtraInts()[0]);
                            }
                        } else {
                            badge.setBackgroundDrawable(null);
                        }
                    }

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    icon.setImageResource(item.getAvatarPict());

                    // The position is stored as the tag so the click listener can read which row
                    // was tapped.
                    v.setTag(position);

                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int pos = (Integer) v.getTag();
                            if (pos < itemActivities.length && itemActivities[pos] != null) {
                                Class itemActivity = itemActivities[pos];
                                // Simple class names are compared: when the tapped row targets the
                                // current screen, only the drawer is hidden and no new activity
                                // starts.
                                if (!itemActivity.getSimpleName().equals(context.getClass().getSimpleName())) {
                                    if (context instanceof GalroroDrawerActivity) {
                                        ((GalroroDrawerActivity) context).hideDrawer();
                                    }
                                    Log.d("Drawer", "Showing activity pos " + pos);
                                    Utils.startActivity(context, itemActivity);
                                } else {
                                    if (context instanceof GalroroDrawerActivity) {
                                        ((GalroroDrawerActivity) context).hideDrawer();
                                    }
                                }
                            }

                        }
                    });

                    // The highlight color marks the row for the screen hosting the drawer. Every
                    // other row gets the default background, which also resets recycled views.
                    if (context.getClass().equals(itemActivities[position])) {
                        v.setBackgroundColor(context.getResources().getColor(2131624018));
                    } else {
                        v.setBackgroundResource(2130839634);
                    }

                }

            }
            return v;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }


}
