/*
 * Drives the horizontal and vertical home-screen widget providers under Robolectric. Widgets are
 * placed through the shadow AppWidgetManager. The tests then check the drawn bitmap sizes before
 * and after an option change, and tap the touch target to check brightness toggling, the saved
 * brightness log, toasts and launches of MainActivity. providers and layouts are parallel arrays,
 * so index 0 pairs BarcodeWidgetH with its horizontal layout and index 1 pairs BarcodeWidgetV with
 * the vertical one.
 */
package com.fennovik.einvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeWidgetTest {
    Context context = RuntimeEnvironment.getApplication();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ContentResolver resolver = context.getContentResolver();
    List<Class<? extends AppWidgetProvider>> providers = List.of(BarcodeWidgetH.class, BarcodeWidgetV.class);
    int[] layouts = {R.layout.capsule_barcode_h, R.layout.capsule_barcode_v};

    /**
     * Returns the new widget id; creating the widget runs the provider's onUpdate, which fills in
     * its views.
     */
    int place(int i) { return shadowOf(manager).createWidget(providers.get(i), layouts[i]); }

    /**
     * The cast only works while the provider sets the ImageView from a bitmap; any other drawable
     * type throws ClassCastException.
     */
    static Bitmap image(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * A drawn widget shows the barcode image at the expected pixel size, has a touch image set,
     * and hides the text view.
     */
    static void assertSize(View widget, int width, int height) {
        assertEquals(View.VISIBLE, widget.findViewById(R.id.barcodeImgView).getVisibility());
        assertEquals(width, image(widget, R.id.barcodeImgView).getWidth());
        assertEquals(height, image(widget, R.id.barcodeImgView).getHeight());
        assertNotNull(image(widget, R.id.barcodeTouchImgView));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.textView).getVisibility());
    }

    /** Taps the widget's target and lets the provider's 300 ms wait pass. */
    void tap(View widget, int times) {
        // Idling after each click lets the provider handle one "touch" broadcast before the next
        // click arrives, so two clicks here count as a double tap.
        for (int i = 0; i < times; i++) {
            widget.findViewById(R.id.widget_touch_target).performClick();
            MainActivityTest.idle();
        }
        // Advancing the main looper clock by 300 ms lets the provider's delayed single-tap or
        // double-tap handling run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void widgetsDrawTheAppliedCodeAndRedrawOnResize() throws Exception {
        int h = place(0); // drawn again by MainActivity.updateWidgets once the code is applied
        MainActivityTest.start();
        int v = place(1); // drawn by the onUpdate that placing it calls
        // At default options the horizontal widget draws 200 by 100 pixels and the vertical one
        // draws 60 by 200.
        assertSize(shadowOf(manager).getViewFor(h), 200, 100);
        assertSize(shadowOf(manager).getViewFor(v), 60, 200);
        Bundle options = new Bundle();
        // In this setup both sizes come out at twice the option value: min width 150 gives the
        // horizontal widget 300 pixels across, and min height 120 gives the vertical one 240
        // pixels tall, while the other side stays as it was.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        manager.updateAppWidgetOptions(h, options);
        manager.updateAppWidgetOptions(v, options);
        assertSize(shadowOf(manager).getViewFor(h), 300, 100);
        assertSize(shadowOf(manager).getViewFor(v), 60, 240);
    }

    @Test
    public void tapsToggleBrightnessAndDoubleTapOpensMainOnce() throws Exception {
        // Granting write access lets a widget tap change the system brightness instead of opening
        // MainActivity.
        MainActivityTest.allowWriteSettings(context, true);
        for (int i = 0; i < 2; i++) {
            View widget = shadowOf(manager).getViewFor(place(i));
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
            // The real-time sleep keeps each tap group more than 300 ms apart from the previous
            // one, alongside the looper's 300 ms advance in tap.
            Thread.sleep(310);
            tap(widget, 1);
            // The last broadcast is the "touch" intent addressed to the tapped provider itself.
            Intent touch = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
            assertEquals("touch", touch.getAction());
            assertEquals(new ComponentName(context, providers.get(i)), touch.getComponent());
            assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
            // One tap raises brightness from 100 to 255 and saves the old 100 under
            // widgetScreenBrightnessLog, so the next tap can restore it.
            assertEquals(100, context.getSharedPreferences("setting", 0).getInt("widgetScreenBrightnessLog", -1));
            assertEquals("Barcode max brightness，tap again to restore", ShadowToast.getTextOfLatestToast());
            Thread.sleep(310);
            tap(widget, 1);
            assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
            assertEquals("Barcode restored brightness", ShadowToast.getTextOfLatestToast());
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
            Thread.sleep(310);
            // A double tap starts MainActivity once; the second assertNull checks that no extra
            // activity start followed.
            tap(widget, 2);
            assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS)); // never maximized
            assertEquals(new ComponentName(context, MainActivity.class), app.getNextStartedActivity().getComponent());
            assertNull(app.getNextStartedActivity());
        }
    }

    @Test
    public void tapWithoutPermissionOpensMain() {
        // Without the permission a tap opens MainActivity. i % 2 alternates providers, and the
        // last two rounds pretend to run on SDK 30.
        MainActivityTest.allowWriteSettings(context, false);
        int sdk = Build.VERSION.SDK_INT;
        for (int i = 0; i < 4; i++) {
            View widget = shadowOf(manager).getViewFor(place(i % 2));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", i < 2 ? sdk : 30); // also Android 6 to 12
            try {
                widget.findViewById(R.id.widget_touch_target).performClick();
                MainActivityTest.idle();
            } finally {
                // The finally block restores SDK_INT even if the click throws, so later tests see
                // the real value.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
            Intent started = app.getNextStartedActivity();
            assertEquals(new ComponentName(context, MainActivity.class), started.getComponent());
            // The flags are exactly FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity
            // is started from a non-activity context such as a widget provider.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        }
    }
}
