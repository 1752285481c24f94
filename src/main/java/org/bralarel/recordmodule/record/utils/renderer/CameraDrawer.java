/*
 * Draws an external camera texture across the whole viewport with GLES2. The constructor compiles
 * and links in the current GL context, and callers fill the shared static TRANSFORM from
 * SurfaceTexture.getTransformMatrix before each draw.
 */
package org.bralarel.recordmodule.record.utils.renderer;

import static android.opengl.GLES20.*;

import android.opengl.*;

import java.nio.*;

public class CameraDrawer {
    public static final float[] TRANSFORM = new float[16];
    /**
     * The unit square as a triangle strip: four two-float vertices in 32 bytes, rewound so GL
     * reads from the start.
     */
    private static final Buffer SQUARE = ((Buffer) ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{0, 0, 1, 0, 0, 1, 1, 1})).position(0);
    private final int mProgram = glCreateProgram();

    public CameraDrawer() {
        // The unset z and w of aCoord default to 0 and 1, so doubling minus one maps corners 0..1
        // to clip -1..1, and the transform turns the same corners into texture coordinates.
        shader(GL_VERTEX_SHADER, "attribute vec4 aCoord; uniform mat4 uTransform; varying vec2 vCoord;"
                + " void main() { gl_Position = aCoord * 2.0 - 1.0; vCoord = (uTransform * aCoord).xy; }");
        shader(GL_FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float; varying vec2 vCoord; uniform samplerExternalOES uTexture;"
                + " void main() { gl_FragColor = texture2D(uTexture, vCoord); }");
        glLinkProgram(mProgram);
    }

    public void draw(int texture, int width, int height) {
        glViewport(0, 0, width, height);
        glUseProgram(mProgram);
        int coord = glGetAttribLocation(mProgram, "aCoord");
        glEnableVertexAttribArray(coord);
        glVertexAttribPointer(coord, 2, GL_FLOAT, false, 0, SQUARE);
        glUniformMatrix4fv(glGetUniformLocation(mProgram, "uTransform"), 1, false, TRANSFORM, 0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    private void shader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        glAttachShader(mProgram, shader);
    }
}
