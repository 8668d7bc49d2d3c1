package com.player.ijkplane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecSupportCheckerTest {

    @Test
    public void answersFromTheDeviceCodecListByTypeAndLargestSize() {
        // MediaCodecList reads the device's list once, so the codec is there before the first call
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1088))
                        .setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());

        // The advertised 1920x1088 covers 1080 rows.
        assertTrue(CodecSupportChecker.isCodecSupported("video/avc", 1920, 1080));
        // a yes for one size does not answer for a larger one, nor for another type
        assertFalse(CodecSupportChecker.isCodecSupported("video/avc", 3840, 1080));
        assertFalse(CodecSupportChecker.isCodecSupported("video/avc", 1920, 2160));
        // No codec is registered for this type, so any size is refused.
        assertFalse(CodecSupportChecker.isCodecSupported("video/hevc", 1280, 720));
    }
}
