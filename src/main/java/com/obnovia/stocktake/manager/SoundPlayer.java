/*
 * Plays short prompt sounds through one shared SoundPool, whose single instance comes from
 * getInstance with double-checked locking. init must run first, because it creates the pool and
 * loads seven sound resources under keys 1 to 7. play then starts the sample for a key on a
 * background thread pool.
 */
package com.obnovia.stocktake.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.obnovia.stocktake.MessageIds;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundPlayer {
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds = new HashMap<>();
    private int currentStreamId = -1;
    @SuppressLint("StaticFieldLeak")
    private static SoundPlayer instance;

    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    public static SoundPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer();
                }
            }
        }
        return instance;
    }

    private void loadSounds(Context context) {
        // SoundPool.load returns a sample ID at once and loads in the background, so a play issued
        // before loading ends may give no sound.
        soundIds.put(1, soundPool.load(context, MessageIds.scan_error, 1));
        soundIds.put(2,soundPool.load(context, MessageIds.baozhuang_done, 1));
        soundIds.put(3,soundPool.load(context, MessageIds.baozhuang_weiman, 1));
        soundIds.put(4,soundPool.load(context, MessageIds.beep, 1));
        soundIds.put(5,soundPool.load(context, MessageIds.scan_code_repeatedly, 1));
        soundIds.put(6,soundPool.load(context, MessageIds.ma_yi_shi_yong_qjc, 1));
        soundIds.put(7,soundPool.load(context, MessageIds.shu_liang_yi_man_qjc, 1));
    }

    public void play(final int key) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Once any sound has played, every later play first resumes streams paused through
                // SoundPool.autoPause.
                if (currentStreamId != -1) {
                    resumePlayback();
                }
                // The key must be 1 to 7, since any other key gives null and unboxing it throws
                // inside the task. The arguments are full left and right volume, priority 1, no
                // loop and normal rate.
                currentStreamId = soundPool.play(soundIds.get(key), 1, 1, 1, 0, 1);
            }
        });
    }

    private void resumePlayback() {
        soundPool.autoResume();
    }

    public void init(Context context) {
        // API 21 and later use the builder, and older releases use the legacy constructor on the
        // music stream; both allow 10 streams at once.
        soundPool = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new SoundPool.Builder().setMaxStreams(10).build() : new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        loadSounds(context);
    }
}
