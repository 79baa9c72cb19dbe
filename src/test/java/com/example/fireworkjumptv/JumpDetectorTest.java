/*
 * Drives JumpDetector with synthetic frames. scene paints dark rectangles on a light ground, feed
 * repeats one frame at 33 ms steps, and the listener keeps every jump and the latest stats. Each
 * test first feeds empty frames so the background is empty, then moves figures to check jump
 * counting, slot assignment and reset.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JumpDetectorTest {

    /**
     * A figure is 12 columns wide and 60 rows tall, with its head at row 50 when standing.
     */
    static final int FIGURE_W = 12, FIGURE_H = 60, STAND = 50;

    /** A light scene of w×h with dark figures; xTop pairs are in detector units. */
    static byte[] scene(int w, int h, int... xTop) {
        // The buffer is NV21-sized but only the luma part is painted. Each pixel is mapped to
        // detector units, so a figure covers the same detector area at any camera size.
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 200);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int x = px * JumpDetector.W / w, y = py * JumpDetector.H / h;
                for (int i = 0; i < xTop.length; i += 2) {
                    if (x >= xTop[i] && x < xTop[i] + FIGURE_W && y >= xTop[i + 1] && y < xTop[i + 1] + FIGURE_H) {
                        // 40 against a background of 200 differs by 160, far above DIFF.
                        f[py * w + px] = 40;
                    }
                }
            }
        }
        return f;
    }

    private final List<JumpDetector.JumpEvent> jumps = new ArrayList<>();
    private JumpDetector.Stats stats;
    private final JumpDetector detector = new JumpDetector(new JumpDetector.Listener() {
        @Override public void onJump(JumpDetector.JumpEvent e, JumpDetector.Stats s) { jumps.add(e); }
        @Override public void onStats(JumpDetector.Stats s) { stats = s; }
        @Override public void onPositions(JumpDetector.PlayerBox[] p) {}
    });
    private long now;

    private void feed(int frames, int... xTop) {
        byte[] f = scene(JumpDetector.W, JumpDetector.H, xTop);
        // Each frame moves the clock 33 ms on, about 30 frames per second.
        for (int i = 0; i < frames; i++) detector.process(f, now += 33);
    }

    /** Stands, rises by a fifth of the height for `up` frames, lands. */
    private void jump(int x, int up) {
        feed(3, x, STAND);
        // 12 rows is above the take-off rise of 7.2 rows for a 60-row figure. The air time is up ×
        // 33 ms: up = 3 gives 99 ms.
        feed(up, x, STAND - 12);
        feed(3, x, STAND);
    }

    @Test
    public void onlyAQuickUpAndDownCountsOnce() {
        // The first empty frame becomes the background.
        feed(2);
        feed(30, 40, STAND);
        assertEquals(0, jumps.size());
        assertEquals(1, stats.candidateCount());
        assertEquals(0, stats.players);

        // 40 frames × 33 ms = 1320 ms, over MAX_AIR_MS, so the raised head becomes the new
        // standing row.
        jump(40, 40);   // held up for more than a second: a new standing level, no jump
        assertEquals(0, jumps.size());

        jump(40, 3);
        assertEquals(1, jumps.size());
        assertEquals(0, jumps.get(0).slot);
        feed(1, 40, STAND);
        assertEquals(1, stats.players);
        assertEquals(0, stats.candidateCount());
        assertEquals(1, stats.totalJumps);
        // One jump in a 3 s window.
        assertEquals(1f / 3, stats.jumpsPerSecond, 0.01f);
    }

    @Test
    public void slotsGoToTheFirstFiveAndAreFreedWhenOneLeaves() {
        // Six equal figures 25 columns apart, each gap far wider than the 3 bridged columns. Only
        // the five leftmost survive the cut, so the figure at 130 never gets a slot.
        int[] six = {5, STAND, 30, STAND, 55, STAND, 80, STAND, 105, STAND, 130, STAND};
        int[] up = six.clone();
        for (int i = 1; i < up.length; i += 2) up[i] -= 12;
        feed(2);
        feed(3, six);
        feed(3, up);
        feed(3, six);
        // All five land in the same frame and take slots 0–4 from left to right.
        assertEquals(5, jumps.size());
        assertEquals(5, stats.people.length);
        assertEquals(5, stats.players);

        // The leftmost player (slot 0) leaves; after two seconds a newcomer gets his slot.
        int[] rest = Arrays.copyOfRange(six, 2, 10);
        // 70 frames × 33 ms = 2310 ms, more than LOST_MS, so the leftmost track is dropped and
        // slot 0 is free.
        feed(70, rest);
        jumps.clear();
        int[] withNew = Arrays.copyOf(rest, 10);
        // The newcomer at column 140 is more than 20 columns from every track, so it starts a new
        // track.
        withNew[8] = 140;
        withNew[9] = STAND;
        int[] newUp = withNew.clone();
        newUp[9] -= 12;
        feed(3, withNew);
        feed(3, newUp);
        feed(3, withNew);
        assertEquals(1, jumps.size());
        assertEquals(0, jumps.get(0).slot);
    }

    @Test
    public void resetForgetsPeopleCountsAndScene() {
        feed(2);
        jump(40, 3);
        assertEquals(1, stats.totalJumps);
        detector.reset();
        // After reset, this frame becomes the background, so the figure in it is not a person.
        feed(1, 40, STAND);   // the standing figure is now part of the scene
        assertEquals(0, stats.totalJumps);
        assertEquals(0, stats.people.length);
        assertEquals(0f, stats.jumpsPerSecond, 0f);
    }
}
