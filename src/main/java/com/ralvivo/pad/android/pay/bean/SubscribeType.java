package com.ralvivo.pad.android.pay.bean;

/**
 * Three kinds of subscription change: upgrade, downgrade or normal.
 */
public enum SubscribeType {
    UPGRADE, DOWNGRADE, NORMAL
}
