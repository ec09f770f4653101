/*
 * Exercises UpdateManager's self-update helpers without a network. It covers the version and https
 * checks, parsing of the update descriptor JSON into an Info, the order in which validate refuses
 * a candidate, and the check that an already downloaded file matches the published size and hash.
 * Each Info comes from the two info helpers at the end. They fix an https URL and default the
 * version code to 6, one above the installed code 5 passed to validate.
 */
package com.pelterix.faresrecorder;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Self-update descriptor parsing, validation refusals and the resume check. */
public class UpdateManagerTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files
     * written here do not carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Passed as both package names to validate, so the package check passes unless a test replaces
     * the second one.
     */
    static final String PKG = "com.pelterix.faresrecorder";

    @Test
    public void newerAndHttpsChecks() {
        // The comparison is strict, so an equal code counts as not newer.
        assertTrue(UpdateManager.isNewer(6, 5));
        assertFalse(UpdateManager.isNewer(5, 5));
        assertFalse(UpdateManager.isNewer(4, 5));
        // The scheme check ignores case. A URL with a single slash after the colon is refused, and
        // so is a null URL.
        assertTrue(UpdateManager.isHttps("HTTPS://host/a.apk"));
        assertFalse(UpdateManager.isHttps("http://host/a.apk"));
        assertFalse(UpdateManager.isHttps("https:/host"));
        assertFalse(UpdateManager.isHttps(null));
    }

    @Test
    public void parseReadsKeysInAnyOrderAndRejectsMissingMandatoryOnes() {
        // Keys arrive out of order, with spaces around colons, an escaped slash in the URL and
        // unicode and newline escapes in the notes, all of which the parser must undo.
        UpdateManager.Info i = UpdateManager.parse("{\"notesAr\":\"\\u0625\\u0635\\u0644\\u0627\\u062d\\nx\","
                + " \"sha256\" : \"ABCD\", \"sizeBytes\": 12345, \"apkUrl\":\"https://h/a\\/b.apk\","
                + "\"versionName\":\"1.0.4\",\"versionCode\":5}");
        assertNotNull(i);
        assertEquals(5, i.versionCode);
        assertEquals("1.0.4", i.versionName);
        assertEquals("https://h/a/b.apk", i.apkUrl);
        assertEquals(12345, i.sizeBytes);
        assertEquals("ABCD", i.sha256);
        assertEquals("إصلاح\nx", i.notesAr);
        // Only versionCode and apkUrl are mandatory. A missing size defaults to 0 and a missing
        // hash to an empty string.
        UpdateManager.Info bare = UpdateManager.parse("{\"versionCode\":2,\"apkUrl\":\"https://h/a.apk\"}");
        assertEquals(0, bare.sizeBytes);
        assertEquals("", bare.sha256);
        assertNull(UpdateManager.parse(null));
        // Null results cover a missing apkUrl, a versionCode given as a string, a zero versionCode
        // and text that is not JSON.
        assertNull(UpdateManager.parse("{\"versionCode\":5}"));
        assertNull(UpdateManager.parse("{\"versionCode\":\"5\",\"apkUrl\":\"https://h/a.apk\"}"));
        assertNull(UpdateManager.parse("{\"versionCode\":0,\"apkUrl\":\"https://h/a.apk\"}"));
        assertNull(UpdateManager.parse("not json"));
    }

    @Test
    public void validateRefusesEachBadCheckInOrder() {
        // validate gives null when every check passes and a non-null message otherwise. Here the
        // published hash AbCd matches the downloaded abcd, so the hash comparison ignores case.
        UpdateManager.Info i = info(1000, "AbCd");
        assertNull(UpdateManager.validate(i, 5, PKG, PKG, 6, 1000, "abcd"));
        assertNotNull(UpdateManager.validate(null, 5, PKG, PKG, 6, 1000, "abcd"));
        // Candidate code 5 against installed code 5 is refused because isNewer is strict.
        String notNewer = UpdateManager.validate(info(1000, "abcd", 5), 5, PKG, PKG, 6, 1000, "abcd");
        assertNotNull(notNewer);
        UpdateManager.Info http = info(1000, "abcd");
        http.apkUrl = "http://h/a.apk";
        // the https refusal comes before the version one
        http.versionCode = 1;
        String insecure = UpdateManager.validate(http, 5, PKG, PKG, 6, 1000, "abcd");
        assertNotNull(insecure);
        assertNotEquals(notNewer, insecure);
        String size = UpdateManager.validate(i, 5, PKG, PKG, 6, 999, "abcd");
        String sha = UpdateManager.validate(i, 5, PKG, PKG, 6, 1000, "abce");
        assertNotNull(size);
        assertNotNull(sha);
        assertNotEquals(size, sha);
        // A missing downloaded hash gives the same message as a wrong one.
        assertEquals(sha, UpdateManager.validate(i, 5, PKG, PKG, 6, 1000, null));
        assertNotNull(UpdateManager.validate(i, 5, PKG, "other.pkg", 6, 1000, "abcd"));
        // A null second package name is refused rather than skipped.
        assertNotNull(UpdateManager.validate(i, 5, PKG, null, 6, 1000, "abcd"));
        assertNotNull("archive not newer", UpdateManager.validate(i, 5, PKG, PKG, 5, 1000, "abcd"));
        // nothing published: size and hash are not checked
        assertNull(UpdateManager.validate(info(0, ""), 5, PKG, PKG, 6, 1, null));
    }

    @Test
    public void alreadyCompleteMatchesSizeAndHash() throws Exception {
        File f = tmp.newFile("u.apk");
        Files.write(f.toPath(), "hello".getBytes("US-ASCII"));
        // The expected lowercase hex SHA-256 of the five bytes written above. sha256 must produce
        // exactly this casing.
        String h = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";
        assertEquals(h, UpdateManager.sha256(f));
        // The published hash matches regardless of case. A changed hash, or a size of 6 against
        // the 5-byte file, fails.
        assertTrue(UpdateManager.alreadyComplete(info(5, h.toUpperCase()), f));
        assertFalse(UpdateManager.alreadyComplete(info(5, h.replace('2', '3')), f));
        assertFalse(UpdateManager.alreadyComplete(info(6, h), f));
        // An empty published hash skips the hash check, but a published size of 0 never confirms
        // completion.
        assertTrue(UpdateManager.alreadyComplete(info(5, ""), f));
        assertFalse("nothing published cannot confirm", UpdateManager.alreadyComplete(info(0, ""), f));
        File missing = new File(tmp.getRoot(), "none.apk");
        // A missing file is never complete, and hashing it gives null rather than throwing.
        assertFalse(UpdateManager.alreadyComplete(info(5, h), missing));
        assertNull(UpdateManager.sha256(missing));
    }

    /**
     * Version 6 is one above the installed code 5 used in the validate calls, so these Infos pass
     * the newer check.
     */
    static UpdateManager.Info info(long size, String sha) { return info(size, sha, 6); }

    static UpdateManager.Info info(long size, String sha, long code) {
        UpdateManager.Info i = new UpdateManager.Info();
        i.versionCode = code;
        i.apkUrl = "https://updates.example/a.apk";
        i.sizeBytes = size;
        i.sha256 = sha;
        return i;
    }
}
