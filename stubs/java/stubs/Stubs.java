/*
 * Stand-ins for the hosts the app calls, brought up by Stubs.start(): an in-memory "AndroidKeyStore"
 * JCA provider (KeyStore + AES KeyGenerator) in place of the device keystore, and one HTTPS server on
 * 127.0.0.1:443 (certificate made by keytool into target/stubs at build time) that plays Google's
 * sign-in (auth/token/revoke/userinfo), a working Google Drive v3 (files, folders, resumable upload,
 * download, delete, kept in memory) and the update server (version.json and the APK that aapt packs into target/stubs, with Range).
 * The host names reach it through -Djdk.net.hosts.file=stubs/hosts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    public static final String EMAIL = "tester@example.com", NAME = "Test User";
    public static final long APK_VERSION_CODE = 999999;
    private static HttpsServer server;
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>(), TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, DFile> FILES = new ConcurrentHashMap<>();
    private static final Map<String, DFile> SESSIONS = new ConcurrentHashMap<>();
    private static byte[] apk;
    private static int seq;

    /** A Drive file: metadata plus its bytes. */
    public static final class DFile {
        public String id, name, mimeType, parent, createdTime;
        public boolean trashed;
        public ByteArrayOutputStream data = new ByteArrayOutputStream();
        long total;
    }

    private Stubs() { }

    /** Registers the keystore provider and starts the server; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KsProvider());
        if (server != null) return;
        apk = Files.readAllBytes(Paths.get(System.getProperty("stubs.apk", "target/stubs/update.apk")));
        char[] pw = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.cert", "target/stubs/stub-cert.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "{\"error\":{\"message\":\"" + e + "\"}}");
            }
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    /** The browser step: opens the auth URL without following redirects, returns the redirect URI. */
    public static String approve(String authUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() != 302) throw new Exception("auth answered " + c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Names of the Drive files held (not trashed). */
    public static List<String> driveNames() {
        List<String> out = new ArrayList<>();
        for (DFile f : FILES.values()) if (!inTrash(f)) out.add(f.name);
        return out;
    }

    /** The user moves the files with that name to the trash; a folder takes its contents along. */
    public static void trash(String name) {
        for (DFile f : FILES.values()) if (name.equals(f.name)) f.trashed = true;
    }

    private static boolean inTrash(DFile f) {
        DFile p = FILES.get(f.parent);
        // Only the direct parent is looked at, so a file two levels below a trashed folder still
        // counts as held, whereas Drive trashes every descendant.
        return f.trashed || p != null && p.trashed;
    }

    /** Bytes of the stored Drive file with that name, or null. */
    public static byte[] driveBytes(String name) {
        for (DFile f : FILES.values()) if (name.equals(f.name)) return f.data.toByteArray();
        return null;
    }

    /** The served update APK. */
    public static byte[] apkBytes() { return apk.clone(); }

    public static String apkSha256() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (host.equals("accounts.google.com") && path.equals("/o/oauth2/v2/auth")) {
            String code = "code-" + UUID.randomUUID();
            CODES.put(code, q.get("code_challenge"));
            String loc = q.get("redirect_uri") + "?code=" + code + "&state=" + enc(q.get("state"));
            ex.getResponseHeaders().set("Location", loc);
            send(ex, 302, "");
        } else if (host.equals("oauth2.googleapis.com") && path.equals("/token")) {
            Map<String, String> f = params(new String(body, StandardCharsets.UTF_8));
            String refresh;
            if ("authorization_code".equals(f.get("grant_type"))) {
                String ch = f.get("code") == null ? null : CODES.remove(f.get("code"));
                String v = f.get("code_verifier");
                if (ch == null || v == null || !ch.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.US_ASCII))))) {
                    send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad code or code_verifier.\"}");
                    return;
                }
                refresh = "refresh-" + UUID.randomUUID();
                TOKENS.put(refresh, "refresh");
            } else if ("refresh_token".equals(f.get("grant_type")) && TOKENS.containsKey(f.get("refresh_token"))) {
                refresh = null;
            } else {
                send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
                return;
            }
            String access = "access-" + UUID.randomUUID();
            TOKENS.put(access, "access");
            // Access tokens here never expire, even though expires_in claims 3599 seconds, and
            // client_id, client_secret and redirect_uri go unchecked, unlike Google's token
            // endpoint.
            send(ex, 200, "{\"access_token\":\"" + access + "\",\"expires_in\":3599,\"token_type\":\"Bearer\""
                    + (refresh == null ? "" : ",\"refresh_token\":\"" + refresh + "\"") + "}");
        } else if (host.equals("oauth2.googleapis.com") && path.equals("/revoke")) {
            String t = params(new String(body, StandardCharsets.UTF_8)).get("token");
            send(ex, t != null && TOKENS.remove(t) != null ? 200 : 400, "{}");
        } else if (host.equals("openidconnect.googleapis.com") && path.equals("/v1/userinfo")) {
            // Only email and name are returned. Google's userinfo also always carries a sub field.
            if (authorized(ex)) send(ex, 200, "{\"email\":\"" + EMAIL + "\",\"name\":\"" + NAME + "\"}");
        } else if (host.equals("www.googleapis.com")) {
            drive(ex, m, path, q, body);
        } else if (host.equals("updates.example") && path.equals("/version.json")) {
            send(ex, 200, "{\"versionCode\":" + APK_VERSION_CODE + ",\"versionName\":\"9.9.9\",\"apkUrl\":"
                    + "\"https://updates.example/app.apk\",\"sizeBytes\":" + apk.length + ",\"sha256\":\""
                    + apkSha256() + "\",\"notesAr\":\"إصلاحات وتحسينات\"}");
        } else if (host.equals("updates.example") && path.equals("/app.apk")) {
            String r = ex.getRequestHeaders().getFirst("Range");
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from >= apk.length) { send(ex, 416, ""); return; }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            if (r != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            send(ex, r == null ? 200 : 206, Arrays.copyOfRange(apk, from, apk.length));
        } else {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
        }
    }

    private static void drive(HttpExchange ex, String m, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.equals("/upload/drive/v3/files") && m.equals("PUT")) {
            DFile f = SESSIONS.get(String.valueOf(q.get("upload_id")));
            if (f == null) { send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"No such upload\"}}"); return; }
            String cr = ex.getRequestHeaders().getFirst("Content-Range");
            Matcher mm = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(cr == null ? "" : cr);
            if (mm.matches()) {
                if (Long.parseLong(mm.group(1)) != f.data.size()) { send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Bad offset\"}}"); return; }
                f.data.write(body);
            }
            if (f.data.size() < f.total) {
                if (f.data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (f.data.size() - 1));
                send(ex, 308, "");
                return;
            }
            SESSIONS.values().remove(f);
            FILES.put(f.id, f);
            send(ex, 200, json(f));
            return;
        }
        if (!authorized(ex)) return;
        if (path.equals("/upload/drive/v3/files") && m.equals("POST")) {
            DFile f = meta(new String(body, StandardCharsets.UTF_8));
            f.total = Long.parseLong(ex.getRequestHeaders().getFirst("X-Upload-Content-Length"));
            String sid = String.valueOf(++seq);
            SESSIONS.put(sid, f);
            ex.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + sid);
            send(ex, 200, "");
        } else if (path.equals("/drive/v3/files") && m.equals("POST")) {
            DFile f = meta(new String(body, StandardCharsets.UTF_8));
            FILES.put(f.id, f);
            send(ex, 200, json(f));
        } else if (path.equals("/drive/v3/files") && m.equals("GET")) {
            List<DFile> hits = new ArrayList<>();
            for (DFile f : FILES.values()) if (matches(f, q.getOrDefault("q", ""))) hits.add(f);
            // Every hit comes back in one page, newest created first, with higher ids first on
            // ties. Paging, orderBy and fields requests are not honoured as Drive honours them.
            hits.sort(Comparator.comparing((DFile f) -> f.createdTime).thenComparing(f -> Integer.parseInt(f.id.substring(1))).reversed());
            StringBuilder sb = new StringBuilder("{\"files\":[");
            for (int i = 0; i < hits.size(); i++) sb.append(i > 0 ? "," : "").append(json(hits.get(i)));
            send(ex, 200, sb.append("]}").toString());
        } else if (path.startsWith("/drive/v3/files/")) {
            DFile f = FILES.get(path.substring(16));
            if (f == null) { send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}"); return; }
            // Only this entry is removed, so a deleted folder's children stay listed, whereas
            // Drive also deletes a folder's descendants.
            if (m.equals("DELETE")) { FILES.remove(f.id); send(ex, 204, ""); }
            else if ("media".equals(q.get("alt"))) send(ex, 200, f.data.toByteArray());
            else send(ex, 200, json(f));
        } else {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
        }
    }

    /** Reads the AND-joined conditions of a Drive q: name=, mimeType=, 'id' in parents, trashed=. */
    private static boolean matches(DFile f, String q) {
        // A condition other than the four named ones counts as matched. Drive instead evaluates
        // its full query language.
        for (String cond : q.split(" and ")) {
            cond = cond.trim();
            Matcher v = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(cond);
            String lit = v.find() ? v.group(1).replace("\\'", "'") : null;
            if (cond.startsWith("name") && !Objects.equals(lit, f.name)) return false;
            if (cond.startsWith("mimeType") && !Objects.equals(lit, f.mimeType)) return false;
            if (cond.endsWith("in parents") && !Objects.equals(lit, f.parent)) return false;
            if (cond.startsWith("trashed") && inTrash(f) != cond.endsWith("true")) return false;
        }
        return true;
    }

    private static DFile meta(String json) {
        DFile f = new DFile();
        f.id = "f" + (++seq);
        f.name = field(json, "name");
        f.mimeType = Objects.requireNonNullElse(field(json, "mimeType"), "application/octet-stream");
        Matcher p = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(json);
        f.parent = p.find() ? p.group(1) : "root";
        f.createdTime = Instant.now().toString();
        return f;
    }

    private static String json(DFile f) {
        return "{\"id\":\"" + f.id + "\",\"name\":\"" + f.name.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"mimeType\":\"" + f.mimeType + "\",\"size\":\"" + f.data.size() + "\",\"trashed\":" + inTrash(f)
                + ",\"createdTime\":\"" + f.createdTime + "\",\"modifiedTime\":\"" + f.createdTime + "\"}";
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static boolean authorized(HttpExchange ex) throws Exception {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if (a != null && a.startsWith("Bearer ") && "access".equals(TOKENS.get(a.substring(7)))) return true;
        send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Request had invalid authentication credentials.\"}}");
        return false;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, String body) {
        if (code == 200 || code >= 400) ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) {
        try {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (Exception ignored) {
        }
        ex.close();
    }

    // ---------------------------------------------------------------- AndroidKeyStore

    static final class KsProvider extends Provider {
        KsProvider() {
            super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
            put("KeyStore.AndroidKeyStore", Ks.class.getName());
            put("KeyGenerator.AES", Kg.class.getName());
        }
    }

    public static final class Ks extends KeyStoreSpi {
        /**
         * Keys are held as ordinary SunJCE keys, so getEncoded gives the raw key bytes, whereas
         * Android Keystore secret keys give null there. Entries last only as long as the JVM.
         */
        public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        /**
         * A new date is made on every call, unlike Android, which reports when the entry was
         * created.
         */
        public Date engineGetCreationDate(String a) { return KEYS.containsKey(a) ? new Date() : null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String a) { KEYS.remove(a); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Storing and loading do nothing with any stream passed in, whereas Android's keystore
         * refuses to store to a stream and to load from a non-null one.
         */
        public void engineStore(OutputStream o, char[] p) { }
        public void engineLoad(java.io.InputStream i, char[] p) { }
    }

    public static final class Kg extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        protected void engineInit(SecureRandom r) { }
        protected void engineInit(int keysize, SecureRandom r) { size = keysize; }
        /**
         * Only the alias and the size are read from the spec. Purposes, block modes, paddings and
         * user-authentication settings are ignored, so the key allows uses that Android would
         * refuse.
         */
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            try {  // android.security.keystore.KeyGenParameterSpec, read by reflection
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int s = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (s > 0) size = s;
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(size);
                SecretKey k = g.generateKey();
                if (alias != null) KEYS.put(alias, k);
                return k;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
