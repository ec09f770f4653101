/*
 * Stores one row per recording in a SQLite table and converts rows to and from Rec. Writes go
 * through cv, which maps every field except id. As a result, inserts receive a new autoincrement
 * id, and updates are keyed by Rec.id. Reads select the columns named in COLS, and read maps them
 * by position, so the order in COLS and the indices in read must stay in step. Aggregate queries
 * supply counts, durations, sizes and frequent contacts.
 */
package com.pelterix.faresrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** قاعدة بيانات التسجيلات. */
public final class Db extends SQLiteOpenHelper {
    private static final String COLS =
            "id,name,number,direction,started_at,duration_ms,sim,file,locked,important,note,size_bytes,source,level_db,peak,origin,enhanced,enh_before_db,enh_before_peak";

    public static final class Rec {
        public long id;
        public String name = "", number = "";
        public int direction;
        public long startedAt, durationMs;
        public String sim = "", file = "";
        public int locked, important;
        public String note = "";
        public long sizeBytes;
        public String source = "";
        /**
         * The defaults -90, -1 and -999 match the column defaults in onCreate, so an unset Rec
         * stores the same values a bare insert would.
         */
        public double levelDb = -90;
        public int peak = -1;
        public String origin = "fares";
        public int enhanced;
        public double enhBeforeDb = -999;
        public int enhBeforePeak = -1;
    }

    public Db(Context ctx) {
        // Raising the version above 3 makes the helper call onUpgrade on existing databases.
        super(ctx, "fares_recordings.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recordings(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT, number TEXT, direction INTEGER," +
                "started_at INTEGER, duration_ms INTEGER, sim TEXT," +
                "file TEXT, locked INTEGER DEFAULT 0, important INTEGER DEFAULT 0," +
                "note TEXT, size_bytes INTEGER DEFAULT 0," +
                "source TEXT, level_db REAL DEFAULT -90,peak INTEGER DEFAULT -1, origin TEXT DEFAULT 'fares'," +
                "enhanced INTEGER DEFAULT 0,enh_before_db REAL DEFAULT -999,enh_before_peak INTEGER DEFAULT -1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        if (oldV < 3) {
            String[][] cols = {{"enhanced", "INTEGER DEFAULT 0"}, {"enh_before_db", "REAL DEFAULT -999"},
                    {"enh_before_peak", "INTEGER DEFAULT -1"}};
            for (String[] c : cols) {
                // An ALTER on a column that already exists throws; swallowing that lets the
                // remaining columns still be added.
                try { db.execSQL("ALTER TABLE recordings ADD COLUMN " + c[0] + " " + c[1]); }
                catch (Exception ignored) { }
            }
        }
        // Version 1 databases receive both sets of columns; added columns go at the end of the
        // table, which is harmless because every query names its columns.
        if (oldV < 2) {
            String[][] cols = {{"source", "TEXT"}, {"level_db", "REAL DEFAULT -90"},
                    {"peak", "INTEGER DEFAULT -1"}, {"origin", "TEXT DEFAULT 'fares'"}};
            for (String[] c : cols) {
                try { db.execSQL("ALTER TABLE recordings ADD COLUMN " + c[0] + " " + c[1]); }
                catch (Exception ignored) { }
            }
        }
    }

    private static ContentValues cv(Rec r) {
        ContentValues c = new ContentValues();
        c.put("name", r.name);
        c.put("number", r.number);
        c.put("direction", r.direction);
        c.put("started_at", r.startedAt);
        c.put("duration_ms", r.durationMs);
        c.put("sim", r.sim);
        c.put("file", r.file);
        c.put("locked", r.locked);
        c.put("important", r.important);
        c.put("note", r.note);
        c.put("size_bytes", r.sizeBytes);
        c.put("source", r.source);
        c.put("level_db", r.levelDb);
        c.put("peak", r.peak);
        c.put("origin", r.origin);
        c.put("enhanced", r.enhanced);
        c.put("enh_before_db", r.enhBeforeDb);
        c.put("enh_before_peak", r.enhBeforePeak);
        return c;
    }

    public long insert(Rec r) {
        return getWritableDatabase().insert("recordings", null, cv(r));
    }

    public boolean existsFile(String file) {
        Cursor c = getReadableDatabase().query("recordings", new String[]{"id"},
                "file=?", new String[]{file}, null, null, null);
        boolean e = c.moveToFirst();
        c.close();
        return e;
    }

    private Rec read(Cursor c) {
        Rec r = new Rec();
        r.id = c.getLong(0);
        r.name = nz(c.getString(1));
        r.number = nz(c.getString(2));
        r.direction = c.getInt(3);
        r.startedAt = c.getLong(4);
        r.durationMs = c.getLong(5);
        r.sim = nz(c.getString(6));
        r.file = nz(c.getString(7));
        r.locked = c.getInt(8);
        r.important = c.getInt(9);
        r.note = nz(c.getString(10));
        r.sizeBytes = c.getLong(11);
        r.source = nz(c.getString(12));
        r.levelDb = c.getDouble(13);
        r.peak = c.getInt(14);
        r.origin = nz(c.getString(15));
        r.enhanced = c.getInt(16);
        r.enhBeforeDb = c.getDouble(17);
        r.enhBeforePeak = c.getInt(18);
        // Text read as NULL becomes empty through nz, and an empty origin falls back to fares,
        // matching the column default.
        if (r.origin.isEmpty()) r.origin = "fares";
        return r;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    public List<Rec> list(String search, int filter) {
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        // Filter codes: 1 and 2 match that direction, 3 matches important records and 4 matches
        // locked ones; any other value, such as 0, applies no filter.
        if (filter == 1) where.append(" AND direction=1");
        if (filter == 2) where.append(" AND direction=2");
        if (filter == 3) where.append(" AND important=1");
        if (filter == 4) where.append(" AND locked=1");
        if (search != null && !search.trim().isEmpty()) {
            where.append(" AND (name LIKE ? OR number LIKE ? OR note LIKE ?)");
            // The trimmed text is wrapped in % and bound three times, matching anywhere in name,
            // number or note.
            String q = "%" + search.trim() + "%";
            args.add(q); args.add(q); args.add(q);
        }
        List<Rec> list = new ArrayList<>();
        // Newest first by start time.
        Cursor c = getReadableDatabase().query("recordings", COLS.split(","),
                where.toString(), args.toArray(new String[0]), null, null, "started_at DESC");
        while (c.moveToNext()) list.add(read(c));
        c.close();
        return list;
    }

    public Rec byId(long id) {
        Cursor c = getReadableDatabase().query("recordings", COLS.split(","),
                "id=?", new String[]{String.valueOf(id)}, null, null, null);
        Rec r = null;
        // Returns null when no row has this id.
        if (c.moveToFirst()) r = read(c);
        c.close();
        return r;
    }

    public void update(Rec r) {
        getWritableDatabase().update("recordings", cv(r), "id=?", new String[]{String.valueOf(r.id)});
    }

    public void delete(long id) {
        getWritableDatabase().delete("recordings", "id=?", new String[]{String.valueOf(id)});
    }

    /** [العدد، مجموع المدة (ms)، عدد direction=1، عدد direction=2، مجموع البايتات، أطول مدة (ms)] */
    public long[] stats() {
        long[] r = new long[6];
        // SUM(direction=1) counts rows because the comparison yields 1 or 0. COALESCE gives 0 on
        // an empty table, where SUM and MAX return NULL. For durations of 1000 and 3000 ms, the
        // second value is 4000 and the last is 3000.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*), COALESCE(SUM(duration_ms),0), " +
                        "COALESCE(SUM(direction=1),0), COALESCE(SUM(direction=2),0), " +
                        "COALESCE(SUM(size_bytes),0), COALESCE(MAX(duration_ms),0) FROM recordings", null);
        if (c.moveToFirst()) for (int i = 0; i < 6; i++) r[i] = c.getLong(i);
        c.close();
        return r;
    }

    /** الأكثر مكالمة مع: [الاسم/الرقم، العدد] */
    public List<String[]> topContacts(int limit) {
        List<String[]> out = new ArrayList<>();
        // who is the name when not empty, otherwise the number; rows where the result is empty are
        // dropped, and the limit is bound as text.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT CASE WHEN name<>'' THEN name ELSE number END AS who, COUNT(*) AS n " +
                        "FROM recordings WHERE who<>'' GROUP BY who ORDER BY n DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
        while (c.moveToNext()) out.add(new String[]{nz(c.getString(0)), String.valueOf(c.getLong(1))});
        c.close();
        return out;
    }

    public int lockedCount() {
        int n = 0;
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM recordings WHERE locked=1", null);
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }
}
