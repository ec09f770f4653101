/*
 * Drives the app end to end under Robolectric. Each test opens the splash screen, follows it to
 * the main screen and starts the call service that screen requested, then clicks views found by
 * their label text. It checks the outcome in the database, the recordings folder, preferences and
 * sent broadcasts. Calls are simulated with phone-state broadcasts, work done on other threads is
 * awaited by polling while the main looper idles, and dialogs are answered through their positive
 * button. setUp installs the microphone stub and grants permissions before anything launches, and
 * tearDown destroys the service created by launch.
 */
package com.pelterix.faresrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** One test a job of PROJECT.md, each driven from the launcher through the screen and the service. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The test's own handles on the app's database and preferences, so assertions read what the
     * screen and the service stored.
     */
    private Application app;
    private Db db;
    private Prefs prefs;
    /**
     * Set only by launch; view, click and screen all read it, so every test must launch before
     * using them.
     */
    private MainActivity main;
    /**
     * Stays null in a test that never launches, which is why tearDown checks it.
     */
    private ServiceController<CallService> svc;

    @Before public void setUp() {
        // Installed before launch creates the recording service; later assertions that captured
        // audio is audible depend on it.
        stubs.StubMic.install();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the screens and the service find them already granted and no
        // permission request gets in the way.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS);
        db = new Db(app);
        prefs = new Prefs(app);
    }

    @After public void tearDown() {
        if (svc != null) svc.destroy();
    }

    // ------------------------------------------------------------ helpers

    /** Splash → 4 s → the intent it starts → MainActivity; then the service the screen starts. */
    private MainActivity launch() {
        // setup() carries the splash through create, start and resume, so its delayed hand-off is
        // posted.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing 4.5 s of main-looper time passes the splash's 4 s delay, so its posted
        // activity start runs.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("splash opened nothing", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the splash's own intent, so the main screen sees whatever the splash put into
        // it.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Under Robolectric a started service is only recorded, so the test builds the service
        // itself from that intent and runs startCommand with start id 1.
        Intent si = shadowOf(app).getNextStartedService();
        assertNotNull("main screen started no service", si);
        svc = Robolectric.buildService(CallService.class, si).create().startCommand(0, 1);
        idle();
        return main;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first walk that collects every TextView, including subclasses such as buttons and edit
     * fields, whose text equals the target or, when exact is false, contains it.
     */
    private static void find(View v, String text, boolean exact, List<View> out) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), text, exact, out);
        }
    }

    /**
     * Exact matches are tried first, so a label that also appears inside a longer text resolves to
     * its own view; only then does a containing match count, and a failure lists every text on
     * screen.
     */
    private View view(String text) {
        List<View> got = new ArrayList<>();
        find(main.getWindow().getDecorView(), text, true, got);
        if (got.isEmpty()) find(main.getWindow().getDecorView(), text, false, got);
        if (got.isEmpty()) throw new AssertionError("no view with text " + text + " in " + screen());
        return got.get(0);
    }

    /**
     * The matched text can sit in a non-clickable child of a clickable row, so the walk climbs
     * parents until it reaches one that takes the click.
     */
    private void click(String text) {
        View v = view(text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Flips the Ui.Toggle on the row labelled {@code label}. */
    private void toggle(String label) {
        // Expects the label and its switch to share a parent row, with the switch as that row's
        // last child.
        ViewGroup row = (ViewGroup) view(label).getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        idle();
    }

    /**
     * Every TextView's text in bracketed tree order, used in failure messages and in contains
     * checks.
     */
    private String screen() {
        StringBuilder b = new StringBuilder();
        dump(main.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void dump(View v, StringBuilder b) {
        if (v instanceof TextView) b.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b);
    }

    /**
     * Returns the first EditText in depth-first order, or null when there is none.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Fills the latest dialog's field (if any) and presses its positive button. */
    private static void answer(String text) {
        // A null text only presses the button, which is how a confirmation with no field, such as
        // the delete dialog, is accepted.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        if (text != null) editIn(d.getWindow().getDecorView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Idles the main looper while waiting (bounded) for a worker thread's result. */
    private static String note = "";

    /**
     * Checks the condition every 50 ms against a wall-clock deadline and idles the main looper
     * between checks, so results that worker threads post to the UI get applied; the final idle
     * handles anything posted after the condition became true. The timeout message includes note,
     * which conditions set to the status text they last read.
     */
    private static void await(String what, long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + " / " + note);
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    private void phone(String state, String number) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        // Only ringing and off-hook carry a number; the idle broadcast is sent without one.
        if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(i);
        idle();
    }

    /** Incoming call from {@code number} answered for ~1.2 s, then hung up. */
    private void incomingCall(String number) throws InterruptedException {
        // Ringing followed by off-hook is the answered-incoming sequence, and autoCallRecording
        // checks that the row comes out as DIR_INCOMING.
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        // A real sleep, because recording runs on its own thread and needs wall-clock time to
        // capture audio before the hang-up.
        Thread.sleep(1200);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /**
     * An empty search with filter 0 lists every row.
     */
    private int rows() { return db.list("", 0).size(); }

    /** A recording made for the run: a quiet 2 s WAV and its row. */
    private Db.Rec seed(String name, String number, int dir) throws Exception {
        // The file name is built from the number, so seeding the same number twice reuses one WAV
        // while adding two rows.
        File wav = new File(CallService.recordingsDir(app), "seed_" + number + ".wav");
        // 16000 × 2 = 32000 samples, 2 s at 16 kHz.
        short[] pcm = new short[16000 * 2];
        // A sine of amplitude 800 gated by (i / 4000) % 2: samples 0 to 3999 are silent, 4000 to
        // 7999 are tone, and so on, alternating every 0.25 s.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (800 * Math.sin(i * 0.05) * ((i / 4000) % 2));
        Wav.writePcmAtomic(wav, pcm, 16000);
        Db.Rec r = new Db.Rec();
        r.name = name;
        r.number = number;
        r.direction = dir;
        r.startedAt = System.currentTimeMillis();
        r.durationMs = 2000;
        r.file = wav.getName();
        r.sizeBytes = wav.length();
        // Keeps the id from insert so tests can look the row up with byId.
        r.id = db.insert(r);
        return r;
    }

    // ------------------------------------------------------------ jobs

    /** The launcher leads to the main screen with its tabs and an empty list. */
    @Test public void launchOpensMainScreen() {
        launch();
        // The header title, the tools tab and the empty-list text must all be on the first screen.
        view("رادار المكالمات");
        view("أدوات");
        view("لا توجد تسجيلات");
    }

    /** A call is recorded into a row, a WAV and a SAVED broadcast; a blacklisted call is dropped and logged. */
    @Test public void autoCallRecording() throws Exception {
        launch();
        incomingCall("0501112222");
        // The save happens off the main thread, so the test waits for both the row and its number
        // showing in the refreshed list.
        await("saved call row shown", 8000, () -> rows() == 1 && found("0501112222"));
        Db.Rec r = db.list("", 0).get(0);
        assertEquals(CallRules.DIR_INCOMING, r.direction);
        assertEquals("0501112222", r.number);
        File f = new File(CallService.recordingsDir(app), r.file);
        // More than 16000 bytes of audio after the standard 44-byte WAV header.
        assertTrue(f.length() > 44 + 16000);
        // Index 1 of the level pair is compared with the engine's audible-peak threshold.
        assertTrue(Wav.levelOf(f)[1] > RecorderEngine.AUDIBLE_PEAK);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.pelterix.faresrecorder.SAVED".equals(i.getAction())));
        view("0501112222"); // the list refreshed on SAVED

        // Set through Prefs rather than the screen; the service must pick it up for the next call.
        prefs.put(Prefs.BLACKLIST, "0509998888");
        incomingCall("0509998888");
        // Element 0 of the newline-separated attempt log is the newest entry, the one the dropped
        // call should have written.
        await("blacklist log line", 8000, () -> prefs.attempts().split("\n")[0].contains("0509998888"));
        assertEquals(1, rows());
        // Still one row and one file, so the blacklisted call left neither behind.
        assertEquals(1, CallService.recordingsDir(app).list().length);
    }

    /** The screen's button starts and stops a manual recording, saved as DIR_MANUAL. */
    @Test public void manualRecordingFromScreen() throws Exception {
        launch();
        click("بدء تسجيل يدوي");
        // The click only asks for the service to start; the test delivers that intent itself with
        // start id 2, and id 3 for the stop.
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(CallService.isManualRecording());
        // Lets real audio build up, then advances the looper so the screen's posted updates show
        // the stop button.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        click("إيقاف التسجيل اليدوي");
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // Saving after the stop happens off the main thread, so the test waits for the row and for
        // the start button to return.
        await("manual row, button back", 5000, () -> rows() == 1 && found("بدء تسجيل يدوي"));
        assertFalse(CallService.isManualRecording());
        Db.Rec r = db.list("", 0).get(0);
        assertEquals(CallRules.DIR_MANUAL, r.direction);
        assertTrue(new File(CallService.recordingsDir(app), r.file).length() > 44);
        view("بدء تسجيل يدوي");
    }

    /** Search and direction filter narrow the list; a recording's detail has a waveform and plays. */
    @Test public void browseSearchFilterAndPlay() throws Exception {
        seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        seed("سالم", "0557654321", CallRules.DIR_OUTGOING);
        launch();
        // The outgoing filter hides the incoming seed and keeps the outgoing one.
        click("الصادرة");
        assertTrue(screen().contains("سالم"));
        assertFalse(screen().contains("أحمد"));
        click("الكل");
        // The first EditText on the screen is the search field; typing a number prefix narrows the
        // list to one seed.
        editIn(main.getWindow().getDecorView()).setText("0501");
        idle();
        assertTrue(screen().contains("أحمد"));
        assertFalse(screen().contains("سالم"));
        click("أحمد");
        List<View> waves = new ArrayList<>();
        collectWaves(main.getWindow().getDecorView(), waves);
        assertEquals(1, waves.size());
        File f = new File(CallService.recordingsDir(app), "seed_0501234567.wav");
        // Robolectric's media player needs media info registered for the file's path before it can
        // prepare; 2000 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        click("تشغيل");
        // After play the button's label turns to pause, which shows playback started.
        view("إيقاف مؤقت");
    }

    /**
     * Each waveform view found in the tree; the detail screen should contain exactly one.
     */
    private static void collectWaves(View v, List<View> out) {
        if (v instanceof Ui.WaveView) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectWaves(((ViewGroup) v).getChildAt(i), out);
    }

    /** Mark important, write a note, then delete row and file. */
    @Test public void importantNoteDelete() throws Exception {
        Db.Rec r = seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        launch();
        click("أحمد");
        toggle("تسجيل مهم");
        // The toggle is written to the database straight away, with no save step.
        assertEquals(1, db.byId(r.id).important);
        click("تعديل الملاحظة");
        // Types the note into the dialog field and confirms; the detail then shows the note under
        // its prefix.
        answer("اتصال العمل");
        assertEquals("اتصال العمل", db.byId(r.id).note);
        view("ملاحظة: اتصال العمل");
        click("حذف التسجيل");
        // The delete confirmation has no field, so it is only confirmed; both the row and its WAV
        // must be gone.
        answer(null);
        assertNull(db.byId(r.id));
        assertFalse(new File(CallService.recordingsDir(app), r.file).exists());
        view("لا توجد تسجيلات");
    }

    /** Enhancing a quiet recording keeps the before/after levels on its row and shows them. */
    @Test public void enhance() throws Exception {
        Db.Rec r = seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        launch();
        click("أحمد");
        click("تحسين الصوت");
        // Enhancing runs off the main thread, so the test waits for the enhanced label to appear
        // on the row.
        await("enhanced row shown", 10000, () -> found("محسَّن:"));
        Db.Rec e = db.byId(r.id);
        // For the quiet seed, the level stored after enhancing must exceed the level stored from
        // before.
        assertTrue(e.levelDb > e.enhBeforeDb);
        assertTrue(e.enhBeforePeak >= 0);
        view("محسَّن:");
    }

    /** Statistics and top contacts on the tools tab. */
    @Test public void statistics() throws Exception {
        seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        // Same number twice, so both rows share one WAV; the stats read 3 rows, 2 incoming and 1
        // outgoing, and that name has 2 calls.
        seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        seed("سالم", "0557654321", CallRules.DIR_OUTGOING);
        launch();
        click("أدوات");
        view("عدد التسجيلات: 3 · الواردة: 2 · الصادرة: 1");
        view("أحمد — 2 مكالمة");
    }

    /** Incoming turned off on the rules screen stops the service from recording an incoming call. */
    @Test public void rulesFromScreenReachService() throws Exception {
        launch();
        click("القواعد");
        // Turns incoming off through the rules screen; the Prefs check shows the screen wrote the
        // same preference the service reads.
        toggle("تسجيل المكالمات الواردة");
        assertFalse(prefs.allowIncoming());
        incomingCall("0501112222");
        // Nothing appears on screen to wait for, so a fixed pause gives the service time before
        // the checks that no row, no file and a not-started log line were produced.
        Thread.sleep(2000);
        idle();
        assertEquals(0, rows());
        assertTrue(prefs.attempts().split("\n")[0].contains("لم يبدأ تسجيل"));
        assertEquals(0, CallService.recordingsDir(app).list().length);
    }

    /** The accessibility status reflects the system setting and the button opens that setting. */
    @Test public void accessibilityStatus() {
        // Marks the service enabled in secure settings without ever binding it, so the tools tab
        // reports it enabled but not connected.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + CaptureAccessibilityService.class.getName());
        launch();
        click("أدوات");
        view("مفعّل في الإعدادات لكنه غير متصل");
        click("فتح إعدادات إمكانية الوصول");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** The mic test reports the tone's level. */
    @Test public void micTest() throws Exception {
        launch();
        click("أدوات");
        click("اختبار الميكروفون ٣ ثوانٍ");
        // Captures the status line by its in-progress text; the same TextView later shows the mic
        // result.
        TextView status = (TextView) view("جارٍ التنفيذ");
        await("mic label", 10000, () -> status.getText().toString().startsWith("الميكروفون:"));
        assertTrue(status.getText().toString().contains("مسموع بوضوح"));
    }

    /** A password backup file is written to the picked file and restores the recording. */
    @Test public void passwordBackupFile() throws Exception {
        Db.Rec r = seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        launch();
        click("النسخ");
        File out = new File(app.getCacheDir(), "backup.bin");
        // A file:// Uri needs java.io opened to Robolectric's ParcelFileDescriptor (not in the pom's
        // argLine), so the picked document is a content Uri whose streams are that file.
        Uri doc = Uri.parse("content://documents/backup.bin");
        // Writes to the content Uri go into the local file and reads come back from it, so backup
        // and restore share one file.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(doc, () -> {
            try { return new FileOutputStream(out); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(doc, () -> {
            try { return new FileInputStream(out); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        click("إنشاء ملف نسخة احتياطية");
        answer("كلمة-سر");
        // Confirming the password dialog starts a create-document request; the test answers it
        // with the registered Uri.
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        TextView status = (TextView) view("جارٍ التنفيذ");
        // Assigning note inside the condition puts the last status text into any timeout message.
        await("backup created", 10000, () -> (note = status.getText().toString()).startsWith("أُنشئت النسخة: 1"));
        assertTrue(out.length() > 0);

        // Removing the row and its file means the restore must recreate both.
        db.delete(r.id);
        new File(CallService.recordingsDir(app), r.file).delete();
        click("استعادة من ملف نسخة");
        answer("كلمة-سر");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc));
        await("backup restored", 10000, () -> (note = status.getText().toString()).startsWith("استُعيد 1"));
        assertEquals(1, rows());
        Db.Rec back = db.list("", 0).get(0);
        assertEquals("0501234567", back.number);
        assertTrue(new File(CallService.recordingsDir(app), back.file).length() > 44);
    }

    /** A line the accessibility service writes shows up in the attempt log on the open tools tab. */
    @Test public void attemptLogShown() {
        launch();
        click("أدوات");
        view("لا محاولات بعد");
        ServiceController<CaptureAccessibilityService> acc =
                Robolectric.buildService(CaptureAccessibilityService.class).create();
        try {
            // Connecting writes a line to the attempt log, and the already open tools tab must
            // show it without being reopened.
            acc.get().onServiceConnected();
            idle();
            view("اتصل محرك إمكانية الوصول");
        } finally {
            acc.destroy();
        }
        // After destroy the static instance is cleared, so later tests start with no connected
        // service.
        assertNull(CaptureAccessibilityService.get());
    }

    private TextView statusLine() {
        // The status line is the second child of the row that holds the header title.
        return (TextView) ((ViewGroup) view("رادار المكالمات").getParent()).getChildAt(1);
    }

    private boolean found(String text) {
        List<View> got = new ArrayList<>();
        find(main.getWindow().getDecorView(), text, false, got);
        return !got.isEmpty();
    }

    /** Lock a recording in the vault behind a new PIN, then unlock it with that PIN. */
    @Test public void vaultLockUnlock() throws Exception {
        stubs.Stubs.start();
        Db.Rec r = seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        File plain = new File(CallService.recordingsDir(app), r.file);
        // The plaintext bytes are kept so the unlocked file can be compared byte for byte.
        byte[] before = java.nio.file.Files.readAllBytes(plain.toPath());
        launch();
        click("أحمد");
        click("قفل في الخزنة");
        answer("1234");
        // Locking replaces the plain WAV with a file of the same name plus .vault and sets the
        // row's locked flag.
        await("locked and shown", 10000, () -> db.byId(r.id).locked == 1 && found("مقفل في الخزنة"));
        assertEquals(1, db.lockedCount());
        assertFalse(plain.exists());
        assertTrue(new File(CallService.recordingsDir(app), r.file + ".vault").exists());
        view("مقفل في الخزنة");
        click("فتح القفل");
        answer("1234");
        await("unlocked", 10000, () -> db.byId(r.id).locked == 0);
        assertEquals(0, db.lockedCount());
        // Unlocking with the same PIN must give back exactly the original bytes.
        assertTrue(java.util.Arrays.equals(before, java.nio.file.Files.readAllBytes(plain.toPath())));
    }

    /** Sign in through the redirect, back up, list, restore, delete, then the daily alarm backs up. */
    @Test public void drive() throws Exception {
        stubs.Stubs.start();
        Db.Rec r = seed("أحمد", "0501234567", CallRules.DIR_INCOMING);
        launch();
        click("درايف");
        click("تسجيل الدخول بحساب جوجل");
        Intent auth = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, auth.getAction());
        // The stub approves the sign-in URL and returns the redirect, which is delivered through
        // onNewIntent the way the system hands a redirect back to the app.
        String redirect = stubs.Stubs.approve(auth.getDataString());
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        await("signed in", 10000, () -> found("متصل: " + stubs.Stubs.EMAIL));
        // Counts backup-named files on the stub drive, so each step can be checked against the
        // starting count.
        java.util.function.IntSupplier held = () -> (int) stubs.Stubs.driveNames().stream().filter(DriveLogic::isBackupName).count();
        int had = held.getAsInt();
        TextView st = statusLine();

        click("نسخ إلى درايف الآن");
        answer("كلمة-سر");
        // Each step waits for its own status line, since the upload rebuilds the tab.
        await("uploaded", 15000, () -> (note = st.getText().toString()).startsWith("رُفعت النسخة"));
        assertEquals(had + 1, held.getAsInt());
        click("عرض النسخ على درايف");
        await("listed", 10000, () -> (note = st.getText().toString()).startsWith("على درايف") && found("استعادة هذه النسخة"));
        db.delete(r.id);
        new File(CallService.recordingsDir(app), r.file).delete();
        click("استعادة هذه النسخة");
        answer("كلمة-سر");
        await("restored", 15000, () -> (note = st.getText().toString()).startsWith("استُعيد"));
        assertEquals(1, rows());
        click("حذف من درايف");
        // After deleting, the listing status shows the count back at its starting value.
        await("deleted", 10000, () -> (note = st.getText().toString()).startsWith("على درايف " + had));
        assertEquals(had, held.getAsInt());

        click("يوميًا");
        // Choosing daily stores the mode and schedules an alarm.
        assertEquals(DriveManager.AUTO_DAILY, DriveManager.autoMode(app));
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        click("حفظ كلمة سر النسخ التلقائي");
        answer("كلمة-سر");
        assertTrue(DriveManager.hasAutoPassword(app));
        // The user trashed the backup folder: the daily backup goes into a fresh one.
        stubs.Stubs.trash("رادار المكالمات — النسخ الاحتياطية");
        // The receiver is called directly instead of waiting for the alarm to fire.
        new DriveAlarmReceiver().onReceive(app, new Intent(app, DriveAlarmReceiver.class));
        await("daily backup", 15000, () -> prefs.attempts().contains("نُسخ تلقائيًا إلى درايف"));
        // Exactly one backup file is counted after the old folder was trashed: the one the daily
        // run just made.
        assertEquals(1, held.getAsInt());
    }

    /** The update check finds the served version, downloads it and asks to install it. */
    @Test public void update() throws Exception {
        stubs.Stubs.start();
        launch();
        click("أدوات");
        click("البحث عن تحديث");
        await("update offered", 10000, () -> found("تنزيل التحديث وتثبيته"));
        // The file the download is expected to end in; its .part sibling is written next.
        File apk = new File(app.getExternalFilesDir(null), UpdateManager.UPDATE_FILE_NAME);
        // A cancelled download of an earlier build left its partial file behind.
        java.nio.file.Files.write(new File(apk.getPath() + ".part").toPath(), new byte[100]);
        click("تنزيل التحديث وتثبيته");
        TextView st = statusLine();
        // Waits until the status no longer shows the in-progress prefix, then requires the ready
        // text exactly.
        await("downloaded", 15000, () -> !(note = st.getText().toString()).startsWith("جارٍ"));
        assertEquals("التحديث جاهز للتثبيت", note);
        // The saved file must match the bytes the stub serves, with the old partial content gone.
        assertTrue(java.util.Arrays.equals(stubs.Stubs.apkBytes(), java.nio.file.Files.readAllBytes(apk.toPath())));
        Intent install = shadowOf(main).getNextStartedActivity();
        // The install request points at the downloaded file with the APK MIME type.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
