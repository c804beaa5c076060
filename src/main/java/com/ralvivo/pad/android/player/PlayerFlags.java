/*
 * Holds a single static int mode shared across the process.
 */
package com.ralvivo.pad.android.player;

public class PlayerFlags {

    public static int currentMode;
}
