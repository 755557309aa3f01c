package com.gardazo.ksherpospay.tools.scan;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sound effects kept in a SoundPool under keys of the caller's choosing: putSound loads a
 * raw resource under a key, playSound plays it, release frees them.
 */
public class SoundUtils {

    private final Context mContext;
    private final SoundPool mSoundPool;
    /**
     * Caller key -> SoundPool sound id.
     */
    private final SparseIntArray mSoundIds = new SparseIntArray();

    /**
     * @param maxStreams how many sounds can play at the same time.
     */
    public SoundUtils(Context context, int maxStreams) {
        mContext = context;
        mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Loads rawResId under key. Loading is asynchronous, so a playSound right after may stay
     * silent.
     */
    public void putSound(int key, int rawResId) {
        mSoundIds.put(key, mSoundPool.load(mContext, rawResId, 1));
    }

    /**
     * Plays the sound under key at full volume of the music stream. loop is 0 for once, -1 for
     * ever, n for n more times. An unknown key plays nothing.
     */
    public void playSound(int key, int loop) {
        int soundId = mSoundIds.get(key, 0);
        if (soundId != 0) {
            mSoundPool.play(soundId, 1f, 1f, 1, loop, 1f);
        }
    }

    /**
     * Frees the pool and its sounds; nothing plays after this.
     */
    public void release() {
        mSoundPool.release();
    }
}
