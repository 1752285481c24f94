/*
 * Speed factors the recorder divides frame time by; the order matches RecorderActivity's speed
 * index.
 */
package org.bralarel.recordmodule.camera.recorder;

public enum SpeedMode {
    SLOW(0.5f), NORMAL(1f), FAST(2f);

    private final float speed;

    SpeedMode(float speed) {
        this.speed = speed;
    }

    public float getSpeed() { return speed; }
}
