/*
 * The app's settings in the fares_recorder preferences file that DriveManager also uses: the
 * recording rules that CallService reads and the main screen sets, the vault PIN, and a bounded,
 * time-stamped log of recording and backup attempts, newest first.
 */
package com.pelterix.faresrecorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** إعدادات التطبيق وقواعد التسجيل وسجلّ المحاولات. */
public final class Prefs {

    // مفاتيح القواعد والخزنة.
    public static final String AUTO = "rule_auto";
    public static final String INCOMING = "rule_incoming";
    public static final String OUTGOING = "rule_outgoing";
    public static final String BLACKLIST = "rule_blacklist";
    public static final String WHITELIST = "rule_whitelist";
    public static final String USE_WHITELIST = "rule_use_whitelist";
    public static final String DELETE_SHORT = "rule_delete_short";
    public static final String PIN_HASH = "vault_pin_hash";
    public static final String PIN_SALT = "vault_pin_salt";

    /** Entries kept in the attempt log; older ones drop off the end. */
    private static final int LOG_MAX = 100;

    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getSharedPreferences("fares_recorder", Context.MODE_PRIVATE);
    }

    public boolean autoEnabled()   { return sp.getBoolean(AUTO, true); }
    public boolean allowIncoming() { return sp.getBoolean(INCOMING, true); }
    public boolean allowOutgoing() { return sp.getBoolean(OUTGOING, true); }
    public boolean useWhitelist()  { return sp.getBoolean(USE_WHITELIST, false); }
    public boolean deleteShort()   { return sp.getBoolean(DELETE_SHORT, false); }
    public String blacklist()      { return sp.getString(BLACKLIST, ""); }
    public String whitelist()      { return sp.getString(WHITELIST, ""); }
    public String get(String key)  { return sp.getString(key, ""); }

    public void put(String key, boolean v) { sp.edit().putBoolean(key, v).apply(); }
    public void put(String key, String v)  { sp.edit().putString(key, v).apply(); }

    /** يضيف سطرًا مؤرَّخًا إلى أعلى سجلّ المحاولات. */
    public void logAttempt(String msg) {
        synchronized (Prefs.class) {
            String line = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.US).format(new Date())
                    + " — " + msg;
            String[] old = attempts().split("\n", LOG_MAX);
            StringBuilder b = new StringBuilder(line);
            for (int i = 0; i < old.length && i < LOG_MAX - 1; i++) {
                if (!old[i].isEmpty()) b.append('\n').append(old[i]);
            }
            sp.edit().putString("attempt_log", b.toString()).commit();
        }
    }

    /** سجلّ المحاولات، الأحدث أولًا، سطر لكل محاولة. */
    public String attempts() { return sp.getString("attempt_log", ""); }
}
