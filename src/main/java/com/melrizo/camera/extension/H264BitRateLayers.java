/*
 * Mutable holder pairing a layer ID with peak and average bitrate values; both constructors and
 * any later update go through setValue, which overwrites all three fields together.
 */
package com.melrizo.camera.extension;

public class H264BitRateLayers {
    public short        wLayerID;
    public int         dwPeakBitrate;
    public int          dwAverageBitrate;

    public H264BitRateLayers(short wLayerID, int dwPeakBitrate, int dwAverageBitrate){
        setValue(wLayerID,dwPeakBitrate,dwAverageBitrate);
    }
    public H264BitRateLayers(){
        setValue((short)0, 0, 0);
    }

    public void setValue(short wLayerID, int dwPeakBitrate, int dwAverageBitrate){
        this.wLayerID = wLayerID;
        this.dwPeakBitrate = dwPeakBitrate;
        this.dwAverageBitrate = dwAverageBitrate;
    }

}
