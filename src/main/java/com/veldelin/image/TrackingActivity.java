/*
 * Base activity that calls b.a(this) after each pause and b.b(this) after each resume.
 */
package com.veldelin.image;

import android.app.Activity;

import com.a.a.b;

public class TrackingActivity extends Activity {

	@Override
	protected void onPause() {
		super.onPause();
		b.a(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		b.b(this);
	}
}
