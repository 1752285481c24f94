package org.bralarel.recordmodule.record.utils.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external texture over the whole current surface: on the screen and into the
 * encoder's input surface.
 */
public class CameraDrawer {
    /**
     * The camera texture's transform, read from the SurfaceTexture by the screen's renderer on the
     * GL thread before the encoder draws the same frame.
     */
    public static final float[] TRANSFORM = new float[16];
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aCoord;\n"
            + "uniform mat4 uTransform;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vCoord = (uTransform * aCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vCoord);\n"
            + "}\n";
    private static final FloatBuffer VERTICES = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer COORDS = floatBuffer(0, 0, 1, 0, 0, 1, 1, 1);
    private final int mProgram;

    static {
        Matrix.setIdentityM(TRANSFORM, 0);
    }

    /** Needs a current GL context. */
    public CameraDrawer() {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
    }

    public void draw(int texture, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);
        attribute("aPosition", VERTICES);
        attribute("aCoord", COORDS);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTransform"), 1, false, TRANSFORM, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void attribute(String name, FloatBuffer data) {
        int location = GLES20.glGetAttribLocation(mProgram, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, data);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
