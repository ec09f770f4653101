/*
 * Checks the recordings table through its public methods against a Robolectric context. Rows built
 * by the shared rec helper are inserted, then listed by search text and filter code, read back by
 * id, updated, deleted and summarised. The list is expected newest first by start time, and filter
 * codes 0 to 4 are pinned down by which rows each one returns. Stats and top contacts are checked
 * on an empty table and again after four rows with known directions and durations.
 */
package com.pelterix.faresrecorder;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recordings table: filters, search, order, stats, top contacts, update and delete. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {
    /**
     * Package-private and static so CryptoTest can reuse it; the file name is built from the start
     * time, so rows with distinct start times get distinct files, and every row gets a fixed size
     * of 100.
     */
    static Db.Rec rec(String name, String number, int dir, long at, long dur, int important, int locked, String note) {
        Db.Rec r = new Db.Rec();
        r.name = name; r.number = number; r.direction = dir; r.startedAt = at; r.durationMs = dur;
        r.important = important; r.locked = locked; r.note = note; r.file = "rec_" + at + ".wav";
        r.sizeBytes = 100;
        return r;
    }

    @Test
    public void listFiltersSearchesAndSortsNewestFirstThenUpdateAndDelete() {
        Db db = new Db(RuntimeEnvironment.getApplication());
        long a = db.insert(rec("Ahmad", "0551112222", 1, 1000, 1000, 0, 0, ""));
        long b = db.insert(rec("", "0559990000", 2, 3000, 3000, 1, 0, "contract talk"));
        long c = db.insert(rec("Sara", "0553334444", 1, 2000, 500, 0, 1, ""));
        // Inserted as a, b, c, but with start times 1000, 3000 and 2000, so newest first gives b,
        // c, a.
        assertEquals(List.of(b, c, a), ids(db.list("", 0)));
        // A null search acts like an empty one; code 1 keeps direction 1 (a and c), code 2
        // direction 2, code 3 important rows and code 4 locked rows.
        assertEquals(List.of(c, a), ids(db.list(null, 1)));
        assertEquals(List.of(b), ids(db.list("", 2)));
        assertEquals(List.of(b), ids(db.list("", 3)));
        assertEquals(List.of(c), ids(db.list("", 4)));
        assertEquals(List.of(a), ids(db.list("  ahm ", 0)));
        assertEquals(List.of(b), ids(db.list("9990", 0)));
        // Search and filter combine: the note matches, but the row is only returned when the
        // filter admits it.
        assertEquals(List.of(b), ids(db.list("contract", 2)));
        assertEquals(List.of(), ids(db.list("contract", 1)));

        Db.Rec r = db.byId(a);
        r.important = 1; r.note = "call back"; r.enhanced = 1; r.enhBeforeDb = -33.5;
        // Update writes back the changed fields and keeps the untouched ones; marking a important
        // moves it into filter 3 beside b.
        db.update(r);
        Db.Rec back = db.byId(a);
        assertEquals(1, back.important);
        assertEquals("call back", back.note);
        assertEquals(-33.5, back.enhBeforeDb, 0);
        assertEquals("Ahmad", back.name);
        assertEquals(List.of(b, a), ids(db.list("", 3)));
        db.delete(c);
        assertNull(db.byId(c));
        assertEquals(List.of(b, a), ids(db.list("", 0)));
        // c was the only locked row, so deleting it brings the locked count to zero.
        assertEquals(0, db.lockedCount());
        db.close();
    }

    @Test
    public void statsAndTopContacts() {
        Db db = new Db(RuntimeEnvironment.getApplication());
        // An empty table yields six zeros.
        assertArrayEquals(new long[6], db.stats());
        db.insert(rec("Ahmad", "0551112222", 1, 1, 1000, 0, 0, ""));
        db.insert(rec("Ahmad", "0551112223", 2, 2, 3000, 0, 0, ""));
        db.insert(rec("", "0559990000", 1, 3, 500, 0, 0, ""));
        db.insert(rec("", "", 3, 4, 200, 0, 0, ""));
        // Index 0 is the row count 4, index 1 the total 1000+3000+500+200 = 4700, index 2 the two
        // direction-1 rows, index 3 the one direction-2 row, and the last value, 3000, equals the
        // longest call.
        assertArrayEquals(new long[] {4, 4700, 2, 1, 400, 3000}, db.stats());
        // The two rows named Ahmad have different numbers yet count as one contact with 2 calls,
        // the nameless row falls back to its number, and the row with neither name nor number does
        // not appear.
        List<String[]> top = db.topContacts(5);
        assertEquals(2, top.size());
        assertArrayEquals(new String[] {"Ahmad", "2"}, top.get(0));
        assertArrayEquals(new String[] {"0559990000", "1"}, top.get(1));
        // The argument caps how many contacts are returned.
        assertEquals(1, db.topContacts(1).size());
        db.close();
    }

    /**
     * Keeps the list order, so comparing with List.of checks the ordering as well as the
     * membership.
     */
    static List<Long> ids(List<Db.Rec> l) { return l.stream().map(r -> r.id).toList(); }
}
