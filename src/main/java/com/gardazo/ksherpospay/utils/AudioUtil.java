package com.gardazo.ksherpospay.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.solviro.pushvoice.VoiceConstants;

/**
 * Plays the voice prompt of a pay channel ("please pay with ...") from the app's assets, at the
 * path VoiceConstants.FILE_PATH gives for the channel's sound name. One prompt plays at a time: a
 * new one stops the one still playing.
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
        release();
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(type.getAssetPath());
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (AudioUtil.this) {
                        if (mPlayer == mp) {
                            release();
                        }
                    }
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (Throwable e) {
            e.printStackTrace();
            release();
        }
    }

    private synchronized void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
