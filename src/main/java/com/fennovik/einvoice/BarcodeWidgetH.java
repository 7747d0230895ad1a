/*
 * Runs a home-screen widget that shows a horizontal barcode image, read from
 * barcodePNG/barcode_h.png in the app's files directory and scaled to the widget's minimum width,
 * under a touch overlay image. onUpdate and onAppWidgetOptionsChanged read that width into minSize
 * and then call updateWidget, which sets the context field the bitmap loaders need and wires taps
 * to a "touch" broadcast back to this class. onReceive tells a single tap from a double tap
 * through a click time stored in the "setting" preferences and two static flags checked 300 ms
 * later. A single tap toggles maximum screen brightness through BrightnessHelper, a double tap
 * restores brightness and restarts MainActivity, and without write-settings permission a tap only
 * opens MainActivity.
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

/**
 * 橫版條碼圖像
 */
public class BarcodeWidgetH extends AppWidgetProvider {
    /**
     * Widget minimum-width option, read just before updateWidget; values below 1 are replaced by
     * 100 when the bitmap is built.
     */
    private int minSize = -1;
    /**
     * Static so the flag set by a second tap is seen by the delayed runnable of the first tap.
     */
    private static boolean doubleClick = false;
    /**
     * Stops both runnables of one double tap from opening MainActivity: taps at 0 ms and 200 ms
     * set doubleClick; the first runnable runs at 300 ms and opens the page and sets this true,
     * and the second, at 500 ms, sees true and does nothing.
     */
    private static boolean mainOpened = false;
    /**
     * Assigned in updateWidget; both bitmap loaders read it, so they run only after that
     * assignment.
     */
    Context context;

    // 生成條碼圖像
    private Bitmap createBarcodeBitmap() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            //讀取條碼檔案
            Bitmap oriBitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/barcodePNG/barcode_h.png", options);
            if(oriBitmap == null){
                return null;
            }
            else{
                if (this.minSize < 1) {
                    this.minSize = 100;
                }
                // Width is twice the widget's minimum width and height is fixed at 100 px, e.g.
                // minSize 110 → 220 × 100; an unset size becomes 100 → 200 × 100.
                return scaleBitmap(oriBitmap, minSize*2, 100);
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
            // The touch overlay is used at its stored size, without scaling.
            return BitmapFactory.decodeFile(context.getFilesDir() + "/barcodePNG/barcode_h_t.png", options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 縮放bitmap的尺寸
    private Bitmap scaleBitmap(Bitmap originBitmap, int newWidth, int newHeight) {
        try {
            Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            Matrix matrix = new Matrix();
            // Separate x and y factors stretch the image to fit, e.g. 600 × 200 into 220 × 100
            // scales by about 0.367 and 0.5, so the aspect ratio can change.
            matrix.setScale((float) newWidth / originBitmap.getWidth(),
                    (float) newHeight / originBitmap.getHeight());
            canvas.drawBitmap(originBitmap, matrix, new Paint());
            return newBitmap;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 更新widget視圖
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            // Must come first, because both loaders below read this field.
            this.context = context;
            // 取得remoteViews
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.capsule_barcode_h);
            // 設定條碼觸控圖像
            remoteViews.setImageViewBitmap(R.id.barcodeTouchImgView, loadTouchBitmap());
            // 設定條碼顯示圖像
            remoteViews.setViewVisibility(R.id.barcodeImgView, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.barcodeImgView, createBarcodeBitmap());
            // The text view is hidden whenever the barcode view is shown, even if the barcode
            // bitmap is null.
            remoteViews.setViewVisibility(R.id.textView, View.INVISIBLE);

            // 點擊小工具發送觸控廣播
            Intent touchIntent = new Intent(context, getClass());
            // An explicit intent for this class with a custom action, so the tap comes back to
            // onReceive.
            touchIntent.setAction("touch");
            // Android 12 (API 31) and later require a mutability flag on PendingIntents; the
            // intent is never filled in, so it is immutable.
            if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent touchPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        touchIntent,
                        PendingIntent.FLAG_IMMUTABLE);

                // The tap target is the root view of capsule_barcode_h.
                remoteViews.setOnClickPendingIntent(R.id.widget_touch_target, touchPendingIntent);
            }
            else{
                // Request code 0 and the same intent make every instance of this widget share one
                // PendingIntent.
                PendingIntent touchPendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        touchIntent,
                        0);

                remoteViews.setOnClickPendingIntent(R.id.widget_touch_target, touchPendingIntent);
            }
            // Nothing reaches the widget until this call; any exception above skips it.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 視圖更新事件
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        try {

            // A missing minimum width reads as 0, which createBarcodeBitmap turns into 100.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // 確定最小標準尺寸
            this.minSize = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    // 接收點擊事件
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches standard widget broadcasts to onUpdate and the other
        // callbacks; only the custom "touch" action is handled here.
        super.onReceive(context, intent);
        try {
            // 點擊事件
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
                    // Default 0 makes the first tap ever a single tap.
                    long pastClickTime = prefs.getLong("widgetPastClickTime", 0);
                    long now = (new Date()).getTime();
                    // E.g. previous tap at 1000 ms, this one at 1250 ms: 250 ≤ 300, so it counts
                    // as a double tap.
                    if ( now - pastClickTime <= 300) {
                        //若時間間隔不超過300毫秒，記為雙擊事件
                        doubleClick = true;
                        mainOpened = false; //原本已開啟，則為false
                    }
                    // Saved on every tap, so a third quick tap also counts as a double relative to
                    // the second.
                    prefs.edit().putLong("widgetPastClickTime", now).apply();

                    // The decision waits 300 ms on the main looper so that a second tap can set
                    // doubleClick before the first tap's runnable reads it; the runnable sees the
                    // flag as it is when it runs.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //若已有第二次點擊事件，開啟主頁面
                            if(doubleClick){
                                if (!mainOpened) {
                                    // A running MainActivity is finished so the launch below
                                    // starts a fresh one.
                                    if (MainActivity.getInstance() != null) {
                                        //若主頁面已開啟，則關閉
                                        MainActivity.getInstance().finish();
                                    }
                                    //恢復亮度後開啟主頁面
                                    BrightnessHelper.restoreBrightness(context);
                                    // restoreBrightness returns early unless brightness was
                                    // maximized, so calling it here is harmless after a plain
                                    // double tap.
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    mainOpened = true;
                                }
                            }
                            else{
                                //若為單擊事件則切換螢幕最亮
                                if (!prefs.getBoolean("isWidgetMaxScreenBrightness", false)) {
                                    // The saved flag decides the toggle: not maximized means
                                    // maximize now, otherwise restore.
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

    // 更细事件
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // minSize is overwritten for each id just before its update, so every instance is
            // scaled to its own width.
            for (int appWidgetId : appWidgetIds) {
                // 獲取 widget 小工具選項
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // 獲得最小標準尺寸
                this.minSize = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH );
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
    public void onDisabled(Context context) {

    }


}
