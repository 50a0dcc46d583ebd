/*
 * Decodes JPEG frames through JNI, either into an Android Bitmap or into a YUV byte buffer.
 * initCodec chooses the path by decoderType: 2 initialises native RGB decoding at a given size,
 * and 1 first checks MediaCodecList for an AVC encoder that offers a YUV420 planar or semi-planar
 * color format, then initialises native YUV decoding. closeCodec with the same type releases that
 * native state. The decode methods pass their arguments straight to the native functions and
 * return their result.
 */
package com.melrizo.jpegdecoder;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public class JpegDecoder {
    public final int errorNoCodec = (-203);
    public final int errorUnsupportedType = (-204);
    public final int errorNativeInit = (-202);
    public final int errorDecode = (-201);

    public JpegDecoder()
    {
        // Both libraries are loaded on every construction; repeated loads in the same class loader
        // are ignored.
        System.loadLibrary("AlJpeg");
        System.loadLibrary("turbojpeg");
    }

    //====================
    //public method       
    //====================
    public int initCodec(byte decoderType, int codecWidth, int codecHeight)
    {
        // Ends up as the native init result or one of the negative error constants.
        int iRet = 0;


        if (decoderType == 2 ) {
            iRet = nativeJPEG2RGBInit(codecWidth, codecHeight);

        } else if (decoderType == 1) {
            int numCodecs = MediaCodecList.getCodecCount();
            MediaCodecInfo codecInfo = null;
            // Stops at the first encoder listing AVC; decoders are skipped.
            for (int i = 0; i < numCodecs && codecInfo == null; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }

                for (String mime : info.getSupportedTypes()) {
                    if (mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        codecInfo = info;
                        break;
                    }
                }
            }

            // Stays -1 when no AVC encoder is found, and selectColorFormat returns 0 when none of
            // its formats is recognised, so the check below covers both cases.
            int selectedColorFormat = -1;
            if (codecInfo == null) {

            } else {
                selectedColorFormat = selectColorFormat(codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC);
            }

            if (selectedColorFormat <= 0) {
                iRet = errorNoCodec;

            } else {
                // The selected color format only gates initialisation; it is not passed to native
                // code.
                iRet = nativeJPEG2YUVInit();
            }

        } else {
            // Any decoderType other than 1 or 2.
            iRet = errorUnsupportedType;
        }

        return  iRet;
    }

    public int decodeToBitmap(byte[] jpegFrameBuff, int jpegFrameLen, Bitmap bitmap)
    {
        return nativeJpegToBitMap(jpegFrameBuff, jpegFrameLen, bitmap);
    }

    public int decodeToYuv(byte[] jpegFrameBuff, int jpegFrameLen, byte[] videoInputBuff, int videoBufSize, int colorFormat, int colorFlags)
    {
        return nativeJpeg2YUV(jpegFrameBuff, jpegFrameLen, videoInputBuff, videoBufSize, colorFormat, colorFlags);
    }

    public void closeCodec(byte decoderType)
    {
        // Types other than 1 or 2 close nothing.
        if (decoderType == 2 ) {
            nativeJPEG2RGBClose();

        } else if (decoderType == 1){
            nativeJPEG2YUVClose();
        }
    }

    //==========================
    //native interface       
    //==========================
    private native int nativeJpegToBitMap(byte jpegFrameBuff[], int jpegFrameLen, Bitmap bitmap);
    private native int nativeJpeg2YUV(byte jpegFrameBuff[], int jpegFrameLen, byte videoInputBuff[], int videoBufSize, int colorFormat, int colorFlags);

    private native int nativeJPEG2RGBInit(int codecWidth, int codecHeight);
    private native void nativeJPEG2RGBClose();

    private native int nativeJPEG2YUVInit();
    private native void nativeJPEG2YUVClose();

    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];

            // Returns the first of the two YUV420 layouts in the codec's own listed order.
            boolean isRecognizedFormat = (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) ||
                                        (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

            if (isRecognizedFormat) {
                return colorFormat;
            }
        }

        return 0;
    }

}
