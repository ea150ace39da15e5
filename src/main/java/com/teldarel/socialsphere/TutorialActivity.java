package com.teldarel.socialsphere;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the tip passed in the "message" extra. A tap anywhere, or Back, closes it with RESULT_OK
 * so the caller runs the action the tip was about.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		TextView messageView = (TextView)findViewById(R.id.tutorial_message);
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			messageView.setText(message);
		}

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		};
		// The content root spans the window, so a tap anywhere closes. The message gets the same
		// listener, so taps on the text close it too.
		findViewById(android.R.id.content).setOnClickListener(closeListener);
		messageView.setOnClickListener(closeListener);
	}

	@Override
	public void onBackPressed() {
		// Back also returns RESULT_OK, never RESULT_CANCELED.
		close();
	}

	private void close() {
		setResult(RESULT_OK);
		finish();
	}
}
