package org.bralarel.recordmodule.camera.recorder;

/**
 * Recording speed. The recorded timestamps are divided by the factor, so fast makes a shorter
 * video of the same scene.
 */
public enum SpeedMode {
    SLOW(0.5f), NORMAL(1f), FAST(2f);

    private final float speed;

    SpeedMode(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }
}
