/*
 * Device stand-in (stubs/, tests and the start runner only): the media player of the Robolectric
 * device keeps a device's states (a call in the wrong state fails as on a device; see
 * DeviceApplication for what it plays). MediaPlayer.create(context, resId) therefore goes through
 * those states, from idle to prepared.
 */
package com.brisavel.device;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    protected static MediaPlayer create(Context context, int resId) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource("android.resource://" + context.getPackageName() + "/" + resId);
            player.prepare();
            return player;
        } catch (Exception e) {
            player.release();
            return null;
        }
    }
}
