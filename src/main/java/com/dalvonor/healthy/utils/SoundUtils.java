/*
 * Plays two notification-stream sounds from raw resources through one SoundPool: a looping warning
 * that runs until stopped and a one-shot finish notice. getMySound keeps one shared instance.
 * isPlay and warningId let warningStop end only a warning that this instance started.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dalvonor.healthy.R;

public class SoundUtils {

    private static SoundUtils mySound;
    private SoundPool soundpool = null;//申明一个soundpool对象
    private int warningSound;
    private int finishNoticeSound;
    private Context context;

    private boolean isPlay;
    private int warningId;

    public SoundUtils(Context con){
        context = con;

        // maxStreams 1 lets only one of the two sounds play at a time.
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION,0);//初始化soundpool
        warningSound = soundpool.load(con, R.raw.warning, 1);//获得资源文件--音频文件
        finishNoticeSound = soundpool.load(con, R.raw.notice_finish, 1);//获得资源文件--音频文件
    }

    /**
     * 获得音乐对象
     * @param con
     * @return
     */
    public static SoundUtils getMySound(Context con){
        // Only the first caller's context is used; later contexts are ignored.
        if(mySound == null){
            mySound = new SoundUtils(con);
        }
        return mySound;
    }

    public void warningSound(){
        isPlay = true;
        // Loop -1 repeats until stopped; calling again overwrites warningId with the new stream.
        warningId = soundpool.play(warningSound, 1, 1, 0, -1, 1);
    }

    public void warningStop(){
        if(isPlay){
            soundpool.stop(warningId);
            isPlay = false;
        }
    }
    public void finishNoticeSound(){
      // Loop 0 plays the notice once and leaves isPlay unchanged.
      soundpool.play(finishNoticeSound, 1, 1, 0, 0, 1);
    }
}
