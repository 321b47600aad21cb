/*
 * Carries a user's sign-in settings across a reset of the app's local data. The login, password
 * and auto-login flag are read first, because the deletion that follows removes the files that
 * hold them. Then the shared_prefs folder, the cache folder and the old database are deleted in
 * turn, each step catching its own errors so that later steps still run. Only after that are the
 * three saved values written back through Prefs, so they end up in the freshly created preference
 * storage.
 */
package com.galroro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galroro.Prefs;
import com.galroro.util.Log;

import java.io.File;

/**
 * One-time move from the old app's data: keeps login, password and auto-login, wipes shared prefs
 * (except holo prefs), the cache and "galroro.db", then writes the three values back.
 */
public class MigrationManager {

    public static void migrate(Context ctx) {
        Log.i("MigrationManager", "[GalroroLog] === Start migration from old Galroro ===");
        android.util.Log.i("MigrationManager", "=== Start migration from old Galroro ===");

        // Reads the old default preference file by name, before it is deleted below.
        SharedPreferences sp = ctx.getSharedPreferences("com.galroro_preferences", Context.MODE_PRIVATE);

        String user = sp.getString(Prefs.SAVED_LOGIN, "");
        String pass = sp.getString(Prefs.SAVED_PASS, "");
        Boolean autoLogin = Prefs.getAutoLogin(ctx, false);

        Log.i("MigrationManager", "[GalroroLog] Extract u/p. User = " + user);
        android.util.Log.i("MigrationManager", "Extract u/p. User = " + user);

        // shared_prefs sits beside the files directory under the app's data directory, so the
        // parent of getFilesDir is used to reach it.
        File mainPrefFile = new File(ctx.getFilesDir().getParentFile(), "shared_prefs");
        Log.i("MigrationManager", "[GalroroLog] Clearing sharedPrefs, dir = " + mainPrefFile.getAbsolutePath());
        android.util.Log.i("MigrationManager", "Clearing sharedPrefs, dir = " + mainPrefFile.getAbsolutePath());
        try {
            // Any entry whose name contains "com.galroro.holo_preferences" is kept; everything else
            // in shared_prefs is deleted.
            if (mainPrefFile.isDirectory())
                deleteDir(mainPrefFile, "com.galroro.holo_preferences");
        } catch(Exception e) {
            Log.e("MigrationManager", "Exception on deleting shared prefs", e);
        }

        Log.i("MigrationManager", "[GalroroLog] Clearing cache dir");
        android.util.Log.i("MigrationManager", "Clearing cache dir");
        // deleteCache swallows its own exceptions, so a cache failure never stops the database
        // step.
        deleteCache(ctx);

        Log.i("MigrationManager", "[GalroroLog] Clearing old database");
        android.util.Log.i("MigrationManager", "Clearing old database");
        try {
            ctx.deleteDatabase("galroro.db");
        } catch(Exception e) {
            Log.e("MigrationManager", "Exception on deleting old database", e);
        }

        Log.i("MigrationManager", "[GalroroLog] Saving u/p to new shared prefs");
        android.util.Log.i("MigrationManager", "Saving u/p to new shared prefs as " + user);
        // These writes come after every deletion; done earlier, they would be wiped along with the
        // rest.
        Prefs.storePrefString(ctx, Prefs.SAVED_LOGIN, user);
        Prefs.storePrefString(ctx, Prefs.SAVED_PASS, pass);
        Prefs.setAutoLogin(ctx, autoLogin);

        Log.i("MigrationManager", "[GalroroLog] Migration finished");
        android.util.Log.i("MigrationManager", "Migration finished");
    }

    private static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                // An empty exception makes TextUtils.isEmpty true on every entry, so nothing in
                // the cache is kept.
                deleteDir(dir, "");
            }
        } catch (Exception e) {
        }
    }


    // Deletes the directory tree, keeping entries whose name contains "exception" (if given)
    private static void deleteDir(File dir, String exception) {

        // Walks depth first: a subdirectory's contents are removed before that subdirectory itself
        // is deleted.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File subFile = new File(dir, children[i]);
                if (subFile.isDirectory()) {
                    // The recursive call ends with its own dir.delete(), so a subdirectory is
                    // attempted for deletion whatever its name; the name test below applies to it
                    // only after that.
                    deleteDir(subFile, exception);
                }
                if (TextUtils.isEmpty(exception) || !subFile.getName().contains(exception)) {
                    // The boolean result of delete is ignored, so entries that cannot be removed
                    // are left silently.
                    subFile.delete();
                }
            }
        }

        // File.delete fails on a directory that still holds entries, so when a matching file was
        // kept, as with the holo preferences, the folder itself remains.
        dir.delete();
    }

}
