/*
 * Exercises password-protected backups and PIN hashing against a Robolectric application context.
 * The backup test writes recordings and their rows, builds a backup in memory, then wipes the
 * database and the recordings folder. It checks that a wrong password or a headerless stream
 * restores nothing, and that the right password restores exactly the one eligible row, only once.
 * The PIN test checks that the hash is repeatable for a given pin and salt, changes when either
 * changes, and is empty when the salt is not valid base64.
 */
package com.pelterix.faresrecorder;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Password backups and PIN hashing. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void backupRoundTripIntoFreshDbAndWrongPasswordRestoresNothing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = CallService.recordingsDir(ctx);
        Db db = new Db(ctx);
        // The name holds a tab and the note holds a newline, a trailing space and a backslash, so
        // the field checks after restore show these characters survive the backup format.
        Db.Rec a = DbTest.rec("أحمد\tx", "0551112222", 1, 1000, 1500, 1, 0, "line1\nline2 \\ end");
        a.sim = "SIM 1";
        Files.write(new File(dir, a.file).toPath(), new byte[] {1, 2, 3});
        db.insert(a);
        // A locked row with its file present; after the restore its file must not exist, so locked
        // rows are left out of the backup.
        Db.Rec locked = DbTest.rec("L", "1", 2, 2000, 1, 0, 1, "");
        Files.write(new File(dir, locked.file).toPath(), new byte[] {9});
        db.insert(locked);
        db.insert(DbTest.rec("NoFile", "2", 2, 3000, 1, 0, 0, "")); // file missing: skipped

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Of the three rows only a is counted: the locked one is excluded and the one whose file
        // was never written is skipped, so 1 of 3.
        assertEquals(1, Crypto.backupCreate(ctx, db, out, "pass".toCharArray()));
        byte[] backup = out.toByteArray();

        // fresh db and no files
        db.close();
        // Dropping the database file and every recording makes the restore land in an empty store,
        // so any row or file found later came from the backup.
        ctx.deleteDatabase("fares_recordings.db");
        for (File f : dir.listFiles()) assertTrue(f.delete());
        db = new Db(ctx);

        try {
            Crypto.backupRestore(ctx, db, new ByteArrayInputStream(backup), "wrong".toCharArray());
            fail("wrong password must throw");
        } catch (Exception expected) { }
        // A failed restore must leave no partial rows and no files behind.
        assertEquals(0, db.list("", 0).size());
        assertEquals(0, dir.listFiles().length);
        try {
            // Forty zero bytes carry no backup magic; even the right password must not make them
            // restore.
            Crypto.backupRestore(ctx, db, new ByteArrayInputStream(new byte[40]), "pass".toCharArray());
            fail("bad magic must throw");
        } catch (Exception expected) { }

        assertEquals(1, Crypto.backupRestore(ctx, db, new ByteArrayInputStream(backup), "pass".toCharArray()));
        List<Db.Rec> rows = db.list("", 0);
        assertEquals(1, rows.size());
        Db.Rec r = rows.get(0);
        assertEquals(a.name, r.name);
        assertEquals(a.number, r.number);
        assertEquals(a.note, r.note);
        assertEquals(a.sim, r.sim);
        assertEquals(1, r.direction);
        assertEquals(1000, r.startedAt);
        assertEquals(1500, r.durationMs);
        assertEquals(1, r.important);
        // The size is taken from the restored file's three bytes, not the 100 that DbTest.rec
        // stored on the row.
        assertEquals(3, r.sizeBytes);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, a.file).toPath()));
        assertFalse(new File(dir, locked.file).exists());
        // restoring again adds no duplicate
        assertEquals(0, Crypto.backupRestore(ctx, db, new ByteArrayInputStream(backup), "pass".toCharArray()));
        assertEquals(1, db.list("", 0).size());
        db.close();
    }

    @Test
    public void pinHashDependsOnPinAndSalt() {
        String s = Crypto.newSalt();
        String h = Crypto.pinHash("1234", s);
        assertFalse(h.isEmpty());
        // The same pin and salt must give the same hash, which is what lets a stored hash check a
        // later entry.
        assertEquals(h, Crypto.pinHash("1234", s));
        assertNotEquals(h, Crypto.pinHash("1235", s));
        assertNotEquals(h, Crypto.pinHash("1234", Crypto.newSalt()));
        // A salt that fails base64 decoding yields an empty string rather than an exception.
        assertEquals("", Crypto.pinHash("1234", "!!not base64!!"));
    }
}
