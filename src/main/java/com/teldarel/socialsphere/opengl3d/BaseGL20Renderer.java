/*
 * Holds the shared state and input handling of an OpenGL ES 2.0 sphere renderer: one orientation
 * quaternion, the projection, view and MVP matrices, the screen size and the animation stage.
 * Touch, drag, pinch-rotate and lock events each multiply a small rotation into quat, and
 * auto-rotation does the same once per update. generateSphere chooses the sphere layout from the
 * number of images in the TextureMap. Subclasses must create sphere3D and set screenWidth and
 * screenHeight in their surface callbacks, because generateSphere and every angle calculation here
 * read them. The angle math divides by the screen height.
 */
package com.teldarel.socialsphere.opengl3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.teldarel.socialsphere.BaseRenderer;
import com.teldarel.socialsphere.RotationGestureDetector;
import com.teldarel.socialsphere.math.Number3D;
import com.teldarel.socialsphere.math.Quaternion;
import com.teldarel.socialsphere.math.Vector2D;

import java.util.ArrayList;

public abstract class BaseGL20Renderer implements BaseRenderer, GLSurfaceView.Renderer, RotationGestureDetector.OnRotationGestureListener {
	
	public static enum AnimationStage {
		ANIM_NONE,
		ANIM_GROW,
		ANIM_ROTATE,
		ANIM_STOP
	}
	
	protected Quaternion quat;
	protected final float[] mProjMatrix = new float[16];
	protected final float[] mVMatrix = new float[16];
	protected final float[] mMVPMatrix = new float[16];
	
	protected Sphere3D sphere3D;
	protected TextureMap tm;
	
	protected Context mContext;
	
	protected int screenWidth;
	protected int screenHeight;
	
	protected float time;
	
	protected float touchPosX;
	protected float touchPosY;
	protected boolean touchHasBegan = false;
	
	protected AnimationStage currAnimStage = AnimationStage.ANIM_NONE;
	protected float currScale;
	protected float currAutorotAngle;
	
	protected boolean doing2DRot;
	
	protected boolean locked;

	protected final float ANIM_SCALE_FACTOR = 0.66f;
	protected final float ANIM_SHRINK_MIN_SCALE = 0.75f;
	protected final float ANIM_SHRINK_MAX_SCALE = 1.1f;
	protected final float ANIM_ROTATE_SCALE = 6.25f;
	protected final float ANIM_INITIAL_DELAY = 1.0f;
	
	public BaseGL20Renderer(Context context, TextureMap _tm) {
		
		Log.d("msg","BaseGL20Renderer::BaseGL20Renderer");		
		
		this.mContext = context;
		
		Log.d("msg", "mContext 0:" + mContext);
		
		// Starts at 90 about the x axis; resetRotation restores this same orientation.
		quat = new Quaternion();
		Number3D axis = new Number3D( 1.0, 0.0, 0.0 );
		float rotateAngle = 90f;
		quat.fromAngleAxis(rotateAngle, axis);
		
		tm = _tm;
	}
	
	public void generateSphere() {
		
		Log.d("msg", "BaseRenderer::generateSphere with " + tm.totalImages() + " images");
		
		ArrayList<Integer> numPointsPerStripe = new ArrayList<Integer>();
		
		// Layout by image count: up to 7 images gives 5 stripes of 10 points with 8 as the second
		// argument, up to 18 gives 6 stripes of 12 with 4, and more gives 10 stripes of 16 with 2.
		// Exactly 5 or 12 images, or a multiple of 16 such as 32, drops one point per stripe. For
		// example, 20 images gives ten 16s and 32 images gives ten 15s.
		if (tm.totalImages() <= 7)
		{
			int ppstripe = 10;
			
			if(tm.totalImages() == 5)
				ppstripe = 9;
						
			for (int i=0; i<5; i++)
				numPointsPerStripe.add(ppstripe);
			
			try {
				sphere3D.generateSphere(numPointsPerStripe, 8);
			} 
			catch(ArithmeticException e) {
				// Returning skips createVBO, so the sphere has no vertex buffer after a failed
				// generation.
				handleArithmeticException(e);
				return;
			}
		}
		else if (tm.totalImages() <= 18)
		{
			int ppstripe = 12;
			
			if(tm.totalImages() == 12)
				ppstripe = 11;
			
			for (int i=0; i<6; i++)
				numPointsPerStripe.add(ppstripe);
			
			try {
				sphere3D.generateSphere(numPointsPerStripe, 4);
			} 
			catch(ArithmeticException e) {
				handleArithmeticException(e);
				return;
			}			
		}	
		else {
			
			int ppstripe = 16;
			
			if( (tm.totalImages() % 16 == 0) )
				ppstripe = 15;
			
			for (int i=0; i<10; i++)
				numPointsPerStripe.add(ppstripe);
			
			try {
				sphere3D.generateSphere(numPointsPerStripe, 2);
			} 
			catch(ArithmeticException e) {
				handleArithmeticException(e);
				return;
			}
		}
		sphere3D.createVBO();
	}
	
	public abstract void update(float fElapsedTime);
	
	/**
	 * The angle grows with elapsed time and is negated, so auto-rotation always spins the same way
	 * about the y axis. With the fixed 1/60 step from GameMainThread, each call turns by -6.25/60,
	 * about -0.104.
	 */
	protected void animRotate(float fElapsedTime) {
		float angle = -(ANIM_ROTATE_SCALE * fElapsedTime);
		currAutorotAngle += angle;
		
		Number3D axis = new Number3D( 0, 1, 0 );
		
		Quaternion q = new Quaternion();
		q.fromAngleAxis(angle, axis);
		quat.multiply(q);
	}
	
	protected void stopAnimation() {
		currAnimStage = AnimationStage.ANIM_STOP;
	}
	
	/**
	 * Only ANIM_STOP counts as not playing, so ANIM_NONE and ANIM_GROW also return true.
	 */
	public boolean isPlayingAnimation() {
		if(currAnimStage == AnimationStage.ANIM_STOP)
			return false;
		else
			return true;
	}
	
	public void playAnimation() {
		currAnimStage = AnimationStage.ANIM_ROTATE;
	}
	
	public void rotateSphere( float x, float y) {
		
		// Locking cancels vertical drag, so a locked sphere only spins about its y axis.
		if (locked) {
			y = 0f;
		}
		
		// A drag of 10 pixels on a screen 1920 high gives 10 * 30 * PI / 1920, about 0.157, as the
		// angle value.
		float angleScale = (float) (Math.PI / (double)(screenHeight));
		float speed = 30f; // slooowww
		x *= speed;
		y *= speed;
		
		Number3D axis = new Number3D( 0, 1, 0 );
		Number3D axis2 = new Number3D( -1, 0, 0 ); // inverted here
		
		Quaternion q = new Quaternion();
		q.fromAngleAxis(x * angleScale, axis);
		quat.multiply(q);
		
		q = new Quaternion();
		q.fromAngleAxis(y * angleScale, axis2);
		quat.multiply(q);
	}
	
	public void resetRotation() {
		quat.fromAngleAxis(90f, new Number3D( 1.0, 0.0, 0.0 ));
	}
	
	public void setTouchHasBegan(float x, float y) {
		touchHasBegan = true;
		touchPosX = x;
		touchPosY = y;
		
		// A new touch halts auto-rotation; setTouchHasEnded starts it again whatever the stage was
		// before.
		if(currAnimStage == AnimationStage.ANIM_ROTATE)
			stopAnimation();
		
		if(!locked)
			checkTouched2DRotationCircle(x, y);
	}
	
	public void setTouchHasEnded() {
		touchHasBegan = false;
		currAnimStage = AnimationStage.ANIM_ROTATE;
	}
	
	public void checkTouched2DRotationCircle(float x, float y) {
		
		// Both offsets are put in units of the screen width so the ring is round. On a 1080x1920
		// screen, a touch at (540, 1500) gives y 0.78125, offset 0.28125 * 1.778 = 0.5, so len is
		// 0.5, inside [0.35, 0.57], and doing2DRot becomes true.
		float screenHeightInverseRatio = (float)screenHeight / screenWidth;
		Vector2D touchPos = new Vector2D(x / screenWidth, y / screenHeight);
		
		Vector2D center = new Vector2D(0.5f, 0.5f);
		
		float diff_x = touchPos.x - center.x;
		float diff_y = (touchPos.y - center.y) * screenHeightInverseRatio;
		
		Vector2D diff = new Vector2D(diff_x, diff_y);
		
		float len = (float) Math.sqrt(diff.x * diff.x + diff.y * diff.y);
		
		// the touch lies on the ring around the sphere used for 2D rotation
		if(len >= 0.35 && len <= 0.57) {
			doing2DRot = true;
		}
		else
			doing2DRot = false;
	}
	
	public void rotateAroundZAxis(float x, float y, float dx, float dy) {
		
		float angleScale = (float)(Math.PI / (double)screenHeight);
		float speed = 45f;
		float turnY = dy;
		float turnX = dx;
		
		// Negating dy on the left half and dx on the top half makes the sign of a drag depend on
		// its quadrant. A drag going around the centre in one direction therefore adds up to a
		// steady turn about the z axis instead of cancelling out.
		if(x <= screenWidth * 0.5) {
			turnY = -dy;
		}
		
		if(y <= screenHeight * 0.5) {
			turnX = -dx;
		}

		turnX *= speed;
		turnY *= speed;
		
		Number3D axis = new Number3D( 0, 0, 1 );
		
		Quaternion q = new Quaternion();
		q.fromAngleAxis(turnX * angleScale + turnY * angleScale, axis);
		quat.multiply(q);
	}
	
	private void rotateWithFingers( float angle ) {
		Number3D axis = new Number3D( 0, 0, 1 );
		float angleScale = (float) (Math.PI / (double)( screenHeight ));
		
		Quaternion q = new Quaternion();
		// Scaled like the drag rotations but negated and with a speed of 45, so a pinch twist
		// turns the sphere about the z axis.
		q.fromAngleAxis(-(angle * angleScale * 45f), axis);
		quat.multiply(q);
	}
	
	public boolean isDoing2DRotation() {
		return doing2DRot;
	}
	
	public void setTextureMap(TextureMap textureMap) {
		tm = textureMap;
	}
	
	public void onLockedChanged(boolean newValue) {
		locked = newValue;
		// Locking snaps back to the initial orientation and ends any ring rotation in progress.
		if (locked) {
			resetRotation();
			doing2DRot = false;
		}
	}
	
	@Override
	public void OnRotation(RotationGestureDetector rotationDetector) {
        
		if(!locked)
			rotateWithFingers(rotationDetector.getAngle());
    }

}
