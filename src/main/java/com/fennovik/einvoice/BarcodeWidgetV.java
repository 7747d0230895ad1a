/*
 * Runs the vertical twin of the horizontal barcode widget: barcodePNG/barcode_v.png is scaled to a
 * fixed 60 px width and twice the widget's minimum height, shown under the barcode_v_t.png touch
 * overlay in the capsule_barcode_v layout. onUpdate and onAppWidgetOptionsChanged read that height
 * into minSize before updateWidget, which stores the context for the loaders and wires taps to a
 * "touch" broadcast back to this class. onReceive waits 300 ms before acting: one tap toggles
 * maximum screen brightness through BrightnessHelper, two taps within 300 ms restore brightness
 * and restart MainActivity, and without write-settings permission a tap opens MainActivity. Tap
 * timing lives in the shared "setting" preferences and in two static flags.
 */
package com.fennovik.einvoice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Date;

public class BarcodeWidgetV extends AppWidgetProvider {
    /**
     * Widget minimum-height option; below 1 it becomes 100 when the bitmap is built.
     */
    private int minSize = -1;
    /**
     * Static so the value set by a second tap reaches the first tap's delayed runnable.
     */
    private static boolean doubleClick = false;
    /**
     * Guards against both runnables of one double tap opening MainActivity; each newly detected
     * double tap clears it.
     */
    private static boolean mainOpened = false;
    /**
     * Set in updateWidget and read by both bitmap loaders.
     */
    Context context;


    // 生產條碼bitmap
    private Bitmap createBarcodeBitmap() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for a missing or unreadable file, which leaves no barcode
            // bitmap.
            Bitmap oriBitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/barcodePNG/barcode_v.png", options);
            if(oriBitmap == null){
                return null;
            }
            else{
                if (this.minSize < 1) {
                    this.minSize = 100;
                }
                // Fixed 60 px width and a height of twice the minimum height, e.g. minSize 180 →
                // 60 × 360; an unset size becomes 100 → 60 × 200.
                return scaleBitmap(oriBitmap, (int) (100 * 0.6), minSize*2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 生成觸控圖像
    private Bitmap loadTouchBitmap() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The overlay is not scaled.
            return BitmapFactory.decodeFile(context.getFilesDir() + "/barcodePNG/barcode_v_t.png", options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 縮放bitmap的尺寸
    private Bitmap scaleBitmap(Bitmap originBitmap, int newWidth, int newHeight) {
        try{
            Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            Matrix matrix = new Matrix();
            // x and y are scaled separately, so the image is stretched to the exact target size
            // and the aspect ratio can change.
            matrix.setScale((float) newWidth / originBitmap.getWidth(),
                    (float) newHeight / originBitmap.getHeight());
            canvas.drawBitmap(originBitmap, matrix, new Paint());
            return newBitmap;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // 更新widget視圖
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {

            // Must precede the loader calls below, which depend on this field.
            this.context = context;
            // 取得remoteViews
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.capsule_barcode_v);
            // 設定條碼觸控圖像
            remoteViews.setImageViewBitmap(R.id.barcodeTouchImgView, loadTouchBitmap());
            // 設定條碼顯示圖像
            remoteViews.setViewVisibility(R.id.barcodeImgView, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.barcodeImgView, createBarcodeBitmap());
            // Hidden whenever the barcode view is shown, even if the bitmap is null.
            remoteViews.setViewVisibility(R.id.textView, View.INVISIBLE);

            // 點擊事件意圖
            Intent touchIntent = new Intent(context, getClass());
            // Explicit intent to this class with the custom "touch" action that onReceive checks
            // for.
            touchIntent.setAction("touch");
            // 點擊事件
            if (Build.VERSION.SDK_INT >= 31) {
                // From API 31 a PendingIntent needs an explicit mutability flag; nothing fills
                // this intent in, so immutable works.
                PendingIntent touchPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        touchIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                // 設定點擊事件
                remoteViews.setOnClickPendingIntent(R.id.widget_touch_target, touchPendingIntent);
            }
            else{
                // Same request code and intent, so every instance of this widget shares one
                // PendingIntent.
                PendingIntent touchPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        touchIntent,
                        0);
                // 設定點擊事件
                remoteViews.setOnClickPendingIntent(R.id.widget_touch_target, touchPendingIntent);
            }
            // 更新widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 視圖更新事件
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        try {
            // A missing minimum height reads as 0, which createBarcodeBitmap replaces by 100.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // 確定最小標準尺寸
            this.minSize = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT );
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 接收點擊事件
    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget broadcasts are still routed by the base class; only "touch" is handled
        // below.
        super.onReceive(context, intent);
        try {
            if (intent.getAction() != null && intent.getAction().equals("touch")) {
                // Without write-settings permission, a tap opens MainActivity instead of changing
                // brightness.
                if (!Settings.System.canWrite(context)) {
                    Intent intent1 = new Intent(context, MainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                } else {
                    // 記錄點擊時間
                    doubleClick = false;
                    //點擊事件
                    SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                    // The stored time is shared with the horizontal widget, so quick taps on both
                    // widgets also count as a double tap.
                    long pastClickTime = prefs.getLong("widgetPastClickTime", 0);
                    long now = (new Date()).getTime();
                    // E.g. last tap at 5000 ms, this one at 5400 ms: 400 > 300, so it stays a
                    // single tap.
                    if ( now - pastClickTime <= 300) {
                        //若時間間隔不超過300毫秒，記為雙擊事件
                        doubleClick = true;
                        mainOpened = false;
                    }
                    // Written on every tap so the next tap is measured from this one.
                    prefs.edit().putLong("widgetPastClickTime", now).apply();

                    // Deferring by 300 ms lets a second tap set doubleClick before this runnable
                    // checks it, so the first tap of a pair does not toggle brightness.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //若已有第二次點擊事件，開啟主頁面
                            if(doubleClick){
                                if (!mainOpened) {
                                    // Finishing the running page makes the launch below create a
                                    // new one.
                                    if (MainActivity.getInstance() != null) {
                                        MainActivity.getInstance().finish();
                                    }
                                    // No-op unless brightness is currently maximized.
                                    BrightnessHelper.restoreBrightness(context);
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    mainOpened = true;
                                }
                            }
                            else{
                                // Toggles on the flag kept by BrightnessHelper, not on the actual
                                // screen brightness.
                                if (!prefs.getBoolean("isWidgetMaxScreenBrightness", false)) {
                                    BrightnessHelper.maximizeBrightness(context); // 最大亮度
                                    Toast.makeText(context,context.getResources().getString(R.string.text_barcode) + " " + context.getResources().getString(R.string.text_main_screen_brightness_word_ver) + context.getResources().getString(R.string.text_main_adjust) + "，" + context.getResources().getString(R.string.text_main_screen_brightness_deactivate_brightness), Toast.LENGTH_SHORT).show();
                                } else {
                                    BrightnessHelper.restoreBrightness(context); // 恢復原本亮度
                                    Toast.makeText(context,context.getResources().getString(R.string.text_barcode) + " " + context.getResources().getString(R.string.text_deactivate) + context.getResources().getString(R.string.text_main_adjust), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }}, 300);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Each instance gets its own minSize just before its update.
            for (int appWidgetId : appWidgetIds) {
                // 獲取 widget 小工具選項
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // 獲得最小標準尺寸
                this.minSize = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT );
                // 更新小工具
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }
}
