/*
 * Checks for, downloads and vets a newer build of the app over HTTPS. fetch opens the descriptor
 * URL through openHttps, reads at most 262144 characters and hands the text to parse, whose
 * hand-written key lookups fill an Info or yield null. download takes that Info, streams apkUrl
 * into a .part sidecar through openHttpsWithRange, resuming with a Range header, and renames it
 * onto the target once the published size is met. validate takes the file's hash (as sha256
 * computes it) and the archive's package and versionCode, and returns null when every check passes
 * or a reason string otherwise. No state is kept between calls; everything travels through Info
 * and File arguments.
 */
package com.pelterix.faresrecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Lightweight self-update. Fetches a small version.json; if a newer versionCode is published it
 * downloads that APK and verifies it (size/SHA + package + versionCode). Everything here is a
 * pure static function that doesn't touch the Android UI.
 */
public final class UpdateManager {

    /** Public endpoint of the version descriptor. */
    public static final String VERSION_URL = "https://updates.example/version.json";

    /** Fixed local filename for the downloaded update APK. */
    public static final String UPDATE_FILE_NAME = "Radar-Calls-update.apk";

    /** Remote version descriptor (parsed from version.json). */
    public static final class Info {
        /**
         * versionCode stays 0 when the key is missing or unparseable, which parse treats as
         * invalid; a sizeBytes of 0 means no size was published, and validate, alreadyComplete and
         * download then skip their size checks.
         */
        public long versionCode;
        public String versionName = "";
        public String apkUrl = "";
        public long sizeBytes;
        /** Hex SHA-256 of the APK; empty when not published. */
        public String sha256 = "";
        public String notesAr = "";
    }

    private UpdateManager() {}

    /** True when the remote build is strictly newer than the installed one. Never returns true
     *  for the same or an older version. */
    public static boolean isNewer(long remoteVersionCode, long currentVersionCode) {
        return remoteVersionCode > currentVersionCode;
    }

    /** True only for https:// URLs (case-insensitive); cleartext is rejected. */
    public static boolean isHttps(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Parses version.json: {"versionCode":5,"versionName":"1.0.4","apkUrl":"...",
     * "sizeBytes":...,"sha256":"...","notesAr":"..."}. Returns null when the descriptor is
     * missing/invalid. Minimal string extraction (no JSON lib).
     */
    public static Info parse(String json) {
        if (json == null) return null;
        Info i = new Info();
        // Each field is looked up on its own by key, so the order of keys in the text does not
        // matter, and a missing key yields 0 or an empty string instead of failing.
        i.versionCode = longField(json, "versionCode");
        i.versionName = stringField(json, "versionName");
        i.apkUrl = stringField(json, "apkUrl");
        i.sizeBytes = longField(json, "sizeBytes");
        i.sha256 = stringField(json, "sha256");
        i.notesAr = stringField(json, "notesAr");
        // Only versionCode and apkUrl are mandatory: a versionCode of 0 or an absent apkUrl
        // returns null, while a missing sizeBytes or sha256 just leaves them unpublished.
        if (i.versionCode <= 0 || i.apkUrl.isEmpty()) return null;
        return i;
    }

    /** Position just after the ':' following the quoted key, or -1 when absent. */
    private static int keyPos(String json, String key) {
        // Matches the first occurrence of the quoted key anywhere in the text, without tracking
        // nesting or whether it sits inside a value.
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return -1;
        // The search starts past the closing quote: k + key.length() + 2 skips both quotes and the
        // key, e.g. key "apkUrl" found at k=1 is searched from 9.
        int colon = json.indexOf(':', k + key.length() + 2);
        return colon < 0 ? -1 : colon + 1;
    }

    /**
     * Reads an optional minus sign and a run of decimal digits after the colon; e.g. "sizeBytes":
     * 12345, gives 12345, while a quoted number, a lone "-" or a value beyond the range of long
     * all come back as 0.
     */
    private static long longField(String json, String key) {
        int start = keyPos(json, key);
        if (start < 0) return 0L;
        int i = start;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        int s = i;
        if (i < json.length() && json.charAt(i) == '-') i++;
        while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
        // No sign and no digits, such as a string or null value, gives 0 without calling
        // parseLong.
        if (i == s) return 0L;
        try {
            return Long.parseLong(json.substring(s, i));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String stringField(String json, String key) {
        int start = keyPos(json, key);
        if (start < 0) return "";
        int i = start;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return "";
        StringBuilder b = new StringBuilder();
        int j = i + 1;
        while (j < json.length()) {
            char c = json.charAt(j);
            if (c == '"') break;
            // The j + 1 bound means a backslash as the very last character is copied as is.
            if (c == '\\' && j + 1 < json.length()) {
                char n = json.charAt(j + 1);
                switch (n) {
                    case 'n': b.append('\n'); j++; break;
                    case 't': b.append('\t'); j++; break;
                    case 'r': j++; break;
                    case 'u':
                        // four hex digits follow the 'u'
                        if (j + 5 < json.length()) {
                            try {
                                b.append((char) Integer.parseInt(json.substring(j + 2, j + 6), 16));
                                // On success j moves five here and one more at the loop end,
                                // stepping past the backslash, the u and all four digits.
                                j += 5;
                                break;
                            } catch (NumberFormatException ignored) {
                                // If the digits do not parse, a literal u is kept and the digits
                                // are then copied as ordinary characters; with fewer than four
                                // characters left, the escape is dropped entirely.
                                b.append('u');
                            }
                        }
                        j++;
                        break;
                    default: b.append(n); j++; break;
                }
            } else {
                b.append(c);
            }
            j++;
        }
        return b.toString().trim();
    }

    /**
     * Verifies a fully-downloaded candidate. Returns null when accepted; otherwise an Arabic
     * reason string. Every check must pass:
     *  - remote descriptor itself is sane (https + newer versionCode),
     *  - downloaded file size matches the published size,
     *  - SHA-256 matches the published integrity hash (when one is published),
     *  - the archive is the *same package* and a *newer versionCode* than installed.
     */
    public static String validate(Info info, long currentVersionCode,
                                  String ownPackage, String archivePackage,
                                  long archiveVersionCode, long fileSizeBytes, String fileSha256) {
        // Checks run in a fixed order and the first failure picks the reason, so descriptor
        // problems such as a non-https URL are reported before anything about the file.
        if (info == null) return "بيانات التحديث غير صالحة";
        if (!isHttps(info.apkUrl)) return "رابط التحديث ليس HTTPS آمنًا";
        if (!isNewer(info.versionCode, currentVersionCode)) return "الإصدار ليس أحدث من الحالي";
        // A published size of 0 skips this check; e.g. sizeBytes 5000 with a 4999-byte file fails
        // here.
        if (info.sizeBytes > 0 && fileSizeBytes != info.sizeBytes) return "حجم الملف غير مكتمل";
        // The hash comparison ignores case, so the lowercase hex from sha256 matches an uppercase
        // published hash; a null fileSha256, as sha256 returns on I/O error, fails whenever a hash
        // is published.
        if (info.sha256 != null && !info.sha256.isEmpty()) {
            if (fileSha256 == null || !info.sha256.equalsIgnoreCase(fileSha256)) {
                return "بصمة الملف لا تطابق المصدر الرسمي";
            }
        }
        if (archivePackage == null || !archivePackage.equals(ownPackage)) {
            return "الملف ليس تطبيق رادار المكالمات";
        }
        // Checked separately from info.versionCode because the descriptor and the archive itself
        // can disagree.
        if (archiveVersionCode <= currentVersionCode) return "إصدار الملف ليس أحدث من الحالي";
        return null;
    }

    /** Streams the file through SHA-256. Returns null on any I/O error. */
    public static String sha256(File f) {
        // Reads in 64 KiB blocks and formats each digest byte as two lowercase hex digits, giving
        // 64 characters; any exception, including a missing file, yields null.
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Resume-check: true when the file already matches the published size/hash. Without a
     *  published hash, only a published size can confirm completeness. */
    public static boolean alreadyComplete(Info info, File f) {
        if (info == null || f == null || !f.isFile()) return false;
        if (info.sizeBytes > 0 && f.length() != info.sizeBytes) return false;
        if (info.sha256 != null && !info.sha256.isEmpty()) {
            String h = sha256(f);
            return h != null && info.sha256.equalsIgnoreCase(h);
        }
        // With no hash, completeness rests on size alone: a matching published size returns true,
        // while sizeBytes 0 returns false, so download fetches again in that case.
        return info.sizeBytes > 0;
    }

    /**
     * GET with manual redirect following (at most 4 hops); every hop must stay on https.
     */
    private static HttpURLConnection openHttps(String url) throws IOException {
        for (int hops = 0; hops < 4; hops++) {
            if (!isHttps(url)) throw new IOException("non-https");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            // Automatic redirects are off so each Location can be checked in this loop instead of
            // being followed by the connection itself.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "RadarCalls-Update");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("redirect");
                // Resolving against the current URL lets a relative Location such as /v2/app.apk
                // keep the scheme and host of the previous hop.
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // Only 200 and 206 return an open connection, which the caller must disconnect; any
            // other status disconnects here and throws.
            if (code == 200 || code == 206) return c;
            c.disconnect();
            throw new IOException("http " + code);
        }
        throw new IOException("redirects");
    }

    /** Fetches version.json (bounded read, https-only across redirects). Returns null on
     *  any error so the check silently no-ops when offline. Blocking — call off the main. */
    public static Info fetch() {
        HttpURLConnection c = null;
        try {
            c = openHttps(VERSION_URL);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                    // an oversized descriptor is rejected
                    if (sb.length() > 262144) return null;
                }
            }
            // An empty or unparseable body reaches parse and becomes null, the same result as a
            // network error.
            return parse(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Callback for download: onProgress receives bytes written so far and the expected total, and
     * cancelled is polled before each block is written.
     */
    public interface Progress {
        void onProgress(long done, long total);
        boolean cancelled();
    }

    /**
     * Downloads info.apkUrl to out: resuming via HTTP Range from a .part sidecar, https-only
     * across redirects, streamed. Returns true when out is already complete or when the download
     * finished (size-exact when a size is published) and was renamed into place. A partial file
     * is left as .part, which a later download of the same build continues or replaces.
     */
    public static boolean download(Info info, File out, Progress progress) {
        // A verified target returns true at once, reported as fully done with total equal to its
        // length.
        if (alreadyComplete(info, out)) {
            if (progress != null) progress.onProgress(out.length(), out.length());
            return true;
        }
        // .part sidecar named after the build, so a partial of another build is never resumed;
        // partial downloads resume via Range; size-exactness is enforced on promote
        File part = new File(out.getParentFile(), out.getName() + "." + info.versionCode + ".part");
        long already = part.isFile() ? part.length() : 0L;
        // a .part at or beyond the published size is discarded
        if (info.sizeBytes > 0 && already >= info.sizeBytes) {
            part.delete();
            already = 0L;
        }
        HttpURLConnection c = null;
        try {
            c = openHttpsWithRange(info.apkUrl, already);
            // A resume counts only when bytes were already on disk and the server answered 206; a
            // 200 means the whole file is coming, so already is reset and the .part is truncated
            // by opening it without append.
            boolean resumed = already > 0 && c.getResponseCode() == 206;
            if (!resumed) already = 0L; // server ignored Range → restart from scratch
            // Example: a 1000-byte .part resumed with a 4000-byte partial body gives total 5000
            // when no size is published; an unknown length (-1) is clamped to 0, so total is then
            // just already.
            long total = info.sizeBytes > 0 ? info.sizeBytes
                    : Math.max(0, c.getContentLengthLong()) + already;
            if (progress != null) progress.onProgress(already, total);
            try (java.io.InputStream in = c.getInputStream();
                 FileOutputStream fos = new FileOutputStream(part, resumed)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                long done = already;
                while ((n = in.read(buf)) > 0) {
                    // Cancelling returns false with the bytes so far kept in .part, where the next
                    // call resumes from them.
                    if (progress != null && progress.cancelled()) return false;
                    fos.write(buf, 0, n);
                    done += n;
                    if (progress != null) progress.onProgress(done, total);
                }
                fos.flush();
            }
            // promote only when the complete size was reached
            if (info.sizeBytes > 0 && part.length() != info.sizeBytes) return false;
            // The old target is deleted first because File.renameTo is not guaranteed to replace
            // an existing file; a failed rename returns false and leaves the data in .part.
            if (out.exists()) out.delete();
            return part.renameTo(out);
        } catch (Exception e) {
            // Any exception, including a non-https redirect or an HTTP error status, reports false
            // and keeps whatever reached .part.
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Same redirect loop as openHttps, with a longer read timeout and a Range header from the
     * given offset, re-sent on every hop; an offset of 0 sends no Range, so the whole file is
     * requested.
     */
    private static HttpURLConnection openHttpsWithRange(String url, long from) throws IOException {
        for (int hops = 0; hops < 4; hops++) {
            if (!isHttps(url)) throw new IOException("non-https");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "RadarCalls-Update");
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("redirect");
                url = new URL(new URL(url), loc).toString(); // relative-safe
                continue;
            }
            if (code == 200 || code == 206) return c;
            c.disconnect();
            throw new IOException("http " + code);
        }
        throw new IOException("redirects");
    }
}
