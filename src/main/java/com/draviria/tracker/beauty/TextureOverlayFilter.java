/*
 * Adds a second GL program of its own, next to the base filter's program, that draws a textured,
 * colour-tinted quad. The program is built in onInit before the base initialization and deleted in
 * onDestroy. drawQuad switches to this program and uploads positions, texture coordinates, indices
 * and colour. It then sets blending, draws a triangle strip, and disables the attribute arrays and
 * blending afterwards. BlendImageFilter calls it after the base frame has been drawn.
 */
package com.draviria.tracker.beauty;

import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.tracker.gles.Graphics;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class TextureOverlayFilter extends GPUImageFilter {
    private int programId;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private int colorLocation;

    /**
     * Positions are declared vec4 but drawQuad supplies three components, so GL fills w with 1;
     * the output colour is the texel multiplied by u_Color, and a colour of (1, 1, 1, 1) leaves
     * the texel unchanged.
     */
    private void initProgram() {
        String VERTEX_SHADER = "attribute vec4 a_Position;" +
                "attribute vec2 a_UV;" +
                "varying vec2 v_UV;"+
                "void main(){" +
                "\tgl_Position = a_Position;" +
                "\tv_UV = a_UV;"+
                "}";
        String FRAGMENT_SHADER ="precision mediump float;" +
                "varying vec2 v_UV;" +
                "uniform sampler2D u_Texture;" +
                "uniform vec4 u_Color;" +
                "void main(){" +
                "\tgl_FragColor = texture2D(u_Texture,v_UV) * u_Color;" +
                "}";
        programId = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_UV");
        textureLocation = GLES20.glGetUniformLocation(programId, "u_Textuer");
        colorLocation = GLES20.glGetUniformLocation(programId, "u_Color");
    }

    /**
     * Switches both attribute arrays together; drawQuad turns them on only around its own draw
     * call.
     */
    private void setAttribArrays(boolean state) {
        if (state) {
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        } else {
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
    }

    /**
     * Draws the indexed vertices as a triangle strip with the given texture and blend mode.
     */
    public void drawQuad(float[] positions, float[] texCoordsData, byte[] indexes,
                         Graphics.ColorData colorData, int textureID, Graphics.BlendMode mode) {
        GLES20.glUseProgram(programId);
        // NOTE: must enable vertex attrib arrays before calling drawElements().
        setAttribArrays(true);
        // disable face culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // create FloatBuffer of texture coordinates
        FloatBuffer fbCoords = Graphics.makeFloatBuffer(texCoordsData);
        // Fresh buffers are built from the arrays on every call; indices are sent as unsigned
        // bytes, so only vertices 0 to 255 can be addressed.
        ByteBuffer bbIndexes = Graphics.makeByteBuffer(indexes);
        FloatBuffer fbPositions = Graphics.makeFloatBuffer(positions);
        // setup OpenGL state
        Graphics.setBlend(mode);
        // bind the texture to unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        GLES20.glUniform1i(textureLocation, 0);
        // Set Texture Data
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, fbCoords);
        // Set Color
        GLES20.glUniform4f(colorLocation, colorData.getR(), colorData.getG(), colorData.getB(), colorData.getA());
        // Set Positions
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, fbPositions);
        // draw the elements.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexes.length, GLES20.GL_UNSIGNED_BYTE, bbIndexes);
        // restore state
        setAttribArrays(false);
        // Blending is switched off after the draw whatever mode was used, and the current program
        // stays set to the overlay program.
        GLES20.glDisable(GLES20.GL_BLEND);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteProgram(programId);
    }

    @Override
    protected void onInit() {
        initProgram();
        super.onInit();
    }
}
