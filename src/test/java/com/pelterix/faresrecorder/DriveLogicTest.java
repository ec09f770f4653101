package com.pelterix.faresrecorder;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** Drive sign-in links, the JSON reading of Google's replies, and which backups are pruned or due. */
public class DriveLogicTest {

    @Test
    public void pkceAndRedirect() {
        // S256, base64url without padding (its plain base64 holds '+', '/' and '=').
        assertEquals("EqA-Truq2E3T7ZHntu_RcI4c0mwlJC-se84e1IKK-ZU", DriveLogic.challenge("verifier-0"));
        assertEquals("com.googleusercontent.apps.123-abc",
                DriveLogic.redirectSchemeForClientId(" 123-abc.apps.googleusercontent.com "));
        assertEquals("com.googleusercontent.apps.bare", DriveLogic.redirectSchemeForClientId("bare"));
        String q = DriveLogic.authUrl("9.apps.googleusercontent.com", "s t", "ch").split("\\?", 2)[1];
        assertEquals("com.googleusercontent.apps.9:/oauth2redirect", DriveLogic.queryParam(q, "redirect_uri"));
        assertEquals("s t", DriveLogic.queryParam(q, "state"));
        assertEquals("", DriveLogic.queryParam("code&x=1", "code"));
        assertNull(DriveLogic.queryParam("error=access_denied", "code"));
    }

    @Test
    public void jsonReading() {
        String tricky = "{\"note\":\"\\\"id\\\": \\\"no\\\"\", \"id\" : \"x\\u0041\\n\", \"size\":\"2048\"}";
        assertEquals("xA\n", DriveLogic.jsonString(tricky, "id"));
        assertEquals(2048, DriveLogic.jsonLong(tricky, "size"));
        assertEquals(0, DriveLogic.jsonLong(tricky, "missing"));
        assertNull(DriveLogic.jsonString("{\"id\":5}", "id"));
        String odd = "a\"b\\c\u0001";
        assertEquals(odd, DriveLogic.jsonString("{\"k\":\"" + DriveLogic.jsonEsc(odd) + "\"}", "k"));

        List<DriveLogic.DriveFile> fs = DriveLogic.parseFiles("{\"kind\":\"x\",\"files\":["
                + "{\"id\":\"1\",\"name\":\"n}{[\",\"meta\":{\"id\":\"inner\"},\"size\":\"10\"},"
                + "{\"name\":\"b\",\"id\":\"2\",\"createdTime\":\"t\"}]}");
        assertEquals(2, fs.size());
        assertEquals("1", fs.get(0).id);
        assertEquals("n}{[", fs.get(0).name);
        assertEquals(10, fs.get(0).size);
        assertEquals("2", fs.get(1).id);
        assertEquals("t", fs.get(1).createdTime);
        assertTrue(DriveLogic.parseFiles("{\"error\":{}}").isEmpty());
    }

    @Test
    public void pruneAndDaily() {
        List<DriveLogic.DriveFile> fs = DriveLogic.parseFiles(
                "{\"files\":[{\"id\":\"new\"},{\"id\":\"mid\"},{\"id\":\"old\"}]}");
        List<DriveLogic.DriveFile> del = DriveLogic.selectForDeletion(fs, 0);
        assertEquals(2, del.size());
        assertEquals("mid", del.get(0).id);
        assertTrue(DriveLogic.selectForDeletion(fs, 5).isEmpty());

        assertEquals("radar-backup-19700102-000000.frbk", DriveLogic.backupFileName(86_400_000L));
        assertTrue(DriveLogic.isBackupName(DriveLogic.backupFileName(System.currentTimeMillis())));
        assertFalse(DriveLogic.isBackupName("radar-backup-1970.frbk"));

        long day = 24L * 3600_000L;
        assertTrue(DriveLogic.dailyDue(0, 5));
        assertFalse(DriveLogic.dailyDue(day, 2 * day - 1));
        assertTrue(DriveLogic.dailyDue(day, 2 * day));
    }
}
