/*
 * Plays short game sounds through one SoundPool owned by a process-wide singleton. getInstance
 * keeps the context of its first call, and initialize must come next to build the pool. loadSounds
 * then maps each resource id to a pool sample id, and playSounds looks those entries up and plays
 * them, recording each stream id on its entry. Calling loadSounds before initialize reaches a null
 * pool and throws. setSoundEnabled gates playback only, not loading.
 */
package com.renrimex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.ArrayList;

public class SoundManager {
    private SoundPool soundPool;
    private float streamVolume;
    private float maxVolume;
    private float leftVolume;
    private float rightVolume;
    private Context context;
    private ArrayList<SoundEntry> loadedSounds;
    private AudioManager audioManager;
    private static SoundManager instance;
    private boolean soundEnabled = true;


    private SoundManager(Context context) {
        this.context = context;
        loadedSounds = new ArrayList<>();
    }

    /**
     * Not synchronized, and any context passed after the first call is ignored.
     */
    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    public void initialize(int maxStreams) {
        createSoundPool(maxStreams);
    }

    @TargetApi(21)
    private SoundPool createSoundPool(int maxStreams)
    {
        // The pool is built once; later initialize calls keep the first pool, even with a
        // different maxStreams.
        if (soundPool == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(maxStreams)
                        .setAudioAttributes(attributes)
                        .build();
                // From API 21 playback uses full volume 1.0 on both sides. Older releases use the
                // music stream's current level over its maximum, e.g. 6 of 15 gives 0.4, read once
                // here and not refreshed when the volume changes later.
                rightVolume = 1;
                leftVolume = 1;
            }
            else
            {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                rightVolume = leftVolume = streamVolume / maxVolume;
                soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
            }
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                }

            });
        }
        return soundPool;
    }

    /**
     * Each resource is loaded at most once. A failed load (sound id 0) is not stored, so a later
     * call tries again. Loading finishes asynchronously, and the load-complete listener is empty,
     * so readiness is not tracked.
     */
    public void loadSounds(int... resIds) {
        for (int resId : resIds) {
            if (!isLoaded(resId)) {
                // Loads at priority 1 through the singleton's fields, which are this object's own,
                // since the private constructor is only called from getInstance.
                int soundId = instance.soundPool.load(instance.context, resId, 1);
                if (soundId > 0)
                    instance.loadedSounds.add(new SoundEntry(resId, soundId));
            }
        }
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * An entry counts as loaded once it is stored, with an id above 0, whether or not decoding has
     * finished.
     */
    public boolean isLoaded(int resId) {
        SoundEntry sound = findSound(resId);
        return sound != null && sound.soundId > -1;
    }

    /**
     * Always returns false, so playSounds reports failure; outside release mode it also shows a
     * long toast built around the resource's string value.
     */
    private boolean reportLoadError(int resId) {
        if (!com.kovacnicaCmsLibrary.util.CmsUtils.isReleaseMode(context)) {
            TypedValue value = new TypedValue();
            context.getResources().getValue(resId, value, true);
            Toast.makeText(context,
                    Html.fromHtml("<big>Ton<br/>****<big>")
                            + value.string.toString()
                            + Html.fromHtml("****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public boolean playSounds(int... resIds) {
        // With sound off nothing plays and true is returned, so callers cannot tell muted from
        // played.
        if (!soundEnabled)
            return true;

        boolean success = true;
        for (int resId : resIds) {
            if (!isLoaded(resId)) {
                // One missing id makes the whole call return false, but the remaining ids are
                // still played.
                success = reportLoadError(resId);
            }
            else {
                SoundEntry sound = findSound(resId);
                // Loop 0 plays the sound once at normal rate 1. The returned stream id, 0 if the
                // play failed, is appended on every call.
                sound.streamIds.add(soundPool.play(sound.soundId, leftVolume, rightVolume,
                        1, 0, 1f));
            }
        }
        return success;
    }

    class SoundEntry {
        int resourceId;
        int soundId = -1;
        ArrayList<Integer> streamIds;

        public SoundEntry(int resourceId, int soundId) {
            this.resourceId = resourceId;
            this.soundId = soundId;
            this.streamIds = new ArrayList<>();
        }
    }

    private SoundEntry findSound(int resId)
    {
        // Linear search that returns the first entry for the id; loadSounds stores at most one
        // entry per id.
        if (instance.loadedSounds != null && instance.loadedSounds.size() > 0) {
            for (int i = 0; i < instance.loadedSounds.size(); i++) {
                if (instance.loadedSounds.get(i).resourceId == resId) {
                    return instance.loadedSounds.get(i);
                }
            }
        }
        return null;
    }
}
