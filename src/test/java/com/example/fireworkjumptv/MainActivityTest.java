/*
 * Robolectric tests of MainActivity's TV flow: the start menu, refused and missing cameras, a
 * round in which shadow-camera frames lead to a jump, fireworks and sounds, pausing through the
 * lifecycle and the OK key, calibration, exit, and the link between jump intensity and automatic
 * launches. open builds a fresh activity for each test. The helpers read private fields by
 * reflection, advance the main looper in virtual time, and wait in real time for work done on the
 * camera thread. Frames come from JumpDetectorTest.scene at the camera's preview size.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.JumpDetectorTest.STAND;
import static com.example.fireworkjumptv.JumpDetectorTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MediaPlayer music;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Keeps the last MediaPlayer created, which is the music player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
        // Leaving touch mode lets D-pad focus show in the isFocused checks.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void idle(long ms) {
        // idleFor advances the looper's virtual clock and runs everything due by then, such as the
        // renderer's 16 ms ticks, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            boolean was = done.getAsBoolean();
            // What the other thread posted before it ended runs here too.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is sampled before the idle, so return happens only after an idle that
            // followed a true sample. The loop gives up after about 1000 tries of 10 ms.
            if (was) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SoundPool sounds() throws Exception {
        return field(field(activity, "audio"), "pool");
    }

    private int launches(ShadowSoundPool pool) {
        // Each rocket launch plays either the launch or the whistle sound, so their sum counts the
        // rockets.
        return pool.getResourcePlaybacks(R.raw.launch).size() + pool.getResourcePlaybacks(R.raw.whistle).size();
    }

    private void press(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void opensOnTheStartMenu() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals("开始", text(R.id.btn_start));
        assertEquals("校准", text(R.id.btn_calibrate));
        assertEquals("退出", text(R.id.btn_exit));
        assertFalse(text(R.id.menu_title).isEmpty());
        assertTrue(activity.findViewById(R.id.btn_start).isFocused());
    }

    @Test
    public void playJumpPauseCalibrateAndExit() throws Exception {
        // Camera 0 is registered so that a camera can be opened, and the permission is granted so
        // that Start needs no request.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals("人数 0/5", text(R.id.stats));
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());

        Object engine = field(activity, "camera");
        // The camera thread sets the field before the preview and its callback are set up.
        BooleanSupplier previewing = () -> { try { Camera c = field(engine, "camera"); return c != null && shadowOf(c).isPreviewing(); }
                                             catch (Exception e) { return false; } };
        waitFor(previewing);
        Camera camera = field(engine, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        ShadowCamera cam = shadowOf(camera);
        ShadowSoundPool pool = shadowOf(sounds());
        // Frames are built at the real preview size so scale maps them back to the same detector
        // units.
        byte[] empty = scene(size.width, size.height);
        byte[] stand = scene(size.width, size.height, 70, STAND);
        byte[] up = scene(size.width, size.height, 70, STAND - 12);
        // The first empty frame becomes the background; after the standing frames the figure is a
        // candidate with no slot yet.
        for (byte[] f : new byte[][]{empty, empty, stand, stand, stand}) {
            cam.invokePreviewCallback(f);
            idle(33);
        }
        assertEquals("人数 0/5 · 已识别 1 人", text(R.id.stats));

        pool.clearPlayed();
        // Two raised frames then two standing ones make a take-off and a landing a few virtual
        // milliseconds apart.
        for (byte[] f : new byte[][]{up, up, stand, stand}) {
            cam.invokePreviewCallback(f);
            idle(1);
        }
        // One jump in the 3 s window is shown rounded as 0.3.
        assertEquals("人数 1/5   跳跃 0.3 次/秒   累计 1 次", text(R.id.stats));
        assertTrue(text(R.id.status).startsWith("烟花 1.3 个/秒"));
        assertTrue(pool.wasResourcePlayed(R.raw.launch));
        // The rocket is still climbing. A rocket reaches the top of its climb after √(4·height)
        // seconds, about 1.5–1.8 s for heights 0.55–0.85, so the boom comes within the 3 s idle
        // below.
        assertFalse(pool.wasResourcePlayed(R.raw.boom));
        idle(3000);
        assertTrue(pool.wasResourcePlayed(R.raw.boom));

        // Home key mid-round: camera, music and fireworks stop, and come back on return.
        controller.pause().stop();
        assertTrue(cam.isReleased());
        assertFalse(music.isPlaying());
        pool.clearPlayed();
        idle(5000);
        // With rendering stopped, no ticks run, so 5 s bring no launches.
        assertEquals(0, launches(pool));
        controller.start().resume();
        waitFor(previewing);
        // Restarting opens a new Camera object, so its shadow is fetched again.
        cam = shadowOf((Camera) field(engine, "camera"));
        assertTrue(music.isPlaying());
        idle(5000);
        // Launches after the restart show that the ticks are running again.
        assertTrue(launches(pool) > 0);

        // OK during play opens the pause menu.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("继续", text(R.id.btn_start));
        assertEquals("已暂停", text(R.id.status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertTrue(cam.isReleased());
        assertFalse(music.isPlaying());

        // The remote's OK key presses whichever menu button has focus.
        activity.findViewById(R.id.btn_calibrate).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(text(R.id.status).startsWith("已校准"));
        assertEquals("继续", text(R.id.btn_start));

        activity.findViewById(R.id.btn_exit).requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity releases the music player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void refusedPermissionTellsWhereToTurnItOn() {
        activity.findViewById(R.id.btn_start).performClick();
        // Without a granted permission, Start requests it; the test answers with a refusal.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(R.id.status).startsWith("未获得摄像头权限"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void noCameraIsReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_start).performClick();
        // No camera is registered here, so the camera thread reports one missing, and waitFor
        // waits for the message to reach the UI.
        waitFor(() -> text(R.id.center_status).equals("摄像头提示：未找到摄像头"));
    }

    @Test
    public void launchRateFollowsTheJumpRate() throws Exception {
        FireworksRenderer renderer = activity.findViewById(R.id.fireworks);
        ShadowSoundPool pool = shadowOf(sounds());
        // Expected launches are rate × idle time: 0.25 × 40 s = 10, 2.9 × 10 s = 29, 18 × 10 s =
        // 180.
        float[][] cases = {{0f, 0, 10}, {1f, 1, 29}, {10f, 5, 180}};   // idle 0.25/s, 2.9/s, the cap at 18/s
        for (float[] c : cases) {
            renderer.setIntensity(c[0], (int) c[1]);
            pool.clearPlayed();
            // The slowest case runs 40 s so that it expects 10 launches instead of 2.5.
            idle(c[2] == 10 ? 40_000 : 10_000);
            // The tolerance of 1 absorbs the fraction of a launch carried into or out of each run.
            assertEquals(c[2], launches(pool), 1);
        }
        renderer.stopRendering();
        pool.clearPlayed();
        idle(10_000);
        assertEquals(0, launches(pool));
    }
}
