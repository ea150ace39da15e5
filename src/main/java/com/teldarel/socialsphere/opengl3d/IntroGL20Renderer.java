/*
 * Renders a textured sphere that turns on its own, using the shared state of BaseGL20Renderer. The
 * GL thread calls onSurfaceChanged and onSurfaceCreated to set the viewport, the projection, the
 * textures and the geometry; onDrawFrame then draws with an MVP built from quat. GameMainThread
 * calls update at a fixed 1/60 step to advance the rotation.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class IntroGL20Renderer extends BaseGL20Renderer {
	
	public IntroGL20Renderer(Context context, TextureMap tm) {
		
		super(context, tm);
		
		Log.d("msg","IntroGL20Renderer::SphereGL20Renderer");
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		System.out.println("onSurfaceChanged, width: " + width + ", height: " + height);
		
		screenWidth = width;
		screenHeight = height;
		
		GLES20.glViewport(0, 0, width, height);

		// this projection matrix is applied to object coordinates
		// in the onDrawFrame() method
		final float ratio = (float) width / height;
		
		// Field of view 65 with near and far planes 0.1 and 100; the sphere sits 2.6 units away,
		// inside this range.
		OpenGLUtils.perspectiveM(mProjMatrix, 65f, ratio, 0.1f, 100f);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		System.out.println("IntroGL20Renderer::onSurfaceCreated");
		
		// Set the background frame color
		GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		
		GLES20.glEnable( GLES20.GL_TEXTURE );
				
		// Textures are uploaded before Sphere3D is built from the same TextureMap, and
		// generateSphere reads its image count.
		tm.setupOpenGLTextures();
		
		System.out.println("total images: " + tm.totalImages());
		
		sphere3D = new Sphere3D(mContext, 1.25f, tm);
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		generateSphere();
		
		// Auto-rotation starts as soon as the surface exists.
		currAnimStage = AnimationStage.ANIM_ROTATE;
		
		System.out.println("IntroGL20Renderer::onSurfaceCreated end");
	}
	
	@Override
	public void onDrawFrame(GL10 unused) {
		// Drawing is skipped until onSurfaceCreated has built the sphere and a texture map is set.
		if(sphere3D == null || tm == null) {
			return;
		}
		
		// With no GL textures present, they are uploaded again and the geometry is rebuilt to
		// match the new image count.
		if(tm.getNumOfOpenglTextures() == 0) {
			
			tm.setupOpenGLTextures();
			rebuildSphere3D();
		}
		
		if (tm.needsReloadOnRenderer()) {
			tm.finishInit(null);
			// Clearing the flag makes finishInit run once for each reload request, not on every
			// frame.
			tm.setNeedsReload(false);
		}
		
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		
		setupModelViewProj();
		
		sphere3D.bindProgram();
		
		GLES20.glUniformMatrix4fv(sphere3D.getMVPHandle(), 1, false, mMVPMatrix, 0);
		
		sphere3D.draw();
	}
	
	public void clear() {
		Log.d("msg", "IntroGL20Render::clear");
		sphere3D.clear();
		tm.clear();
	}
	
	@Override
	public void update(float fElapsedTime) {
		time += fElapsedTime;
		
		if(currAnimStage == AnimationStage.ANIM_ROTATE)
			animRotate(fElapsedTime);
	}
	
	void setupModelViewProj() {
		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.translateM(mVMatrix, 0, 0.0f, 0.0f, -2.6f);
		
		float[] rotMatrix = new float[16];
		quat.toRotationMatrix(rotMatrix);
		
		float[] transRotMatrix = new float[16];
		
		// View is translation times rotation, so the sphere is rotated about its own centre and
		// then pushed back; MVP is projection times that. Swapping either product would orbit or
		// distort the sphere.
		Matrix.multiplyMM(transRotMatrix, 0, mVMatrix, 0, rotMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, transRotMatrix, 0);
	}
	
	@Override
	public void handleArithmeticException(ArithmeticException e) {}
	
	public void rebuildSphere3D() {
		
		Log.d("msg", "SphereGL20Renderer::rebuildSphere3D");
		// The old sphere's resources are released before the reference is replaced.
		sphere3D.clear();
		sphere3D = null;
		sphere3D = new Sphere3D(mContext, 1.25f, tm);
		
		generateSphere();
		
		currScale = 1f;
	}
}
