/*
 * Turns a stream of W×H grey frames into people positions, jump events and statistics. process
 * updates a running background and a foreground mask; findBlobs groups foreground columns into at
 * most five person boxes; match pairs those boxes with tracks by horizontal centre and runs each
 * track's jump state machine. The listener gets positions every frame, stats when they change or
 * every STATS_MS, and each jump as it lands. A track gets a player slot on its first counted jump
 * and keeps it until the track is dropped. process and reset are synchronized, so they never
 * interleave on this shared state.
 */
package com.example.fireworkjumptv;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 跳跃检测：在缩小后的灰度帧上做背景差分，找出画面里的人（最多 5 个，从左到右），
 * 头顶明显高出站立高度、一秒内落回即记一次跳跃。第一次跳跃的人成为玩家（占位 0–4）。
 */
public class JumpDetector {

    /** 检测用帧的固定尺寸，CameraEngine 按此缩放 */
    public static final int W = 160, H = 120;

    public static final int MAX_PEOPLE = 5;
    /** 与背景的灰度差超过此值算前景 */
    private static final int DIFF = 30;
    /** 起跳：头顶高出站立高度的比例；落地：回到此比例以内 */
    private static final float RISE = 0.12f, LAND = 0.05f;
    /**
     * MAX_AIR_MS is the longest air time still counted as a jump, LOST_MS how long an unseen track
     * is kept, RATE_WINDOW_MS the span the jump rate is measured over, and STATS_MS the longest
     * gap between unchanged stats reports.
     */
    private static final long MAX_AIR_MS = 1000, LOST_MS = 2000, RATE_WINDOW_MS = 3000, STATS_MS = 250;

    public interface Listener {
        void onJump(JumpEvent event, Stats stats);
        void onStats(Stats stats);
        void onPositions(PlayerBox[] players);
    }

    /** 一个人在检测帧里的位置；slot = 玩家位 0–4，未成为玩家为 -1 */
    public static class PlayerBox {
        public final int slot, left, top, right, bottom;
        PlayerBox(int slot, int left, int top, int right, int bottom) {
            this.slot = slot; this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
    }

    public static class JumpEvent {
        public final int slot;
        public final PlayerBox box;
        /** 起跳高度占身高的比例 */
        public final float strength;
        JumpEvent(int slot, PlayerBox box, float strength) {
            this.slot = slot; this.box = box; this.strength = strength;
        }
    }

    public static class Stats {
        public final int players, totalJumps;
        public final float jumpsPerSecond;
        public final PlayerBox[] people;
        Stats(int players, int totalJumps, float jumpsPerSecond, PlayerBox[] people) {
            this.players = players; this.totalJumps = totalJumps;
            this.jumpsPerSecond = jumpsPerSecond; this.people = people;
        }
        /** 已识别但还没跳过的人数 */
        public int candidateCount() {
            int n = 0;
            for (PlayerBox b : people) if (b.slot < 0) n++;
            return n;
        }
    }

    private static class Track {
        int slot = -1, left, top, right, bottom;
        /**
         * Rows in frame units: standTop is the smoothed head row while standing, height the
         * smoothed body height, and peak the largest rise in the current air phase.
         */
        float standTop, height, peak;
        boolean air;
        long airSince, lastSeen;
        float center() { return (left + right) / 2f; }
    }

    private final Listener listener;
    /**
     * Null means the next frame becomes the background.
     */
    private float[] bg;
    private final boolean[] fg = new boolean[W * H];
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Timestamps of the jumps inside the rate window, oldest first.
     */
    private final ArrayDeque<Long> jumpTimes = new ArrayDeque<>();
    private int totalJumps;
    private long lastStatsMs;
    private String lastStatsKey = "";

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    /** 忘掉所有人、计数和背景 */
    public synchronized void reset() {
        bg = null;
        tracks.clear();
        jumpTimes.clear();
        totalJumps = 0;
        lastStatsKey = "";
    }

    /** @param gray W×H 亮度 */
    public synchronized void process(byte[] gray, long timestampMs) {
        if (bg == null) {
            bg = new float[W * H];
            // The first frame after construction or reset becomes the background, so anyone
            // standing in it is not seen until the picture there changes. & 0xff reads the bytes
            // as 0–255.
            for (int i = 0; i < bg.length; i++) bg[i] = gray[i] & 0xff;
        }
        // 前景掩码；背景慢慢跟随，前景处更慢，站着不动的人不会很快被吃掉
        for (int i = 0; i < bg.length; i++) {
            float d = (gray[i] & 0xff) - bg[i];
            fg[i] = Math.abs(d) > DIFF;
            // Example: background 200 and pixel 40 give d = -160, which is foreground, so the
            // background moves only 0.32, to 199.68. A pixel 10 away counts as background and
            // closes 5% of its gap each frame.
            bg[i] += d * (fg[i] ? 0.002f : 0.05f);
        }
        // Dropping jumps older than the window leaves size / 3 as the jumps per second.
        while (!jumpTimes.isEmpty() && timestampMs - jumpTimes.peekFirst() > RATE_WINDOW_MS) {
            jumpTimes.pollFirst();
        }
        match(findBlobs(), timestampMs);
        PlayerBox[] boxes = boxes();
        listener.onPositions(boxes);
        Stats stats = stats(boxes);
        String key = stats.players + "/" + stats.candidateCount() + "/" + stats.totalJumps;
        // A change in players, candidates or total jumps is reported at once; otherwise stats go
        // out at most every STATS_MS. At 33 ms per frame, that is every 8th frame (264 ms).
        if (!key.equals(lastStatsKey) || timestampMs - lastStatsMs >= STATS_MS) {
            lastStatsKey = key;
            lastStatsMs = timestampMs;
            listener.onStats(stats);
        }
    }

    /** 按列统计前景，连续的列（允许小缺口）为一个人；返回 {left, top, right, bottom} */
    private List<int[]> findBlobs() {
        int[] cols = new int[W];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) if (fg[y * W + x]) cols[x]++;
        }
        List<int[]> blobs = new ArrayList<>();
        int x = 0;
        while (x < W) {
            // A column belongs to a person when at least 3 of its pixels are foreground.
            if (cols[x] < 3) { x++; continue; }
            int start = x, end = x, gap = 0;
            // Runs of up to 3 weak columns are bridged; a fourth weak column in a row ends the
            // blob at the last strong column.
            for (x++; x < W && gap <= 3; x++) {
                if (cols[x] >= 3) { end = x; gap = 0; } else gap++;
            }
            x = end + 1;
            // A row counts when at least a quarter of the blob's columns, and never fewer than 2,
            // are foreground there; a 12-column figure needs 3. top and bottom are the first and
            // last such rows.
            int top = -1, bottom = -1, need = Math.max(2, (end - start + 1) / 4);
            for (int y = 0; y < H; y++) {
                int n = 0;
                for (int c = start; c <= end; c++) if (fg[y * W + c]) n++;
                if (n >= need) { if (top < 0) top = y; bottom = y; }
            }
            // Blobs must be at least 3 columns wide and span at least H/6 = 20 rows.
            if (end - start >= 2 && top >= 0 && bottom - top >= H / 6) {
                blobs.add(new int[]{start, top, end, bottom});
            }
        }
        // 多于 5 个时留下最大的 5 个
        blobs.sort((a, b) -> (b[2] - b[0]) * (b[3] - b[1]) - (a[2] - a[0]) * (a[3] - a[1]));
        return blobs.size() > MAX_PEOPLE ? blobs.subList(0, MAX_PEOPLE) : blobs;
    }

    /** 与已有的人按水平位置配对，更新跳跃状态，丢掉消失太久的人 */
    private void match(List<int[]> blobs, long ts) {
        // Each track can be claimed by only one blob per frame; tracks left in free are the ones
        // not seen in this frame.
        List<Track> free = new ArrayList<>(tracks);
        for (int[] b : blobs) {
            float cx = (b[0] + b[2]) / 2f;
            Track best = null;
            for (Track t : free) {
                // A blob matches the nearest free track whose centre lies within W/8 = 20 columns
                // of its own.
                if (Math.abs(t.center() - cx) < W / 8f
                        && (best == null || Math.abs(t.center() - cx) < Math.abs(best.center() - cx))) {
                    best = t;
                }
            }
            if (best == null) {
                // With five tracks already present, a further unmatched blob is ignored.
                if (tracks.size() >= MAX_PEOPLE) continue;
                best = new Track();
                best.standTop = b[1];
                best.height = b[3] - b[1];
                tracks.add(best);
            } else {
                free.remove(best);
            }
            best.left = b[0]; best.top = b[1]; best.right = b[2]; best.bottom = b[3];
            best.lastSeen = ts;
            step(best, ts);
        }
        // A track seen in this frame has lastSeen = ts and is never dropped here.
        for (Track t : free) if (ts - t.lastSeen > LOST_MS) tracks.remove(t);
        // Keeps tracks, and so the boxes the listener gets, ordered left to right.
        tracks.sort((a, b) -> Float.compare(a.center(), b.center()));
    }

    private void step(Track t, long ts) {
        // Rows grow downward, so a positive rise means the head is above its standing row.
        float rise = t.standTop - t.top;
        if (!t.air) {
            // Example: with height 60, take-off needs a rise above 7.2 rows, and landing comes
            // back to a rise of 3 rows or less.
            if (rise > RISE * t.height) {
                t.air = true;
                t.airSince = ts;
                t.peak = rise;
            } else {
                // 站立时慢慢跟随走动带来的高度变化
                t.standTop += (t.top - t.standTop) * 0.3f;
                t.height += ((t.bottom - t.top) - t.height) * 0.3f;
            }
            return;
        }
        t.peak = Math.max(t.peak, rise);
        if (rise <= LAND * t.height) {
            t.air = false;
            // A landing more than MAX_AIR_MS after take-off is not counted.
            if (ts - t.airSince <= MAX_AIR_MS) onJump(t, ts);
        } else if (ts - t.airSince > MAX_AIR_MS) {
            // 一直没落回：不是跳，而是换了站立高度
            t.air = false;
            t.standTop = t.top;
            t.height = t.bottom - t.top;
        }
    }

    private void onJump(Track t, long ts) {
        // The slot is given on the first counted jump. It stays -1 when all five slots are taken;
        // the jump is still counted, and the next jump tries again.
        if (t.slot < 0) t.slot = freeSlot();
        totalJumps++;
        jumpTimes.addLast(ts);
        PlayerBox[] boxes = boxes();
        PlayerBox box = new PlayerBox(t.slot, t.left, t.top, t.right, t.bottom);
        // Strength is peak / height, with height at least 1: a rise of 12 rows on a 60-row body
        // gives 0.2.
        listener.onJump(new JumpEvent(t.slot, box, t.peak / Math.max(1f, t.height)), stats(boxes));
    }

    private int freeSlot() {
        // The lowest free slot is chosen, so a slot freed by a dropped track goes to the next new
        // jumper.
        for (int s = 0; s < MAX_PEOPLE; s++) {
            boolean used = false;
            for (Track t : tracks) used |= t.slot == s;
            if (!used) return s;
        }
        return -1;
    }

    private PlayerBox[] boxes() {
        PlayerBox[] out = new PlayerBox[tracks.size()];
        for (int i = 0; i < out.length; i++) {
            Track t = tracks.get(i);
            out[i] = new PlayerBox(t.slot, t.left, t.top, t.right, t.bottom);
        }
        return out;
    }

    private Stats stats(PlayerBox[] boxes) {
        int players = 0;
        for (PlayerBox b : boxes) if (b.slot >= 0) players++;
        // Example: one jump in the 3000 ms window gives 1000/3000 ≈ 0.33 jumps per second.
        return new Stats(players, totalJumps, jumpTimes.size() * 1000f / RATE_WINDOW_MS, boxes);
    }
}
