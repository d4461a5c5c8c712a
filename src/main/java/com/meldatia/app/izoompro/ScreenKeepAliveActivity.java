/*
 * Keeps the screen on while the user interacts and clears the keep-on flag once no interaction has
 * occurred for three minutes. It checks this by reposting itself on the content view every ten
 * seconds. start() must run before onResume, onClick or onUserInteraction is called, since those
 * use the view that start() stores.
 */
package com.meldatia.app.izoompro;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

public abstract class ScreenKeepAliveActivity extends Activity implements Runnable {

	private static int UPDATE_INTERVAL_MS = 10 * 1000;
	private static int IDLE_TIMEOUT_MS = 3 * 60 * 1000;

	private View contentView = null;
	private long lastInteractionTime = SystemClock.uptimeMillis();

	public void start() {
		contentView = findViewById(android.R.id.content);
		contentView.setKeepScreenOn(true);
		run();
	}

	public void onClick(View view) {
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
	}

	@Override
	protected void onResume() {
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
		super.onResume();
	}

	@Override
	public void onUserInteraction() {
		contentView.setKeepScreenOn(true);
		lastInteractionTime = SystemClock.uptimeMillis();
		super.onUserInteraction();
	}

	@Override
	public void run() {
		long curTime = SystemClock.uptimeMillis();
		// E.g. with the last touch at 0 s, the check at 190 s finds more than 180 s idle and lets
		// the screen sleep, and the next interaction turns the flag back on.
		if ((curTime - lastInteractionTime) > IDLE_TIMEOUT_MS) {
			contentView.setKeepScreenOn(false);
		}
		// Each run schedules the next one, so the ten-second check repeats as long as the view's
		// queue keeps running.
		contentView.postDelayed(this, UPDATE_INTERVAL_MS);
	}

}
