/*
 * Splash screen that places the logo a third of the way down the free space, loads settings and
 * starts loading image types. After two seconds it opens MainTabActivity and closes itself.
 */
package com.veldelin.image;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldelin.image.util.ImageTools;

/**
 * 应用启动欢迎界面
 *
 */
public class FullScreenActivity extends TrackingActivity {
	
	private ImageView logoView;
	
	Handler handler = new Handler();
	
	/**
	 * Sets the top margin to a third of the free vertical space: a 1920-pixel screen and a
	 * 300-pixel logo give (1920 - 300) / 3 = 540.
	 */
	private void centerLogo() {
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
	    int screenHeight = ImageTools.getScreenHeight(FullScreenActivity.this);
		int logoTop = (screenHeight - logoView.getMeasuredHeight()) / 3;
		params.topMargin = logoTop;
		logoView.setLayoutParams(params);
	}
	
	/**
	 * Both callbacks are empty, so this screen neither waits for the type list nor reacts to its
	 * result.
	 */
	private void preloadData() {
		AppConfig.getDataManager().refreshTypes(getApplicationContext(), false, new ImageDataManager.LoadCallback() {

			@Override
			public void onSuccess(Object data) {
				
			}

			@Override
			public void onFailure() {
			
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		centerLogo();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The platform requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.full_screen_page);
		
		logoView = (ImageView) this.findViewById(R.id.image_logo);
		
		// The logo's measured height is known only after layout, so centring waits for the first
		// layout pass. The listener then unregisters itself so it runs only once.
		logoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				centerLogo();
			}
		});
		
		// The delay gives the splash two seconds on screen before the main tabs replace it.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(FullScreenActivity.this, MainTabActivity.class);
				FullScreenActivity.this.startActivity(intent);
				FullScreenActivity.this.finish();
			}
		}, 2000);
		
		MoreTab.loadSettings(this);
		preloadData();
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the delay is up must not open the main screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
