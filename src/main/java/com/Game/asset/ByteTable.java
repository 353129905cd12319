package com.Game.asset;

/** Byte tables of the battle scene. */
public interface ByteTable {
    /** Camera heading (0..255 turn) by 1 << unit direction: [1] 192, [2] 0, [4] 64, [8] 128 (CameraController.rotationTable). */
    byte[] CAMERA_HEADINGS = { 0, (byte) 192, 0, 0, 64, 0, 0, 0, (byte) 128 };
}
