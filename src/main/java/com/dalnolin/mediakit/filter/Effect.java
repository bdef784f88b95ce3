/*
 * Wraps one GL program that draws a texture over a quad covering the viewport. draw runs onInit on
 * first use, then binds the quad's positions and texture coordinates and binds the texture to unit
 * 0 on textureTarget. It lets applyUniforms set per-draw values, draws a four-vertex strip and
 * unbinds again. release deletes the GL objects and clears initialized, so a later draw builds the
 * program anew. Every call needs a current GL context.
 */
package com.dalnolin.mediakit.filter;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.util.MediaUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A GL program from a vertex and a fragment shader that draws a texture over the whole viewport.
 * Shaders take aPosition / aTextureCoord, pass vTextureCoord and sample sTexture (unit 0).
 * Subclasses add their uniforms in applyUniforms and free extra texture units in unbindTextures.
 */
public class Effect {
    /**
     * Passes positions through unchanged and hands the texture coordinates' xy to the fragment
     * stage.
     */
    public static final String DEFAULT_VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = aTextureCoord.xy;\n"
            + "}\n";

    public static final String DEFAULT_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform lowp sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Full-screen quad as a triangle strip: x, y, u, v per vertex.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    public String vertexShader;
    public String fragmentShader;
    /**
     * Set to GL_TEXTURE_EXTERNAL_OES for shaders that sample samplerExternalOES.
     */
    public int textureTarget = GLES20.GL_TEXTURE_2D;

    public int program;
    public int vertexShaderId;
    public int fragmentShaderId;
    public boolean initialized;
    /**
     * Only stored here; subclasses can read it in applyUniforms.
     */
    public Size outputSize;
    /**
     * Uniform and attribute locations share one cache keyed by name. A name the program lacks is
     * cached as -1.
     */
    public final Map<String, Integer> handles = new HashMap<>();
    /**
     * Kept in a direct, native-order buffer so GL can read the vertex data outside the Java heap.
     * put leaves the position at the end, so draw sets it before each use.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * Plain pass-through.
     */
    public Effect() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public Effect(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public Effect(Resources res, int vertRes, int fragRes) {
        this(MediaUtils.readRawResource(res, vertRes), MediaUtils.readRawResource(res, fragRes));
    }

    /**
     * Compiles and links the program; needs a current GL context.
     */
    public void onInit() {
        vertexShaderId = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        fragmentShaderId = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShaderId);
        GLES20.glAttachShader(program, fragmentShaderId);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The info log is read before release deletes the program, and release also removes both
        // shaders.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            release();
            throw new IllegalStateException("Could not link program: " + log);
        }
        // Cached locations belonged to any earlier program, so they are dropped.
        handles.clear();
        initialized = true;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // 0 is GL_FALSE: compilation failed, so the log is read before the shader is deleted.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    /**
     * Per-draw uniforms of subclasses; the program is in use.
     */
    public void applyUniforms() {
    }

    /**
     * Unbinds the extra textures applyUniforms bound.
     */
    public void unbindTextures() {
    }

    public void onSizeChanged(Size outputSize, Size imageSize) {
        this.outputSize = outputSize;
    }

    public int getUniformLocation(String name) {
        Integer location = handles.get(name);
        if (location == null) {
            // GL ignores uniform calls at location -1, so a uniform the shader lacks or optimised
            // away is skipped without error.
            location = GLES20.glGetUniformLocation(program, name);
            handles.put(name, location);
        }
        return location;
    }

    private int getAttribLocation(String name) {
        Integer location = handles.get(name);
        if (location == null) {
            location = GLES20.glGetAttribLocation(program, name);
            handles.put(name, location);
        }
        return location;
    }

    /**
     * Draws textureId into the current framebuffer and viewport, initialising on first use.
     */
    public void draw(int textureId) {
        if (!initialized) {
            // Lazy init lets an Effect be drawn without a separate onInit, provided a context is
            // current.
            onInit();
        }
        GLES20.glUseProgram(program);
        int position = getAttribLocation("aPosition");
        int coord = getAttribLocation("aTextureCoord");
        // Stride 16 bytes is four floats per vertex. Positions start at float 0 and coordinates at
        // float 2, two components each; the second vertex, for example, is x 1, y -1, u 1, v 0.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coord);

        // Unit 0 matches the value given to the sTexture uniform just below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(getUniformLocation("sTexture"), 0);
        // Runs after the main texture is bound and before drawing, so subclasses can bind further
        // units and set their values.
        applyUniforms();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disabling and unbinding here keeps one effect's state from leaking into the next draw.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glBindTexture(textureTarget, 0);
        unbindTextures();
    }

    public void release() {
        if (program != 0) GLES20.glDeleteProgram(program);
        if (vertexShaderId != 0) GLES20.glDeleteShader(vertexShaderId);
        if (fragmentShaderId != 0) GLES20.glDeleteShader(fragmentShaderId);
        // Zeroed so a second release deletes nothing and the next draw rebuilds.
        program = vertexShaderId = fragmentShaderId = 0;
        handles.clear();
        initialized = false;
    }
}
