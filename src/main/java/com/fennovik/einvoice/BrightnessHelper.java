/*
 * Saves and restores system screen brightness for the widgets' max-brightness toggle, keeping its
 * state in the "setting" preferences. maximizeBrightness records the current SCREEN_BRIGHTNESS
 * under "widgetScreenBrightnessLog", sets "isWidgetMaxScreenBrightness" and writes 255;
 * restoreBrightness writes the recorded level back and clears the flag. Both write system
 * settings, which needs write-settings permission, and both catch any exception.
 */
package com.fennovik.einvoice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

/**
 * Holds only static methods; no instance is used.
 */
abstract class BrightnessHelper {

    // 恢復螢幕亮度為原始狀態
    static void restoreBrightness(Context context) {
        try {
            // 獲取SharedPreferences 實例
            SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            // Without a maximize before it, the saved level is stale and the user's own stays.
            if (!prefs.getBoolean("isWidgetMaxScreenBrightness", false)) return;
            // Writes the level saved by maximizeBrightness, 191 if none was saved, then notifies
            // observers of the brightness URI and clears the flag so a repeat call returns early.
            ContentResolver cResolver = context.getContentResolver();
            Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            // 恢復之前記錄的螢幕亮度
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, prefs.getInt("widgetScreenBrightnessLog", 191));
            // 通知系統設定已更改
            cResolver.notifyChange(brightnessUri, null);

            // 記錄螢幕調整狀態
            prefs.edit().putBoolean("isWidgetMaxScreenBrightness", false).apply();
        }
        catch (Exception e) {
            // The flag stays set on failure, so a later call retries.
            e.printStackTrace();
        }

    }

    // 最大化螢幕亮度
    static void maximizeBrightness(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            ContentResolver cResolver = context.getContentResolver();
            // A missing brightness setting reads as 255, which restore would later write back.
            Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            // 獲取並記錄螢幕亮度
            int screenBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 255);

            // Callers call this only while the flag is false, so the saved level is the user's own
            // rather than 255.
            prefs.edit().putInt("widgetScreenBrightnessLog", screenBrightness).apply();
            // 紀錄狀態
            prefs.edit().putBoolean("isWidgetMaxScreenBrightness", true).apply();

            // 設定最大亮度;
            Settings.System.putInt(cResolver,Settings.System.SCREEN_BRIGHTNESS,255);
            // 255 is the top of the 0–255 SCREEN_BRIGHTNESS range; observers are notified so the
            // new level is picked up.
            cResolver.notifyChange(brightnessUri, null);

        } catch (Exception e) {
            e.printStackTrace();
            // A refused write leaves the brightness as it was, so there is nothing to restore.
            context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("isWidgetMaxScreenBrightness", false).apply();
        }
    }
}
