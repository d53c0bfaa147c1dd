package meldatia.service;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs process() on a worker thread getDelay() ms after each start command; process() returning
 * true runs it again after the same delay, false stops the service once no later start is pending.
 */
public abstract class HandlerService extends BasicService
{

	private HandlerThread thread;
	protected Handler handler;
	/**
	 * Written on the thread calling onStartCommand and read on the worker, hence volatile.
	 */
	private volatile int lastStartId;

	private final Runnable task = new Runnable()
	{
		@Override
		public void run()
		{
			// Read before process() runs. If a newer start arrives meanwhile, stopSelf with this
			// older id does nothing.
			final int startId = lastStartId;
			if (process())
				handler.postDelayed(this, getDelay());
			else
				stopSelf(startId);
		}
	};

	protected abstract boolean process();

	protected long getDelay()
	{
		return 0;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		thread = new HandlerThread("meldatia");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		// Any pending run is dropped, so a burst of starts ends in one delayed run.
		handler.removeCallbacks(task);
		handler.postDelayed(task, getDelay());
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// quit drops runs still waiting. A run already in progress finishes first.
		thread.quit();
		super.onDestroy();
	}

}
