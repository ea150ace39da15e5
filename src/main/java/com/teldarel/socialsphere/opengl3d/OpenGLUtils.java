package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shader loading and projection helpers. The GL calls must run on the GL thread with a current
 * context.
 */
public class OpenGLUtils
{
    /**
     * Whole text of a res/raw file read as UTF-8, newlines kept (GLSL comments and directives need
     * them). Returns "" when the resource can't be read.
     */
    public static String readShaderContent( Context ctx, int rawResId )
    {
        StringBuilder content = new StringBuilder();
        InputStream in = null;
        try
        {
            in = ctx.getResources().openRawResource( rawResId );
            // The charset is given explicitly so the result does not depend on the device's
            // default encoding.
            BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
            char[] buffer = new char[4096];
            int read;
            // Reading in chunks, not lines, keeps every newline exactly as it is in the file.
            while( ( read = reader.read( buffer ) ) != -1 )
            {
                content.append( buffer, 0, read );
            }
        }
        catch( IOException e )
        {
            Log.d( "msg", "OpenGLUtils::readShaderContent error reading raw resource " + rawResId + ": " + e );
            // Callers get "" rather than null on failure, so the result can always be passed to
            // loadShader.
            return "";
        }
        catch( Resources.NotFoundException e )
        {
            Log.d( "msg", "OpenGLUtils::readShaderContent no raw resource " + rawResId );
            return "";
        }
        finally
        {
            if( in != null )
            {
                try
                {
                    // A failure while closing is ignored; the text has already been read in full.
                    in.close();
                }
                catch( IOException e )
                {
                }
            }
        }
        return content.toString();
    }

    /**
     * Creates and compiles a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER).
     * Returns its handle, or 0 when it could not be created or compiled (the log says why).
     */
    public static int loadShader( int type, String source )
    {
        int shader = GLES20.glCreateShader( type );
        if( shader == 0 )
        {
            Log.d( "msg", "OpenGLUtils::loadShader glCreateShader failed for type " + type + ", error " + GLES20.glGetError() );
            return 0;
        }

        // A null source is compiled as empty text.
        GLES20.glShaderSource( shader, source == null ? "" : source );
        GLES20.glCompileShader( shader );

        int[] compiled = new int[1];
        GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compiled, 0 );
        if( compiled[0] == 0 )
        {
            // The info log must be read before glDeleteShader, because it belongs to the shader
            // object.
            Log.d( "msg", "OpenGLUtils::loadShader compile error in shader type " + type + ": " + GLES20.glGetShaderInfoLog( shader ) );
            GLES20.glDeleteShader( shader );
            shader = 0;
        }

        return shader;
    }

    /**
     * Fills m (16 floats, column-major, offset 0) with a perspective projection: fovyDeg is the
     * vertical field of view in degrees, aspect is width / height.
     */
    public static void perspectiveM( float[] m, float fovyDeg, float aspect, float zNear, float zFar )
    {
        // f is the cotangent of half the field of view. For example, fovy 90° gives f = 1, and
        // with aspect 16/9, m[0] = 0.5625.
        float f = 1.0f / (float) Math.tan( Math.toRadians( fovyDeg ) / 2.0 );
        // zNear and zFar must differ. Equal values give an infinite reciprocal in float
        // arithmetic, not an exception.
        float rangeReciprocal = 1.0f / ( zNear - zFar );

        m[0] = f / aspect;
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = 0.0f;

        m[4] = 0.0f;
        m[5] = f;
        m[6] = 0.0f;
        m[7] = 0.0f;

        m[8] = 0.0f;
        m[9] = 0.0f;
        m[10] = ( zFar + zNear ) * rangeReciprocal;
        // Copies -z of the eye-space point into w for the perspective divide, so the camera looks
        // down -z.
        m[11] = -1.0f;

        m[12] = 0.0f;
        m[13] = 0.0f;
        // For near 1 and far 100: m[10] = 101 / -99 ≈ -1.02 and m[14] = 200 / -99 ≈ -2.02.
        m[14] = 2.0f * zFar * zNear * rangeReciprocal;
        m[15] = 0.0f;
    }
}
