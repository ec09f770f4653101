/*
 * Accessibility service that exists to hold a RecorderEngine so call audio can be captured from
 * within it; it ignores all UI events. A static instance reference is set when the system connects
 * the service and cleared on unbind or destroy, so other code can test isConnected and reach the
 * engine through get(). isEnabled reads the secure settings list on its own, which lets
 * statusLabel tell apart enabled-but-not-connected from disabled. Each capture method delegates
 * directly to the engine.
 */
package com.pelterix.faresrecorder;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;

/**
 * خدمة إمكانية الوصول (تُفعَّل يدويًا من إعدادات الإمكانية):
 * تحمل محرك التسجيل لالتقاط صوت المكالمة من داخلها.
 */
public final class CaptureAccessibilityService extends AccessibilityService {

    /**
     * Volatile so a reference set or cleared on one thread is seen by callers on others.
     */
    private static volatile CaptureAccessibilityService instance;
    /**
     * Each service instance owns its own engine, so a reconnected service starts with a fresh,
     * non-running engine.
     */
    private final RecorderEngine engine = new RecorderEngine();

    // واجهة عرض الحالة في الإعدادات
    public static boolean isEnabled(Context c) {
        try {
            // The setting is a colon-separated list of flattened component names; each is parsed
            // and compared with this class, and any failure yields false.
            String enabled = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null || enabled.isEmpty()) return false;
            ComponentName me = new ComponentName(c, CaptureAccessibilityService.class);
            TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(':');
            sp.setString(enabled);
            while (sp.hasNext()) {
                ComponentName cn = ComponentName.unflattenFromString(sp.next());
                if (cn != null && cn.equals(me)) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    public static boolean isConnected() { return instance != null; }
    public static CaptureAccessibilityService get() { return instance; }

    public static String statusLabel(Context c) {
        if (isConnected()) return "مفعّل ومتصل — يلتقط صوت المكالمة";
        if (isEnabled(c))  return "مفعّل في الإعدادات لكنه غير متصل بعد — أعد تشغيل الهاتف أو عطّله وفعّله من جديد";
        return "غير مفعّل — التسجيل يعمل بالمسار العادي وقد يصمت أثناء المكالمة";
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        try { new Prefs(this).logAttempt("اتصل محرك إمكانية الوصول — الالتقاط أثناء المكالمة سيعمل من داخله"); } catch (Exception ignored) { }
        // Broadcast is scoped with setPackage, so only this app's receivers get it.
        sendBroadcast(new Intent("com.pelterix.faresrecorder.SAVED").setPackage(getPackageName()));
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { /* لا حاجة لأحداث الواجهة */ }
    @Override public void onInterrupt() { }

    @Override public boolean onUnbind(Intent intent) {
        // Clears the reference only if it still points here, so an old instance unbinding after a
        // newer one connected does not wipe the newer reference.
        if (instance == this) instance = null;
        try { new Prefs(this).logAttempt("انقطع محرك إمكانية الوصول — سيعود الالتقاط للمسار العادي حتى يعاد تفعيله"); } catch (Exception ignored) { }
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    // واجهة المحرك
    public boolean isCapturing() { return engine.isRunning(); }
    public File captureFile() { return engine.file(); }
    /** يبدأ الالتقاط أثناء المكالمة. */
    public boolean startCapture(File out, int sampleRate, RecorderEngine.Listener l) {
        // The two trailing true flags are passed unchanged to RecorderEngine.start.
        return engine.start(out, sampleRate, l, true, true);
    }
    public long stopCapture() { return engine.stop(); }
    public int sourceUsed() { return engine.sourceUsed(); }
    public String sourcesTried() { return engine.sourcesTried(); }
    public int peakOverall() { return engine.peakOverall(); }
    public double rmsDbOverall() { return engine.rmsDbOverall(); }
}
