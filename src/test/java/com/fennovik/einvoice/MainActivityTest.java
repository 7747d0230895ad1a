package com.fennovik.einvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    static final String LIST = "Test source\nCity Shelter,/ABC1234,Shelter,animals,north\nFood Bank,/FOOD123,,meals,south\n";

    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    HttpServer server;

    @Before
    public void serveList() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.txt", exchange -> {
            byte[] body = LIST.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        prefs.edit().putString("listUrlString", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt").apply();
    }

    @After
    public void stopServer() { server.stop(0); }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static AlertDialog latestDialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    @Test
    public void firstStartDownloadsListAndAsksForCode() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(LIST, new String(Files.readAllBytes(new File(context.getFilesDir(), "kindHeartedList/list").toPath()), StandardCharsets.UTF_8));
        assertEquals("List successfully updated", ShadowToast.getTextOfLatestToast());
        AlertDialog input = latestDialog();
        assertTrue(input.isShowing());
        assertEquals("Manual entry", shadowOf(input).getTitle().toString());
    }

    @Test
    public void laterStartAppliesStoredCodeQuietly() throws Exception {
        File list = new File(context.getFilesDir(), "kindHeartedList/list");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("barcodeValueStringString", "/FOOD123").putString("barcodeNameStringString", "Old").apply();
        File png = new File(context.getFilesDir(), "barcodePNG/barcode_h.png");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(png::exists);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(latestDialog() instanceof ProgressDialog);
        assertEquals("Food Bank", prefs.getString("barcodeNameStringString", ""));
        for (String name : new String[] {"barcode_v", "barcode_h_t", "barcode_v_t"})
            assertTrue(name, new File(context.getFilesDir(), "barcodePNG/" + name + ".png").exists());
    }
}
