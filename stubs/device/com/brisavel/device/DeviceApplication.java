/*
 * Device stand-in (stubs/, tests and the start runner only): the Robolectric device that the app
 * runs on. robolectric.properties makes it the application, so every test and the start runner
 * get the same device, with its storage mounted and:
 * - camera 0 with three video sizes, 640 x 480 to 1920 x 1080, and its camcorder profiles;
 * - an AVC encoder taking semi-planar and planar YUV 4:2:0 frames up to 1920 x 1080, the AAC
 *   encoder "OMX.google.aac.encoder" and an "audio/mpeg" decoder; each passes its input on
 *   unchanged (see DeviceMediaExtractor for what the decoder is given);
 * - a media player that plays any existing MP3 file or raw resource for the length its frames
 *   give, and fails on a missing file or a call in the wrong state, as a device does;
 * - the media store (MediaProvider), filled by the media scanner that ACTION_MEDIA_SCANNER_SCAN_FILE
 *   starts for a file or a folder;
 * - the config service that Update fetches from (ConfigServer).
 * The SurfaceView screen, the media extractor, the muxer and MediaPlayer.create are shadows of
 * their own (DeviceSurfaceView, DeviceMediaExtractor, DeviceMediaMuxer, DeviceMediaPlayer).
 */
package com.brisavel.device;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class DeviceApplication extends Application {
    static final int[][] VIDEO_SIZES = { { 1920, 1080 }, { 1280, 720 }, { 640, 480 } };
    static final int MAX_FRAME_BYTES = 1920 * 1080 * 3 / 2;
    static final int AUDIO_BUFFER_BYTES = 8192;

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The native graphics runtime looks up its java.nio classes on first use; made first on a
        // decoding thread (the gallery's), that look-up can fail and abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        installCamera();
        installCodecs();
        installMediaPlayer();
        installMediaStore();
        ConfigServer.start();
    }

    private void installCamera() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        StringBuilder sizes = new StringBuilder();
        for (int[] size : VIDEO_SIZES) {
            sizes.append(sizes.length() == 0 ? "" : ",").append(size[0]).append('x').append(size[1]);
        }
        parameters.set("video-size-values", sizes.toString());
        camera.setParameters(parameters);
        camera.release();

        int[][] profiles = { { CamcorderProfile.QUALITY_HIGH, 1920, 1080 }, { CamcorderProfile.QUALITY_1080P, 1920, 1080 },
                { CamcorderProfile.QUALITY_720P, 1280, 720 }, { CamcorderProfile.QUALITY_480P, 640, 480 },
                { CamcorderProfile.QUALITY_LOW, 640, 480 } };
        for (int[] profile : profiles) {
            ShadowCamcorderProfile.addProfile(0, profile[0], ShadowCamcorderProfile.createProfile(30, profile[0], 2, 2,
                    profile[1] * profile[2] * 5, 30, profile[1], profile[2], 3, 128000, 44100, 2));
        }
    }

    private void installCodecs() {
        addCodec("OMX.device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        addCodec("OMX.google.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
        addCodec("OMX.device.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG, false);
        ShadowMediaCodec.CodecConfig.Codec passOn = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES, MAX_FRAME_BYTES, passOn));
        ShadowMediaCodec.addEncoder("OMX.google.aac.encoder", new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER_BYTES, AUDIO_BUFFER_BYTES, passOn));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER_BYTES, AUDIO_BUFFER_BYTES, passOn));
    }

    private static void addCodec(String name, String mime, boolean encoder, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder).setColorFormats(colorFormats).build())
                .build());
    }

    private void installMediaPlayer() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            File file = new File(source);
            try {
                if (source.startsWith("android.resource://")) {
                    String id = Uri.parse(source).getLastPathSegment();
                    file = new File(getCacheDir(), "raw" + id + ".mp3");
                    try (InputStream in = getResources().openRawResource(Integer.parseInt(id))) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) MediaProvider.durationOf(file), 0) : null;
        });
    }

    private void installMediaStore() {
        final MediaProvider mediaProvider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mediaProvider.scan(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }
}
