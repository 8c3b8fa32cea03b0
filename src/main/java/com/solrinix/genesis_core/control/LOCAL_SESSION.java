package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored session as it is right now: a fresh snapshot of the preferences named after
 * R.string.app_name, taken when the object is built. Rebuild it after the preferences change.
 */
public class LOCAL_SESSION {
    public String APP_ID = "";
    public String USERCODE = "";
    public String USERID = "";
    public String USERNAME = "";
    public String SIGN_TIME = "";
    public String CO = "";
    public String BRANCH = "";
    /** The GRV whose allocation is in progress, "" when none. */
    public String GRV_NO = "";
    public boolean ICON_CREATED = false;
    public String CURRENT_LOCALNO = "";
    public String CURRENT_COUNTER_ID = "";

    public LOCAL_SESSION(Context ctx) {
        SharedPreferences pref = GLOBAL_SESSION.getPrefs(ctx);

        String appId = GLOBAL_SESSION.CURRENT_APPID;
        if (appId == null || appId.isEmpty()) {
            appId = pref.getString(GLOBAL_SESSION.PREF_REG_APPID, "");
        }
        APP_ID = nz(appId);

        USERCODE = nz(pref.getString(GLOBAL_SESSION.PREF_USERCODE, ""));
        USERID = nz(pref.getString(GLOBAL_SESSION.PREF_USERID, ""));
        USERNAME = nz(pref.getString(GLOBAL_SESSION.PREF_USERNAME, ""));
        SIGN_TIME = nz(pref.getString(GLOBAL_SESSION.PREF_SIGN_TIME, ""));
        CO = nz(pref.getString(GLOBAL_SESSION.PREF_CO, ""));
        BRANCH = nz(pref.getString(GLOBAL_SESSION.PREF_BRANCH, ""));
        GRV_NO = nz(pref.getString("GRV_NO", ""));
        ICON_CREATED = pref.getBoolean("ICON_CREATED", false);
        CURRENT_LOCALNO = nz(pref.getString("CURRENT_LOCALNO", ""));
        CURRENT_COUNTER_ID = nz(pref.getString("CURRENT_COUNTER_ID", ""));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
