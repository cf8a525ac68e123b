/*
 * Speaks a numeric amount aloud by chaining short prerecorded clips through a SoundPool. The
 * singleton's init creates the pool, and load registers every clip under an integer key in
 * soundmap. playSKYY cleans the amount, plays an opening clip (key 23) and hands the integer and
 * fractional digits to voiceRead. Each step of voiceRead is posted to the main-thread handler: it
 * plays one clip through player and then recurses with the remaining digits, so the posting delays
 * space the clips apart. player runs the actual SoundPool call on a five-thread pool, and a spoken
 * sequence ends with key 5.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.StringUtils2;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundPoolManage {
    private static SoundPoolManage mInstance = null;
    // Hander，主要用于和主线程通信
    @SuppressLint("StaticFieldLeak")
    private static final Handler UTIL_HANDLER = new Handler(Looper.getMainLooper());

    private SoundPool mSoundPool;
    /**
     * Maps the keys chosen by voiceRead to the sample IDs returned by SoundPool.load; it stays
     * empty until init runs, and place-value keys such as 300 or 3000 are played directly by that
     * value.
     */
    private HashMap<Integer, Integer> soundmap =  new HashMap<Integer, Integer>();
    private int streamID = -1;
    private boolean disPlayer = false;

    /**
     * Playback is handed to this pool so the main-thread handler that sequences the clips never
     * waits on SoundPool.
     */
    private static ExecutorService scheduledExecutorService = Executors.newFixedThreadPool(5);

    /**
     * Creates the instance lazily under a class lock; init must still be called on it before
     * anything plays, because mSoundPool is only assigned there.
     */
    public static SoundPoolManage getInstance() {
        if (mInstance == null) {
            synchronized(SoundPoolManage.class){
                if (mInstance == null) {
                    mInstance = new SoundPoolManage();
                }
            }
        }
        return mInstance;
    }

    /**
     * Each load call returns a sample ID at once while decoding continues in the background; the
     * map stores that ID under the key that player looks up.
     */
    private void load(Context context) {
        soundmap.put(0, mSoundPool.load(context, R.raw.sz0, 1));
        soundmap.put(5, mSoundPool.load(context, R.raw.goodbye_welcome, 1));
        soundmap.put(11, mSoundPool.load(context, R.raw.sz1, 1));
        soundmap.put(12, mSoundPool.load(context, R.raw.sz2, 1));
        soundmap.put(13, mSoundPool.load(context, R.raw.sz3, 1));
        soundmap.put(14, mSoundPool.load(context, R.raw.sz4, 1));
        soundmap.put(15, mSoundPool.load(context, R.raw.sz5, 1));
        soundmap.put(16, mSoundPool.load(context, R.raw.sz6, 1));
        soundmap.put(17, mSoundPool.load(context, R.raw.sz7, 1));
        soundmap.put(18, mSoundPool.load(context, R.raw.sz8, 1));
        soundmap.put(19, mSoundPool.load(context, R.raw.sz9, 1));
        soundmap.put(10, mSoundPool.load(context, R.raw.szyishi, 1));
        soundmap.put(20, mSoundPool.load(context, R.raw.sz20, 1));
        soundmap.put(21, mSoundPool.load(context, R.raw.sz10, 1));
        soundmap.put(22, mSoundPool.load(context, R.raw.szdian, 1));
        soundmap.put(23, mSoundPool.load(context, R.raw.szsk, 1));
        soundmap.put(24, mSoundPool.load(context, R.raw.szyuan, 1));
        soundmap.put(30, mSoundPool.load(context, R.raw.sz30, 1));
        soundmap.put(40, mSoundPool.load(context, R.raw.sz40, 1));
        soundmap.put(50, mSoundPool.load(context, R.raw.sz50, 1));
        soundmap.put(60, mSoundPool.load(context, R.raw.sz60, 1));
        soundmap.put(70, mSoundPool.load(context, R.raw.sz70, 1));
        soundmap.put(80, mSoundPool.load(context, R.raw.sz80, 1));
        soundmap.put(90, mSoundPool.load(context, R.raw.sz90, 1));
        soundmap.put(100, mSoundPool.load(context, R.raw.sz100, 1));
        soundmap.put(200, mSoundPool.load(context, R.raw.sz200, 1));
        soundmap.put(300, mSoundPool.load(context, R.raw.sz300, 1));
        soundmap.put(400, mSoundPool.load(context, R.raw.sz400, 1));
        soundmap.put(500, mSoundPool.load(context, R.raw.sz500, 1));
        soundmap.put(600, mSoundPool.load(context, R.raw.sz600, 1));
        soundmap.put(700, mSoundPool.load(context, R.raw.sz700, 1));
        soundmap.put(800, mSoundPool.load(context, R.raw.sz800, 1));
        soundmap.put(900, mSoundPool.load(context, R.raw.sz900, 1));
        soundmap.put(1000, mSoundPool.load(context, R.raw.sz1000, 1));
        soundmap.put(2000, mSoundPool.load(context, R.raw.sz2000, 1));
        soundmap.put(3000, mSoundPool.load(context, R.raw.sz3000, 1));
        soundmap.put(4000, mSoundPool.load(context, R.raw.sz4000, 1));
        soundmap.put(5000, mSoundPool.load(context, R.raw.sz5000, 1));
        soundmap.put(6000, mSoundPool.load(context, R.raw.sz6000, 1));
        soundmap.put(7000, mSoundPool.load(context, R.raw.sz7000, 1));
        soundmap.put(8000, mSoundPool.load(context, R.raw.sz8000, 1));
        soundmap.put(9000, mSoundPool.load(context, R.raw.sz9000, 1));
    }

    /**
     * read1 holds the integer digits still to speak, a non-empty dian means the point is still
     * due, and read2 holds the fractional digits. length is the original integer-part length and
     * stays fixed through recursion. The order is the integer digits, then the point, then the
     * fractional digits, then key 5.
     */
    private void voiceRead(String read1, String dian, String read2, int length) {
        if (read1.length() > 0) {
            String value1 = read1.substring(0, 1);
            if (value1.equals("0")) {
                // A leading zero is spoken only for the number "0" or when nonzero digits still
                // follow. For example, "305" after "3" leaves "05", so one zero is spoken and all
                // leading zeros are stripped, leaving "5".
                if(length==1||!TextUtils.isEmpty(read1.replace("0",""))) {
                    UTIL_HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SoundPoolManage.getInstance().player(0);
                            voiceRead(read1.replaceFirst("^0*", ""), dian, read2, length);
                        }
                    }, 600);
                }else{
                    // The remaining digits are all zeros, as in the "00" left from "100", so they
                    // are skipped silently and the next step runs at once.
                    voiceRead("", dian, read2, length);
                }
            } else {
                // Pads the digit to its place value: "305" gives "3" plus two zeros, so value is
                // 300.
                for (int i = 1; i < read1.length(); i++) {
                    value1 += "0";
                }
                int value = Integer.parseInt(value1);

                UTIL_HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // In a two-digit number, a leading 1 uses key 21 instead of 10, so "12"
                        // plays key 21 and then key 12. The digits 1 to 9 are shifted by 10 onto
                        // keys 11 to 19.
                        if (length==2&&value == 10) {
                            SoundPoolManage.getInstance().player(21);
                        } else if (value < 10) {
                            SoundPoolManage.getInstance().player(value + 10);
                        } else {
                            SoundPoolManage.getInstance().player(value);
                        }
                        voiceRead(read1.substring(1), dian, read2, length);
                    }
                }, 600);
            }

        } else if (read2.length() > 0 && !TextUtils.isEmpty(dian)) {
            // The point clip (key 22) plays once; recursing with an empty dian keeps it from
            // repeating before each fractional digit.
            UTIL_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getInstance().player(22);
                    voiceRead("", "", read2, length);
                }
            }, 500);
        } else if (read2.length() > 0) {
            UTIL_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fractional digits are read one at a time with no place value: 1 to 9 map to
                    // keys 11 to 19, and 0 stays key 0.
                    int value = Integer.parseInt(read2.substring(0, 1));
                    if (value < 10 && value > 0) {
                        value = value + 10;
                    }
                    getInstance().player(value);
                    voiceRead("", "", read2.substring(1), length);
                }
            }, 400);

        } else {
            // With no digits left, key 5 closes the announcement.
            UTIL_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SoundPoolManage.getInstance().player(5);
                }
            }, 400);
        }
    }

    /**
     * 初始化
     * @param context
     */
    public void init(Context context) {
        // From Lollipop onward the Builder is used, and older versions use the constructor on the
        // music stream; both allow 10 simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
        } else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        load(context);

    }

    /**
     * Empty input plays nothing. An integer part longer than four digits is not spoken at all;
     * only key 5 plays, after 500 ms.
     */
    public void playSKYY(String xsSkYy) {
        if (TextUtils.isEmpty(xsSkYy)) {
            return;
        }
        xsSkYy = StringUtils2.trimTrailingZeros(xsSkYy);
        // The dot is escaped because split takes a regex, so "12.5" gives ["12", "5"].
        String[] split = xsSkYy.split("\\.");
        if (split.length>0) {
            xsSkYy = split[0];
        }

        if (xsSkYy.length()>4) {
            UTIL_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getInstance().player(5);
                }
            }, 500);
        } else {
            // Key 23 plays at once, before the first digit step, which is always posted with a
            // delay.
            getInstance().player(23);
            if (split.length>1) {
                voiceRead(split[0], ".", split[1], split[0].length());
            } else {
                voiceRead(xsSkYy, "", "", xsSkYy.length());
            }
        }

    }

    /**
     * The call returns as soon as the task is queued on the pool, so clips started close together
     * can overlap.
     */
    public void player(int soundId) {
        scheduledExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                float value = 1.0f;
                // Key 5 plays at 40 percent volume on both channels; every other clip plays at
                // full volume.
                if (soundId == 5) {
                    value = 0.4f;
                }
                streamID = mSoundPool.play(soundmap.get(soundId), value, value, 1, 0, 1f);
            }
        });
    }
}
