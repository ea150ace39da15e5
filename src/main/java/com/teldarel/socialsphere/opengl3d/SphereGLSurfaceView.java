/*
 * Hosts the sphere renderer in a GLSurfaceView and turns touch input into rotation, tap and pick
 * commands for it. startRender must run before anything else: it sets up an ES 2.0 context,
 * creates the renderer, switches to render-when-dirty, starts a GameMainThread and builds the
 * gesture detectors. clear stops that thread, and resumeRenderer starts a new one only when none
 * is referenced.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teldarel.socialsphere.RotationGestureDetector;

public class SphereGLSurfaceView extends GLSurfaceView {
	
    protected SphereGL20Renderer mRenderer;
	
	//the surface rotates when the user drags his finger around
	protected float mPreviousX;
	protected float mPreviousY;
	
	protected GameMainThread updateLogicThread;
	
	protected GestureDetector gestureDetector;
	
	protected RotationGestureDetector rotationGestureDetector;
	
	protected long lastTouchTime;
	
	protected SphereViewOpenglES20Activity context;
	
	protected TextureMap tm;

	public SphereGLSurfaceView(Context context, AttributeSet attribs) {
        super(context, attribs);
    }
	
	public void startRender(SphereViewOpenglES20Activity _context, TextureMap _tm, boolean rendererShouldLoadAtlasFromDisk) {

		Log.d("msg", "SurfaceView::startRender");
		
        // The context version and config chooser must be set before setRenderer, which
        // GLSurfaceView requires.
        setEGLContextClientVersion(2);
        
        setDebugFlags(DEBUG_CHECK_GL_ERROR);
        // Asks for 8 bits each of red, green, blue and alpha, with 8-bit depth and 8-bit stencil.
        setEGLConfigChooser(8, 8, 8, 8, 8, 8);
        
        this.context = _context;
        this.tm = _tm;
        
        mRenderer = new SphereGL20Renderer(context, tm);
        
        mRenderer.setActivity(_context);

        setRenderer(mRenderer);
        
        if (rendererShouldLoadAtlasFromDisk)
        {
        	mRenderer.setMustLoadAtlasFromDisk(true);
        }
        
        // Frames are drawn only when a render is requested.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        
        updateLogicThread = new GameMainThread(this, mRenderer);
		updateLogicThread.setRunning(true);
		updateLogicThread.start();
		
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			
			@Override
			public boolean onDoubleTap(MotionEvent ev)
			{
				mRenderer.doubleTap(ev.getX(), ev.getY());
				return true;
			}
			
			@Override
		    public boolean onSingleTapUp(MotionEvent e) {
		        Log.d("msg", "SphereGLSurface::onTap");
		        mRenderer.singleTap(e.getX(), e.getY());
		        return true;
		    }
		});
		
		rotationGestureDetector= new RotationGestureDetector( mRenderer );
    }
	
	public void resumeRenderer() {
		
		if (updateLogicThread==null)
        {
			Log.d("msg", "Creating update logic thread");
			
			// GameMainThread is given both this view and the renderer.
			updateLogicThread = new GameMainThread(this, mRenderer);
			updateLogicThread.setRunning(true);
			updateLogicThread.start();
        }
		
    }
	
	public void clear()
	{
		if (updateLogicThread != null)
		{
			// Stops the thread and drops the reference so resumeRenderer can create a fresh one.
			updateLogicThread.setRunning(false);
			updateLogicThread = null;
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent e) {
        // MotionEvent reports input details from the touch screen
        // and other input controls.

		boolean touchHandled = true;
		
		// Returning false while the menu is shown leaves the event unconsumed, and the renderer
		// sees none of it.
		if (context.isMenuVisible())
		{
			touchHandled = false;
		} else
		{
		
	        float x = e.getX();
	        float y = e.getY();
	        
	        // getAction keeps pointer-index bits, so secondary-pointer events match no case and
	        // only update the previous position and the detectors.
	        switch (e.getAction()) 
	        {
		        case MotionEvent.ACTION_MOVE:
		
		            float dx = x - mPreviousX;
		            float dy = y - mPreviousY;
		
		            if (mRenderer.isDoing2DRotation())
		            {
		            	mRenderer.rotateAroundZAxis(x, y, -dx, dy);
		            } else
		            {
		            	// Horizontal movement is negated and both axes are multiplied by 2.2; a
		            	// 10-pixel drag to the right calls rotateSphere(-22, 0).
		            	mRenderer.rotateSphere(-dx * 2.2f, dy * 2.2f);
		
		            }
		            
		            break;
		            
		        case MotionEvent.ACTION_DOWN:
		        	// Records the position for the next frame's picker pass.
		        	mRenderer.setTouchHasBegan(e.getX(), e.getY());
		            break;
		            
		        case MotionEvent.ACTION_UP:
		        	mRenderer.setTouchHasEnded();
		            break;
	        }
	
	        mPreviousX = x;
	        mPreviousY = y;
	        
	        // Both detectors see every event, including moves that have already rotated the
	        // sphere.
	        gestureDetector.onTouchEvent(e);
	
	        rotationGestureDetector.onTouchEvent(e);
	        
		}
		
        return touchHandled;
    }

	public SphereGL20Renderer getRenderer()
	{
		return this.mRenderer;
	}

	public void setTextureMap(TextureMap tmNew)
	{
		this.tm = tmNew;
		// Keeps the view and the renderer on the same texture map.
		this.mRenderer.setTextureMap(tmNew);
	}
}
