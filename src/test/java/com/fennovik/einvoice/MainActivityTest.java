/*
 * Tests MainActivity against a local HttpServer that serves the code list. Before each test,
 * serveList starts the server on a free port and stores its URL under listUrlString, so the
 * activity downloads from it. Each test then flips served or cut to change the next reply. Helpers
 * idle the main looper, poll for background work with waitFor, read the latest dialog, and read
 * the code shown in the BarcodeView. start() prepares a list and a stored code so that a start is
 * quiet, and BarcodeWidgetTest reuses start, idle and allowWriteSettings. The tests cover first
 * start, manual entry, search, scanning, brightness, widget pinning, the settings prompt, rating,
 * ads, help and bar width.
 */
package com.fennovik.einvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The first line is the source, then come three rows of five fields. The tests show the code
     * in column 1 and a stored name taken from column 2, or from column 0 when column 2 is empty,
     * as with Food Bank.
     */
    static final String LIST = "Test source\nCity Shelter,/ABC1234,Shelter,animals,north\n"
            + "Food Bank,/FOOD123,,meals,south\nZoo,/ZOO1234,Zoo,animals,east\n";

    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    HttpServer server;
    /**
     * Both fields are volatile because the server's handler thread reads them while test methods
     * change them.
     */
    volatile String served = LIST;
    volatile boolean cut;

    @Before
    public void serveList() throws Exception {
        // Port 0 asks the system for any free port, so the URL saved below has to read the actual
        // port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.txt", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            // When cut is set, a length of 0 makes the reply chunked. The handler then writes 20
            // bytes and throws, so the body stops without a proper end and the client sees a
            // broken download.
            exchange.sendResponseHeaders(200, cut ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, cut ? 20 : body.length);
            out.flush();
            if (cut) throw new IOException("connection dropped halfway");
            out.close();
        });
        server.start();
        // apply() stores the URL before any activity is built, so each test's activity downloads
        // from this server.
        prefs.edit().putString("listUrlString", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt").apply();
    }

    @After
    public void stopServer() { server.stop(0); }

    /**
     * Polls up to 400 times at 25 ms, about 10 s, and idles the main looper each round so results
     * posted from background threads get delivered. The final assert fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog latestDialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

    static void click(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); idle(); }

    /**
     * Reads the private barcodeText field of the BarcodeView by reflection, which is the code the
     * view currently draws.
     */
    static String shownCode(Activity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.barcodeView), "barcodeText");
    }

    /** A later start: the list is present and a code is stored, so the start is quiet. */
    static MainActivity start() throws Exception {
        // Writes LIST into the file CodeListReader reads. It stores /FOOD123 only when no code is
        // stored yet, so a code applied earlier in a test survives a restart. It then waits until
        // the view shows the stored code.
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        File list = new File(context.getFilesDir(), "kindHeartedList/list");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        if (prefs.getString("barcodeValueStringString", "").isEmpty())
            prefs.edit().putString("barcodeValueStringString", "/FOOD123").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs.getString("barcodeValueStringString", "").equals(shownCode(activity)));
        return activity;
    }

    /** A view of the latest dialog's own content, which the code builds as one LinearLayout. */
    @SuppressWarnings("unchecked")
    static <T extends View> T dialogChild(int index) {
        // In the search dialog, child 0 is the query, 1 the count and source text, and 2 the
        // result list; in manual entry, child 1 is the input field.
        return (T) ((LinearLayout) shadowOf(latestDialog()).getView()).getChildAt(index);
    }

    @Test
    public void firstStartDownloadsListAndAsksForCode() throws Exception {
        // With no list file and no stored code, the first start downloads the list, toasts success
        // and opens manual entry.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(LIST, new String(Files.readAllBytes(new File(context.getFilesDir(), "kindHeartedList/list").toPath()), StandardCharsets.UTF_8));
        assertEquals("List successfully updated", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
        assertEquals("Manual entry", title(latestDialog()));
    }

    @Test
    public void firstStartWithoutListServerStillAsksForCode() throws Exception {
        // With the server gone, no toast appears and no file is written. Search then shows zero
        // records and an empty source, the reader's default.
        server.stop(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Manual entry".equals(title(latestDialog())));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(new File(context.getFilesDir(), "kindHeartedList/list").exists());
        activity.findViewById(R.id.search_Button).performClick();
        assertEquals("0 records\nSource: ", ((TextView) dialogChild(1)).getText().toString());
    }

    @Test
    public void firstStartAfterCutDownloadTriesAgain() throws Exception {
        File list = new File(context.getFilesDir(), "kindHeartedList/list");
        // A cut download leaves no list file at all, so the file appears only after a complete
        // body. The next start therefore downloads again; LIST is ASCII, so its char count equals
        // the file's byte count.
        cut = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "Manual entry".equals(title(latestDialog())));
        assertFalse(list.exists());
        cut = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> list.length() == LIST.length());
        assertEquals(LIST, new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void laterStartAppliesStoredCodeQuietly() throws Exception {
        // A quiet start overwrites the stale name with the list's name for /FOOD123 and writes all
        // four PNGs, and the latest dialog is still the progress dialog.
        prefs.edit().putString("barcodeNameStringString", "Old").apply();
        start();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertEquals("Food Bank", prefs.getString("barcodeNameStringString", ""));
        for (String name : new String[] {"barcode_h", "barcode_v", "barcode_h_t", "barcode_v_t"})
            assertTrue(name, new File(context.getFilesDir(), "barcodePNG/" + name + ".png").exists());
    }

    @Test
    public void manualEntryAppliesValidCodeAndRejectsOthers() throws Exception {
        MainActivity activity = start();
        File pngs = new File(context.getFilesDir(), "barcodePNG");
        // Emptying barcodePNG first shows that applying a manual code writes the four PNGs anew.
        for (File f : pngs.listFiles()) f.delete();
        activity.findViewById(R.id.clear_Button).performClick();
        ((EditText) dialogChild(1)).setText("/xyz1234");
        // The lower-case entry is stored and shown upper-cased, and the name becomes "Manual
        // entry".
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("/XYZ1234", shownCode(activity));
        assertEquals("/XYZ1234", prefs.getString("barcodeValueStringString", ""));
        assertEquals("/XYZ1234", prefs.getString("userBarcodeValueStringString", ""));
        assertEquals("Manual entry", prefs.getString("barcodeNameStringString", ""));
        assertEquals(4, pngs.list().length);

        activity.findViewById(R.id.clear_Button).performClick();
        ((EditText) dialogChild(1)).setText("");
        // An empty entry opens an "Oops" dialog whose positive button returns to manual entry.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Oops", title(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Manual entry", title(latestDialog()));

        ((EditText) dialogChild(1)).setText("/AB#123");
        // An entry with '#' is refused with a message naming that character, and the stored code
        // stays /XYZ1234.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Invalid character: #\n"));
        assertEquals("/XYZ1234", prefs.getString("barcodeValueStringString", ""));
    }

    @Test
    public void searchFiltersAppliesAndUpdates() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.search_Button).performClick();
        EditText query = dialogChild(0);
        ListView rows = dialogChild(2);
        // The count is the number of rows, and the source is the list's first line.
        assertEquals("3 records\nSource: Test source", ((TextView) dialogChild(1)).getText().toString());
        assertEquals("City Shelter", rows.getAdapter().getItem(0));
        query.setText("animals"); // longer than "Zoo", so that row is skipped
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("City Shelter", rows.getAdapter().getItem(0));
        // Matching is case-sensitive: "Animals" finds nothing, although "animals" matched.
        query.setText("Animals");
        assertEquals(0, rows.getAdapter().getCount());
        // "south" is found in Food Bank's fifth field, so columns beyond the name are searched.
        query.setText("south");
        assertEquals("Food Bank", rows.getAdapter().getItem(0));
        query.setText("north");
        // Clicking row 0 of the filtered list applies City Shelter's code and stores its column 2
        // name "Shelter".
        rows.performItemClick(null, 0, 0);
        assertEquals("/ABC1234", shownCode(activity));
        assertEquals("Shelter", prefs.getString("barcodeNameStringString", ""));

        activity.findViewById(R.id.search_Button).performClick();
        ((EditText) dialogChild(0)).setText("meals");
        // With only Food Bank left after filtering, the neutral button applies it; column 2 is
        // empty, so the stored name is "Food Bank".
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("/FOOD123", shownCode(activity));
        assertEquals("Food Bank", prefs.getString("barcodeNameStringString", ""));

        // The server now adds a fourth row, and the negative button re-downloads the list, so a
        // reopened search shows 4 rows.
        served = LIST + "Library,/BOOK123,,books,west\n";
        activity.findViewById(R.id.search_Button).performClick();
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("List successfully updated", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.search_Button).performClick();
        assertEquals(4, ((ListView) dialogChild(2)).getAdapter().getCount());

        cut = true; // a failed update shows no success and keeps the list
        // The activity replaces barcodeList after every update attempt, so waiting for a new
        // reference marks the end of the failed download. The toast count stays at the one success
        // toast, and the file still gives 4 rows.
        Object shownList = ReflectionHelpers.getField(activity, "barcodeList");
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> ReflectionHelpers.getField(activity, "barcodeList") != shownList);
        assertEquals(1, ShadowToast.shownToastCount());
        activity.findViewById(R.id.search_Button).performClick();
        assertEquals(4, ((ListView) dialogChild(2)).getAdapter().getCount());
    }

    @Test
    public void scanAcceptsShortCode39Only() throws Exception {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // "/SCAN123" has 8 characters and is accepted. A QR result and the 9-character "/TOOLONG9"
        // are refused, leaving /SCAN123 shown and stored, and the dialog message names the refused
        // text.
        String[][] scans = {{"/SCAN123", "CODE_39"}, {"HELLO", "QR_CODE"}, {"/TOOLONG9", "CODE_39"}};
        for (String[] scan : scans) {
            activity.findViewById(R.id.clear_Button).performClick();
            // The neutral button of the manual entry dialog starts the zxing CaptureActivity for a
            // result.
            click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(new ComponentName(context, CaptureActivity.class), started.intent.getComponent());
            assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
            // receiveResult delivers the scan extras to the activity as if the scanner had
            // returned them.
            shadow.receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", scan[0]).putExtra("SCAN_RESULT_FORMAT", scan[1]));
            idle();
            assertEquals("/SCAN123", shownCode(activity));
            assertEquals("/SCAN123", prefs.getString("userBarcodeValueStringString", ""));
            if (scan != scans[0]) assertTrue(shadowOf(latestDialog()).getMessage().toString().contains(scan[0]));
        }
    }

    @Test
    public void brightnessButtonTogglesAndIsRestored() throws Exception {
        MainActivity activity = start();
        FloatingActionButton button = activity.findViewById(R.id.brightness_Button);
        // The toggle switches the window brightness between 1.0 and -1, which means no override.
        // Each new start() applies the saved flag, while the button still belongs to the first
        // activity.
        assertEquals("Enable max brightness", button.getTitle());
        button.performClick();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("Disable max brightness", button.getTitle());
        assertTrue(prefs.getBoolean("isMaxScreenBrightnessBooleanString", false));
        assertEquals(1.0f, start().getWindow().getAttributes().screenBrightness, 0);
        button.performClick();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("Enable max brightness", button.getTitle());
        assertFalse(prefs.getBoolean("isMaxScreenBrightnessBooleanString", true));
        assertEquals(-1f, start().getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void pinWidgetDialogPinsEachProvider() throws Exception {
        MainActivity activity = start();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each click pins one widget, and after click i every provider up to i has exactly one
        // widget, so each button pins its own provider.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        Class<?>[] providers = {BarcodeWidgetH.class, BarcodeWidgetV.class};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.pin_widget).performClick();
            LinearLayout buttons = latestDialog().findViewById(R.id.widgetContainer);
            assertEquals(2, buttons.getChildCount());
            buttons.getChildAt(i).performClick();
            for (int j = 0; j < 2; j++)
                assertEquals(j <= i ? 1 : 0, manager.getAppWidgetIds(new ComponentName(context, providers[j])).length);
        }
    }

    static void allowWriteSettings(Context context, boolean allowed) {
        // BarcodeWidgetTest also calls this to grant or deny write access before tapping widgets.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void writeSettingsButtonAndPrompt() throws Exception {
        allowWriteSettings(context, false);
        // Without write access the icon is hidden; with it, the icon opens a prompt. Accepting
        // opens the system write-settings screen for this package, and declining saves
        // writeSettingBooleanString as false.
        assertEquals(View.GONE, start().findViewById(R.id.global_icon).getVisibility());

        allowWriteSettings(context, true);
        MainActivity activity = start();
        activity.findViewById(R.id.global_icon).performClick();
        assertEquals("Modify system settings", title(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.fennovik.einvoice", settings.getDataString());
        activity.findViewById(R.id.global_icon).performClick();
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("writeSettingBooleanString", true));
    }

    @Test
    public void writeSettingsPromptsOnResumeUpToSdk32() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // With SDK 32 and no write access, resuming prompts for it. After one refusal the next
        // start shows no prompt, and the finally block restores SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            allowWriteSettings(context, false);
            start();
            assertEquals("Modify system settings", title(latestDialog()));
            click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
            start();
            assertTrue(latestDialog() instanceof ProgressDialog);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void ratingDialogFromSixthStart() throws Exception {
        // A counter of 5 rises to 6 without a dialog, and the following starts show the rating
        // dialog. Positive opens this app's store page and negative opens the other page. With the
        // checkbox ticked, positive opens nothing and resets the counter to 0, so the next start
        // shows no dialog.
        prefs.edit().putInt("showRatingCounterInt", 5).apply();
        start();
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertEquals(6, prefs.getInt("showRatingCounterInt", 0));
        String[] pages = {"market://details?id=com.fennovik.einvoice", "market://details?id=com.example.einvoiceplus"};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            MainActivity activity = start();
            assertEquals("Enjoying the app? Please rate it.", title(latestDialog()));
            click(latestDialog(), buttons[i]);
            assertEquals(pages[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        MainActivity activity = start();
        ((CheckBox) latestDialog().findViewById(R.id.dont_shown)).setChecked(true);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, prefs.getInt("showRatingCounterInt", -1));
        start();
        assertTrue(latestDialog() instanceof ProgressDialog);
    }

    @Test
    public void adBannerShowsWithoutPlusEdition() throws Exception {
        // A start clears the plus-edition flag and shows the ad banner.
        prefs.edit().putBoolean("isShowPlusEditionBooleanString", true).apply();
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());
        assertFalse(prefs.getBoolean("isShowPlusEditionBooleanString", true));
    }

    @Test
    public void doubleTapOpensHelp() throws Exception {
        MainActivity activity = start();
        // Both events carry event time 0, so the second falls inside any double-tap window and
        // opens the help dialog.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(latestDialog() instanceof ProgressDialog);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("E-Invoice Barcode", title(latestDialog()));
        String message = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(message.startsWith("Tap + for entry"));
        assertTrue(message.endsWith("Version：1.0"));
    }

    @Test
    public void twoFingersSetBarWidth() throws Exception {
        MainActivity activity = start();
        BarcodeView view = activity.findViewById(R.id.barcodeView);
        // Pointers 0 and 1 share x and sit 318 px apart in y, which is 159 modules times 2.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100; at[0].y = 40; at[1].x = 100; at[1].y = 40 + 159 * 2;
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int action : actions) {
            // Arguments after the coordinates are meta state, button state, x and y precision,
            // device id, edge flags, source and flags.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            if (action == MotionEvent.ACTION_MOVE) assertTrue(ReflectionHelpers.getField(view, "scaleMode"));
        }
        assertFalse(ReflectionHelpers.getField(view, "scaleMode"));
        assertEquals(2, prefs.getInt("barWidthInt", -1)); // "*/FOOD123*" has 10 * 16 - 1 = 159 modules
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records every drawText call, so the test can check that the only
        // label drawn is name and code.
        view.draw(new Canvas(drawn) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) { texts.add(text); super.drawText(text, x, y, paint); }
        });
        assertEquals(List.of("Food Bank: /FOOD123"), texts);
        // The column is 30 px in from the right edge. Pixels equal to 0 are still transparent, so
        // the first loop skips the blank top and the second counts the first bar's thickness: one
        // narrow module at bar width 2 gives 2.
        int x = view.getWidth() - 30, y = 0, run = 0;
        while (drawn.getPixel(x, y) == 0) y++;
        while (drawn.getPixel(x, y + run) != 0) run++;
        assertEquals(2, run); // the start character begins with a narrow bar
    }
}
