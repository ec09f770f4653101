/*
 * Stateless decision helpers for call recording. They map an off-hook event or a call-log type to
 * a direction code, decide whether recording may start, and decide whether a finished recording
 * must be deleted. startBlockReason and deleteReason both return null to allow and an Arabic
 * message otherwise, and they check direction rules before any number list. All number matching
 * goes through norm, so only the last nine digits are compared.
 */
package com.pelterix.faresrecorder;

/**
 * قواعد التسجيل والفلترة: تحديد اتجاه المكالمة، منع بدء التسجيل،
 * وحساب سبب حذف الملف الناتج.
 */
public final class CallRules {

    // ثوابت اتجاه المكالمة.
    public static final int DIR_UNKNOWN  = 0;
    public static final int DIR_INCOMING = 1;
    public static final int DIR_OUTGOING = 2;
    /**
     * Neither directionAtOffhook nor directionFromCallLog ever returns DIR_MANUAL; it only has a
     * label here.
     */
    public static final int DIR_MANUAL   = 3;

    // رموز CallLog.Calls كقيم int
    public static final int LOG_INCOMING  = 1; // Calls.INCOMING_TYPE
    public static final int LOG_OUTGOING  = 2; // Calls.OUTGOING_TYPE
    public static final int LOG_MISSED    = 3; // Calls.MISSED_TYPE
    /**
     * Type 4 and any other unlisted value fall through to the caller's fallback in
     * directionFromCallLog.
     */
    public static final int LOG_REJECTED  = 5; // Calls.REJECTED_TYPE

    private CallRules() { }

    /** اتجاه المكالمة عند OFFHOOK. */
    public static int directionAtOffhook(boolean isIncoming) {
        return isIncoming ? DIR_INCOMING : DIR_OUTGOING;
    }

    /**
     * اتجاه المكالمة من نوع إدخال CallLog.
     * missed/rejected → incoming، وغير المعروف → fallback.
     */
    public static int directionFromCallLog(int callLogType, int fallback) {
        return switch (callLogType) {
            // Missed and rejected calls still count as incoming, so the incoming rule governs
            // them.
            case LOG_INCOMING, LOG_MISSED, LOG_REJECTED -> DIR_INCOMING;
            case LOG_OUTGOING -> DIR_OUTGOING;
            default -> fallback;
        };
    }

    /** الشرط على: حجب الاتجاه ⇒ لا تبدأ التسجيل. يعيد null إن يُسمح، أو رسالة منع. */
    public static String startBlockReason(boolean autoEnabled, int direction,
                                          boolean allowIncoming, boolean allowOutgoing) {
        // The global switch is checked first; DIR_UNKNOWN and DIR_MANUAL are never blocked by the
        // per-direction flags.
        if (!autoEnabled)                                       return "التسجيل التلقائي متوقف من القواعد";
        if (direction == DIR_INCOMING && !allowIncoming)        return "قاعدة «المكالمات الواردة» متوقفة";
        if (direction == DIR_OUTGOING && !allowOutgoing)        return "قاعدة «المكالمات الصادرة» متوقفة";
        return null;
    }

    /**
     * الشرط قبل الحذف:
     *   direction   = CallRules.DIR_UNKNOWN مثلاً لو غير معروفة ⇒ لا حذف بناءً عليه
     *   blacklist   = قائمة أرقام محظورة (راية حذف)
     *   whitelist   = قائمة أرقام مسموح فقط بتسجيلها
     *   useWhitelist = هل قائمة السماح مفعّلة
     * قيمة العودة  لا حذف مطلقاً (null) أو السبب (String).
     */
    public static String deleteReason(int direction, String number,
                                      boolean allowIncoming, boolean allowOutgoing,
                                      String blacklist, String whitelist,
                                      boolean useWhitelist) {
        // 1) حظر الاتجاه
        if (direction == DIR_INCOMING && !allowIncoming)        return "حُذف بقاعدة «المكالمات الواردة» المتوقفة";
        if (direction == DIR_OUTGOING && !allowOutgoing)        return "حُذف بقاعدة «المكالمات الصادرة» المتوقفة";
        // 2) محظور في القائمة السوداء
        if (inList(blacklist, number))                                  return "حُذف لأن الرقم في القائمة السوداء";
        // 3) قائمة السماح (عند التفعيل)
        final boolean hasNum = number != null && !norm(number).isEmpty();
        // Skipped when the number has no digits, so calls without a known number are kept even
        // with the whitelist on.
        if (useWhitelist && hasNum && !inList(whitelist, number)) {
            return "حُذف لأن الرقم ليس في القائمة البيضاء";
        }
        return null;
    }

    /** هل يُحذف التسجيل القصير: مفعّل، أقل من 10 ث، والقيمة دون الحد. */
    public static boolean shouldDeleteShort(boolean afterCall, long durationMs,
                                            int speechActiveMs, int vadMiss) {
        // Deletes only when the option is on, the recording is under 10 seconds, and detected
        // speech time is below the vadMiss threshold; all three must hold.
        return afterCall && durationMs < 10_000L && speechActiveMs < vadMiss;
    }

    // ----- مساعدات عامة -----
    /** يطبّع الرقم لآخر 9 أرقام فقط. */
    public static String norm(String n) {
        if (n == null) return "";
        String d = n.replaceAll("[^0-9]", "");
        // Example: "+966 55 123 4567" becomes "966551234567", then "551234567"; numbers with nine
        // digits or fewer stay unchanged.
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    public static boolean inList(String list, String num) {
        String n = norm(num);
        if (n.isEmpty() || list == null || list.isEmpty()) return false;
        // Entries are separated by commas or newlines and each is normalized; an empty entry
        // normalizes to "" and cannot match the non-empty n.
        for (String part : list.split("[,\\n]")) {
            if (norm(part).equals(n)) return true;
        }
        return false;
    }

    public static String directionLabel(int d) {
        return switch (d) {
            case DIR_INCOMING -> "واردة";
            case DIR_OUTGOING -> "صادرة";
            case DIR_MANUAL   -> "يدوية";
            // Also covers DIR_UNKNOWN and any unrecognized code.
            default           -> "غير مصنفة";
        };
    }
}
