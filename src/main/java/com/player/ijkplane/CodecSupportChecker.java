/*
 * Decides whether a video MIME type at a given width and height fits a device codec's size limit.
 * isCodecSupported clears the shared static flag formatSupported, then reads the vendor codec XML,
 * else the system one, else falls back to a MediaCodecList query. The pull-parser walk hands each
 * MediaCodec element to parseCodecs, which keeps only an exact type match and passes its Limit
 * children to parseSizeLimit. The first "size" limit whose max holds both dimensions sets the
 * flag, and every loop checks the flag to stop early. The flag and the parsed maxima are static,
 * so all calls share them.
 */
package com.player.ijkplane;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.player.util.PLMath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Locale;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>编码是否支持</p>
 */
public class CodecSupportChecker {

    private final static String TAG = CodecSupportChecker.class.getSimpleName();

    /**
     * To enable logging.
     */
    public static boolean debugEnabled = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isFormatSupportedApi21(String mime, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);

        MediaCodecInfo.CodecCapabilities codecCapabilities = new MediaCodecInfo.CodecCapabilities();

        return codecCapabilities.isFormatSupported(format);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static boolean isDecoderSupported(String mime, int width, int height) {

        MediaFormat output = MediaFormat.createVideoFormat(mime, width, height);
        String name = null;
        try {

            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            codec.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            name = codec.getName();

            return TextUtils.isEmpty(name);
        } catch (IOException e) {
            if (debugEnabled) {
                String msg = e.getMessage();
                Log.e(TAG, TextUtils.isEmpty(msg) ? "" : msg);
            }
            return false;
        }
    }

    /**
     * Width part of the last "size" max parsed; static and kept across calls, and left unchanged
     * when a max fails to parse, so a failed parse compares against the previous value.
     */
    private static int maxWidth;

    private static int maxHeight;

    /**
     * Never assigned, so it stays null, and require() then accepts any namespace and checks only
     * the event type and the name.
     */
    private static String xmlNamespace;

    /**
     * Result of the most recent check, also read as the stop signal by every parse loop; true once
     * any matching codec is big enough.
     */
    public static boolean formatSupported = false;

    /**
     * Clearing first matters: a true left from an earlier call would end the new scan at once and
     * return true.
     */
    public static boolean isCodecSupported(String mime, int width, int height) {
        formatSupported = false;
        return scanCodecFile(mime, width, height);
    }

    // Where neither codec file can be read (newer devices keep them elsewhere), the same rule is
    // read from the device's codec list: a codec of the type whose largest size holds both
    // dimensions.
    private static boolean scanCodecList(String mime, int width, int height) {
        // Unlike the XML path, the type match here ignores case and encoders are not filtered out;
        // e.g. for "video/avc" at 3840x2160, a codec whose widths reach 4096 and heights 2304 sets
        // the flag. MediaCodecList(int) and getCodecInfos() need API 21.
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities video = codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
                if (video != null && width <= video.getSupportedWidths().getUpper()
                        && height <= video.getSupportedHeights().getUpper()) {
                    formatSupported = true;
                }
            }
        }
        return formatSupported;
    }

    //读取文件， 解析是否支持
    private static boolean scanCodecFile(String mime, int width, int height) {

        // Open failures are swallowed; a null stream is the only signal that the next source must
        // be tried.
        File devicexml = new File("/system/etc/media_codecs_vendor.xml");
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(devicexml);
        } catch (Exception e) {
        }

        if (inputStream == null) {
            File systemxml = new File("/system/etc/media_codecs.xml");
            try {
                inputStream = new FileInputStream(systemxml);
            } catch (Exception e) {
            }
        }

        if (inputStream == null) {
            Log.e("GetHardcodeInfo", "system file can't find!");
            // Both files unreadable: the answer comes from the codec list instead.
            return scanCodecList(mime, width, height);
        }


        if (inputStream != null) {
            //输出inputStream 调试使用
            Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            // The "\A" delimiter makes next() return the whole stream as one token; on an empty
            // file next() throws NoSuchElementException, which is outside the try below.
            String xmlstring = s.next();
            s.close();
            Log.i("HardDecoderFile", xmlstring);
            try {
                // Any parser, I/O or argument error is swallowed by the catch below, ending the
                // scan with whatever the flag already holds.
                XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
                // the stream has been consumed and closed by the scanner, so parse the text read from it
                pullParser.setInput(new StringReader(xmlstring));

                int event = pullParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // Stops at the first size match.
                    if (formatSupported) {
                        break;
                    }
                    String name = pullParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // When the type differs, parseCodecs returns while still on this start
                            // tag, so this loop walks through that codec's children itself; none
                            // is named MediaCodec, so they are passed over.
                            if ("MediaCodec".equals(name)) {
                                parseCodecs(pullParser, mime, width, height);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = pullParser.next();

                }
            } catch (Exception ignored) {
            }

        }
        return formatSupported;
    }

    /*

    and the codecs like:
    <MediaCodec name="c2.8939.avc.decoder.low_latency" type="video/avc" encoder="false" update="false" hidden="true">
                    <Limit name="size" min="2x2" max="9000x9000" />
                    <Limit name="alignment" value="2x2" />
                    <Limit name="block-size" value="16x16" />
                    <Limit name="block-count" range="1-36864" />
                    <Limit name="frame-rate" range="0.00001-960" />
                    <Limit name="bitrate" range="1-240000000" />
                    <Feature name="adaptive-playback" />
                    <Feature name="bitrate-modes" value="LC" />
                    <Variant name="c2.8939.avc.decoder" />
                    <Variant name="c2.android.avc.decoder" />
                </MediaCodec>
    parse these xml
     */

    private static void parseCodecs(XmlPullParser parser, String mime, int width, int height) {


        try {
            // Throws XmlPullParserException, caught below, if the parser is not on a MediaCodec
            // start tag.
            parser.require(XmlPullParser.START_TAG, xmlNamespace, "MediaCodec");
            String typeValue = parser.getAttributeValue(null, "type");

            //check type
            if (!mime.equals(typeValue)) {
                return;
            }

            // Each child is consumed through its own end tag by parseSizeLimit or skipElement, so
            // the next END_TAG seen here is the MediaCodec's own.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (formatSupported) {
                    // Leaves the parser inside the element; the outer loop stops on the same flag
                    // without reading further.
                    return;
                }

                String name = parser.getName();

                if (name.equals("Limit")) {
                    parseSizeLimit(parser, width, height);
                } else {
                    skipElement(parser);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Example: max="9000x9000" gives maxWidth 9000 and maxHeight 9000, so a 3840x2160 request sets
     * the flag; other Limit names such as "alignment" are skipped whole.
     */
    private static void parseSizeLimit(XmlPullParser parser, int width, int height) throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, "name");
        String temp;
        if (name.equals("size")) {
            temp = parser.getAttributeValue(null, "max");
        } else {
            skipElement(parser);
            return;
        }

        if (temp.contains("x")) {
            String[] size = temp.split("x");
            try {
                maxWidth = (int) PLMath.string2Float(size[0]);
                maxHeight = (int) PLMath.string2Float(size[1]);
            } catch (ParseException ignored) {
            }

        } else {
            // Not caught by parseCodecs, which catches only XML and I/O exceptions;
            // scanCodecFile's catch-all ends the scan instead.
            throw new IllegalArgumentException("String " + temp + " does not contain x");
        }


        // Both bounds are inclusive: a 9000x9000 request fits a max of "9000x9000".
        if (width <= maxWidth && height <= maxHeight) {
            formatSupported = true;
        }
        Log.i("GetHardcodeInfo", String.format(Locale.US, "size:   wwwwwwww= %d,hhhhh =%d", maxWidth, maxHeight));

        // Moves past this Limit's end tag (a self-closing Limit yields it on the first next()), so
        // parseCodecs resumes at the next sibling.
        parser.require(XmlPullParser.START_TAG, xmlNamespace, "Limit");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
            }
        }
    }

    //ensures that the parser advances its depth after this method is called
    private static void skipElement(XmlPullParser parser) {
        // Counts nesting: for <Feature><X/></Feature> depth goes 1, 2, 1, 0, leaving the parser on
        // Feature's end tag. Called off a start tag it throws IllegalStateException, which is not
        // caught here.
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
