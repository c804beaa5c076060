package com.ralvivo.pad.android.player;

import android.media.MediaDrm;

import com.google.android.exoplayer2.C;

/**
 * The device's Widevine security level: "L1" (hardware), "L2", "L3" (software), or "" when the
 * device has no Widevine.
 */
public class DrmInfo {

    public String getSecurityLevel() {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            String level = mediaDrm.getPropertyString("securityLevel");
            return level == null ? "" : level;
        } catch (Throwable e) {
            return "";
        } finally {
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
    }
}
