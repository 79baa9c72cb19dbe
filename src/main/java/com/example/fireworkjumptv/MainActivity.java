/*
 * Turns camera frames into jump events that drive a fireworks renderer, background music and
 * on-screen counters, and switches between a start menu and a running round. Grayscale frames from
 * CameraEngine go straight into JumpDetector.process. The detector's jump and stats callbacks are
 * posted to the main thread through ui, where they update the renderer and text views. Positions
 * go to the renderer without a post. The playing flag is the one piece of state that togglePlay,
 * onStart and onStop all consult. Starting a round may first detour through the camera permission
 * request, reaching startPlay only from onRequestPermissionsResult.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * 主界面：全屏烟花、计数与状态栏、起始菜单。
 */
public class MainActivity extends Activity {

    /**
     * Matched in onRequestPermissionsResult so that only the answer to this camera request can
     * start a round.
     */
    private static final int REQ_CAMERA = 101;

    private FireworksRenderer renderer;
    private CameraEngine camera;
    private JumpDetector detector;
    private AudioEngine audio;

    private TextView statsView;
    private TextView statusView;
    private TextView centerStatusView;
    private View menu;
    private View topBar;
    private View bottomBar;
    private Button startButton;
    private Button pauseButton;
    private UpdateChecker updateChecker;
    /**
     * onResume runs on every return to the activity, so this flag limits the silent update check
     * to once per activity instance.
     */
    private boolean autoUpdateChecked;
    /**
     * Set on the first global layout so the menu is shifted only once, even if more layout passes
     * arrive before the listener is removed.
     */
    private boolean menuCentered;
    private Handler ui;
    /**
     * True from startPlay until the pause branch of togglePlay. onStart and onStop use it to
     * decide whether the camera and music should run.
     */
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Play is driven by the camera rather than by key presses, so without this flag the screen
        // could dim mid-round.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // View changes must happen on the main thread, so the detector and camera callbacks below
        // post their UI work through this handler.
        ui = new Handler(Looper.getMainLooper());

        renderer = findViewById(R.id.fireworks);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        // 启动时强度置零
        renderer.setIntensity(0f, 0);
        // The renderer runs at zero intensity behind the menu before any round starts. onStart
        // calls startRendering again on each start.
        renderer.startRendering();

        statsView = findViewById(R.id.stats);
        statusView = findViewById(R.id.status);
        centerStatusView = findViewById(R.id.center_status);
        menu = findViewById(R.id.menu);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        startButton = findViewById(R.id.btn_start);
        pauseButton = findViewById(R.id.btn_pause);

        updateChecker = new UpdateChecker(this);
        // 让更新器把状态写到界面上
        updateChecker.setStatusSink(new UpdateChecker.StatusSink() {
            @Override public void onStatus(String s) { setStatus(s); }
        });
        // onJump and onStats hop to the main thread before touching views. onPositions does not
        // post, so setPlayers also runs on whatever thread invokes the detector.
        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override
            public void onJump(final JumpDetector.JumpEvent event, final JumpDetector.Stats stats) {
                ui.post(new Runnable() { public void run() {
                    renderer.jump(event, stats);
                    updateStats(stats);
                } });
            }
            @Override
            public void onStats(final JumpDetector.Stats stats) {
                ui.post(new Runnable() { public void run() { updateStats(stats); } });
            }
            @Override
            public void onPositions(final JumpDetector.PlayerBox[] players) {
                renderer.setPlayers(players);
            }
        });

        camera = new CameraEngine(this, new CameraEngine.FrameCallback() {
            @Override
            public void onFrame(byte[] gray, long timestampMs) {
                // Runs on the camera callback's thread. No copy or post happens here, so the
                // detector works on the frame as delivered.
                detector.process(gray, timestampMs);
            }
            @Override
            public void onError(final String message) {
                // The error text goes to both status views, which is why it is posted to the main
                // thread.
                ui.post(new Runnable() { public void run() {
                    setStatus("摄像头提示：" + message);
                } });
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        findViewById(R.id.btn_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calibration only clears the detector's state. startPlay performs the same reset
                // at the start of every round.
                detector.reset();
                statusView.setText("已校准：请让人站在摄像头画面中，然后开始跳");
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Posted so focus is requested after the first layout, letting the remote's D-pad start on
        // the start button.
        startButton.post(new Runnable() { public void run() {
            startButton.requestFocus();
        } });

        // 等布局完成后，平移菜单使开始按钮在屏幕上垂直居中
        final View root = findViewById(android.R.id.content);
        menu.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        if (menuCentered) return;
                        menuCentered = true;
                        menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int[] rootLoc = new int[2];
                        int[] btnLoc = new int[2];
                        root.getLocationOnScreen(rootLoc);
                        startButton.getLocationOnScreen(btnLoc);
                        // Example: root top 0 with height 1080 gives a center of 540. A button top
                        // of 700 with height 80 gives a center of 740. The menu then moves up by
                        // 200.
                        float rootCenterY = rootLoc[1] + root.getHeight() / 2f;
                        float btnCenterY = btnLoc[1] + startButton.getHeight() / 2f;
                        menu.setTranslationY(menu.getTranslationY() + (rootCenterY - btnCenterY));
                    }
                });

        // 开始按钮呼吸缩放
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(startButton,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.045f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.045f));
        // With REVERSE and INFINITE, the button grows for 950 ms and shrinks for 950 ms, a 1.9 s
        // cycle.
        pulse.setDuration(950);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // 确定键控制开始或暂停
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            int code = e.getKeyCode();
            // Consuming these keys before super means the start or pause button never also
            // receives the press, so one press toggles exactly once instead of twice. Any other
            // focused button (校准, 退出) gets the press through super.
            View focus = getWindow().getCurrentFocus();
            // A null focus is treated like focus on the start or pause button, so the center key
            // still toggles when nothing holds focus.
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && (focus == null || focus == startButton || focus == pauseButton)) {
                togglePlay();
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /** 同时更新中央状态文字与底栏状态文字。 */
    private void setStatus(String s) {
        centerStatusView.setText(s);
        statusView.setText(s);
    }

    /**
     * Pausing stops the camera and music, zeroes the intensity and brings the menu back with the
     * "continue" label. Resuming without camera permission only sends the request and returns.
     */
    private void togglePlay() {
        if (playing) {
            playing = false;
            camera.stop();
            audio.pauseMusic();
            // 暂停时强度置零
            renderer.setIntensity(0f, 0);
            menu.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            startButton.setText(R.string.btn_continue);
            setStatus("已暂停");
            startButton.post(new Runnable() { public void run() { startButton.requestFocus(); } });
        } else {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                return;
            }
            startPlay();
        }
    }

    /**
     * The detector is reset first so counts from an earlier round or a pause do not carry over.
     * The playing flag is set only after the camera and music have been started.
     */
    private void startPlay() {
        detector.reset();
        renderer.startRendering();
        camera.start();
        audio.startMusic();
        playing = true;
        menu.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // These texts match the no-player branch of updateStats, so the bars look the same until
        // the first stats arrive.
        statsView.setText("人数 0/5");
        statusView.setText("站到画面里，跳一下召唤你的小兔");
        pauseButton.post(new Runnable() { public void run() { pauseButton.requestFocus(); } });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android delivers an empty grantResults when the request is interrupted. That case and
        // any denial both end up in the else branch.
        if (requestCode == REQ_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPlay();
        } else {
            setStatus("未获得摄像头权限：请在 设置 > 高级设置 > 应用 > 应用权限 中开启");
        }
    }

    /**
     * There are three display cases: no players but some candidates, nobody at all, and an active
     * count with rates.
     */
    private void updateStats(JumpDetector.Stats stats) {
        renderer.setIntensity(stats.jumpsPerSecond, stats.players);
        renderer.setPlayers(stats.people);
        int candidates = stats.candidateCount();
        if (stats.players == 0 && candidates > 0) {
            statsView.setText(String.format("人数 0/5 · 已识别 %d 人", candidates));
            statusView.setText("站好跳一下，小兔就出现啦");
            return;
        }
        if (stats.players == 0) {
            statsView.setText("人数 0/5");
            statusView.setText("站到画面里，跳一下召唤你的小兔");
            return;
        }
        // Example: 2 players, 1.5 jumps per second and 12 jumps in total display as "人数 2/5   跳跃
        // 1.5 次/秒   累计 12 次".
        statsView.setText(String.format("人数 %d/5   跳跃 %.1f 次/秒   累计 %d 次",
                stats.players, stats.jumpsPerSecond, stats.totalJumps));
        statusView.setText(String.format("烟花 %.1f 个/秒 · 跳得越快越热闹",
                estimateFireworkRate(stats.jumpsPerSecond, stats.players)));
    }

    /** FireworksRenderer launches at this same rate. */
    static float estimateFireworkRate(float jumpsPerSecond, int players) {
        // With no players, a fixed idle rate of 0.25 per second is returned, whatever the jump
        // rate.
        if (players <= 0) return 0.25f;
        // Each player beyond the first adds 15 percent, so 3 players give a factor of 1.3.
        float group = 1f + (players - 1) * 0.15f;
        float rate = jumpsPerSecond * 2.4f * group;
        // Example: 3 players at 2 jumps per second give 2 × 2.4 × 1.3 + 0.5 = 6.74. A single
        // player reaches the 18 cap at about 7.3 jumps per second.
        return Math.min(18f, rate + 0.5f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Brings back what onStop stopped when the user returns to the app.
        renderer.startRendering();
        // The camera and music are restarted only for a round left running. A paused game stays
        // silent, with the camera off.
        if (playing) { camera.start(); audio.startMusic(); }
    }

    @Override
    protected void onStop() {
        // Leaving the app (home key) mid-round must not leave the camera open or sound playing.
        if (playing) { camera.stop(); audio.pauseMusic(); }
        // Rendering stops whenever the activity is hidden, whether or not a round was running.
        renderer.stopRendering();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!autoUpdateChecked) {
            autoUpdateChecked = true;
            // 首次进入时静默检查一次更新
            updateChecker.checkSilently();
        }
    }

    @Override
    protected void onDestroy() {
        // The camera is stopped unconditionally here, even if no round ever started. Audio is
        // released last, after rendering has stopped.
        camera.stop();
        renderer.stopRendering();
        audio.release();
        super.onDestroy();
    }
}
