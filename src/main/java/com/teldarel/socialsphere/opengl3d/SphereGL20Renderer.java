/*
 * Draws a photo sphere with OpenGL ES 2.0 and turns touches into photo selections.
 * onSurfaceCreated builds the Sphere3D from the texture map and, if the grow animation is pending,
 * starts a one-second timer that switches update() into the grow stage. onDrawFrame first settles
 * texture state (atlas loading from storage, rebuild or reload) and then draws. When a touch has
 * begun, it first renders a picker pass and reads back the touched pixel to set previewPhotoIndex,
 * which the tap handlers pass to the activity on the UI thread. The matrices from onSurfaceChanged
 * and setupModelViewProj are shared fields, rewritten on every surface change and every frame.
 */
package com.teldarel.socialsphere.opengl3d;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.Sphere;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SphereGL20Renderer extends BaseGL20Renderer {

	/**
	 * Fetched from the app singleton in the constructor; it supplies the atlas pages when they are
	 * loaded from storage.
	 */
	protected Sphere sphere; //the native data object
	
	protected SphereViewOpenglES20Activity activity;
	
	protected Square bgSquare;
	
	protected float[] mMVPBackground;
	
	/**
	 * Index of the photo found by the last picker pass; -1 means no photo was hit, and
	 * openFullscreenPhoto ignores it.
	 */
	protected int previewPhotoIndex=-1;
	
	protected int customFBO, defaultFBO, customDepthBuffer, customFBOTex;
	
	protected IntBuffer texBuffer;
	
	/**
	 * Two-step handshake: the first flag is consumed on one frame and sets the second, so the
	 * atlas pages are read on the following frame.
	 */
	protected boolean mustLoadAtlasFromDisk, mustLoadAtlasFromDisk2;
	
	protected boolean firstFrame = true;
	
	protected boolean alreadySavedAtlasImage = false;
	
	/**
	 * Starts true and turns false once the grow animation reaches full scale, so a surface
	 * recreated later starts at scale 1 instead of growing again.
	 */
	protected boolean animGrow;
	
	public SphereGL20Renderer(SphereViewOpenglES20Activity context, TextureMap _tm) {
        super(context, _tm);
        
        Log.d("msg", "SphereGL20Renderer::SphereGL20Renderer");
        
        this.activity = context;
        
        sphere = AppSingleton.getSingleton().getSphereDataObject();
        
        // A null sphere is only reported here; the atlas-loading path in onDrawFrame calls it
        // later.
        if (sphere == null) 
        {
        	System.out.println("ooops, sphere object is null");	
        }
        
        animGrow = true;
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    	System.out.println("SphereGL20Renderer::onSurfaceCreated");
    	GLES20.glClearColor(0.972f, 0.988f, 1.0f, 1.0f);
		
        // GL texture names only exist for this context, so pages already held in memory are
        // uploaded again whenever the surface is created.
        if (tm.texturePages!=null && tm.texturePages.size()>0)
        {
        	tm.setupOpenGLTextures();
        }
        
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		Log.d("msg", "tm.totalImages is "+tm.totalImages());
        
		if (tm.totalImages()>0)
		{
        	sphere3D = new Sphere3D(mContext, 1.12f, tm);
	        generateSphere();
		}
        
        // Starts at 0.02 scale; the background thread sleeps a second and then sets the grow
        // stage, which update() advances on later calls.
        if (animGrow)
        {
        	currScale = 0.02f;
        	
        	//wait a second, then start growing
        	new Thread(new Runnable()
        	{

				@Override
				public void run() {
					try 
					{
						Thread.sleep(1000);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					
					startGrowAnimation();
				}
			}).start();
        	
        } else
        {
        	currScale = 1.0f;
        }
        
    }
    
    public void clear()
    {
    	Log.d("msg", "SphereGL20Render::clear");
    	sphere3D.clear();
    	tm.clear();
    	
    	sphere3D = null;
    }

    public void onDrawFrame(GL10 unused) {
    	
    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    	
        // While the first flag is set, no drawing happens at all on that frame; only the screen is
        // cleared.
        if (mustLoadAtlasFromDisk)
        {
        	//the atlas pages are loaded on the next frame
        	mustLoadAtlasFromDisk = false;
        	
        	mustLoadAtlasFromDisk2 = true;
        	
        } else if (sphere3D!=null && tm!=null)
        {
    		if (mustLoadAtlasFromDisk2)
        	{
    			Log.d("msg", "Will load texture atlas from disk");
            	mustLoadAtlasFromDisk2=false;
            	
            	int numOfPages = tm.numOfPages();
            	
            	tm.genTextures(numOfPages);
            	
            	for (int i=0;i<numOfPages;i++)
            	{
            		Log.d("msg", "Loading page "+i);
            		
            		Bitmap bm = sphere.getTextureAtlasPageFromStorage(activity, i);
            		tm.loadAtlasPageOnOpenGL(i, bm);
            	}
        	} else if (tm.getNumOfOpenglTextures()==0 && tm.texturePages!=null && tm.texturePages.size()>0)
        	{
        		Log.d("msg", "Will call rebuild");
        		
        		tm.setupOpenGLTextures();
        		
        		rebuildSphere3D();
        		
        	} else if (tm.needsReloadOnRenderer())
        	{
        		Log.d("msg", "Needs reload");
        		
        		tm.finishInit(null);
        		tm.setNeedsReload(false);
        	}
        	
        	
        	// Nothing is drawn until at least one GL texture exists.
        	if (tm.getNumOfOpenglTextures()>0)
        	{
        		
		    	setupModelViewProj();
					
				// The picker pass runs on the frame after a touch-down and reads the pixel before
				// the normal pass draws over it.
				if (touchHasBegan)
				{
					//render in picker mode to find out which photo was touched
					sphere3D.bindProgramPickerMode();
					
					GLES20.glUniformMatrix4fv(sphere3D.getMVPHandlePickerMode(), 1, false, mMVPMatrix, 0);
					
					sphere3D.drawPickerMode();
				
					findTouchedPhoto();
					
					// Clears the depth left by the picker pass so the normal pass at the same
					// depths is not rejected by the depth test.
					GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
					
					touchHasBegan = false;
				}
	    	
	    	sphere3D.bindProgram();

	      	GLES20.glUniformMatrix4fv(sphere3D.getMVPHandle(), 1, false, mMVPMatrix, 0);

	       	sphere3D.draw();
        	}
        }

    }
    
    /* START FBO mechanics */
    
    protected void createCustomFBO() {
    
    	// The offscreen target matches the current surface size, so onSurfaceChanged must have run
    	// first.
    	int texW = screenWidth;
    	int texH = screenHeight;
    	
    	int [] defaultFrameBuffer = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER, defaultFrameBuffer, 0);
		
		// bindDefaultFBO later binds whatever value is read into defaultFBO here.
		defaultFBO = defaultFrameBuffer[0];
    	
		checkGLError("teste");
    	
		//generate texture
		int textures[] = new int[1];
		GLES20.glGenTextures(1,textures, 0);
		customFBOTex = textures[0];
		checkGLError("FBO::gen texture");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, customFBOTex);
		checkGLError("FBO::bind texture");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		checkGLError("FBO::texture params");
		
		
		int[] frameBuffer = new int[1];
		GLES20.glGenFramebuffers(1, frameBuffer, 0);
		
		checkGLError("gen framebuffer");
		
		customFBO = frameBuffer[0];
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, customFBO);
		
		
		checkGLError("bind framebuffer");
		
		int[] depthBuffer = new int[1];
		GLES20.glGenRenderbuffers(1, depthBuffer, 0);
		checkGLError("gen renderbuffer");
		customDepthBuffer = depthBuffer[0];
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, customDepthBuffer);
		checkGLError("bind renderbuffer");
		// 16-bit depth storage attached to the custom framebuffer so depth testing works when it
		// renders offscreen.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, texW, texH);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,	GLES20.GL_RENDERBUFFER, customDepthBuffer);
		checkGLError("framebufferrenderbuffer");
	
		
		//setup texture
		int[] textureRGB = new int[texW*texH];
		// Direct zero-filled buffer with 4 bytes per pixel, more than the 2 bytes per pixel that
		// the 5_6_5 format reads.
		texBuffer = ByteBuffer.allocateDirect(textureRGB.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texW, texH, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuffer);
		checkGLError("error on glTexImage2D");
		//attach it to the framebuffer
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER , GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, customFBOTex, 0);
		checkGLError("attach texture to framebuffer");
		
		
		// An incomplete framebuffer is only logged; the method continues without raising an error.
		if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log.d("msg", "Something wrong with creating framebuffer");
		} else {
			Log.d("msg", "Framebuffer created successfully");
		}
		
    }
    
    protected void bindDefaultFBO()
    {
    	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, defaultFBO);
    }
    
    protected void destroyCustomFBO()
    {
    	int[] tmp = new int[1];
		tmp[0] = customFBOTex;
		GLES20.glDeleteTextures(1, tmp, 0);
		
		tmp[0] = customFBO;
		GLES20.glDeleteFramebuffers(1, tmp, 0);
		
		// -1 marks the names as deleted.
		customFBO = -1;
		customFBOTex = -1;
    }
    
	
	public void checkGLError(String op) {
	}
    
    
    
    /* END FBO mechanics */
    
    public void update(float deltaTime)
    {
    	time += deltaTime;
    	
    	switch (currAnimStage)
    	{
	    	case ANIM_GROW:
	    		animGrow(deltaTime);
	    		break;
	
	    	case ANIM_ROTATE:
	    		animRotate(deltaTime);
	    		break;
    	}
    }
    
    protected void startGrowAnimation()
    {
    	currAnimStage = AnimationStage.ANIM_GROW;
    }
    
    /**
     * Adds scale proportional to elapsed time; once it reaches or passes 1 it is clamped to 1 and
     * the stage moves to rotation.
     */
    protected void animGrow(float deltaTime)
    {
    	currScale += deltaTime * ANIM_SCALE_FACTOR;
    	
    	if (currScale>=1)
    	{
    		currScale = 1;
    		currAnimStage = AnimationStage.ANIM_ROTATE;
    		animGrow = false;
    	}
    }
    
    void setupModelViewProj()
    {
	    // Set the camera position (View matrix)
	    Matrix.setIdentityM(mVMatrix, 0);
	    Matrix.translateM(mVMatrix, 0, 0, 0, -2.6f);
	    	
	    
	    //"rotationMatrix" holds values that actually defines the rotation
	    float[] rotationMatrix = new float[16];
	    quat.toRotationMatrix(rotationMatrix);
	    //rotationMatrix:
	    //m00, m01, m02, 0
	    //m10, m11, m12, 0
	    //m20, m21, m22, 0
	    //0  , 0  , 0  , 1
	    
	    
	    //"transRotMatrix" holds the values that transform a sphere surface point into eye space
	    //when multiplying a point by "transRotMatrix", the resulting point contains values in eye space
	    float[] transRotMatrix= new float [16];
	    Matrix.multiplyMM(transRotMatrix, 0, mVMatrix, 0, rotationMatrix, 0);
	      
	    // scaleM right-multiplies, so the scale acts on sphere points before the rotation and the
	    // -2.6 translation and shrinks the sphere about its own centre.
	    Matrix.scaleM(transRotMatrix, 0, currScale, currScale, currScale);
	    
	    //"mMVPMatrix" holds values that act upon a point already in "eye space". 
	    Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, transRotMatrix, 0);
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) 
    {
    		System.out.println("onSurfaceChanged, width: "+width+", height: "+height);
    	
            this.screenWidth = width;
            this.screenHeight = height;
            
            // Adjust the viewport based on geometry changes,
          // such as screen rotation
            GLES20.glViewport(0, 0, width, height);

            // For a 1080x1920 portrait surface this is 0.5625, passed to a 65-degree perspective
            // with near 0.1 and far 100.
            float ratio = (float) width / height;

            // this projection matrix is applied to object coordinates
            // in the onDrawFrame() method
            OpenGLUtils.perspectiveM(mProjMatrix, 65f, ratio, 0.1f, 100f);

            
            float[] mProjMatrixOrtho = new float[16];
            // The orthographic box spans -ratio to ratio horizontally and -1 to 1 vertically, so
            // with the x scale by ratio below, a unit-wide quad spans the full screen width.
            Matrix.orthoM(mProjMatrixOrtho, 0, -ratio, ratio, -1.0f, 1.0f, -1, 1.0f);
    	    
    	    // Set the camera position (View matrix)
    	    Matrix.setIdentityM(mVMatrix, 0);
    	    // -0.99 keeps the background inside the -1 to 1 depth range of the orthographic box.
    	    Matrix.translateM(mVMatrix, 0, 0, 0, -0.99f);
    	    
    	    Matrix.scaleM(mVMatrix, 0, ratio, 1, 1);
    	    
    	    mMVPBackground = new float[16];
    	    
    	    Matrix.multiplyMM(mMVPBackground, 0, mProjMatrixOrtho, 0, mVMatrix, 0);
    	    
    	    activity.disableGLSurfaceViewBackground();
            
    }

    
    public void doubleTap(float doubleTouchPosX, float doubleTouchPosY)
    {
    	if (!activity.isMenuVisible())
    	{
    		openFullscreenPhoto();
    	}
    }
    
    public void singleTap(float x, float y)
    {
    	Log.d("msg", "SphereGL20Renderer::singleTap");
    	
    	if (!activity.isMenuVisible())
    	{
    		openFullscreenPhoto();
    	}
    }
    
    public void openFullscreenPhoto()
    {
    	//ask the activity to open a fullscreen photo for "previewPhotoIndex"
    	
    	if (previewPhotoIndex < 0 || previewPhotoIndex >= tm.totalImages())
    		return;
    	
    	// runOnUiThread makes the activity call happen on the UI thread whichever thread calls
    	// this.
    	activity.runOnUiThread(
    			new Runnable()
    			{

					@Override
					public void run() 
					{
						activity.openFullscreenPhoto(previewPhotoIndex);
					}
    			}
    	);
    		
    }
    
    public void findTouchedPhoto()
    {
    	//reads the picker-mode color under the touch point
    	
    	ByteBuffer bb = ByteBuffer.allocateDirect(4);
    	
    	bb.order(ByteOrder.nativeOrder());

    	int x = (int) touchPosX;
    	int y = (int) touchPosY;
    	
    	 
    	// GL rows count from the bottom while touch y counts from the top; with screenHeight 1920
    	// and a touch at y 100, row 1820 is read.
    	GLES20.glReadPixels(x,screenHeight-y,1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,bb);

    	bb.rewind();

    	int r = bb.get(0)&0xff;
    	int g = bb.get(1)&0xff;
    	// The blue byte is masked to 0 to 255, so the picker can report only indices in that
    	// range.
    	int b = bb.get(2)&0xff;
    	
    	if (r!=0 && g!=0) //a photo was hit; blue holds its index
    	{
    		previewPhotoIndex = b;
    	}
    	else
    	{
    		previewPhotoIndex = -1;
    	}
    }
    
    public void setActivity(SphereViewOpenglES20Activity _activity)
    {
    	activity = _activity;
    }
    
    public void rebuildSphere3D()
    {
    	Log.d("msg", "SphereGL20Renderer::rebuildSphere3D");
    	
    	// The old Sphere3D releases its resources before it is replaced, so they are not left held
    	// by an unreachable object.
    	if (sphere3D!=null)
    	{
    		Log.d("msg", "will clear old");
    		sphere3D.clear();
    		sphere3D = null;
	    }
    	
		sphere3D = new Sphere3D(mContext, 1.12f, tm);
		
		generateSphere();
		
		// The rebuilt sphere appears at full size instead of running the grow animation again.
		currScale = 1;

    }
    
    public void handleArithmeticException(ArithmeticException e)
    {
    	//communicate with the main activity
    	final SphereViewOpenglES20Activity context = activity;
    	
    	// Forwards the exception to the activity on the UI thread.
    	activity.runOnUiThread(
    			new Runnable()
    			{
					@Override
					public void run() 
					{
						context.handleArithmeticException(e);
					}
    	
    			}
    	);
    }
    
    public void setMustLoadAtlasFromDisk(boolean mustLoad)
    {
    	mustLoadAtlasFromDisk = mustLoad;
    }
}
