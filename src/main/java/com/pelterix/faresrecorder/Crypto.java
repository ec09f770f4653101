/*
 * Encrypts vault files, hashes PINs, and builds or restores password-protected backups. Vault
 * files are sealed with AES-GCM under a key kept in the Android Keystore and are stored as the IV
 * followed by the ciphertext and tag. A backup zips every unlocked recording whose file exists,
 * together with a tab-separated meta.txt, in memory. It then seals the whole zip with a key
 * derived from the password. Restore reverses these steps: it extracts only files not already on
 * disk and inserts only records that are not duplicates.
 */
package com.pelterix.faresrecorder;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * التشفير:
 * 1) الخزنة: AES-GCM بمفتاح داخل Android Keystore.
 * 2) PIN: SHA-256 مع ملح عشوائي.
 * 3) النسخ الاحتياطي: AES-GCM مع مفتاح مشتق من كلمة سر (PBKDF2-HMAC-SHA256).
 *    تنسيق الملف: MAGIC(4) | salt(16) | iv(12) | ciphertext.
 */
public final class Crypto {
    /**
     * Changing this alias makes vaultKey generate a new key, so files sealed under the old key
     * could no longer be decrypted.
     */
    private static final String VAULT_ALIAS = "fares_recorder_vault";
    /**
     * Written at the start of each backup; restore rejects input whose first four bytes differ.
     */
    private static final byte[] MAGIC = {'F', 'A', 'R', '1'};

    private Crypto() { }

    // ===== مفتاح الخزنة (Keystore) =====
    private static SecretKey vaultKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before its aliases can be
        // queried.
        ks.load(null);
        // Only the first call generates a key; later calls return the stored one, so every vault
        // file depends on this single key.
        if (ks.containsAlias(VAULT_ALIAS)) {
            return (SecretKey) ks.getKey(VAULT_ALIAS, null);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(
                VAULT_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /** يشفّر ملفاً إلى خزنة مشفرة (iv + ciphertext). */
    public static void vaultEncrypt(File in, File out) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher creates a fresh one per file; it is read back and written
        // first for decryption to recover.
        c.init(Cipher.ENCRYPT_MODE, vaultKey());
        byte[] iv = c.getIV();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(iv);
            try (FileInputStream fis = new FileInputStream(in)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) > 0) {
                    byte[] o = c.update(buf, 0, n);
                    if (o != null) fos.write(o);
                }
                // doFinal emits the remaining output plus the 128-bit authentication tag, so every
                // vault file ends with the tag.
                fos.write(c.doFinal());
            }
        }
    }

    /** يفك تشفير خزنة إلى ملف عادي. */
    public static void vaultDecrypt(File in, File out) throws Exception {
        try (FileInputStream fin = new FileInputStream(in)) {
            byte[] iv = new byte[12];
            // Expects the 12-byte IV that vaultEncrypt puts at the front of the file.
            if (fin.read(iv) != 12) throw new Exception("ملف خزنة تالف");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, vaultKey(), new GCMParameterSpec(128, iv));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fin.read(buf)) > 0) {
                    byte[] o = c.update(buf, 0, n);
                    if (o != null) fos.write(o);
                }
                // The tag at the end of the input is checked here, so a wrong key or an altered
                // file surfaces as an exception from this call.
                fos.write(c.doFinal());
            }
        }
    }

    // ===== PIN =====
    public static String newSalt() {
        byte[] s = new byte[16];
        new SecureRandom().nextBytes(s);
        return Base64.encodeToString(s, Base64.NO_WRAP);
    }

    public static String pinHash(String pin, String saltB64) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest covers the decoded salt bytes followed by the UTF-8 PIN, so the same PIN
            // with another salt gives a different hash.
            md.update(Base64.decode(saltB64, Base64.NO_WRAP));
            return Base64.encodeToString(md.digest(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a salt that is not valid Base64, yields an empty string instead
            // of an exception.
            return "";
        }
    }

    // ===== النسخ الاحتياطي بكلمة سر =====
    private static SecretKey passwordKey(char[] pw, byte[] salt) throws Exception {
        // A random salt per backup means one password derives a different key for each archive.
        PBEKeySpec spec = new PBEKeySpec(pw, salt, 120000, 256);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    private static String esc(String s) {
        // Backslashes are doubled first so the backslashes added for tabs and newlines are not
        // escaped again; a tab becomes backslash-t, keeping each record on one tab-separated line.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unesc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Backslash followed by t or n gives a tab or newline, and backslash followed by any
            // other character gives that character; a trailing lone backslash is kept.
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 't' ? '\t' : (n == 'n' ? '\n' : n));
            } else sb.append(ch);
        }
        return sb.toString();
    }

    /** ينشئ نسخة احتياطية مشفرة بكلمة سر. يُرجع عدد المسجلات المنسوخة. */
    public static int backupCreate(Context ctx, Db db, OutputStream out, char[] pw) throws Exception {
        // The whole zip is built in memory and encrypted in one doFinal call, so memory grows with
        // the total size of the recordings.
        ByteArrayOutputStream zipBuf = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zipBuf);
        StringBuilder meta = new StringBuilder();
        int n = 0;
        for (Db.Rec r : db.list("", 0)) {
            if (r.locked == 1) continue; // لا ننسخ المقفول احتياطياً
            File f = new File(CallService.recordingsDir(ctx), r.file);
            if (!f.exists()) continue;
            // Nine tab-separated fields per line, in the order restore reads them: name, number,
            // direction, start, duration, SIM, file, important, note.
            meta.append(esc(r.name)).append('\t').append(esc(r.number)).append('\t').append(r.direction)
                    .append('\t').append(r.startedAt).append('\t').append(r.durationMs).append('\t')
                    .append(esc(r.sim)).append('\t').append(esc(r.file)).append('\t')
                    .append(r.important).append('\t').append(esc(r.note)).append('\n');
            zos.putNextEntry(new ZipEntry("files/" + r.file));
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int x;
                while ((x = fis.read(buf)) > 0) zos.write(buf, 0, x);
            }
            zos.closeEntry();
            n++;
        }
        zos.putNextEntry(new ZipEntry("meta.txt"));
        zos.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        zos.close();

        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, passwordKey(pw, salt));
        // Layout: magic, 16-byte salt, IV, then ciphertext with tag; restore splits this at
        // offsets 4, 20 and 32.
        out.write(MAGIC);
        out.write(salt);
        out.write(c.getIV());
        out.write(c.doFinal(zipBuf.toByteArray()));
        out.flush();
        return n;
    }

    /** يستعيد من نسخة مشفرة. يتجاوز المسجلات الموجودة. يُرجع عدد ما أُضيف. */
    public static int backupRestore(Context ctx, Db db, InputStream in, char[] pw) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int x;
        while ((x = in.read(buf)) > 0) all.write(buf, 0, x);
        byte[] data = all.toByteArray();
        // 32 bytes is the fixed header, 4 + 16 + 12.
        if (data.length < 4 + 16 + 12) throw new Exception("ملف غير صالح");
        for (int i = 0; i < 4; i++) if (data[i] != MAGIC[i]) throw new Exception("ليس أرشيف رادار المكالمات");
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        System.arraycopy(data, 4, salt, 0, 16);
        System.arraycopy(data, 20, iv, 0, 12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, passwordKey(pw, salt), new GCMParameterSpec(128, iv));
        // A wrong password fails tag verification here, before any file is written.
        byte[] plain = c.doFinal(data, 32, data.length - 32);

        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(plain));
        ZipEntry e;
        String meta = "";
        while ((e = zis.getNextEntry()) != null) {
            String nm = e.getName();
            if ("meta.txt".equals(nm)) {
                ByteArrayOutputStream mb = new ByteArrayOutputStream();
                int y;
                while ((y = zis.read(buf)) > 0) mb.write(buf, 0, y);
                meta = new String(mb.toByteArray(), StandardCharsets.UTF_8);
            } else if (nm.startsWith("files/")) {
                // Only the last path component is kept, so an entry named files/x/y is written as
                // y in the recordings folder.
                String fn = new File(nm.substring(6)).getName();
                File out = new File(CallService.recordingsDir(ctx), fn);
                // Existing files are never overwritten; their entry data is read and discarded.
                if (!out.exists()) {
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int y;
                        while ((y = zis.read(buf)) > 0) fos.write(buf, 0, y);
                    }
                } else {
                    while (zis.read(buf) > 0) { /* تجاوز */ }
                }
            }
            zis.closeEntry();
        }
        zis.close();

        int restored = 0;
        for (String line : meta.split("\n")) {
            if (line.trim().isEmpty()) continue;
            // A limit of -1 keeps trailing empty fields, so a line with an empty note still yields
            // nine parts.
            String[] p = line.split("\t", -1);
            if (p.length < 9) continue;
            String fn = new File(unesc(p[6])).getName();
            File file = new File(CallService.recordingsDir(ctx), fn);
            if (!file.exists()) continue;
            boolean dup = false;
            // A duplicate has the same file name and start time as an existing row; the full table
            // is re-read for every metadata line.
            for (Db.Rec ex : db.list("", 0)) {
                if (ex.file.equals(fn) && ex.startedAt == parseLong(p[3])) { dup = true; break; }
            }
            if (dup) continue;
            Db.Rec r = new Db.Rec();
            r.name = unesc(p[0]); r.number = unesc(p[1]); r.direction = (int) parseLong(p[2]);
            r.startedAt = parseLong(p[3]); r.durationMs = parseLong(p[4]);
            r.sim = unesc(p[5]); r.file = fn; r.important = (int) parseLong(p[7]);
            // Locked, source and level are not in the backup and keep the Rec defaults, so
            // restored records are unlocked; the size is taken from the file on disk.
            r.note = unesc(p[8]); r.sizeBytes = file.length();
            db.insert(r);
            restored++;
        }
        return restored;
    }

    private static long parseLong(String s) {
        // Non-numeric or null text yields 0 instead of failing the restore.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }
}
