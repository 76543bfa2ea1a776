/*
 * Base for the holder's worker threads: isAlive ends their loops and isRunning marks busy work.
 * close clears isAlive, then wakes a parked thread or interrupts a busy one, polling until idle.
 */
package com.sonyericsson.kx.widget;

import com.sonyericsson.Log;

public abstract class KxBaseThread extends Thread implements Runnable {
	protected boolean isAlive = true;
	public boolean isRunning;

	/**
	 * release thread
	 */
	public void close() {
		String name = this.getClass().getName();
		isAlive = false;
		synchronized (this) {
			if (isRunning) {
				interrupt();
				do {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (isRunning);
			} else {
				this.notifyAll();
			}
		}

		Log.info("release thread: " + name);
	}
}
