/*
 * Stand-in for the phone's microphone under Robolectric, whose AudioRecord otherwise returns
 * silence as fast as it is read. It feeds a 440 Hz tone at real-time pace (16 kHz, 16-bit mono,
 * the rate the app records at), so a recording of N seconds holds N seconds of audible audio.
 */
package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

public final class StubMic {
    private static final int RATE = 16000;
    private static long sample;

    private StubMic() { }

    /** Makes every AudioRecord read the tone; call inside a Robolectric test. */
    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                int n = size / 2;
                for (int i = 0; i < n; i++, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE));
                    b[off + 2 * i] = (byte) v;
                    b[off + 2 * i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(n * 1000L / RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n * 2;
            }
        });
    }
}
