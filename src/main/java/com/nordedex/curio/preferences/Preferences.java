package com.nordedex.curio.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.nordedex.curio.model.User;

/**
 * App settings kept in the default SharedPreferences.
 */
public class Preferences {
    private static final String APP_INTRO_PRESENTED = "APP_INTRO_PRESENTED";
    private static final String USER_CACHE = "USER_CACHE";
    private static final String LAST_LOGIN = "LAST_LOGIN";

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean appIntroPresented(Context context) {
        return get(context).getBoolean(APP_INTRO_PRESENTED, false);
    }

    public static void appIntroMarkedWithPresented(Context context) {
        get(context).edit().putBoolean(APP_INTRO_PRESENTED, true).apply();
    }

    /**
     * The user last set as current, or null when none is cached.
     */
    public static User getUserCacheLocal(Context context) {
        String json = get(context).getString(USER_CACHE, null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static void setUserCacheLocal(Context context, User user) {
        get(context).edit().putString(USER_CACHE, user.toJson()).apply();
    }

    public static void deleteUserCacheLocal(Context context) {
        get(context).edit().remove(USER_CACHE).apply();
    }

    public static String getLastLogin(Context context) {
        return get(context).getString(LAST_LOGIN, "");
    }

    public static void setLastLogin(Context context, String email) {
        get(context).edit().putString(LAST_LOGIN, email).apply();
    }
}
