/*
 * Decodes images for Universal Image Loader while choosing a decode strategy from the source size
 * and whatever memory the PLUtil checks report. decode only confirms a stream exists, then hands
 * off to decodeBitmap. If PLUtil.memoryEnough accepts the full image, it is decoded at full size
 * and scaled down to the target width. Otherwise it is subsampled with a growing inSampleSize, or,
 * for sources wider than 4096, cut into horizontal strips that are recompressed and redrawn onto
 * one canvas. Each path reopens the source stream through getImageStream, so the source must be
 * readable several times, and finishes with the base class's EXIF rotation and flip.
 */
package com.player.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片压缩解码器
 */
class PLImageDecoder extends BaseImageDecoder {

    /**
     * Log tag passed as the first argument to every logInfo and logError call in the class.
     */
    private static final String TAG = "PLImageDecoder";

    /**
     * 日志开关
     */
    private static final boolean logEnable = true;

    /**
     * 保存调试图片开关
     */
    private static final boolean saveTempFile = false;

    /**
     * 默认最大图片尺寸
     */
    private static final int DEFAULT_MAX_BITMAP_DIMENSION = 4096;

    /**
     * 最大图片加载的宽度
     */
    private static final int MAX_BITMAP_CUT_WIDTH = 4096;

    /**
     * 最小图片加载宽度
     */
    private static final int MIN_BITMAP_CUT_WIDTH = 4096;

    /**
     * 安全内存默认系数
     */
    private static final int SAFE_MEMORY_DEFAULT_2 = 2;

    /**
     * 最低压缩质量值 80
     */
    private static final int MIN_QUALITY_COMPRESS = 80;

    /**
     * 压缩质量步长 值: 5
     */
    private static final int QUALITY_COMPRESS_STEP = 5;

    /**
     * 最小压缩比
     */
    private static final float MIN_SCALE_SIZE_COMPRESS = 0.25f;

    /**
     * 压缩比步长值
     */
    private static final float SCALE_COMPRESS_STEP = 0.05f;

    /**
     * 压缩格式
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * 压缩参数计算结果
     */
    private class ComputeCompressResult {
        /**
         * Defaults of 100 and 1f mean no recompression and no resizing of slices, but the only
         * constructor always overwrites both.
         */
        int qualitySize = 100;
        float scaleSize = 1f;

        private ComputeCompressResult(int qualitySize, float scaleSize) {
            this.qualitySize = qualitySize;
            this.scaleSize = scaleSize;
        }
    }

    /**
     * Creates decoder with specified logging enabling for debug providing
     *
     */
    PLImageDecoder(boolean loggingEnabled) {
        // The flag goes straight to BaseImageDecoder; the class's own logging always goes through
        // DLog.
        super(loggingEnabled);
    }

    /**
     * The stream is opened only to test that the source is reachable and is closed at once.
     * decodeBitmap then reopens the source as often as it needs.
     */
    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        InputStream imageStream = getImageStream(decodingInfo);
        if (imageStream == null) {
            logError("No stream for image [%s]", decodingInfo.getImageKey());
            return null;
        }
        IoUtils.closeSilently(imageStream);
        return decodeBitmap(decodingInfo);
    }

    /**
     * 根据缩放类型计算采样率，并写入解码参数
     *
     * @param targetImageSize
     * @param decodingInfo
     * @return
     */
    @Override
    protected BitmapFactory.Options prepareDecodingOptions(ImageSize targetImageSize, ImageDecodingInfo decodingInfo) {
        // divider starts at 1 and stays 1 if reading the bounds throws an IOException, so a read
        // failure gives a full-resolution decode rather than an exception.
        int divider = 1;
        ImageSize rawImageSize;
        ImageScaleType scaleType = decodingInfo.getImageScaleType();
        if (scaleType == ImageScaleType.NONE) {
            divider = 1;
        } else if (scaleType == ImageScaleType.NONE_SAFE) {
            // For NONE_SAFE the library helper derives the sample size from the target size alone,
            // without reading the image bounds.
            divider = ImageSizeUtils.computeMinImageSampleSize(targetImageSize);
        } else {
            InputStream imageStream = null;
            ImageSize targetSize = resolveTargetSize(decodingInfo);
            try {
                imageStream = getImageStream(decodingInfo);
                BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
                bmpOpt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(imageStream, null, bmpOpt);
                int w = bmpOpt.outWidth;
                int h = bmpOpt.outHeight;
                rawImageSize = new ImageSize(w, h);
                // Example: a 6000-pixel-wide source with a 1080-wide target gives 5.56, which
                // rounds to 6 and is aligned up to 8.
                divider = computeInSampleSize(rawImageSize, targetSize);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(imageStream);
            }
        }

        // The options object held by decodingInfo is changed in place and returned. Callers that
        // set inJustDecodeBounds on it afterwards also change the shared instance.
        BitmapFactory.Options decodingOptions = decodingInfo.getDecodingOptions();
        decodingOptions.inSampleSize = divider;
        decodingOptions.inJustDecodeBounds = false;
        logInfo(TAG, "压缩倍数:" + divider);
        return decodingOptions;
    }

    /**
     * 解码图片，会根据内存情况按需重新缩放
     *
     * @param info
     * @return
     * @throws IOException
     */
    private Bitmap decodeBitmap(ImageDecodingInfo info) throws IOException {
        // The flow is: read the EXIF info, then read the bounds, then pick a path, then apply
        // rotation and flip. A null result from any path skips the rotation step.
        Bitmap bitmap = null;
        InputStream imageStream = null;
        ImageFileInfo imageInfo;
        imageStream = getImageStream(info);
        ImageSize targetSize = resolveTargetSize(info);

        try {
            imageInfo = defineImageSizeAndRotation(imageStream, info);
            // defineImageSizeAndRotation consumes the stream, so it must be reset before the
            // bounds can be read from the same source.
            imageStream = resetStream(imageStream, info);
            BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
            bmpOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, bmpOpt);
            int w = bmpOpt.outWidth;
            int h = bmpOpt.outHeight;
            logInfo(TAG, "原图 --->宽: %d , 高 : %d ", w, h);

            // The memory test uses the full source dimensions with factor 2. When it passes, the
            // image is decoded at sample size 1 with no downsampling.
            if (PLUtil.memoryEnough(w, h, bmpOpt.inPreferredConfig, SAFE_MEMORY_DEFAULT_2)) {
                logInfo(TAG, "剩余内存够处理图片,压缩到指定最大尺寸");
                bmpOpt.inJustDecodeBounds = false;
                bmpOpt.inSampleSize = 1;
                // The bounds pass has already consumed the stream, so a fresh one is opened for
                // the real decode.
                IoUtils.closeSilently(imageStream);
                imageStream = getImageStream(info);
                bitmap = BitmapFactory.decodeStream(imageStream, null, bmpOpt);

                // Only the width is compared. Example: w=6000 with a 1080 target gives scale 0.18,
                // applied to both axes so the aspect ratio is kept. Narrower images are left
                // unscaled.
                if (w > targetSize.getWidth()) {
                    Matrix matrix = new Matrix();
                    float scale = targetSize.getWidth() * 1.0f / w;
                    logInfo(TAG, "缩放倍率 : %f", scale);
                    matrix.setScale(scale, scale);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                PLUtil.appMemoryRelease();

            } else {
                logInfo(TAG, "剩余内存不够处理图片");
                // Sources up to 4096 wide use plain subsampling. Wider ones are sliced, because
                // one strip keeps the full width.
                if (w <= MAX_BITMAP_CUT_WIDTH) {
                    // The sample size comes from prepareDecodingOptions, which writes it into the
                    // options held by info.
                    BitmapFactory.Options resizeBpmOpt = prepareDecodingOptions(targetSize, info);
                    resizeBpmOpt.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(getImageStream(info), null, resizeBpmOpt);
                    if (PLUtil.memoryEnough(resizeBpmOpt.outWidth, resizeBpmOpt.outHeight, resizeBpmOpt.inPreferredConfig, SAFE_MEMORY_DEFAULT_2)) {
                        logInfo(TAG, "足够处理图片就返回图片");
                        resizeBpmOpt.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeStream(getImageStream(info), null, resizeBpmOpt);
                    } else {
                        int retryNeedWidth = resizeBpmOpt.outWidth;
                        int retryNeedHeight = resizeBpmOpt.outHeight;
                        // The floor is fixed once from the starting sample size. Example: w=4000
                        // at sample 2 gives 500, so the loop stops once the sampled width reaches
                        // 500 or less.
                        int retryBitmapMaxSafe = w / resizeBpmOpt.inSampleSize / 4;
                        while (retryNeedWidth > retryBitmapMaxSafe) {
                            // The sample size is incremented and then aligned up: 2 becomes 4, 4
                            // becomes 8, 8 becomes 16, and 16 becomes 24. In the w=4000 example
                            // the widths tried are 1000 and 500.
                            resizeBpmOpt.inSampleSize = normalizeSampleSize(++resizeBpmOpt.inSampleSize);
                            logInfo(TAG, "当前采样率 %d ", resizeBpmOpt.inSampleSize);
                            // The width is re-derived from the source width divided by the sample
                            // size rather than from a fresh bounds decode.
                            retryNeedWidth = w / resizeBpmOpt.inSampleSize;
                            retryNeedHeight = h / resizeBpmOpt.inSampleSize;
                            // If this check never passes before the floor is reached, the loop
                            // ends with bitmap still null and decodeBitmap returns null.
                            if (PLUtil.memoryEnough(retryNeedWidth, retryNeedHeight, resizeBpmOpt.inPreferredConfig, SAFE_MEMORY_DEFAULT_2)) {
                                logInfo(TAG, "内存够加载图片");
                                resizeBpmOpt.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeStream(getImageStream(info), null, resizeBpmOpt);
                                break;
                            } else {
                                logInfo(TAG, "不够处理图片就将采样率压缩值再增加一倍");
                            }
                        }
                    }
                } else {
                    ImageSize originalSize = new ImageSize(w, h);
                    //2048
                    ImageSize sliceTextureSize = new ImageSize(DEFAULT_MAX_BITMAP_DIMENSION >> 1, DEFAULT_MAX_BITMAP_DIMENSION >> 1);
                    int number = computeSliceCount(originalSize, sliceTextureSize);
                    bitmap = decodeInSlices(info, w, h, number, targetSize);
                }
            }
        } finally {
            // This closes whichever stream imageStream last referred to. Streams opened inline as
            // call arguments are not assigned to it.
            IoUtils.closeSilently(imageStream);
        }

        if (bitmap != null)
            bitmap = considerExactScaleAndOrientatiton(bitmap, info, imageInfo.exif.rotation, imageInfo.exif.flipHorizontal);

        PLUtil.appMemoryRelease();
        return bitmap;
    }

    /**
     * 压缩倍率向上靠齐：不大于8时取2的幂，否则取8的倍数
     *
     * @return 对齐后的采样率
     */
    private int normalizeSampleSize(int sampleSize) {
        // Rounds up to a power of two when the value is 8 or less, and to the next multiple of 8
        // otherwise. Examples: 3→4, 5→8, 9→16, 17→24. Values of 0 or 1 give 1.
        int k = 1;
        if (sampleSize <= 8) {
            while (k < sampleSize) {
                k <<= 1;
            }
        } else {
            k = ((sampleSize + 7) / 8) * 8;
        }
        return k;
    }

    /**
     * 切图，主要过程包括先切图，切图完后对每张图片进行质量压缩，尺寸压缩，然后最后合并图片
     *
     * @param info
     * @param sliceNum
     * @return
     * @throws IOException
     */
    private Bitmap decodeInSlices(ImageDecodingInfo info, int imgWidth, int imgHeight, int sliceNum, ImageSize targetSize) throws IOException {
        // Slices are produced by cutIntoSlices, which also recompresses and rescales them. They
        // are stacked top to bottom by mergeBitmaps.
        logInfo(TAG, "切图开始 !!!");

        Bitmap bitmap = null;
        final Bitmap[] bitmaps = cutIntoSlices(info, new ImageSize(imgWidth, imgHeight), sliceNum);
        if (bitmaps == null) {
            logError(TAG, "切图失敗,終止圖片加載 !!!");
            return null;
        }

        int length = bitmaps.length;
        if (length == sliceNum) {
            logInfo(TAG, "切图完成,开始合并图片 !!!");
            // The merged canvas is as tall as all the strips together and as wide as the widest
            // strip.
            int mergeHeight = 0;
            int mergeWidth = 0;
            for (int i = 0; i < length; i++) {
                Bitmap slice = bitmaps[i];
                mergeHeight += slice.getHeight();
                mergeWidth = Math.max(mergeWidth, slice.getWidth());

                saveDebugImage(slice, "拼图" + i + ".jpg");
            }

            ImageSize mergeImageSize = new ImageSize(mergeWidth, mergeHeight);
            logInfo(TAG, "合成后计算的图片宽 : %d  高 : %d", mergeWidth, mergeHeight);

            bitmap = mergeBitmaps(bitmaps, mergeImageSize);
            if (bitmap != null) {
                logInfo(TAG, "图片合并完成 ,宽:  %d  高:  %d  !!!", bitmap.getWidth(), bitmap.getHeight());
            } else {
                logError(TAG, "图片合并失败 !!!");
            }
        } else {
            logError(TAG, "切图失败,执行采样率压缩 !!!");
            bitmap = BitmapFactory.decodeStream(getImageStream(info), null, prepareDecodingOptions(targetSize, info));
        }
        return bitmap;
    }

    /**
     * 开始合并图片
     *
     * @param bitmaps
     * @return
     */
    private Bitmap mergeBitmaps(final Bitmap[] bitmaps, ImageSize mergeImageSize) {
        // The canvas uses the first slice's config. Each slice is drawn into a rectangle sized
        // from slice 0's width and height.
        Bitmap mergeBitmap = Bitmap.createBitmap(mergeImageSize.getWidth(), mergeImageSize.getHeight(), bitmaps[0].getConfig());
        Canvas canvas = new Canvas(mergeBitmap);

        int length = bitmaps.length;
        int imgSliceHeight = bitmaps[0].getHeight();
        int imgSliceWidth = bitmaps[0].getWidth();
        final int totalHeight = mergeBitmap.getHeight();
        Rect targetRect;
        for (int i = 0; i < length; i++) {

            if (i < length - 1) {
                // Every slice except the last gets a band of the first slice's height at offset i
                // times that height.
                targetRect = new Rect(0, 0 + imgSliceHeight * i, imgSliceWidth, imgSliceHeight * (i + 1));
            } else {
                // The top simplifies to imgSliceHeight * i. The last band stretches to the bottom
                // of the canvas and absorbs any leftover height.
                targetRect = new Rect(0, totalHeight - (totalHeight - imgSliceHeight * i), imgSliceWidth, totalHeight);
            }
            Bitmap bitmap = bitmaps[i];
            saveDebugImage(bitmap, "合成的图片" + i + ".jpg");
            if (!bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, targetRect, null);
                // Each slice is recycled right after it is drawn and its array entry is cleared,
                // so the slices array cannot be reused after merging.
                bitmap.recycle();
                bitmaps[i] = null;
            } else {
                logError(TAG, "第 %d 张碎图不存在或被回收了", i);
                // Slices drawn before the failure have already been recycled.
                return null;
            }
        }

        saveDebugImage(mergeBitmap, "合成后的图片.jpg");
        return mergeBitmap;
    }

    /**
     * 将原图按高度切割为多个碎图，碎图进行一次质量压缩(最低80)，一次尺寸压缩(最低0.25)
     *
     * @param info
     * @param number 切割数量
     */
    private Bitmap[] cutIntoSlices(ImageDecodingInfo info, ImageSize size, int number) throws IOException {
        // Example: height 5000 with 3 strips gives a strip height of 1666. The rows are 0–1666 and
        // 1666–3332, and the last strip runs 3332–5000 and takes the remainder.
        Bitmap[] slices = new Bitmap[number];
        final int width = size.getWidth();
        final int height = size.getHeight();
        Rect rect;
        int sliceHeight = height / number;
        int sliceSrcWidth;

        BitmapFactory.Options options = new BitmapFactory.Options();
        ImageSize originalSize = new ImageSize(width, height);
        ImageSize maxSliceSize = new ImageSize(MAX_BITMAP_CUT_WIDTH, MAX_BITMAP_CUT_WIDTH);
        // The sample size is taken from width against 4096. Example: 9000 wide gives 2.20, which
        // rounds to 2. 6000 wide gives 1.46, which rounds to 1.
        int sampleSize = computeInSampleSize(originalSize, maxSliceSize);
        options.inSampleSize = sampleSize;
        logInfo(TAG, " BitmapFactory.Options.inSampleSize : %d", sampleSize);

        int qualitySize = 100;
        float scaleSize = 1f;

        InputStream imageStream = getImageStream(info);

        if (imageStream != null) {

            // The second argument, true, asks for a shareable decoder. One region decoder serves
            // every strip and is recycled after the loop.
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(imageStream, true);

            //切图前先释放一次内存
            PLUtil.appMemoryRelease();

            for (int i = 0; i < number; i++) {
                sliceSrcWidth = width;

                if (i < number - 1) {
                    rect = new Rect(0, 0 + sliceHeight * i, sliceSrcWidth, sliceHeight * (i + 1));
                } else {
                    // Simplifies to sliceHeight * i, the same top used by the earlier strips.
                    int bottom = height - (height - sliceHeight * i);
                    rect = new Rect(0, bottom, sliceSrcWidth, height);
                }

                logInfo(TAG, "第 %d / %d片区域: %s", i, number, rect.toString());



                if (bitmapRegionDecoder != null) {
                    // The sample size is settled only on the first strip, from its bounds, and is
                    // then reused for every later strip.
                    if (i == 0) {
                        options.inJustDecodeBounds = true;
                        bitmapRegionDecoder.decodeRegion(rect, options);

                        PLUtil.appMemoryRelease();

                        int w = options.outWidth;
                        int h = options.outHeight;
                        logInfo(TAG, "采样输出宽 : %d  高 : %d", w, h);

                        // The number of strips is passed as the memory factor, so the check
                        // reflects every strip being held at once.
                        if (!PLUtil.memoryEnough(w, h, options.inPreferredConfig, number)) {
                            int retryNeedWidth = options.outWidth;
                            int retryNeedHeight = options.outHeight;
                            int retryBitmapMaxSafe = w / options.inSampleSize / 4;
                            while (retryNeedWidth > retryBitmapMaxSafe) {
                                // Uses the same increment-then-align escalation as in
                                // decodeBitmap. The widths are re-derived from the full width and
                                // the strip height.
                                options.inSampleSize = normalizeSampleSize(++options.inSampleSize);
                                logInfo(TAG, "当前采样率 %d ", options.inSampleSize);
                                retryNeedWidth = width / options.inSampleSize;
                                retryNeedHeight = sliceHeight / options.inSampleSize;
                                if (PLUtil.memoryEnough(retryNeedWidth, retryNeedHeight, options.inPreferredConfig, SAFE_MEMORY_DEFAULT_2)) {
                                    logInfo(TAG, "内存够加载图片");
                                    break;
                                } else {
                                    logInfo(TAG, "不够处理图片就将采样率压缩值再增加一倍");
                                }
                            }
                        }

                        options.inJustDecodeBounds = false;
                    }
                    // The strip is decoded with the sample size chosen on the first pass.
                    Bitmap slice = bitmapRegionDecoder.decodeRegion(rect, options);
                    if (slice != null) {
                        saveDebugImage(slice, "切片" + i + ".jpg");
                        logInfo(TAG, "第 %d / %d 张图片裁剪完成  : 宽: %d , 高: %d ", i, number, slice.getWidth(), slice.getHeight());
                    } else {
                        logError(TAG, "第 %d / %d 张图片裁剪失败 ,裁剪终止 !!!", i, number);
                        return null;
                    }

                    if (i == 0) {
                        // The quality and scale are measured once, on the first strip, and applied
                        // unchanged to every later strip.
                        ComputeCompressResult result = computeCompressParams(slice, number);
                        qualitySize = result.qualitySize;
                        scaleSize = result.scaleSize;
                    }

                    if (qualitySize != 100) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The strip is round-tripped through an encoded byte buffer at the chosen
                        // quality, which replaces its pixels with the lossy result.
                        slice.compress(compressFormat, qualitySize, outputStream);
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                        slice = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        outputStream.close();
                    }

                    if (scaleSize != 1f) {
                        Matrix matrix = new Matrix();
                        matrix.setScale(scaleSize, scaleSize);
                        // Scaling with the same factor on both axes keeps each strip's aspect
                        // ratio. mergeBitmaps then stretches the strips to slice 0's size.
                        slice = Bitmap.createBitmap(slice, 0, 0, slice.getWidth(), slice.getHeight(), matrix, true);
                    }

                    slices[i] = slice;
                    logInfo(TAG, "第 %d / %d 张裁剪缩放完成 : 宽: %d , 高: %d ", i, number, slice.getWidth(), slice.getHeight());
                    //每片裁切缩放完后释放一次
                    PLUtil.appMemoryRelease();
                } else {
                    logError(TAG, "bitmapRegionDecoder == null  ,裁剪终止 !!!");
                    return null;
                }
            }

            logInfo(TAG, "切图完成 !!! ");
            if (bitmapRegionDecoder != null && !bitmapRegionDecoder.isRecycled()) {
                bitmapRegionDecoder.recycle();
            }
        }

        return slices;
    }

    /**
     * 计算质量压缩值(100~80)和宽高压缩比(最低0.25)
     *
     * @param bitmap
     * @throws IOException
     */
    private ComputeCompressResult computeCompressParams(Bitmap bitmap, int slices) throws IOException {
        // There are two stages. Stage one lowers the encode quality, and only if that never meets
        // its condition does stage two search for a resize ratio.
        PLUtil.appMemoryRelease();

        logInfo(TAG, "对图片进行质量和宽高最优压缩调整");

        int picWidth = bitmap.getWidth();
        int picHeight = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        int quality = 100;
        boolean qualityOk = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The qualities tested are 100, 95, 90 and 85. If none of them breaks out, the loop ends
        // with quality at 80 without encoding at 80.
        while (quality > MIN_QUALITY_COMPRESS) {
            bos.reset();
            bitmap.compress(compressFormat, quality, bos);
            // The encoded size of this one strip is multiplied by the strip count to stand for all
            // strips.
            if (PLUtil.getAppFreeMemory() < bos.size() * slices) {
                qualityOk = true;
                break;
            }
            quality -= QUALITY_COMPRESS_STEP;
        }

        logInfo(TAG, "质量压缩是否Ok %s , 压缩后的质量: %d , 压缩后的第一张图片大小: %s  ", qualityOk, quality, bos.size() * 1f / 1024f / 1024f + "MB");

        if (qualityOk) {
            logInfo(TAG, "质量压缩是Ok");
            return new ComputeCompressResult(quality, 1f);
        } else {
            logInfo(TAG, "质量压缩不Ok,再继续进行宽高压缩");
            float rate = 1f;
            // The ratio steps down by 0.05 from 1.0 toward 0.25. The first ratio that passes both
            // the memory check and the 4096-width cap is returned.
            while (rate >= MIN_SCALE_SIZE_COMPRESS) {
                int bitmapWidth = (int) (picWidth * rate);
                int bitmapHeight = (int) (picHeight * rate);
                logInfo(TAG, "原图的宽 : %d  -- 高: %d", picWidth, picHeight);

                logInfo(TAG, "当前压缩 压缩比例 : %f , 图片宽度: %d", rate, bitmapWidth);
                // The width cap keeps the resized strip no wider than MAX_BITMAP_CUT_WIDTH.
                if (PLUtil.memoryEnough(bitmapWidth, bitmapHeight, config, slices) && bitmapWidth <= MAX_BITMAP_CUT_WIDTH) {
                    logInfo(TAG, "压缩比例 %f ", rate);
                    return new ComputeCompressResult(quality, rate);
                }

                float compressBitmapSize = PLUtil.getSizeInBytes(bitmapWidth, bitmapHeight, config) / 1024L / 1024L;

                logInfo(TAG, "质量压缩 %d 不Ok , 压缩后的倍率 : %f , 压缩后的第一张图片大小: %s  ", quality, rate, compressBitmapSize + "MB");
                rate -= SCALE_COMPRESS_STEP;
            }
            // Reached only when no ratio passed. The returned ratio is the value just below the
            // 0.25 floor, and the quality is 80.
            return new ComputeCompressResult(quality, rate);
        }
    }

    /**
     * 按分片高度计算切割片数
     *
     * @param originalSize
     * @param slices
     * @return
     */
    private int computeSliceCount(ImageSize originalSize, ImageSize slices) {
        // This is ceiling division on height. Example: 5000 over 2048 gives 3, and 4096 over 2048
        // gives exactly 2. Null sizes or heights that fit in one strip give 1.
        if (originalSize == null || slices == null) {
            return 1;
        }

        int height = originalSize.getHeight();
        int sliceHeight = slices.getHeight();

        if (height <= sliceHeight) {
            return 1;
        }

        int sliceCount;
        if (height % sliceHeight == 0) {
            sliceCount = height / sliceHeight;
        } else {
            sliceCount = height / sliceHeight + 1;
        }

        logInfo(TAG, "原图高: %d , 分片高度: %d , 分割片数: %d", height, sliceHeight, sliceCount);
        return sliceCount;
    }

    /**
     * 按宽度比计算压缩倍数，并做对齐处理
     *
     * @param originalSize
     * @param targetSize
     * @return
     * @throws IOException
     */
    private int computeInSampleSize(ImageSize originalSize, ImageSize targetSize) throws IOException {

        // Only widths are compared. A ratio under 0.5 rounds to 0, and normalizeSampleSize turns
        // that into 1.
        int inSampleSize;
        float sizeFloat = originalSize.getWidth() * 1.0f / targetSize.getWidth();

        inSampleSize = Math.round(sizeFloat);

        int realInSampleSize = normalizeSampleSize(inSampleSize);
        logInfo(TAG, "getOptionSize  float size : %f , inSampleSize : %d ," +
                "resizeRealOptionSize : %d", sizeFloat, inSampleSize, realInSampleSize);
        return realInSampleSize;
    }

    /**
     * Falls back to 4096×4096 when the request has no target size or a non-positive dimension.
     */
    private ImageSize resolveTargetSize(ImageDecodingInfo info) {
        ImageSize targetSize = info.getTargetSize();
        if (targetSize == null || targetSize.getHeight() <= 0 || targetSize.getWidth() <= 0) {
            targetSize = new ImageSize(MAX_BITMAP_CUT_WIDTH, MAX_BITMAP_CUT_WIDTH);
        }
        return targetSize;
    }

    private void saveDebugImage(Bitmap bitmap, String tag) {
    }

    /**
     * Forwards the tag, message and format arguments to DLog.i.
     */
    private void logInfo(String tag, String msg, Object... args) {
        DLog.i(tag, msg, args);
    }

    private void logInfo(String tag, String msg) {
        DLog.i(tag, msg);
    }

    /**
     * Forwards the tag, message and format arguments to DLog.e.
     */
    private void logError(String tag, String msg, Object... args) {
        DLog.e(tag, msg, args);
    }

    private void logError(String tag, String msg) {
        DLog.e(tag, msg);
    }

}
