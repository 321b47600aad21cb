/*
 * Stores and reads the app's login state, session token, latest location, audio gains and SIP
 * connection defaults. Typed store and get helpers wrap SharedPreferences and return the caller's
 * default when the Context is null, and the key-specific wrappers are built on them. Session data
 * moves in both directions with HttpLoader: a stored token also becomes the PHPSESSID cookie, and
 * token reads fill HttpLoader.sessionToken. clearCredentials calls resetUserCredentials, which
 * removes the login keys and writes a zero location through the per-user location keys, and then
 * blanks the saved login fields.
 */
package com.galroro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galroro.manager.HttpLoader;
import com.galroro.manager.UserManager;
import com.galroro.sip.Receiver;
import com.galroro.sip.provider.SipStack;
import com.galroro.util.Log;
import com.galroro.util.ResourceHelper;
import com.galroro.util.SharedPreferencesCompat;

import java.util.Map;

/**
 * Every accessor reads and writes the private file "com.galroro.holo_preferences". Several also
 * mirror values into HttpLoader statics, and those statics change as a side effect of reads.
 */
public class Prefs {
	
	/**
	 * Filled only by getSettings, from the first Context passed in; the other accessors fetch the
	 * preferences object themselves on each call.
	 */
	private static SharedPreferences settings;
	
	/**
	 * These hold key names, not values: clearCredentials uses SAVED_LOGIN and SAVED_PASS, and the
	 * auto-login helpers use SAVED_AUTOLOGIN.
	 */
	public static String SAVED_LOGIN = "StartLogin";
    public static String SAVED_PASS = "StartPass";
    public static String SAVED_AUTOLOGIN = "StartAutoLogin";
    public static String FB_LOGIN_KEY = "fbLoginKey";
    public static boolean checkCallable = true;
    public static String FORCED_LOGOUT_REASON = "";

    

    public static final String DEFAULT_CODECS = null;
    public static final String DEFAULT_COMPRESSION = null;
    /**
     * The SipStack default port as a string, computed once at class initialisation and written by
     * restoreSipSettings.
     */
    public static final String DEFAULT_PORT = String.valueOf( SipStack.default_port );	

	public static Location curr_location = null;
	
	public static boolean friendsStatusChanged = false;
	
	/**
	 * The gain is stored as a string. The key is "heargain" while Receiver.headset is above 0 and
	 * "eargain" otherwise. A value that does not parse, such as "abc", throws
	 * NumberFormatException, which is caught, so the result stays 0.5. Receiver.mContext must
	 * already be set.
	 */
	public static float getEarGain() {
    	
    	float result = 0.5f;
    	try {
    		result = Float.valueOf(Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).getString(Receiver.headset>0 ? "heargain" : "eargain", "0.5"));
		} catch (NumberFormatException e) {
		}
    	return result;
    	
    } 
    
    /**
     * Same parsing as getEarGain, but with a single key and a fallback of 0.0 when the stored text
     * is not a number.
     */
    public static float getMicGain() {
    	
    	float result = 0.0f;
    	try {
    		result = Float.valueOf(Receiver.mContext.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).getString("micgain", "0.0"));
		} catch (NumberFormatException e) {
		}
    	return result;
    	
    } 
    
    
    /**
     * Lazy cache. The first Context decides which preferences object is kept, and later calls
     * ignore their argument. A null Context on the first call fails.
     */
    public static SharedPreferences getSettings(Context ctx){
    	if (settings==null){
    		settings=ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
    	}
    	return settings;
    }
	
    /**
     * apply() updates memory at once and writes to disk in the background. Passing null as the
     * value removes the key, so later getters return their default again.
     */
    public static void storePrefString(Context act, String prefName, String prefValue) {
        if (act != null) {
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                            Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putString(prefName, prefValue);
            edit.apply();
        }
    }

    public static String getPrefString(Context act, String key, String def) {
            String name = def;
            if (act != null) {
                    final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                                    Context.MODE_PRIVATE);
                    name = dataPreferences.getString(key, def);
            }
            return name;
    }
    
    /**
     * Unlike the other setters, this one uses commit(), which writes synchronously and blocks the
     * caller until the disk write finishes.
     */
    public static void storePrefInt(Context act, String prefName, int prefValue) {
        if (act != null) {
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                            Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putInt(prefName, prefValue);
            edit.commit();
        }
    }

    public static int getPrefInt(Context act, String key, int def) {
            int val = def;
            if (act != null) {
                    final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                                    Context.MODE_PRIVATE);
                    val = dataPreferences.getInt(key, def);
            }
            return val;
    }
    
    public static void storePrefBoolean(Context act, String prefName, boolean prefValue) {
        if (act != null) {
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                            Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putBoolean(prefName, prefValue);
            edit.apply();
        }
    }

    /**
     * The result is boxed but never null, because both the default and getBoolean give a
     * primitive.
     */
    public static Boolean getPrefBoolean(Context act, String key, boolean def) {
            Boolean name = def;
            if (act != null) {
                    final SharedPreferences preferences = act.getSharedPreferences("com.galroro.holo_preferences",
                                    Context.MODE_PRIVATE);
                    name = preferences.getBoolean(key, def);
            }
            return name;
    }
    
    public static void storePrefLong(Context act, String prefName, long prefValue) {
        if (act != null) {
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                            Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putLong(prefName, prefValue);
            edit.apply();
        }
    }
    
    public static long getPrefLong(Context act, String key, long def) {
            long val = def;
            if (act != null) {
                    final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences",
                                    Context.MODE_PRIVATE);
                    val = dataPreferences.getLong(key, def);
            }
            return val;
    }
    
    
    public static void storeUserWWWInPrefferences(Context act, String ret) {
        storePrefString(act, "www_login", ret);
    }

    /**
     * Returns "" for a null Context and null when no server IP was ever stored, so callers must
     * handle both cases.
     */
    public static String getServerIPFromPrefferences(Context act) {
        if (act == null) {
                return "";
        }
        final String userName = "ServerIp";
        final String www = act.getSharedPreferences("com.galroro.holo_preferences",
                        Context.MODE_PRIVATE).getString(userName, null);
        return www;
    }
    
    public static void storeServerIpPrefferences(Context act, String ret) {
        storePrefString(act, "ServerIp", ret);
    }

    /**
     * Returns "unknown" when the key is missing, including after resetUserCredentials removed it.
     */
    public static String getWwwLoginFromPrefferences(Context act) {
        return getPrefString(act, "www_login", "unknown");
    }
    
    public static void storeUserNameInPrefferences(Context act, String ret) {
        storePrefString(act, "username", ret);
    }

    public static String getUserNameFromPrefferences(Context act) {
        return getPrefString(act, "username", "unknown");
    }

    public static void storePasswordInPrefferences(Context act, String ret) {
        storePrefString(act, "password", ret);
    }
    
    /**
     * Updates the in-memory HttpLoader.loginJson together with the stored value, so a following
     * read needs no disk lookup. Passing null clears both.
     */
    public static void storeLoginJsonInPrefferences(Context act, String ret) {
    	storePrefString(act, "login_json", ret);
        HttpLoader.loginJson = ret;
    }
    
    /**
     * Overwrites HttpLoader.loginJson with the stored value, which is null when nothing was saved.
     */
    public static String getLoginJsonFromPrefferences(Context act) {
    	HttpLoader.loginJson = getPrefString(act, "login_json", null);
    	return HttpLoader.loginJson;
    }
    
    /**
     * Writes the same id under both "session_user_id" and "username", so
     * getUserNameFromPrefferences returns the id afterwards.
     */
    public static void storeUserIdInPrefferences(Context act, String id) {
        storePrefString(act,"session_user_id",id);
        storeUserNameInPrefferences(act,id);
    };
    
    /**
     * No null check here: act must be non-null. A missing id yields "" and is also copied into
     * HttpLoader.userId.
     */
    public static String getUserIdFromPrefferences(final Context act) {
        
        final SharedPreferences dataPreferences =  act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        final String id = "session_user_id";
        HttpLoader.userId = dataPreferences.getString(id, "");
        
        return HttpLoader.userId;
    };
    
    /**
     * Two independent apply() writes; the user id and the activity name are not saved atomically
     * together.
     */
    public static void storeLastActivityInPrefferences(Context act, String value, String userid) {
        storePrefString(act,"PREF_ACTIVITY_USERID",userid);
        storePrefString(act,"PREF_ACTIVITY_NAME",value);
    };
    
    /**
     * Requires a non-null Context; returns "" when no activity name was stored.
     */
    public static String getLastActivityInPrefferences(final Context act) {
        final SharedPreferences dataPreferences =  act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        final String id = "PREF_ACTIVITY_NAME";
        return dataPreferences.getString(id, "");
    };
    
    public static void storePrevActivityInPrefferences(Context act, String value) {
        storePrefString(act,"PREF_ACTIVITY_NAME_PREVIOUS",value);
    };
    
    /**
     * Requires a non-null Context; returns "" when no previous activity was stored.
     */
    public static String getPrevActivityInPrefferences(final Context act) {
        final SharedPreferences dataPreferences =  act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        final String id = "PREF_ACTIVITY_NAME_PREVIOUS";
        return dataPreferences.getString(id, "");
    };
    
    /**
     * Requires a non-null Context; returns "" when no user id was stored with the last activity.
     */
    public static String getLastActivityUserIdInPrefferences(final Context act) {
        final SharedPreferences dataPreferences =  act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        final String id = "PREF_ACTIVITY_USERID";
        return dataPreferences.getString(id, "");
    };
    
    public static void storeSessionExpiresInPrefferences(Context act, long time_ts) {
        if (act != null) {
            final String dbSession = "session_expires";
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putLong(dbSession, time_ts);
            edit.apply();
        }
    }
    
    /**
     * A null Context returns 0 without touching HttpLoader. Otherwise the stored timestamp, 0 if
     * absent, replaces HttpLoader.sessionExpiresTS.
     */
    public static Long getSessionExpiresFromPrefferences(final Context act) {
        if (act == null) {
            return (long) 0;
        }
        final String dbSession = "session_expires";
        final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        HttpLoader.sessionExpiresTS = dataPreferences.getLong(dbSession, 0);
        
        return HttpLoader.sessionExpiresTS;
    };
        
    
    
    /**
     * Saves the token, mirrors it into memory, and sets it as the PHPSESSID cookie, so later
     * requests carry it without another read.
     */
    public static void storeTokenInPrefferences(Context act, String token) {
        if (act != null) {
            storePrefString(act, "token", token);
            HttpLoader.sessionToken = token;

            HttpLoader.setCookiesByVal("PHPSESSID",HttpLoader.sessionToken);
        }
    };
    
    /**
     * Always reloads from storage and overwrites the in-memory token, even with "". The cookie is
     * set only for a non-empty token, so an empty stored value leaves any earlier cookie as it
     * was.
     */
    public static String updateTokenFromPrefferences(Context act) {
        
        if (act == null) {
            return "";
        }
        final SharedPreferences dataPreferences =  act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        final String id = "token";
        HttpLoader.sessionToken = dataPreferences.getString(id, "" );
        if (!TextUtils.isEmpty(HttpLoader.sessionToken)) {
            HttpLoader.setCookiesByVal("PHPSESSID",HttpLoader.sessionToken);
            
        }
        
        return HttpLoader.sessionToken;
    };
    
    /**
     * Reads storage only when the in-memory token is null or empty. Otherwise it returns the
     * memory value, so a token stored elsewhere is picked up only after
     * updateTokenFromPrefferences.
     */
    public static String getTokenFromPreferences(final Context ctx) {
        
        if (ctx == null) {
            return "";
        }
        
        if (HttpLoader.sessionToken == null ||  HttpLoader.sessionToken.length() == 0) {
        	final SharedPreferences dataPreferences =  ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
        	final String id = "token";
        	HttpLoader.sessionToken = dataPreferences.getString(id, "" );
        }
        
        return HttpLoader.sessionToken;
    };
    
    /**
     * Same fill-if-empty rule as getTokenFromPreferences, but with no result. ctx is used only
     * when the token is empty, so a null ctx fails only in that case.
     */
    public static void updateSessionToken(final Context ctx) {
        
    	if (TextUtils.isEmpty(HttpLoader.sessionToken)) {
	        final SharedPreferences dataPreferences =  ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
	        final String id = "token";
	        HttpLoader.sessionToken = dataPreferences.getString(id, "" );
        } 
    }

    /**
     * A null Context and a missing key both yield "unknown".
     */
    public static String getPasswordFromPrefferences(Context act) {
        if (act == null) {
                return "unknown";
        }
        final String passwd = "password";
        final String www = act.getSharedPreferences("com.galroro.holo_preferences",
                        Context.MODE_PRIVATE).getString(passwd, "unknown");
        return www;
    }
         
    
    public static void storeLastDisconnectTSInPrefferences(Context act, String value) {
        storePrefString(act, "last_disconnect_ts", value);
    }
    
    /**
     * Stores the login-failed flag asynchronously through apply().
     */
    public static void storeLoginFailed(Context act, Boolean val) {
        if (act != null) {
            final String dbSession = "PREF_LOGIN_FAILED";
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putBoolean(dbSession, val);
            edit.apply();
        }
    }
    
    /**
     * The flag is logged before apply(), so the log line appears even before the write reaches
     * disk.
     */
    public static void storeIsGuestLogin(Context act, Boolean val) {
        if (act != null) {
            final String dbSession = "IS_GUEST_LOGIN";
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            Editor edit = dataPreferences.edit();
            edit.putBoolean(dbSession, val);
            Log.i("LOGIN","Setting isGuest:%b",val);
            edit.apply();
        }
    }
    
    // Credentials
    public static void clearCredentials(Context ctx) {
        // The order matters: resetUserCredentials removes the login keys first, then SAVED_PASS
        // and SAVED_LOGIN are set to "" rather than removed.
        if (ctx != null) {
            resetUserCredentials(ctx);
            final SharedPreferences mySharedPreferences = ctx.getSharedPreferences("com.galroro.holo_preferences",Context.MODE_PRIVATE);
            final Editor edit = mySharedPreferences.edit();
            edit.putString(Prefs.SAVED_PASS,"");
            edit.putString(Prefs.SAVED_LOGIN,"");
            SharedPreferencesCompat.apply(edit);
        }
    }
    
    /**
     * Passing null removes each key, so getters fall back to "unknown" or "", and
     * storeLoginJsonInPrefferences also clears HttpLoader.loginJson. The guest flag is set to
     * false instead of removed.
     */
    public static void resetUserCredentials(Context ctx) {
        storeUserWWWInPrefferences(ctx,null);
        storePasswordInPrefferences(ctx,null);
        storeLoginJsonInPrefferences(ctx,null);
        storeUserNameInPrefferences(ctx,null);
        storeUserIdInPrefferences(ctx,null);
        storePasswordInPrefferences(ctx,null);
        storeIsGuestLogin(ctx,false);
        
        // A location at 0,0 with the provider "reset" replaces the saved position; accuracy and
        // time keep the Location defaults. storeLatLonToSettings writes the latest values again
        // and also sets last_loc_sent_to_server to false.
        final Location loc = new Location("reset");
        loc.setLatitude(0);
        loc.setLongitude(0);
        storeLatLonToSettingsLatest(ctx, loc);
        storeLatLonToSettings(ctx, loc, false);
    }
             
    
    /**
     * Writes the position through storeLatLonToSettingsLatest, then records whether this location
     * was sent to the server.
     */
    public static void storeLatLonToSettings(final Context act, final Location loc, final boolean sentToServer) {
        if (act != null) {
            
            final SharedPreferences dataPreferences = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            final Editor edit = dataPreferences.edit();
            
            storeLatLonToSettingsLatest(act,loc);
            
            final String pref_loc_sent_to_server = "last_loc_sent_to_server";
            final SharedPreferences dataPreferences2 = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            Editor edit2 = dataPreferences2.edit();
            edit2.putBoolean(pref_loc_sent_to_server, sentToServer);
            edit2.apply();
        }
    }
    
    public static void storeLatLonToSettingsLatest(final Context act, final Location loc) {
        if (act != null) {
            
            // The user's JSON location in UserManager is updated before any preference write, even
            // though each key below is applied separately.
            UserManager.getInstance().updateMyJsonLocation(act, loc);
            
            // Every key carries the per-user suffix, so each user keeps its own latest location.
            final String myIDSuffix = HttpLoader.getMyIdSuffix(act);
            String pref_lat_latest = "pref_lat_latest"+myIDSuffix;
            Editor edit = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit();
            // Latitude and longitude are narrowed from double to float, which keeps about seven
            // significant digits, so a latitude like 52.1234567 keeps only about its first five
            // decimals.
            edit.putFloat(pref_lat_latest, (float) loc.getLatitude());
            edit.apply();
            
            String pref_lon_latest = "pref_lon_latest"+myIDSuffix;
            edit = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit();
            edit.putFloat(pref_lon_latest, (float) loc.getLongitude());
            edit.apply();
            
            String pref_accuracy_latest = "pref_accuracy_latest"+myIDSuffix;
            edit = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit();
            edit.putFloat(pref_accuracy_latest, loc.getAccuracy());
            edit.apply();
            
            String pref_loc_time_latest = "pref_loc_time_latest"+myIDSuffix;
            edit = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit();
            // Stored as a long, because loc.getTime() is a millisecond count that does not fit in
            // a float.
            edit.putLong(pref_loc_time_latest, loc.getTime());
            edit.apply();
            
            // The provider name is normalised before saving: null becomes "unknown", "Last known
            // gps" becomes "gps", and "Latest location network" becomes "network". The two prefix
            // checks run in sequence, so a name with both prefixes loses both.
            String provider = loc.getProvider();
            if (provider == null) {
                provider = "unknown";
            }
            if (provider.startsWith("Last known ")) {
                provider = provider.substring("Last known ".length()); 
            }
            if (provider.startsWith("Latest location ")) {
                provider = provider.substring("Latest location ".length()); 
            }
            final String pref_provider_latest = "pref_provider_latest"+myIDSuffix;
            edit = act.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE).edit();
            edit.putString(pref_provider_latest, provider);
            edit.apply();
        }
    }

    public static void restoreSipSettings(Context ctx) {
        if (ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences("com.galroro.holo_preferences", Context.MODE_PRIVATE);
            Editor edit = settings.edit();
            // This overwrites the SIP connection settings with defaults; the server keeps its setting
            // (127.0.0.1 when unset). The port comes from SipStack.default_port.
            edit.putString("port", Prefs.DEFAULT_PORT);
            edit.putString("server", settings.getString("server", "127.0.0.1"));
            // The route preference is fixed to "PSTN" and the protocol to "udp".
            edit.putString("pref", "PSTN");
            // DNS gets the server's value, not a separately stored DNS setting, so it matches
            // "server" after the reset.
            edit.putString("dns", settings.getString("server", "127.0.0.1"));
            edit.putString("protocol", "udp");
            SharedPreferencesCompat.apply(edit);
        }
    }

    public static void setAutoLogin(Context ctx, boolean val) {
    	if (ctx != null) {
    	    storePrefBoolean(ctx, Prefs.SAVED_AUTOLOGIN, val);
        }
    }
    
    public static boolean getAutoLogin(Context ctx, boolean def) {
    	// A null Context returns false whatever def is; otherwise def applies only when the key
    	// was never stored.
    	return ctx == null ? false : getPrefBoolean(ctx, Prefs.SAVED_AUTOLOGIN, def).booleanValue();
    }
    
    public static void setCachedLocation(Context context, String city, String flag, String country) {
		if (context != null) {
			// Writes through the cached object from getSettings. It is the same preferences file,
			// so readers that fetch it by name see these values.
			SharedPreferences.Editor editor = Prefs.getSettings(context).edit();
			editor.putString("city", city);
			editor.putString("flag", flag);
			editor.putString("country", country);
			SharedPreferencesCompat.apply(editor);
		}	
	}
    
	/**
	 * Preference keys are mapped to drawable names through the array_prefs_bg resource, and each
	 * name is resolved to an id in the app package. An id of 0 means no drawable was found, and
	 * nothing changes. When the row has a title TextView, the drawable goes on its left and the
	 * text is centred vertically; otherwise the drawable becomes the whole row's background. pref
	 * must be non-null.
	 */
	public static void updatePrefBackground(Context act, View view, Preference pref) {
		if (act != null) {
			Map<String, String> prefBg = ResourceHelper.getHashMapResource(act, R.array.array_prefs_bg);
			if (prefBg != null) {
				if (prefBg.containsKey(pref.getKey())) {
					String pack = act.getPackageName();
					int id = ResourceHelper.getResourceId(act, prefBg.get(pref.getKey()), "drawable", pack);
					if (id != 0) {
						TextView iconView = (TextView) view.findViewById(android.R.id.title);
						if (iconView != null) {
							iconView.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
							iconView.setGravity(Gravity.CENTER_VERTICAL);							
						} else {
						
							view.setBackgroundResource(id);
						}
					}
				}
			}
		}
		
	}	

}
