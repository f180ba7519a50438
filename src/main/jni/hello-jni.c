/*
 * ARGB (Bitmap.getPixels) to YUV 4:2:0 for the video encoder, BT.601 with studio range.
 * Each 2x2 block of pixels takes its chroma from the block's top-left pixel.
 *   convertI420:       Y plane, U plane, V plane
 *   convertI420SP:     Y plane, then U,V interleaved
 *   convertI420SPQCOM: Y plane, then V,U interleaved
 */
#include <jni.h>
#include <stdint.h>

#define LAYOUT_PLANAR 0
#define LAYOUT_UV 1
#define LAYOUT_VU 2

static void convert(JNIEnv *env, jint w, jint h, jbyteArray yuvArray, jintArray argbArray, int layout)
{
    uint8_t *yuv = (*env)->GetPrimitiveArrayCritical(env, yuvArray, NULL);
    uint32_t *argb = (*env)->GetPrimitiveArrayCritical(env, argbArray, NULL);
    int frameSize = w * h;
    uint8_t *u = yuv + frameSize;
    uint8_t *v = layout == LAYOUT_PLANAR ? u + frameSize / 4 : u;
    int chromaStep = layout == LAYOUT_PLANAR ? 1 : 2;

    if (layout == LAYOUT_UV) v = u + 1;
    if (layout == LAYOUT_VU) u = v + 1;

    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            uint32_t pixel = argb[j * w + i];
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;

            yuv[j * w + i] = (uint8_t) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if (j % 2 == 0 && i % 2 == 0) {
                *u = (uint8_t) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                *v = (uint8_t) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                u += chromaStep;
                v += chromaStep;
            }
        }
    }

    (*env)->ReleasePrimitiveArrayCritical(env, argbArray, argb, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, yuvArray, yuv, 0);
}

JNIEXPORT void JNICALL Java_com_brisavel_convert_ARGB2YUV_convertI420(JNIEnv *env, jclass clazz, jint w, jint h, jbyteArray yuv, jintArray argb)
{
    convert(env, w, h, yuv, argb, LAYOUT_PLANAR);
}

JNIEXPORT void JNICALL Java_com_brisavel_convert_ARGB2YUV_convertI420SP(JNIEnv *env, jclass clazz, jint w, jint h, jbyteArray yuv, jintArray argb)
{
    convert(env, w, h, yuv, argb, LAYOUT_UV);
}

JNIEXPORT void JNICALL Java_com_brisavel_convert_ARGB2YUV_convertI420SPQCOM(JNIEnv *env, jclass clazz, jint w, jint h, jbyteArray yuv, jintArray argb)
{
    convert(env, w, h, yuv, argb, LAYOUT_VU);
}
