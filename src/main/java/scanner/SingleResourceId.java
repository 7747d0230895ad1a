/*
 * Names the ZXing library's raw beep sound, which BeepManager.playBeep opens and plays.
 */
package scanner;

public abstract class SingleResourceId {

    public static final int resourceId = com.google.zxing.client.android.R.raw.zxing_beep;
}
