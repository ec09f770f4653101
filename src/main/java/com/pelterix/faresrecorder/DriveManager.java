/*
 * Backs up the app's data to Google Drive using plain HttpURLConnection calls. Sign-in is a PKCE
 * authorization-code flow in an external browser, and it spans two calls: beginSignIn saves a
 * verifier, state and client id, then completeSignIn checks the returned redirect Uri against them
 * and exchanges the code. Tokens and the auto-backup password are kept in SharedPreferences as
 * AES/GCM ciphertext under an AndroidKeyStore key, and every Drive call gets its bearer from
 * accessToken, which refreshes it near expiry. createAndUpload writes an encrypted backup, uploads
 * it in 1 MiB resumable chunks into the folder from ensureFolder, records a summary and prunes old
 * copies. maybeAutoBackup and scheduleDaily drive the automatic path, which a shared volatile flag
 * keeps to one upload at a time.
 */
package com.pelterix.faresrecorder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * صلة جوجل درايف: تسجيل دخول OAuth بـ PKCE عبر متصفح خارجي، وتوكنات تُخزَّن مُشفَّرة
 * بمفتاح من AndroidKeyStore، ورفع النسخ الاحتياطية وتنزيلها وحذفها والنسخ التلقائي.
 */
public final class DriveManager {

    /** معرّف العميلة الافتراضي: يُستعمل ما لم يُدخل المستخدم عميلته هو. */
    public static final String DEFAULT_CLIENT_ID =
            "YOUR_CLIENT_ID.apps.googleusercontent.com";

    /** بصمة SHA-1 لتوقيع التطبيق. */
    public static final String SIGNING_SHA1 =
            "YOUR_SIGNING_SHA1";

    /**
     * Every preference key used here lives in this one private preferences file, including the
     * encrypted tokens, the password, the folder id and the auto-backup settings.
     */
    private static final String PREFS = "fares_recorder";
    /**
     * Alias of the AndroidKeyStore key behind protect and reveal. Changing it makes stored
     * drive_tokens_enc and drive_pw_enc undecryptable, so readTokens and autoPassword would return
     * null.
     */
    private static final String KEY_ALIAS = "radar_drive_key";

    // قيم وضع النسخ التلقائي.
    public static final int AUTO_MANUAL = 0;
    /**
     * These values are stored under drive_auto_mode and compared in maybeAutoBackup and
     * scheduleDaily.
     */
    public static final int AUTO_AFTER_RECORDING = 1;
    public static final int AUTO_DAILY = 2;

    /**
     * maybeAutoBackup sets this before it starts the worker thread, and the worker clears it in
     * its finally block. It is volatile so a write made on the worker thread is seen by callers on
     * other threads.
     */
    private static volatile boolean autoBusy; // رفع تلقائي واحد في الوقت

    /**
     * Only static members, so no instances.
     */
    private DriveManager() {}

    /**
     * Each accessor reads from this file on every call and caches nothing in fields.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ------------------------------------------------------------------
     * الإعداد + الاتصال
     * ------------------------------------------------------------------ */

    /** العميلة التي أدخلها المستخدم بنفسه (فارغة إن اعتُمدت الافتراضية). */
    public static String customClientId(Context c) {
        // A stored null is turned into "", so callers can always call isEmpty on the result.
        String v = sp(c).getString("drive_client_id", "");
        return v != null ? v.trim() : "";
    }

    /** العميلة الفعّالة: المُدخَلة أو الافتراضية — هي التي تُفتح بها شاشة الدخول. */
    public static String clientId(Context c) {
        String custom = customClientId(c);
        // With nothing stored, customClientId gives "" and the default id is returned.
        return custom.isEmpty() ? DEFAULT_CLIENT_ID : custom;
    }

    /** هل يعمل المسار بالعميلة الافتراضية بلا إعداد؟ */
    public static boolean usingDefaultClientId(Context c) {
        // True exactly when no custom id is saved, because setClientId never stores an empty
        // value.
        return customClientId(c).isEmpty();
    }

    /**
     * Input is normalized before saving. Null becomes "" and whitespace is trimmed, so "
     * abc.apps.googleusercontent.com " is stored without the spaces.
     */
    public static void setClientId(Context c, String value) {
        String id = value == null ? "" : value.trim();
        // الفارغ أو العميلة الافتراضية نفسها لا يُحفظان: يُحذف المُدخَل فتعود الافتراضية.
        if (id.isEmpty() || DEFAULT_CLIENT_ID.equals(id)) {
            restoreDefaultClientId(c);
            return;
        }
        sp(c).edit().putString("drive_client_id", id).apply();
    }

    /** يُرجع للعميلة الافتراضية. */
    public static void restoreDefaultClientId(Context c) {
        // Removing the key makes customClientId return "", so clientId falls back to
        // DEFAULT_CLIENT_ID.
        sp(c).edit().remove("drive_client_id").apply();
    }

    /** هل الإعداد مكتمل (عميلة أندرويد جاهزة — المُدخَلة أو الافتراضية)؟ */
    public static boolean configured(Context c) {
        // A substring test only. Any effective id that contains this suffix counts as configured,
        // whether it is the custom id or the default.
        return clientId(c).contains(".apps.googleusercontent.com");
    }

    public static boolean connected(Context c) {
        // Checks only that an encrypted token record exists. It neither decrypts it nor checks
        // expiry, so accessToken can still throw while this returns true.
        String rec = sp(c).getString("drive_tokens_enc", "");
        return rec != null && !rec.isEmpty();
    }

    public static String accountEmail(Context c) {
        // Empty until completeSignIn has fetched the profile. signOut clears it.
        String e = sp(c).getString("drive_account_email", "");
        return e != null ? e : "";
    }

    public static String accountName(Context c) {
        String n = sp(c).getString("drive_account_name", "");
        return n != null ? n : "";
    }

    public static int autoMode(Context c) {
        // Defaults to AUTO_MANUAL when nothing has been chosen.
        return sp(c).getInt("drive_auto_mode", AUTO_MANUAL);
    }

    /**
     * The mode is saved first and the alarm is rescheduled straight after, so the alarm always
     * follows the new mode. Any value other than AUTO_DAILY cancels the alarm.
     */
    public static void setAutoMode(Context c, int mode) {
        sp(c).edit().putInt("drive_auto_mode", mode).apply();
        scheduleDaily(c);
    }

    public static int keepCount(Context c) {
        // Defaults to 5. Stored values below 1 are read back as 1, so prune always keeps at least
        // one backup.
        int k = sp(c).getInt("drive_keep", 5);
        return k < 1 ? 1 : k;
    }

    public static void setKeepCount(Context c, int n) {
        // The value is also clamped on write, so 0 or -3 are stored as 1.
        sp(c).edit().putInt("drive_keep", Math.max(1, n)).apply();
    }

    public static String lastDriveBackup(Context c) {
        String v = sp(c).getString("drive_last_backup", "");
        // Returns a fixed Arabic message when nothing has been uploaded yet. Otherwise returns the
        // detailed summary written by createAndUpload.
        return v == null || v.isEmpty() ? "لا نسخة على درايف بعد" : v;
    }

    /* ------------------------------------------------------------------
     * التشفير المحلي (AES/GCM بمفتاح من AndroidKeyStore)
     * ------------------------------------------------------------------ */

    private static SecretKey driveKey() throws Exception {
        // The AndroidKeyStore must be loaded with null before aliases can be queried.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuses the key if it exists. Otherwise it creates a 256-bit AES key for GCM with no
        // padding on first use, and that key never leaves the keystore.
        if (ks.containsAlias(KEY_ALIAS)) return (SecretKey) ks.getKey(KEY_ALIAS, null);
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    private static String protect(String plain) throws Exception {
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates its own. That IV has to be read back and stored
        // next to the ciphertext.
        ci.init(Cipher.ENCRYPT_MODE, driveKey());
        byte[] iv = ci.getIV();
        byte[] data = ci.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Blob layout is the IV followed by the ciphertext with the GCM tag appended. The whole
        // thing is Base64 without line wrapping, so it fits in one preference string.
        byte[] all = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(data, 0, all, iv.length, data.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    private static String reveal(String blob) throws Exception {
        byte[] all = Base64.decode(blob, Base64.NO_WRAP);
        // This must match the layout written by protect: the first 12 bytes are the IV and the tag
        // is 128 bits. A blob shorter than 12 bytes throws here.
        byte[] iv = new byte[12];
        System.arraycopy(all, 0, iv, 0, 12);
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        ci.init(Cipher.DECRYPT_MODE, driveKey(), new GCMParameterSpec(128, iv));
        // doFinal checks the GCM tag. Altered data, or data encrypted under a different key,
        // throws, and callers turn that into null.
        return new String(ci.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    /* ------------------------------------------------------------------
     * كلمة مرور النسخ التلقائي (تُحفظ مُشفَّرة)
     * ------------------------------------------------------------------ */

    public static boolean hasAutoPassword(Context c) {
        // Tests presence only. It does not check that the value still decrypts.
        String v = sp(c).getString("drive_pw_enc", "");
        return v != null && !v.isEmpty();
    }

    public static void storeAutoPassword(Context c, String password) throws Exception {
        // Encrypted before it is stored. If the keystore fails, the exception propagates and
        // nothing is written.
        sp(c).edit().putString("drive_pw_enc", protect(password)).apply();
    }

    public static void clearAutoPassword(Context c) {
        sp(c).edit().remove("drive_pw_enc").apply();
    }

    private static String autoPassword(Context c) {
        // Returns null both when no password is stored and when decryption fails. maybeAutoBackup
        // logs either case as having no saved password.
        try {
            String v = sp(c).getString("drive_pw_enc", "");
            return (v == null || v.isEmpty()) ? null : reveal(v);
        } catch (Exception e) {
            return null;
        }
    }

    /* ------------------------------------------------------------------
     * تسجيل الدخول (OAuth بـ PKCE)
     * ------------------------------------------------------------------ */

    /**
     * يفتح شاشة جوجل في متصفح خارجي، ويحفظ المحقِّق والحالة والعميلة لإكمال الدخول
     * عند عودة الرابط.
     */
    public static void beginSignIn(Activity from) {
        // A fresh verifier and state are made for each attempt, and they overwrite any unfinished
        // earlier attempt.
        String verifier = DriveLogic.newVerifier();
        String state = DriveLogic.newState();
        String cid = clientId(from);
        // Saved before the browser opens, because completion runs later from the redirect. The
        // client id is saved too, so the code exchange uses the same client even if the setting
        // changes in between.
        sp(from).edit().putString("drive_pkce_verifier", verifier)
                .putString("drive_oauth_state", state)
                .putString("drive_oauth_client_id", cid).apply();
        // Only the challenge derived from the verifier goes into the URL. The verifier itself is
        // sent later, in the token exchange.
        String url = DriveLogic.authUrl(cid, state, DriveLogic.challenge(verifier));
        // ACTION_VIEW hands the URL to whichever app handles it, normally the browser.
        from.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** هل الرابط العائد بعد تفويض جوجل يخصّ عملية الدخول هذه؟ */
    public static boolean isRedirect(Context c, Uri uri) {
        // Null Uris and Uris without a scheme never count as a redirect.
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        // The app's own scheme needs the host to be oauth2redirect. The path is not checked.
        if ("com.pelterix.faresrecorder".equals(scheme)) {
            return "oauth2redirect".equals(uri.getHost());
        }
        // Otherwise the scheme must have the reverse-client-id prefix, or equal the scheme derived
        // from the default or the current client id. The path must also be exactly
        // /oauth2redirect, as in "com.googleusercontent.apps.X:/oauth2redirect".
        boolean googleScheme = scheme.startsWith("com.googleusercontent.apps.");
        boolean known = scheme.equals(DriveLogic.redirectSchemeForClientId(DEFAULT_CLIENT_ID))
                || (c != null && scheme.equals(DriveLogic.redirectSchemeForClientId(clientId(c))));
        return (googleScheme || known) && "/oauth2redirect".equals(uri.getPath());
    }

    /**
     * Context-free overload: the current custom client id is not considered.
     */
    public static boolean isRedirect(Uri uri) {
        return isRedirect(null, uri);
    }

    /**
     * Removes all three attempt keys together, so an old state can never match a later redirect.
     */
    private static void clearOauthAttempt(Context c) {
        sp(c).edit().remove("drive_pkce_verifier").remove("drive_oauth_state")
                .remove("drive_oauth_client_id").apply();
    }

    /** يُكمل الدخول بعد عودة الرمز؛ يُرجع بريد الحساب إن أمكن. */
    public static String completeSignIn(Context c, Uri uri) throws Exception {
        // The raw encoded query is parsed by DriveLogic.queryParam for each parameter it needs.
        String qs = uri.getEncodedQuery();
        String deniedReason = DriveLogic.queryParam(qs, "error");
        // An error parameter means Google refused the request. The attempt is cleared and the
        // reason is put into the message.
        if (deniedReason != null) {
            clearOauthAttempt(c);
            throw new Exception("رفضت جوجل تسجيل الدخول (" + deniedReason + "). شاشة الموافقة في "
                    + "وضع الاختبار، فاختر عند إعادة المحاولة حساب الاختبار المضاف إليها نفسه "
                    + "— لا أي حساب آخر مسجل في المتصفح.");
        }
        String code = DriveLogic.queryParam(qs, "code");
        String state = DriveLogic.queryParam(qs, "state");
        // Empty when no attempt is pending, for example after an earlier completion cleared it.
        // The state check below then fails.
        String expected = sp(c).getString("drive_oauth_state", "");
        String verifier = sp(c).getString("drive_pkce_verifier", "");
        // عميلة المحاولة المحفوظة لا الحالية — وإلا فشل التبادل إن تغيّرت العميلة
        // بين بدء الدخول وعودته.
        String cid = sp(c).getString("drive_oauth_client_id", "");
        // Falls back to the current client id only if no attempt client was saved.
        if (cid == null || cid.trim().isEmpty()) cid = clientId(c);
        // The checks for a missing code and a mismatched state leave the saved attempt in place.
        if (code == null || code.isEmpty()) {
            throw new Exception("لم يصل رمز التفويض من جوجل — أعد تسجيل الدخول واختر حساب الاختبار المضاف");
        }
        // The returned state must equal the saved one exactly. A missing saved state always fails.
        if (expected == null || expected.isEmpty() || !expected.equals(state)) {
            throw new Exception("حالة التفويض غير مطابقة — أعد تسجيل الدخول واختر حساب الاختبار المضاف");
        }
        // The redirect_uri is derived from the same saved client id the attempt used, and the
        // verifier proves the request came from this attempt.
        String form = DriveLogic.form("grant_type", "authorization_code", "code", code,
                "client_id", cid,
                "redirect_uri", DriveLogic.redirectUriForClientId(cid),
                "code_verifier", verifier);
        try {
            // keepRefresh is null because a first exchange has no older refresh token to keep. If
            // the token endpoint returns an error, postForm throws and the catch below handles it.
            saveTokens(c, postForm("https://oauth2.googleapis.com/token", form), null);
        } catch (Exception e) {
            clearOauthAttempt(c); // محاولة جديدة بدل إعادة استخدام محاولة مرفوضة
            throw new Exception("رفضت جوجل إكمال تسجيل الدخول: " + e.getMessage()
                    + " — تأكد أنك اخترت حساب الاختبار المضاف إلى شاشة الموافقة، "
                    + "ثم أعد المحاولة.");
        }
        // Cleared only after tokens are saved, so the same redirect cannot be exchanged again.
        clearOauthAttempt(c);
        try { // البريد والاسم للعرض فقط — فشلهما لا يكسر الاتصال
            // accessToken here decrypts the record that was just saved, so no refresh happens.
            String me = getJson("https://openidconnect.googleapis.com/v1/userinfo", accessToken(c));
            String email = DriveLogic.jsonString(me, "email");
            String name = DriveLogic.jsonString(me, "name");
            // A missing email or name is stored as "", which overwrites the previous value. Only
            // an exception leaves the old values in place.
            sp(c).edit().putString("drive_account_email", email == null ? "" : email)
                    .putString("drive_account_name", name != null ? name : "").apply();
        } catch (Exception ignored) {
            // accountEmail السابق يبقى (أو يُعرض الاسم العام)
        }
        String shown = accountEmail(c);
        // Falls back to a generic label when no email is known.
        return shown.isEmpty() ? "حساب جوجل" : shown;
    }

    /** قطع الاتصال: إبطال عند جوجل ومسح كل أثر محلي. */
    public static void signOut(Context c) {
        try {
            String[] t = readTokens(c);
            // Prefers the refresh token for revocation and falls back to the access token when
            // there is no refresh token.
            String tok = t != null && !t[1].isEmpty() ? t[1] : (t != null ? t[0] : "");
            if (tok != null && !tok.isEmpty()) {
                postForm("https://oauth2.googleapis.com/revoke", DriveLogic.form("token", tok));
            }
        } catch (Exception ignored) {
            // الفشل لا يمنع مسح التوكن المحلي
        }
        // Local state is removed even if revocation failed. The cached folder id goes too, so the
        // next account looks up its own folder. The auto-backup password and mode are kept.
        sp(c).edit().remove("drive_tokens_enc").remove("drive_account_email")
                .remove("drive_account_name").remove("drive_folder_id").apply();
    }

    /* ------------------------------------------------------------------
     * التوكنات (مُشفَّرة) + تجديدها
     * ------------------------------------------------------------------ */

    private static void saveTokens(Context c, String json, String keepRefresh) throws Exception {
        // A refresh response may omit refresh_token, in which case keepRefresh (the old one) is
        // carried over.
        String access = DriveLogic.jsonString(json, "access_token");
        String refresh = DriveLogic.jsonString(json, "refresh_token");
        if (refresh == null || refresh.isEmpty()) refresh = keepRefresh;
        // When expires_in is missing or not positive, 3600 seconds is assumed. For example,
        // expires_in 3599 saved at time T gives an expiry of T + 3,599,000 ms.
        long expIn = DriveLogic.jsonLong(json, "expires_in");
        // No access token means the exchange failed. Google's error_description is used as the
        // message when present.
        if (access == null || access.isEmpty()) {
            String err = DriveLogic.jsonString(json, "error_description");
            throw new Exception(err != null ? err : "لم تصل توكنات من جوجل");
        }
        // The record is a small JSON object with escaped strings and an absolute expiry in epoch
        // milliseconds, and it is encrypted as a whole.
        String rec = "{\"access\":\"" + DriveLogic.jsonEsc(access)
                + "\",\"refresh\":\"" + DriveLogic.jsonEsc(refresh == null ? "" : refresh)
                + "\",\"expiry\":" + (System.currentTimeMillis()
                        + (expIn > 0 ? expIn : 3600) * 1000L) + "}";
        sp(c).edit().putString("drive_tokens_enc", protect(rec)).apply();
    }

    /** كل نداء يقرأ من هنا — لا تخزين مؤقت يتعفّن مع تدوير التوكن. */
    private static String[] readTokens(Context c) {
        try {
            String blob = sp(c).getString("drive_tokens_enc", "");
            if (blob == null || blob.isEmpty()) return null;
            String rec = reveal(blob);
            String access = DriveLogic.jsonString(rec, "access");
            String refresh = DriveLogic.jsonString(rec, "refresh");
            return new String[]{access != null ? access : "",
                    refresh != null ? refresh : "",
                    String.valueOf(DriveLogic.jsonLong(rec, "expiry"))};
        } catch (Exception e) {
            return null;
        }
    }

    /** توكن وصول صالح — يجدد تلقائيًا قبل الانتهاء بدقيقة. */
    public static String accessToken(Context c) throws Exception {
        // A null result, meaning no record or an undecryptable one, is reported as not connected.
        String[] t = readTokens(c);
        if (t == null) throw new Exception("غير متصل بجوجل درايف");
        long expiry = Long.parseLong(t[2]);
        // The stored token is reused while it is non-empty and more than 60 s from expiry. With
        // expiry 10:00:00 it is returned until 09:59:00; after that a refresh happens.
        if (!t[0].isEmpty() && System.currentTimeMillis() < expiry - 60_000L) return t[0];
        // Without a refresh token, a new sign-in is the only way forward.
        if (t[1].isEmpty()) throw new Exception("انتهت جلسة جوجل — سجّل الدخول من جديد");
        // Uses the current clientId(c) and passes the old refresh token as keepRefresh. postForm
        // throws on any non-2xx reply, which leaves the old record untouched.
        saveTokens(c, postForm("https://oauth2.googleapis.com/token", DriveLogic.form(
                "grant_type", "refresh_token", "refresh_token", t[1],
                "client_id", clientId(c))), t[1]);
        // Reads back from storage so the token returned is exactly the one that was persisted.
        t = readTokens(c);
        if (t == null || t[0].isEmpty()) throw new Exception("تعذر تجديد جلسة جوجل");
        return t[0];
    }

    /* ------------------------------------------------------------------
     * HTTP — HttpURLConnection بلا أي مكتبة شبكة
     * ------------------------------------------------------------------ */

    private static HttpURLConnection open(String url, String method, String bearer) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        // 20 s to connect and 60 s per read.
        con.setConnectTimeout(20_000);
        con.setReadTimeout(60_000);
        // Redirects are not followed, so 3xx replies such as the 308 from a resumable upload reach
        // the caller.
        con.setInstanceFollowRedirects(false);
        // With a null bearer no Authorization header is sent. The token endpoint, revoke and the
        // upload session PUTs use null.
        if (bearer != null) con.setRequestProperty("Authorization", "Bearer " + bearer);
        return con;
    }

    private static String readBody(HttpURLConnection con) throws Exception {
        int code = con.getResponseCode();
        // Uses the normal stream for 2xx and 3xx replies and the error stream otherwise. If no
        // error stream exists, the body is "".
        InputStream in = code >= 200 && code < 400 ? con.getInputStream() : con.getErrorStream();
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String postForm(String url, String form) throws Exception {
        HttpURLConnection con = open(url, "POST", null);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] body = form.getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the exact byte count rather than chunked encoding. The
        // length is that of the UTF-8 bytes, not of the string.
        con.setFixedLengthStreamingMode(body.length);
        OutputStream os = con.getOutputStream();
        os.write(body);
        os.close();
        String resp = readBody(con);
        int code = con.getResponseCode();
        // For non-2xx replies the message comes from error_description, then error, and otherwise
        // from a generic text with the status code.
        if (code < 200 || code >= 300) {
            String err = DriveLogic.jsonString(resp, "error_description");
            if (err == null) err = DriveLogic.jsonString(resp, "error");
            throw new Exception(err != null ? err : "رد جوجل غير متوقع (" + code + ")");
        }
        return resp;
    }

    private static String getJson(String url, String bearer) throws Exception {
        HttpURLConnection con = open(url, "GET", bearer);
        String resp = readBody(con);
        int code = con.getResponseCode();
        // Non-2xx replies become an exception whose message comes from driveError.
        if (code < 200 || code >= 300) throw new Exception(driveError(resp, code));
        return resp;
    }

    private static String driveError(String resp, int code) {
        // Takes the first message field the JSON lookup finds in the body. Without one, it falls
        // back to a generic text with the code.
        String m = DriveLogic.jsonString(resp, "message");
        return m != null ? m : "رد Google Drive غير متوقع (" + code + ")";
    }

    /* ------------------------------------------------------------------
     * مجلّد النسخ على درايف
     * ------------------------------------------------------------------ */

    public static String ensureFolder(Context c) throws Exception {
        // The token is fetched first, so a missing session fails before any lookup.
        String tok = accessToken(c);
        String cached = sp(c).getString("drive_folder_id", "");
        // The cached id is checked with a metadata GET. A successful reply returns it unless the
        // folder is in the trash; that, and any failure (not found, network), falls through to
        // search-or-create.
        if (cached != null && !cached.isEmpty()) {
            try {
                String meta = getJson("https://www.googleapis.com/drive/v3/files/"
                        + DriveLogic.enc(cached) + "?fields=id,trashed", tok);
                if (!DriveLogic.jsonBool(meta, "trashed")) return cached;
            } catch (Exception ignored) {
                // المجلّد حُذف أو اختفى: نعيد البحث/الإنشاء تحت
            }
        }
        // Searches by exact folder name and folder MIME type, excluding trashed items.
        String q = "name='رادار المكالمات — النسخ الاحتياطية' and mimeType='"
                + "application/vnd.google-apps.folder" + "' and trashed=false";
        List<DriveLogic.DriveFile> listed = DriveLogic.parseFiles(getJson(
                "https://www.googleapis.com/drive/v3/files?q="
                + DriveLogic.enc(q) + "&fields=" + DriveLogic.enc("files(id,name)")
                + "&spaces=drive&pageSize=10", tok));
        String id;
        if (!listed.isEmpty()) {
            // If several folders match, the first returned is used.
            id = listed.get(0).id;
        } else {
            String meta = "{\"name\":\"" + DriveLogic.jsonEsc("رادار المكالمات — النسخ الاحتياطية")
                    + "\",\"mimeType\":\"" + "application/vnd.google-apps.folder" + "\"}";
            // Otherwise the folder is created with a metadata-only POST. The reply asks for just
            // the id.
            HttpURLConnection con = open("https://www.googleapis.com/drive/v3/files?fields=id", "POST", tok);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] body = meta.getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();
            String resp = readBody(con);
            if (con.getResponseCode() < 200 || con.getResponseCode() >= 300) {
                throw new Exception(driveError(resp, con.getResponseCode()));
            }
            id = DriveLogic.jsonString(resp, "id");
            if (id == null || id.isEmpty()) throw new Exception("تعذر إنشاء مجلد النسخ على درايف");
        }
        // The found or created id is cached for later calls. signOut removes it.
        sp(c).edit().putString("drive_folder_id", id).apply();
        return id;
    }

    /* ------------------------------------------------------------------
     * الرفع بدفعات استئنافية (دفعات من 1 ميغابايت)
     * ------------------------------------------------------------------ */

    public interface Progress {
        /**
         * Called with bytes done so far and the total. cancelled() is polled before each upload
         * chunk and after each download read.
         */
        void onProgress(long done, long total);

        boolean cancelled();
    }

    /**
     * رفع ملف محلي كملف جديد في مجلّد النسخ على درايف؛ يُرجع معرّف الملف المرفوع.
     */
    public static String uploadResumable(Context c, File file, String fileName, Progress prog)
            throws Exception {
        String tok = accessToken(c);
        // ensureFolder may itself call accessToken and the Drive API again.
        String folder = ensureFolder(c);
        long total = file.length();
        // File metadata: the given name, the backup folder as parent, and a binary MIME type.
        String meta = "{\"name\":\"" + DriveLogic.jsonEsc(fileName)
                + "\",\"parents\":[\"" + DriveLogic.jsonEsc(folder)
                + "\"],\"mimeType\":\"application/octet-stream\"}";
        // First request only opens a resumable session. Its headers declare the content type and
        // total size of the upload that follows.
        HttpURLConnection con = open("https://www.googleapis.com/upload/drive/v3/files"
                + "?uploadType=resumable&fields=id,name,size", "POST", tok);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        con.setRequestProperty("X-Upload-Content-Type", "application/octet-stream");
        con.setRequestProperty("X-Upload-Content-Length", String.valueOf(total));
        byte[] metaBytes = meta.getBytes(StandardCharsets.UTF_8);
        con.setFixedLengthStreamingMode(metaBytes.length);
        OutputStream os = con.getOutputStream();
        os.write(metaBytes);
        os.close();
        String initResp = readBody(con);
        int initCode = con.getResponseCode();
        if (initCode < 200 || initCode >= 300) throw new Exception(driveError(initResp, initCode));
        // Google returns the session URI in Location. The chunk PUTs go there without a bearer.
        String session = con.getHeaderField("Location");
        if (session == null || session.isEmpty()) throw new Exception("لم تبدأ جلسة الرفع على درايف");

        // One 1 MiB buffer is reused for every chunk.
        byte[] buf = new byte[1048576];
        long offset = 0;
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            while (offset < total) {
                if (prog != null && prog.cancelled()) throw new Exception("أُلغي الرفع");
                // For a 2,500,000-byte file, the chunks are 1,048,576, 1,048,576 and 402,848
                // bytes. Their Content-Range values are 0-1048575/2500000, 1048576-2097151/2500000
                // and 2097152-2499999/2500000.
                int len = (int) Math.min(1048576L, total - offset);
                // Seeks each time because offset may come from the server's Range header rather
                // than from the previous chunk's end.
                raf.seek(offset);
                raf.readFully(buf, 0, len);
                HttpURLConnection u = open(session, "PUT", null);
                u.setDoOutput(true);
                u.setRequestProperty("Content-Length", String.valueOf(len));
                u.setRequestProperty("Content-Range", "bytes " + offset + "-"
                        + (offset + len - 1) + "/" + total);
                u.setFixedLengthStreamingMode(len);
                OutputStream up = u.getOutputStream();
                up.write(buf, 0, len);
                up.close();
                int code = u.getResponseCode();
                // 308 means the upload is incomplete. Range reports the last byte held, so
                // "bytes=0-1048575" sets next to 1048576. A missing or unparsable Range falls back
                // to offset + len.
                if (code == 308) { // لم تكتمل بعد: واصل من حيث وصلت الدفعة
                    long next = offset + len;
                    String range = u.getHeaderField("Range"); // "bytes=0-NNN"
                    if (range != null && range.contains("-")) {
                        try {
                            next = Long.parseLong(range.substring(range.indexOf('-') + 1).trim()) + 1;
                        } catch (Exception ignored) {
                        }
                    }
                    offset = next;
                    if (prog != null) prog.onProgress(offset, total);
                    continue;
                }
                // The final chunk gets a 2xx reply whose JSON carries the new file's id. Any other
                // status is an error.
                if (code < 200 || code >= 300) throw new Exception(driveError(readBody(u), code));
                String id = DriveLogic.jsonString(readBody(u), "id");
                if (prog != null) prog.onProgress(total, total);
                return id == null ? "" : id;
            }
            // Reached when the loop ends without a final reply, which includes an empty file that
            // never enters the loop.
            throw new Exception("انقطع الرفع قبل اكتماله");
        } finally {
            // The file handle is closed on every path, including cancellation and errors.
            raf.close();
        }
    }

    /* ------------------------------------------------------------------
     * إدارة النسخ على درايف
     * ------------------------------------------------------------------ */

    public static List<DriveLogic.DriveFile> listBackups(Context c) throws Exception {
        String tok = accessToken(c);
        String folder = ensureFolder(c);
        // Lists every non-trashed child of the backup folder.
        String q = "'" + folder + "' in parents and trashed=false";
        // Newest first. Only the first page of up to 100 entries is read.
        List<DriveLogic.DriveFile> all = DriveLogic.parseFiles(getJson(
                "https://www.googleapis.com/drive/v3/files?q="
                + DriveLogic.enc(q) + "&orderBy=" + DriveLogic.enc("createdTime desc")
                + "&fields=" + DriveLogic.enc("files(id,name,size,createdTime,modifiedTime)")
                + "&spaces=drive&pageSize=100", tok));
        List<DriveLogic.DriveFile> backups = new ArrayList<>();
        // Only names accepted by isBackupName are returned, so other files in the folder are never
        // pruned.
        for (DriveLogic.DriveFile f : all) if (DriveLogic.isBackupName(f.name)) backups.add(f);
        return backups;
    }

    public static void download(Context c, DriveLogic.DriveFile f, File dest, Progress prog)
            throws Exception {
        String tok = accessToken(c);
        // alt=media returns the file content rather than its metadata.
        HttpURLConnection con = open("https://www.googleapis.com/drive/v3/files/"
                + DriveLogic.enc(f.id) + "?alt=media", "GET", tok);
        int code = con.getResponseCode();
        // The status is checked before dest is opened, so a failed request does not create or
        // truncate the local file.
        if (code < 200 || code >= 300) throw new Exception(driveError(readBody(con), code));
        InputStream in = con.getInputStream();
        FileOutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[65536];
            long done = 0;
            int r;
            // The progress total is f.size from the listing, not a Content-Length header.
            while ((r = in.read(buf)) > 0) {
                if (prog != null && prog.cancelled()) throw new Exception("أُلغي التنزيل");
                out.write(buf, 0, r);
                done += r;
                if (prog != null) prog.onProgress(done, f.size);
            }
            out.flush();
        } finally {
            // Both streams are closed on every path. After cancellation or a read error, dest is
            // left partly written.
            in.close();
            out.close();
        }
    }

    public static void delete(Context c, String fileId) throws Exception {
        String tok = accessToken(c);
        // Any 2xx reply counts as success.
        HttpURLConnection con = open("https://www.googleapis.com/drive/v3/files/" + DriveLogic.enc(fileId),
                "DELETE", tok);
        int code = con.getResponseCode();
        if (code < 200 || code >= 300) throw new Exception(driveError(readBody(con), code));
    }

    /** يطبّق سياسة الإبقاء — يُرجع عدد المحذوف. */
    public static int prune(Context c) throws Exception {
        // Given the newest-first list and the keep count, DriveLogic picks the files to remove. A
        // failing delete throws and stops the rest.
        List<DriveLogic.DriveFile> del = DriveLogic.selectForDeletion(
                listBackups(c), keepCount(c));
        for (DriveLogic.DriveFile f : del) delete(c, f.id);
        return del.size();
    }

    /* ------------------------------------------------------------------
     * نسخة كاملة إلى درايف (الزر اليدوي + التلقائي)
     * ------------------------------------------------------------------ */

    /**
     * ينشئ نسخة مشفَّرة محليًا ثم يرفعها، ويسجّل الحالة في ذاكرة آخر نسخة ثم يطبّق
     * الإبقاء. يُرجع اسم الملف المرفوع.
     */
    public static String createAndUpload(Context c, Db db, char[] password, Progress prog)
            throws Exception {
        // The name comes from the current time, and the same name is used for the cache file and
        // the Drive file.
        String name = DriveLogic.backupFileName(System.currentTimeMillis());
        File tmp = new File(c.getCacheDir(), name);
        try {
            int count;
            // The stream is closed before upload so every byte is on disk. count is the number of
            // recordings backupCreate reports.
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                count = Crypto.backupCreate(c, db, out, password);
            } finally {
                out.close();
            }
            // A cancellation between writing and uploading is honoured here. uploadResumable
            // checks again per chunk.
            if (prog != null && prog.cancelled()) throw new Exception("أُلغي الرفع");
            uploadResumable(c, tmp, name, prog);
            // Locale.US keeps digits ASCII whatever the device language.
            String now = new SimpleDateFormat("d/M/yyyy HH:mm", Locale.US).format(new Date());
            // للعرض مفصّلة؛ وملخّص موحّد في ذاكرة النسخ العامة.
            sp(c).edit()
                    .putString("drive_last_backup", now + " · " + count + " تسجيلًا · " + name)
                    .putString("last_backup", now + " · " + count + " تسجيلًا")
                    .putLong("drive_last_auto_ms", System.currentTimeMillis())
                    .apply();
            // Pruning runs only after the summary is recorded, and its failure is ignored.
            try {
                prune(c);
            } catch (Exception ignored) {
                // فشل الإبقاء لا يُلغي نسخة رُفعت للتو
            }
            return name;
        } finally {
            // The temporary backup is deleted on every path, including failures and cancellation.
            tmp.delete();
        }
    }

    /* ------------------------------------------------------------------
     * النسخ التلقائي: يومي بمنبّه + إطلاق بعد التسجيل
     * ------------------------------------------------------------------ */

    public static void scheduleDaily(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The same request code 77 and the same receiver intent yield a matching
            // PendingIntent, so the existing alarm is updated or cancelled rather than duplicated.
            PendingIntent pi = PendingIntent.getBroadcast(c, 77,
                    new Intent(c, DriveAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (am == null) return;
            // First fire 24 h from now, then roughly daily. Each call restarts that 24 h
            // countdown.
            if (autoMode(c) == AUTO_DAILY) {
                // inexact عمدًا: لا لحظة بعينها — بلا إذن منبّه دقيق.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 24L * 3600_000L,
                        24L * 3600_000L, pi);
            } else {
                // Any mode other than daily removes the alarm. Every exception in scheduling is
                // swallowed.
                am.cancel(pi);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * يطلق نسخة تلقائية في الخلفية حسب الوضع والمُطلِق، بشرط الاتصال وكلمة مرور محفوظة؛
     * النتيجة تُسجَّل في سجلّ المحاولات.
     */
    public static void maybeAutoBackup(Context c, String trigger) {
        // The application context keeps the worker thread from holding an Activity.
        Context app = c.getApplicationContext();
        int mode = autoMode(app);
        // Manual mode never uploads. After-recording mode uploads only when the trigger is
        // "recording".
        if (mode == AUTO_MANUAL) return;
        if (mode == AUTO_AFTER_RECORDING && !"recording".equals(trigger)) return;
        // In daily mode, any trigger other than "recording" goes ahead, while "recording" does so
        // only when dailyDue says a day has passed since the last upload.
        if (mode == AUTO_DAILY && "recording".equals(trigger)
                && !DriveLogic.dailyDue(sp(app).getLong("drive_last_auto_ms", 0), System.currentTimeMillis()))
            return; // إيقاف التسجيل لا يتجاوز «مرة يومية»
        // Skips when an upload is already running. The flag is cleared in the worker's finally
        // block.
        if (autoBusy) return;
        autoBusy = true;
        new Thread(() -> {
            try {
                // With no stored tokens it returns quietly, and finally still clears the flag.
                if (!connected(app)) return;
                String pw = autoPassword(app);
                if (pw == null) {
                    new Prefs(app).logAttempt("نسخ درايف التلقائي متوقف: لا كلمة مرور محفوظة");
                    return;
                }
                // Runs without progress reporting. Any failure, including sign-in or network
                // errors, ends in the catch and is logged.
                String name = createAndUpload(app, new Db(app), pw.toCharArray(), null);
                new Prefs(app).logAttempt("نُسخ تلقائيًا إلى درايف: " + name);
            } catch (Exception e) {
                new Prefs(app).logAttempt("تعذر نسخ درايف التلقائي: " + e.getMessage());
            } finally {
                // Cleared on every exit path, so a failed upload never blocks later ones.
                autoBusy = false;
            }
        }).start();
    }
}
