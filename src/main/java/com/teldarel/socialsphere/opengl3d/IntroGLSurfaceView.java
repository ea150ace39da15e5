/*
 * Sets up an OpenGL ES 2.0 surface that draws only on request, starts a GameMainThread bound to
 * this view and its renderer, and turns touch input into renderer calls. startRender must run
 * before any touch event arrives, because onTouchEvent uses the renderer and the two detectors it
 * creates. clear marks the thread as not running and drops it; resumeRenderer creates a new thread
 * only after such a clear. Drags either spin around the Z axis or rotate the sphere, as the
 * renderer's mode decides, and taps go to the context when it implements TouchListener.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teldarel.socialsphere.RotationGestureDetector;
import com.teldarel.socialsphere.TouchListener;

public class IntroGLSurfaceView extends GLSurfaceView
{
    protected GameMainThread updateLogicThread;
    protected IntroGL20Renderer mRenderer;
    protected GestureDetector gestureDetector;
    protected RotationGestureDetector rotationGestureDetector;
    protected Context context;
    protected TextureMap tm;
    protected  float mPreviousX;
    protected  float mPreviousY;
    public IntroGLSurfaceView( Context context, AttributeSet attribs )
    {
        super( context, attribs );
    }
    
    public void startRender( final Context context, TextureMap tm )
    {
        setEGLContextClientVersion(2);
        setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
        // Asks for 8 bits each of red, green, blue and alpha, plus 8-bit depth and stencil
        // buffers.
        setEGLConfigChooser(8,8,8,8, 8 ,8 );
        this.context= context;
        this.tm= tm;
        mRenderer = new IntroGL20Renderer(context,tm); 
        setRenderer(mRenderer);
        // Frames are drawn only when requestRender is called, so the surface never redraws on its
        // own.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        initGameMainThread();
        
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() 
        {
               @Override
               public boolean onSingleTapUp(MotionEvent event) 
               {
                   // A tap is passed on only when the context implements TouchListener; it is
                   // consumed either way.
                   if (context instanceof TouchListener )
                      {
                       TouchListener tl=(TouchListener)context;
                       tl.onTap();
                       }
                       return true;
               }
         });
        rotationGestureDetector = new RotationGestureDetector( mRenderer );
    }
    
    private void initGameMainThread()
    {  
          updateLogicThread= new GameMainThread(this,mRenderer);
          updateLogicThread.setRunning( true );
          updateLogicThread.start();
    }


    public void resumeRenderer()
    {
         // The field is null only after clear, so an existing thread is never duplicated.
         if( updateLogicThread== null )
         {
             Log.d( "msg", "Creating update logic thread" );
             initGameMainThread();
         }
    }
    
    
    
    
    public void clear()
    {
        if( updateLogicThread!= null )
        {
            updateLogicThread.setRunning( false );
            updateLogicThread = null;
        }
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {  
        float  x = event.getX();
        float  y = event.getY();
                
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
                {
                        mRenderer.setTouchHasBegan( event.getX(), event.getY() );
                } break;
            case MotionEvent.ACTION_MOVE:
                {
                        final float dx = x - mPreviousX;
                        final float dy = y - mPreviousY;
                        
                        if( mRenderer.isDoing2DRotation() )
                        {
                                mRenderer.rotateAroundZAxis(x, y,  -dx, dy );
                        }
                        else
                                mRenderer.rotateSphere( -dx * ( 90.0f / 56.25f ), 90.0f / 56.25f * dy );
                } break;
            case MotionEvent.ACTION_UP:
                {
                        mRenderer.setTouchHasEnded();
                } break;
        }
        
        // Updated for every action, including down, so the first move measures its delta from the
        // touch-down point.
        mPreviousX = x;
        mPreviousY =  y;

        gestureDetector.onTouchEvent( event );
       
        // Both detectors see every event after the manual handling; returning true keeps the rest
        // of the gesture coming to this view.
        rotationGestureDetector.onTouchEvent(event);
        return true;
}
    
     
    public IntroGL20Renderer getRenderer()
    {
        return mRenderer;
    }

    
    public void setTextureMap(TextureMap t)
    {
       this.tm=t;
       // Stored here and forwarded so the renderer uses the same map.
       this.mRenderer.setTextureMap(t);
    }
}
