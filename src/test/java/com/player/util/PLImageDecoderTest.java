/*
 * Checks that PLImageDecoder decodes a JPEG served by a Universal Image Loader downloader at its
 * full size and closes every stream it opens. The downloader hands out a fresh in-memory stream on
 * each request and tracks it in a set until it is closed. A decoder that opens the source more
 * than once must therefore close every stream it opens.
 */
package com.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PLImageDecoderTest {

    @Test
    public void anImageIsDecodedAndEveryStreamOpenedForItIsClosed() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 x 32 bitmap encoded as JPEG at quality 90 supplies the source bytes.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] bytes = jpeg.toByteArray();
        // Holds the streams handed out and not yet closed.
        final Set<InputStream> open = new HashSet<>();
        ImageDownloader downloader = new ImageDownloader() {
            @Override
            public InputStream getStream(String uri, Object extra) {
                // The close override only removes the stream from the set; closing a
                // ByteArrayInputStream has no effect anyway.
                InputStream stream = new ByteArrayInputStream(bytes) {
                    @Override
                    public void close() {
                        open.remove(this);
                    }
                };
                open.add(stream);
                return stream;
            }
        };
        DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).build();
        // The 4096 x 4096 target is larger than the image, so the check expects the full 64 x 32
        // back.
        ImageDecodingInfo info = new ImageDecodingInfo("pano", "file:///pano.jpg", "file:///pano.jpg",
                new ImageSize(4096, 4096), ViewScaleType.FIT_INSIDE, downloader, options);

        Bitmap bitmap = new PLImageDecoder(false).decode(info);
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        // An empty set means that each stream returned by getStream was closed.
        assertTrue(open.isEmpty());
    }
}
