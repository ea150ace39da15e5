package com.teldarel.socialsphere.opengl3d;

import android.opengl.GLSurfaceView;

/**
 * Drives the renderer at a fixed logical step; rendering is requested from this thread and run on
 * the GL thread.
 */
public class GameMainThread extends Thread {
	
	private GLSurfaceView surfaceView;
	private BaseGL20Renderer renderer;
	private volatile boolean running;

	public GameMainThread(GLSurfaceView _surfaceView, BaseGL20Renderer _renderer) {
		this.surfaceView = _surfaceView;
		this.renderer = _renderer;
	}
	
	public void setRunning(boolean run) {
		running = run;
	}

	private static final int MAX_FPS = 60;
	
	/**
	 * Integer division: 1000/60 gives 16 ms, so the loop runs slightly faster than 60 cycles per
	 * second.
	 */
	private static final int FRAME_PERIOD = 1000 / MAX_FPS;
	
	private static final int MAX_FRAME_SKIPS = 6;

	@Override
	public void run() {
		long beginTime;		// the time when the cycle begun
		long timeDiff;		// the time it took for the cycle to execute
		int sleepTime;		// ms to sleep (<0 if we're behind)
		int framesSkipped;	// number of frames being skipped 

		sleepTime = 0;

		// Checked only once per cycle, so after setRunning(false) the current cycle still
		// finishes.
		while (running) {
			beginTime = System.currentTimeMillis();
			framesSkipped = 0;	// resetting the frames skipped
			
			// update game state
			this.update(1f / MAX_FPS); // currently using a fix dt from 60 fps
			
			// render state to the screen
			this.surfaceView.requestRender();
			
			// calculate how long did the cycle take
			timeDiff = System.currentTimeMillis() - beginTime;
			// calculate sleep time
			sleepTime = (int)(FRAME_PERIOD - timeDiff);

			if (sleepTime > 0) {
				// if sleepTime > 0 we're OK
				try {
					// send the thread to sleep for a short period
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {}
			}

			// When a cycle overran, extra updates are run without rendering to catch up, capped at
			// 6 per cycle. Example: a 40 ms cycle gives sleepTime -24, so two extra updates bring
			// it to 8.
			while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
				// we need to catch up
				this.update(1f / MAX_FPS);
				sleepTime += FRAME_PERIOD;
				framesSkipped++;
			}
		}
	}
	
	void update(float dt) {
		this.renderer.update(dt);
	}
}
