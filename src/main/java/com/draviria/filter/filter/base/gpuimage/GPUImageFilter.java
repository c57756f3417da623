/*
 * Provides the draw path that filters share: onInit compiles the shader pair and looks up the
 * position, texture-coordinate and inputImageTexture locations, and onDrawFrame binds a texture to
 * unit 0 and draws a four-vertex triangle strip into whatever framebuffer is bound. Uniform
 * setters don't call GL themselves; they queue Runnables that onDrawFrame runs right after
 * glUseProgram, so they may be called from another thread and still act on this program.
 * Subclasses hook in through onInit, onInitialized, onDrawArraysPre/After and onDestroy. init must
 * come before drawing, and destroy deletes the program.
 */
package com.draviria.filter.filter.base.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of every filter: one GLES2 program drawn over a full-screen quad. Uniform writes are queued
 * and run on the draw thread right before the next draw.
 */
public class GPUImageFilter {
    /**
     * Passes each position through unchanged and hands on the first two texture-coordinate
     * components.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    /**
     * Outputs the sampled texel as it is, so the base filter draws its input unchanged.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Locked on itself by every access, since setters and draws may run on different threads.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Holds 0 when OpenGlUtils.loadProgram fails to compile or link.
     */
    protected int mGLProgId;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    /**
     * Set by onInputSizeChanged; FilterGroup uses them for its viewport and StickerFilter for
     * mapping points.
     */
    protected int mIntputWidth;
    protected int mIntputHeight;
    /**
     * Set by onDisplaySizeChanged; 0 until then.
     */
    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * True only between the end of onInit and destroy; onDrawFrame draws nothing while it is
     * false.
     */
    private boolean initialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Needs a current GL context. Uniform writes queued before this are dropped: the subclasses
     * write their stored values again from onInit/onInitialized, with the real locations.
     */
    public void init() {
        synchronized (runOnDraw) {
            runOnDraw.clear();
        }
        onInit();
        // Set before onInitialized, so uniform writes queued there run on the very next draw.
        initialized = true;
        onInitialized();
    }

    protected void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
    }

    protected void onInitialized() {
    }

    public void destroy() {
        initialized = false;
        // If loading failed, mGLProgId is 0, and GL ignores deleting program 0.
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    protected void onDestroy() {
    }

    public int getProgram() {
        return mGLProgId;
    }

    public void onInputSizeChanged(int width, int height) {
        mIntputWidth = width;
        mIntputHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    protected float getAspectRatio() {
        // Width over height of the display, falling back to 1 while the height is still 0. For
        // example, 1080x1920 gives 0.5625.
        return mOutputHeight == 0 ? 1f : (float) mOutputWidth / mOutputHeight;
    }

    /**
     * Draws textureId through this filter into the bound framebuffer; returns 1 when drawn and -1
     * before init.
     */
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The program is made current before the queue runs, because glUniform calls act on the
        // current program.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        // The queue is drained even before init; only the drawing itself waits for init.
        if (!initialized) {
            return -1;
        }
        // Rewinds the buffer, because glVertexAttribPointer reads from its current position and
        // the same buffers are reused every frame.
        cubeBuffer.position(0);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        // Unit 0 matches the value 0 given to the sampler uniform below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uniformTexture, 0);
        // Lets subclasses bind extra textures or set state after the standard setup and right
        // before the draw call.
        onDrawArraysPre();
        // Four vertices drawn as a strip form the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        onDrawArraysAfter();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return 1;
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysAfter() {
    }

    private void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            // Tasks run in the order they were queued, so the last write to a uniform wins.
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    /**
     * Captures the location and value now; the glUniform1f call happens at the next draw.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The array is captured by reference, so changing it before the next draw changes the value
     * uploaded.
     */
    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        // A new array is built from the point's coordinates as they are when this is called.
        setFloatVec2(location, new float[]{point.x, point.y});
    }
}
