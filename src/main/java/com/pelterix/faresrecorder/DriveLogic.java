/*
 * Pure logic behind DriveManager, with no Android calls so it runs on a plain JVM: PKCE verifier,
 * state and S256 challenge, the Google auth URL and the reverse-client-id redirect, query and form
 * encoding, a small string-aware scanner for the flat JSON answers of the token, userinfo, error
 * and files.list endpoints, the backup file name pattern, and the keep and daily-backup rules.
 */
package com.pelterix.faresrecorder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** منطق درايف الخالص: PKCE ورابط الدخول وقراءة ردود JSON وأسماء النسخ وسياسة الإبقاء. */
public final class DriveLogic {
    private DriveLogic() { }

    private static final SecureRandom RNG = new SecureRandom();
    private static final String GOOGLE_SUFFIX = ".apps.googleusercontent.com";
    private static final String REVERSE_PREFIX = "com.googleusercontent.apps.";
    // The backup name carries its UTC creation time; nothing else in the folder matches it.
    private static final Pattern BACKUP_NAME = Pattern.compile("radar-backup-\\d{8}-\\d{6}\\.frbk");

    /** ملف على درايف كما يرد في قائمة files. */
    public static final class DriveFile {
        public String id = "", name = "", createdTime = "";
        public long size;
    }

    /** محقِّق PKCE عشوائي (32 بايتًا بترميز base64url بلا حشو). */
    public static String newVerifier() { return random(32); }

    /** قيمة state عشوائية تربط العودة بمحاولة الدخول. */
    public static String newState() { return random(16); }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** تحدّي S256: base64url(SHA-256(المحقِّق)). */
    public static String challenge(String verifier) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** رابط شاشة الموافقة عند جوجل. */
    public static String authUrl(String clientId, String state, String challenge) {
        return "https://accounts.google.com/o/oauth2/v2/auth?" + form(
                "response_type", "code",
                "client_id", clientId,
                "redirect_uri", redirectUriForClientId(clientId),
                "scope", "https://www.googleapis.com/auth/drive.file openid email profile",
                "state", state,
                "code_challenge", challenge,
                "code_challenge_method", "S256",
                "access_type", "offline",
                "prompt", "consent");
    }

    /**
     * المخطّط المعكوس للعميلة: X.apps.googleusercontent.com ⇒ com.googleusercontent.apps.X.
     * An id without the Google suffix is taken as the bare X, so the scheme keeps the prefix that
     * DriveManager.isRedirect accepts.
     */
    public static String redirectSchemeForClientId(String cid) {
        String id = cid == null ? "" : cid.trim();
        if (id.endsWith(GOOGLE_SUFFIX)) id = id.substring(0, id.length() - GOOGLE_SUFFIX.length());
        return REVERSE_PREFIX + id;
    }

    /** رابط العودة المسجَّل في الـ manifest. */
    public static String redirectUriForClientId(String cid) {
        return redirectSchemeForClientId(cid) + ":/oauth2redirect";
    }

    /** قيمة معامل من استعلام مرمَّز، أو null إن غاب. */
    public static String queryParam(String encodedQuery, String name) {
        if (encodedQuery == null) return null;
        for (String part : encodedQuery.split("&")) {
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** جسم نموذج: k=v&k=v بقيم مرمَّزة. */
    public static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(enc(kv[i])).append('=').append(enc(kv[i + 1]));
        }
        return sb.toString();
    }

    /** ترميز URL بـ UTF-8 والمسافة %20. */
    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** قيمة نصية لأول مفتاح بهذا الاسم، أو null إن غاب أو لم يكن نصًّا. */
    public static String jsonString(String json, String key) {
        int v = valueAt(json, key);
        if (v < 0 || json.charAt(v) != '"') return null;
        int end = stringEnd(json, v);
        return end < 0 ? null : unescape(json, v + 1, end);
    }

    /** قيمة عددية (أو عدد داخل نص كما في size)، و0 إن غابت. */
    public static long jsonLong(String json, String key) {
        int v = valueAt(json, key);
        if (v < 0) return 0;
        if (json.charAt(v) == '"') v++;
        int e = v;
        if (e < json.length() && json.charAt(e) == '-') e++;
        while (e < json.length() && Character.isDigit(json.charAt(e))) e++;
        try {
            return Long.parseLong(json.substring(v, e));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** قيمة منطقية، و false إن غابت. */
    public static boolean jsonBool(String json, String key) {
        int v = valueAt(json, key);
        return v >= 0 && json.startsWith("true", v);
    }

    /** تهريب نص ليوضع بين علامتي تنصيص في JSON. */
    public static String jsonEsc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.toString();
    }

    /** ملفات رد files.list بترتيبها. */
    public static List<DriveFile> parseFiles(String json) {
        List<DriveFile> out = new ArrayList<>();
        int i = valueAt(json, "files");
        if (i < 0 || json.charAt(i) != '[') return out;
        int arrEnd = blockEnd(json, i);
        for (i++; i < arrEnd; i++) {
            if (json.charAt(i) != '{') continue;
            int end = blockEnd(json, i);
            String obj = json.substring(i, end + 1);
            DriveFile f = new DriveFile();
            f.id = orEmpty(jsonString(obj, "id"));
            f.name = orEmpty(jsonString(obj, "name"));
            f.createdTime = orEmpty(jsonString(obj, "createdTime"));
            f.size = jsonLong(obj, "size");
            out.add(f);
            i = end;
        }
        return out;
    }

    /** هل الاسم اسم نسخة احتياطية من هذا التطبيق؟ */
    public static boolean isBackupName(String name) {
        return name != null && BACKUP_NAME.matcher(name).matches();
    }

    /** اسم ملف النسخة بتوقيت UTC: radar-backup-yyyyMMdd-HHmmss.frbk */
    public static String backupFileName(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "radar-backup-" + f.format(new Date(ms)) + ".frbk";
    }

    /** من قائمة الأحدث أولًا: كل ما بعد أول keep (وkeep لا يقل عن 1). */
    public static List<DriveFile> selectForDeletion(List<DriveFile> files, int keep) {
        int k = Math.min(Math.max(1, keep), files.size());
        return new ArrayList<>(files.subList(k, files.size()));
    }

    /** هل حان النسخ اليومي: لا نسخة سابقة أو مرّت 24 ساعة. */
    public static boolean dailyDue(long lastMs, long nowMs) {
        return lastMs == 0 || nowMs - lastMs >= 24L * 3600_000L;
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    // Index of the value that follows the first string token equal to key and followed by ':'.
    // Strings are skipped whole, so a key-like text inside a value never matches.
    private static int valueAt(String json, String key) {
        if (json == null) return -1;
        for (int i = 0; i < json.length(); i++) {
            if (json.charAt(i) != '"') continue;
            int end = stringEnd(json, i);
            if (end < 0) return -1;
            int j = skipWs(json, end + 1);
            if (j < json.length() && json.charAt(j) == ':' && key.equals(unescape(json, i + 1, end))) {
                j = skipWs(json, j + 1);
                return j < json.length() ? j : -1;
            }
            i = end;
        }
        return -1;
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    // Index of the closing quote of the string opening at i, or -1.
    private static int stringEnd(String s, int i) {
        for (int j = i + 1; j < s.length(); j++) {
            char ch = s.charAt(j);
            if (ch == '\\') j++;
            else if (ch == '"') return j;
        }
        return -1;
    }

    // Index of the bracket closing the [ or { at i (or the last index if unclosed).
    private static int blockEnd(String s, int i) {
        int depth = 0;
        for (int j = i; j < s.length(); j++) {
            char ch = s.charAt(j);
            if (ch == '"') {
                j = stringEnd(s, j);
                if (j < 0) break;
            } else if (ch == '[' || ch == '{') depth++;
            else if ((ch == ']' || ch == '}') && --depth == 0) return j;
        }
        return s.length() - 1;
    }

    private static String unescape(String s, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            char ch = s.charAt(i);
            if (ch != '\\' || i + 1 >= to) { sb.append(ch); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> sb.append(e); // \" \\ \/
            }
        }
        return sb.toString();
    }
}
