/*
 * libAlJpeg: the natives behind com.melrizo.jpegdecoder.JpegDecoder, over libturbojpeg.
 * Type 2 decodes a JPEG into the pixels of a Bitmap (preview); type 1 decodes it into YUV 4:2:0,
 * planar or semi-planar, for the H.264 encoder (recording). Each returns 0, or -201 on a failed
 * decode and -202 when its type is not initialised.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>

#define ERROR_DECODE (-201)
#define ERROR_INIT (-202)
#define COLOR_FormatYUV420Planar 19
#define COLOR_FormatYUV420SemiPlanar 21

static tjhandle rgbDecoder;
static jintArray rgbPixels;
static int rgbWidth, rgbHeight;

static tjhandle yuvDecoder, yuvEncoder;
static unsigned char *yuvRgb, *yuvPlanes;
static size_t yuvRgbSize, yuvPlanesSize;

/* Grows a work buffer to at least size bytes; 0 when memory runs out. */
static int reserve(unsigned char **buf, size_t *capacity, size_t size)
{
    if (*capacity >= size)
        return 1;
    unsigned char *grown = realloc(*buf, size);
    if (grown == NULL)
        return 0;
    *buf = grown;
    *capacity = size;
    return 1;
}

static void closeRgb(JNIEnv *env)
{
    if (rgbDecoder != NULL)
        tjDestroy(rgbDecoder);
    if (rgbPixels != NULL)
        (*env)->DeleteGlobalRef(env, rgbPixels);
    rgbDecoder = NULL;
    rgbPixels = NULL;
}

static void closeYuv(void)
{
    if (yuvDecoder != NULL)
        tjDestroy(yuvDecoder);
    if (yuvEncoder != NULL)
        tjDestroy(yuvEncoder);
    free(yuvRgb);
    free(yuvPlanes);
    yuvDecoder = yuvEncoder = NULL;
    yuvRgb = yuvPlanes = NULL;
    yuvRgbSize = yuvPlanesSize = 0;
}

JNIEXPORT jint JNICALL
Java_com_melrizo_jpegdecoder_JpegDecoder_nativeJPEG2RGBInit(JNIEnv *env, jobject thiz, jint width, jint height)
{
    closeRgb(env);
    if (width <= 0 || height <= 0)
        return ERROR_INIT;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    rgbDecoder = tjInitDecompress();
    if (pixels == NULL || rgbDecoder == NULL) {
        (*env)->ExceptionClear(env);
        closeRgb(env);
        return ERROR_INIT;
    }
    rgbPixels = (*env)->NewGlobalRef(env, pixels);
    rgbWidth = width;
    rgbHeight = height;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_melrizo_jpegdecoder_JpegDecoder_nativeJPEG2RGBClose(JNIEnv *env, jobject thiz)
{
    closeRgb(env);
}

/* The JPEG must have the size given to init; its pixels reach the Bitmap through setPixels. */
JNIEXPORT jint JNICALL
Java_com_melrizo_jpegdecoder_JpegDecoder_nativeJpegToBitMap(JNIEnv *env, jobject thiz, jbyteArray jpeg, jint len, jobject bitmap)
{
    int width, height, subsamp, colorspace, ret = 0;
    if (rgbDecoder == NULL)
        return ERROR_INIT;
    if (jpeg == NULL || bitmap == NULL || len <= 0 || len > (*env)->GetArrayLength(env, jpeg))
        return ERROR_DECODE;

    jbyte *src = (*env)->GetByteArrayElements(env, jpeg, NULL);
    jint *pixels = (*env)->GetIntArrayElements(env, rgbPixels, NULL);
    /* little-endian BGRA bytes read as ints are Android's 0xAARRGGBB colours */
    if (tjDecompressHeader3(rgbDecoder, (unsigned char *) src, len, &width, &height, &subsamp, &colorspace) != 0
            || width != rgbWidth || height != rgbHeight
            || tjDecompress2(rgbDecoder, (unsigned char *) src, len, (unsigned char *) pixels,
                             width, 0, height, TJPF_BGRA, 0) != 0)
        ret = ERROR_DECODE;
    (*env)->ReleaseIntArrayElements(env, rgbPixels, pixels, ret == 0 ? 0 : JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, jpeg, src, JNI_ABORT);
    if (ret != 0)
        return ret;

    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, rgbPixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return ERROR_DECODE;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_melrizo_jpegdecoder_JpegDecoder_nativeJPEG2YUVInit(JNIEnv *env, jobject thiz)
{
    closeYuv();
    yuvDecoder = tjInitDecompress();
    yuvEncoder = tjInitCompress();
    if (yuvDecoder == NULL || yuvEncoder == NULL) {
        closeYuv();
        return ERROR_INIT;
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_melrizo_jpegdecoder_JpegDecoder_nativeJPEG2YUVClose(JNIEnv *env, jobject thiz)
{
    closeYuv();
}

/*
 * Decodes to RGB, then to YUV 4:2:0 in the layout the encoder was given: planar (Y, U, V) or
 * semi-planar (Y, then interleaved U and V). colorFlags is not used.
 */
JNIEXPORT jint JNICALL
Java_com_melrizo_jpegdecoder_JpegDecoder_nativeJpeg2YUV(JNIEnv *env, jobject thiz, jbyteArray jpeg, jint len,
        jbyteArray out, jint outSize, jint colorFormat, jint colorFlags)
{
    int width, height, subsamp, colorspace, ret = 0;
    if (yuvDecoder == NULL)
        return ERROR_INIT;
    if (jpeg == NULL || out == NULL || len <= 0 || len > (*env)->GetArrayLength(env, jpeg)
            || outSize > (*env)->GetArrayLength(env, out)
            || (colorFormat != COLOR_FormatYUV420Planar && colorFormat != COLOR_FormatYUV420SemiPlanar))
        return ERROR_DECODE;

    jbyte *src = (*env)->GetByteArrayElements(env, jpeg, NULL);
    unsigned char *jpegData = (unsigned char *) src;
    if (tjDecompressHeader3(yuvDecoder, jpegData, len, &width, &height, &subsamp, &colorspace) != 0) {
        ret = ERROR_DECODE;
    } else {
        size_t lumaSize = (size_t) width * height;
        size_t chromaSize = (size_t) ((width + 1) / 2) * ((height + 1) / 2);
        if (lumaSize + 2 * chromaSize > (size_t) outSize
                || !reserve(&yuvRgb, &yuvRgbSize, lumaSize * 3)
                || !reserve(&yuvPlanes, &yuvPlanesSize, lumaSize + 2 * chromaSize)
                || tjDecompress2(yuvDecoder, jpegData, len, yuvRgb, width, 0, height, TJPF_RGB, 0) != 0
                || tjEncodeYUV3(yuvEncoder, yuvRgb, width, 0, height, TJPF_RGB, yuvPlanes, 1, TJSAMP_420, 0) != 0) {
            ret = ERROR_DECODE;
        } else {
            jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
            if (colorFormat == COLOR_FormatYUV420Planar) {
                memcpy(dst, yuvPlanes, lumaSize + 2 * chromaSize);
            } else {
                memcpy(dst, yuvPlanes, lumaSize);
                for (size_t i = 0; i < chromaSize; i++) {
                    dst[lumaSize + 2 * i] = yuvPlanes[lumaSize + i];
                    dst[lumaSize + 2 * i + 1] = yuvPlanes[lumaSize + chromaSize + i];
                }
            }
            (*env)->ReleaseByteArrayElements(env, out, dst, 0);
        }
    }
    (*env)->ReleaseByteArrayElements(env, jpeg, src, JNI_ABORT);
    return ret;
}
