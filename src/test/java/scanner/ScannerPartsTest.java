/*
 * Tests three scanner helpers with Robolectric. IntentHintParser turns intent extras into a decode
 * hint map, BeepManager plays a sound through MediaPlayer, and LightSensorController switches a
 * CameraManager's torch from light readings. Each test builds its own objects against shadowed
 * system services.
 */
package scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScannerPartsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parseHintsKeepsFlagsAndWellTypedHints() {
        // An intent with no hint extras yields null rather than an empty map.
        assertNull(IntentHintParser.parseHints(new Intent()));
        // Of the six extras only two survive. PURE_BARCODE becomes Boolean.TRUE whatever its
        // value, and ALLOWED_LENGTHS keeps its int[]. The other four are dropped, including
        // CHARACTER_SET given as a String.
        Intent intent = new Intent()
                .putExtra("PURE_BARCODE", "anything")
                .putExtra("ALLOWED_LENGTHS", new int[] {8})
                .putExtra("ALLOWED_EAN_EXTENSIONS", "not an int[]")
                .putExtra("CHARACTER_SET", "UTF-8")
                .putExtra("POSSIBLE_FORMATS", new ArrayList<>(List.of("CODE_39")))
                .putExtra("NEED_RESULT_POINT_CALLBACK", "x");
        Map hints = IntentHintParser.parseHints(intent);
        assertEquals(2, hints.size());
        assertEquals(Boolean.TRUE, hints.get(DecodeHintType.PURE_BARCODE));
        assertArrayEquals(new int[] {8}, (int[]) hints.get(DecodeHintType.ALLOWED_LENGTHS));
    }

    @Test
    public void beepPlaysRawSoundAtTenPercentUnlessDisabled() {
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer made. The media info gives any source a
        // 100 ms duration with no preparation delay, so the player can reach STARTED.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        BeepManager beep = new BeepManager(Robolectric.buildActivity(Activity.class).setup().get());
        beep.playFeedback();
        assertEquals(1, players.size());
        ShadowMediaPlayer played = shadowOf(players.get(0));
        assertNotNull(played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertEquals(0.10f, played.getLeftVolume(), 0);
        assertEquals(0.10f, played.getRightVolume(), 0);
        // With beeping off, playFeedback creates no new player.
        beep.setBeepEnabled(false);
        beep.playFeedback();
        assertEquals(1, players.size());
    }

    @Test
    public void lightSensorDrivesTorchOnlyWithAutoTorch() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        // Registering camera 0 gives CameraManager.open a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraManager camera = new CameraManager(context);
        camera.open();
        CameraSettings settings = new CameraSettings();
        // With auto torch off, start registers no sensor listener.
        LightSensorController manual = new LightSensorController(context, camera, settings);
        manual.start();
        assertFalse(shadowOf(sensors).hasListener(manual));

        settings.setAutoTorchEnabled(true);
        LightSensorController auto = new LightSensorController(context, camera, settings);
        auto.start();
        assertTrue(shadowOf(sensors).hasListener(auto, light));
        // 45 turns the torch on and 450 turns it off, while 200 leaves it as it was from either
        // side, so switching on and switching off use different thresholds.
        float[] lux = {45, 200, 450, 200};
        boolean[] torch = {true, true, false, false};
        for (int i = 0; i < lux.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {lux[i]}).build());
            // Idling lets any work posted to the main looper run before the torch state is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(torch[i], camera.isTorchOn());
        }
        // stop removes the listener from the light sensor.
        auto.stop();
        assertFalse(shadowOf(sensors).hasListener(auto));
    }
}
