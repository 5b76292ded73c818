/*
 * Loads the game's sound effects into a four-stream SoundPool and plays them by SoundClip name.
 * load installs a listener, then maps each clip to the sound ID the pool returns. The listener
 * marks each ID as loaded or failed as the pool finishes it, which happens asynchronously. play
 * resolves RANDOM_WIN to one of the three win clips, looks up the ID, and plays it only if the
 * listener has marked it loaded and the caller has not muted. Call the constructor, then load,
 * then play as often as needed, and unLoad last to release the pool.
 */
package com.ds.travelgamelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@SuppressLint("UseSparseArrays")
public class TravelGameAudio {

    private SoundPool soundPool;
    /**
     * Candidates for RANDOM_WIN; the array holds nulls until load fills it.
     */
    private SoundClip[] win = new SoundClip[3];
    private Map<SoundClip, Integer> soundMap = new HashMap<SoundClip, Integer>();
    /**
     * Keyed by SoundPool sound ID: no entry means loading has not finished, true means status 0,
     * false means any other status.
     */
    private Map<Integer, Boolean> loadedMap = new HashMap<Integer, Boolean>();
    private Context mContext;

    public enum SoundClip {
        WIN1, WIN2, WIN3, LOSE, TIE, SUCCESS, FAIL, MODEM, ALARM, CONNECT, DISCONNECT, RANDOM_WIN, UNDO
    }


    @SuppressLint("NewApi")
    public TravelGameAudio(Context context) {
        mContext = context;
        // Both branches allow at most four clips to sound at once; the Builder is only used from
        // API 21, and older devices get the legacy constructor on the music stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        }
        else{
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,0);
        }
    }

    public void load(boolean bluetooth) {
        // The listener is set before any load call so that no completion callback can arrive
        // before it is installed.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                if (status == 0) {
                    loadedMap.put(soundId, true);
                }
                else {
                    loadedMap.put(soundId, false);
                }
            }
        });
        win[0] = SoundClip.WIN1;
        win[1] = SoundClip.WIN2;
        win[2] = SoundClip.WIN3;
        soundMap.put(SoundClip.SUCCESS, soundPool.load(mContext, R.raw.success, 1));
        soundMap.put(SoundClip.WIN1, soundPool.load(mContext, R.raw.win1, 1));
        soundMap.put(SoundClip.WIN2, soundPool.load(mContext, R.raw.win2, 1));
        soundMap.put(SoundClip.WIN3, soundPool.load(mContext, R.raw.win3, 1));
        soundMap.put(SoundClip.TIE, soundPool.load(mContext, R.raw.tie, 1));
        soundMap.put(SoundClip.ALARM, soundPool.load(mContext, R.raw.alarm, 1));
        soundMap.put(SoundClip.UNDO, soundPool.load(mContext, R.raw.undo, 1));
        // These five clips are only mapped when loading for a Bluetooth game, so play must not be
        // asked for them after load(false).
        if(bluetooth) {
            soundMap.put(SoundClip.LOSE, soundPool.load(mContext, R.raw.lose, 1));
            soundMap.put(SoundClip.CONNECT, soundPool.load(mContext, R.raw.connect, 1));
            soundMap.put(SoundClip.DISCONNECT, soundPool.load(mContext, R.raw.disconnect, 1));
            soundMap.put(SoundClip.FAIL, soundPool.load(mContext, R.raw.fail, 1));
            soundMap.put(SoundClip.MODEM, soundPool.load(mContext, R.raw.modem, 1));
        }
    }

    /**
     * Precondition: load must already have mapped soundClip, because the Integer from soundMap is
     * unboxed into an int.
     */
    public void play(SoundClip soundClip, boolean isMute) {
        int soundId;
        if (soundClip == SoundClip.RANDOM_WIN) {
            soundId = soundMap.get(getRandomWin());
        }
        else {
            soundId = soundMap.get(soundClip);
        }
        // A clip whose load is still pending has no entry and is skipped silently, the same as a
        // failed clip or any clip while muted.
        if (loadedMap.get(soundId) != null && loadedMap.get(soundId) && !isMute) {
            // Plays at full left and right volume, priority 1, with no loop and at normal rate.
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    private SoundClip getRandomWin() {
        // The generator is reseeded from the clock on every call, so two calls in the same
        // millisecond return the same win clip.
        Random rand = new Random(System.currentTimeMillis());
        return win[rand.nextInt(win.length)];
    }

    public void unLoad() {
        // Once loadedMap is cleared, later play calls do nothing; soundMap still holds the old
        // IDs.
        loadedMap.clear();
        soundPool.release();
    }
}
