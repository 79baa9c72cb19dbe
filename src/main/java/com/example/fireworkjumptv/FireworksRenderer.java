/*
 * Animates a night sky on the main thread. A Handler tick advances the simulation about every
 * FRAME_MS and invalidates the view; onDraw then paints the particles and one bunny for each
 * player box. Rockets come from two sources: jump launches one from the jumping player's bunny,
 * and step launches more on its own at rate per second. A rocket climbs until its upward speed
 * reaches zero and then bursts into sparks that fade over their life. Launches and bursts play
 * sounds only when an AudioEngine has been set.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 全屏烟花：夜空里火箭升空、炸开成彩色火花；每个玩家脚下一只小兔，跳一下就放一发。
 */
public class FireworksRenderer extends View {

    /**
     * A player's slot indexes both this array and hopStart, so slots 0–4 each get their own bunny.
     */
    private static final int[] BUNNIES = {R.drawable.bunny_cream, R.drawable.bunny_dark,
            R.drawable.bunny_grey, R.drawable.bunny_pink, R.drawable.bunny_white};
    private static final int[] COLORS = {0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF,
            0xFFE040FB, 0xFFFFAB40, 0xFFFFFFFF};
    private static final long HOP_MS = 400, FRAME_MS = 16;
    private static final int MAX_SPARKS = 1500;

    private static class Particle {
        /**
         * Only sparks use life and maxLife; a rocket ends at the top of its climb instead.
         */
        float x, y, vx, vy, life, maxLife;
        int color;
        boolean rocket;
    }

    private final List<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap[] bunnies = new Bitmap[BUNNIES.length];
    /**
     * Uptime of each slot's last jump; the default 0 lies far in the past, so that slot is drawn
     * without a hop.
     */
    private final long[] hopStart = new long[BUNNIES.length];
    private final RectF dst = new RectF();
    private AudioEngine audio;
    /** 摄像头线程也会写 */
    private volatile JumpDetector.PlayerBox[] players = new JumpDetector.PlayerBox[0];
    private float rate;
    /**
     * Fraction of an automatic launch carried from one tick to the next.
     */
    private float launchDebt;
    private boolean running;
    private long lastMs;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            // dt is capped at 0.1 s, so after a 2 s stall the particles move, and automatic
            // launches build up, as if only 0.1 s had passed.
            step(Math.min(0.1f, (now - lastMs) / 1000f));
            lastMs = now;
            invalidate();
            // The tick reposts itself. stopRendering removes the pending post, and the running
            // check ends a tick that was already queued.
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < BUNNIES.length; i++) {
            bunnies[i] = BitmapFactory.decodeResource(getResources(), BUNNIES[i]);
        }
    }

    public void setAudio(AudioEngine audio) { this.audio = audio; }

    /** 自动发射频率就是显示给玩家的那个 */
    public void setIntensity(float jumpsPerSecond, int players) {
        rate = MainActivity.estimateFireworkRate(jumpsPerSecond, players);
    }

    public void setPlayers(JumpDetector.PlayerBox[] players) {
        this.players = players;
    }

    public void startRendering() {
        if (running) return;
        running = true;
        // Resetting lastMs keeps the time spent stopped out of the first step.
        lastMs = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    public void stopRendering() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** 跳一下：该玩家的小兔蹦起，并从小兔处立刻发射一发 */
    public void jump(JumpDetector.JumpEvent event, JumpDetector.Stats stats) {
        // Slots outside 0–4, including -1, are ignored.
        if (event.slot < 0 || event.slot >= hopStart.length) return;
        hopStart[event.slot] = SystemClock.uptimeMillis();
        // The burst height is 0.55 plus the jump strength, with the strength capped at 0.3:
        // strength 0.2 bursts at 0.75 of the screen height, and any strength of 0.3 or more at
        // 0.85.
        launch(bunnyX(event.box), 0.55f + Math.min(0.3f, event.strength), false);
    }

    /** 画面是镜像：人在摄像头画面的左边，小兔在屏幕右边 */
    private float bunnyX(JumpDetector.PlayerBox box) {
        // Example: a box from column 20 to 40 gives cx = 30/160 = 0.1875, so the bunny stands at
        // 0.8125 of the view width.
        float cx = (box.left + box.right) / 2f / JumpDetector.W;
        return (1f - cx) * getWidth();
    }

    private void launch(float x, float height, boolean auto) {
        Particle p = new Particle();
        p.rocket = true;
        p.x = x;
        p.y = getHeight();
        float g = gravity();
        // 竖直上抛到 height×屏高 处炸开
        p.vy = -(float) Math.sqrt(2 * g * height * getHeight());
        // Sideways drift is at most ±2.5% of the view width per second.
        p.vx = (random.nextFloat() - 0.5f) * getWidth() * 0.05f;
        p.color = COLORS[random.nextInt(COLORS.length)];
        particles.add(p);
        if (audio == null) return;
        // One automatic launch in three whistles; every jump launch plays the launch sound.
        if (auto && random.nextInt(3) == 0) audio.playWhistle(); else audio.playLaunch();
    }

    /**
     * Gravity scales with the view, so the flight time depends only on the height fraction and not
     * on the screen size.
     */
    private float gravity() { return getHeight() * 0.5f; }

    private void step(float dt) {
        // Example: at rate 2.9 and dt 0.016 the debt grows by 0.0464 per tick, so about every 22nd
        // tick launches a rocket, and the remainder is kept.
        launchDebt += rate * dt;
        while (launchDebt >= 1f) {
            launchDebt -= 1f;
            // Automatic rockets start across the middle 80% of the width and burst between 0.45
            // and 0.75 of the screen height.
            launch(getWidth() * (0.1f + 0.8f * random.nextFloat()), 0.45f + 0.3f * random.nextFloat(), true);
        }
        float g = gravity();
        // 倒序遍历：炸开的火花追加在末尾，本帧不再走一遍
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            if (p.rocket) {
                p.vy += g * dt;
                // When vy is no longer negative the rocket has reached the top of its climb and is
                // replaced by a burst at that point.
                if (p.vy >= 0) {
                    particles.remove(i);
                    burst(p);
                }
            } else {
                // Sparks fall under 30% of full gravity.
                p.vy += g * 0.3f * dt;
                p.life -= dt;
                if (p.life <= 0) particles.remove(i);
            }
        }
    }

    private void burst(Particle rocket) {
        // Each burst adds up to 60 sparks, fewer as the list nears MAX_SPARKS. Once the list holds
        // MAX_SPARKS or more, n is zero or negative and no sparks are added, but the boom still
        // plays.
        int n = Math.min(60, MAX_SPARKS - particles.size());
        float speed = getHeight() * 0.25f;
        for (int i = 0; i < n; i++) {
            Particle s = new Particle();
            double a = random.nextDouble() * Math.PI * 2;
            // Sparks fly in a random direction at 40–100% of a quarter of the screen height per
            // second.
            float v = speed * (0.4f + 0.6f * random.nextFloat());
            s.x = rocket.x;
            s.y = rocket.y;
            s.vx = (float) Math.cos(a) * v;
            s.vy = (float) Math.sin(a) * v;
            s.maxLife = s.life = 1.2f + 0.6f * random.nextFloat();
            s.color = rocket.color;
            particles.add(s);
        }
        if (audio != null) audio.playBoom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF05060F);
        float r = getResources().getDisplayMetrics().density * 2.5f;
        for (Particle p : particles) {
            paint.setColor(p.color);
            // setColor restores the colour's own alpha, so only sparks fade, linearly with
            // life/maxLife; rockets are drawn at 1.5 times the spark radius.
            if (!p.rocket) paint.setAlpha((int) (255 * Math.max(0f, p.life / p.maxLife)));
            canvas.drawCircle(p.x, p.y, p.rocket ? r * 1.5f : r, paint);
        }
        // White sets the paint back to full alpha, undoing any fade the last spark left, so the
        // bitmaps are drawn opaque.
        paint.setColor(Color.WHITE);
        float size = getHeight() * 0.12f;
        long now = SystemClock.uptimeMillis();
        // The for-each reads the volatile array once, so a replacement from the camera thread
        // during drawing does not mix two sets of players.
        for (JumpDetector.PlayerBox b : players) {
            if (b.slot < 0 || b.slot >= bunnies.length || bunnies[b.slot] == null) continue;
            long t = now - hopStart[b.slot];
            // The hop is a sine arc that peaks at 200 ms at 0.6 × size; for a 1080-pixel view,
            // size is 129.6 and the peak is about 78 px.
            float hop = t < HOP_MS ? (float) Math.sin(Math.PI * t / HOP_MS) * size * 0.6f : 0f;
            float x = bunnyX(b);
            // 站在底栏上方
            float bottom = getHeight() * 0.86f - hop;
            dst.set(x - size / 2, bottom - size, x + size / 2, bottom);
            canvas.drawBitmap(bunnies[b.slot], null, dst, paint);
        }
    }
}
