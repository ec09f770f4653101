// SKELETON: signatures only, to be filled in (issue 5).
package com.pelterix.faresrecorder;

import java.util.ArrayList;
import java.util.List;

public final class DriveLogic {
    private DriveLogic() { }

    public static final class DriveFile {
        public String id = "", name = "", createdTime = "";
        public long size;
    }

    public static String newVerifier() { throw new UnsupportedOperationException(); }
    public static String newState() { throw new UnsupportedOperationException(); }
    public static String challenge(String verifier) { throw new UnsupportedOperationException(); }
    public static String authUrl(String clientId, String state, String challenge) { throw new UnsupportedOperationException(); }
    public static String redirectSchemeForClientId(String cid) { throw new UnsupportedOperationException(); }
    public static String redirectUriForClientId(String cid) { throw new UnsupportedOperationException(); }
    public static String queryParam(String encodedQuery, String name) { throw new UnsupportedOperationException(); }
    public static String form(String... kv) { throw new UnsupportedOperationException(); }
    public static String enc(String s) { throw new UnsupportedOperationException(); }
    public static String jsonString(String json, String key) { throw new UnsupportedOperationException(); }
    public static long jsonLong(String json, String key) { throw new UnsupportedOperationException(); }
    public static String jsonEsc(String s) { throw new UnsupportedOperationException(); }
    public static List<DriveFile> parseFiles(String json) { return new ArrayList<>(); }
    public static boolean isBackupName(String name) { throw new UnsupportedOperationException(); }
    public static String backupFileName(long ms) { throw new UnsupportedOperationException(); }
    public static List<DriveFile> selectForDeletion(List<DriveFile> files, int keep) { throw new UnsupportedOperationException(); }
    public static boolean dailyDue(long lastMs, long nowMs) { throw new UnsupportedOperationException(); }
}
