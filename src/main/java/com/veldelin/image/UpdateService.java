/*
 * Runs in the background and, while the network is connected, refreshes category data through the
 * shared data manager every three minutes, starting at once. The timer is created in onCreate and
 * cancelled in onDestroy. Binding is not supported.
 */
package com.veldelin.image;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service {
	private static long updateInterval = DateUtils.MINUTE_IN_MILLIS * 3;
	private Timer timer;
	private TimerTask timerTask;
	
	public void scheduleUpdate(){
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (VeldelinApplication.isNetworkConnected()) {
					try {
						// Catching here keeps a failed refresh from killing the Timer thread,
						// which would stop all later runs.
						AppConfig.getDataManager().refreshTypes(getApplicationContext(), true, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Needs the timer that onCreate assigns. A delay of 0 runs the first refresh at once, then
		// repeats every updateInterval.
		timer.schedule(timerTask, 0, updateInterval);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		scheduleUpdate();
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
