package com.bravotix;

/** Input selection of the scene, cleared with the rest of the input state by SpriteRenderer.resetState. */
public final class SceneState {
    public static int primaryValue;
    public static int secondaryValue;
    public static boolean active;
}
