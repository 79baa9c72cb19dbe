/*
 * Plays looping background music through one MediaPlayer, created on first use, and three short
 * firework effects through a SoundPool whose samples are loaded in the constructor; release frees
 * both.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 声音：循环的背景音乐（MediaPlayer）和烟花音效（SoundPool）。
 */
public class AudioEngine {

    private final Context context;
    private final SoundPool pool;
    private final int launchId, whistleId, boomId;
    private MediaPlayer music;

    public AudioEngine(Context context) {
        this.context = context;
        // Up to eight effect streams can sound at once.
        pool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // 不等加载回调，直接按 id 播放；没加载完的那一次只是没声音
        launchId = pool.load(context, R.raw.launch, 1);
        whistleId = pool.load(context, R.raw.whistle, 1);
        boomId = pool.load(context, R.raw.boom, 1);
    }

    /** 开始或继续循环播放背景音乐；拿不到播放器就没有音乐 */
    public void startMusic() {
        // The player is created once and then reused, so calling start after pauseMusic resumes
        // the music instead of restarting it.
        if (music == null) {
            music = MediaPlayer.create(context, R.raw.bgm);
            // create returns null when the resource cannot be prepared; music then stays null and
            // the next call tries again.
            if (music == null) return;
            music.setLooping(true);
            music.setVolume(0.5f, 0.5f);
        }
        music.start();
    }

    public void pauseMusic() {
        if (music != null && music.isPlaying()) music.pause();
    }

    /**
     * The arguments are left and right volume, priority 1, no loop and normal speed. Boom is the
     * loudest effect at 0.8 and whistle the quietest at 0.5.
     */
    public void playLaunch() { pool.play(launchId, 0.6f, 0.6f, 1, 0, 1f); }

    public void playWhistle() { pool.play(whistleId, 0.5f, 0.5f, 1, 0, 1f); }

    public void playBoom() { pool.play(boomId, 0.8f, 0.8f, 1, 0, 1f); }

    public void release() {
        if (music != null) {
            music.release();
            // Clearing the field makes a later startMusic build a new player instead of using the
            // released one.
            music = null;
        }
        pool.release();
    }
}
