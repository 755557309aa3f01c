package com.gardazo.ksherpospay.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.solviro.pushvoice.VoiceConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays the voice prompt of a pay channel ("please pay with ...") from the app's assets, at the
 * path VoiceConstants.FILE_PATH gives for the channel's sound name, and the spoken amount of a
 * push notice. One prompt plays at a time: a new one stops the one still playing.
 */
public class AudioUtil {

    public enum SoundType {
        WECHAT(VoiceConstants.WECHATPAY), ALIPAY(VoiceConstants.ALIPAY), PROMPT_PAY(VoiceConstants.PROMPTPAY);

        private String name;

        SoundType(String name) {
            this.name = name;
        }

        /**
         * Asset path, e.g. WECHAT gives "sound/th_wechat.m4a".
         */
        public String getAssetPath() {
            return String.format(VoiceConstants.FILE_PATH, name);
        }
    }

    private MediaPlayer mPlayer;

    /**
     * Asset paths still to play after the current one, and where they are read from.
     */
    private final LinkedList<String> mQueue = new LinkedList<>();
    private Context mContext;

    private static class Holder {
        private static AudioUtil instance = new AudioUtil();
    }

    private AudioUtil() {
    }

    public static AudioUtil getInstance() {
        return Holder.instance;
    }

    /**
     * A missing or unplayable asset is logged and skipped, so the pay screen goes on silently.
     */
    public synchronized void playSound(Context context, SoundType type) {
        play(context, Collections.singletonList(type.getAssetPath()));
    }

    /**
     * Plays VoiceConstants sounds one after another, e.g. COLLECTION, "5", BAHT for
     * sound/th_collection.m4a, sound/th_5.m4a, sound/th_baht.m4a. A sound that cannot be played is
     * skipped.
     */
    public synchronized void playVoice(Context context, List<String> names) {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(String.format(VoiceConstants.FILE_PATH, name));
        }
        play(context, paths);
    }

    private void play(Context context, List<String> paths) {
        mQueue.clear();
        mQueue.addAll(paths);
        mContext = context.getApplicationContext();
        playNext();
    }

    /**
     * Starts the next queued asset; each one starts the next when it completes.
     */
    private synchronized void playNext() {
        release();
        while (!mQueue.isEmpty()) {
            try {
                AssetFileDescriptor afd = mContext.getAssets().openFd(mQueue.removeFirst());
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        synchronized (AudioUtil.this) {
                            if (mPlayer == mp) {
                                playNext();
                            }
                        }
                    }
                });
                mPlayer.prepare();
                mPlayer.start();
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                release();
            }
        }
    }

    private synchronized void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
