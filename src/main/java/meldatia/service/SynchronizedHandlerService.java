/*
 * Queues the extras of every start command and lets the inherited process hook pass them, oldest
 * first, to a subclass's handle method. onStartCommand adds a Bundle before delegating to the
 * superclass, and process drains the queue, giving each request a number from a counter that
 * onCreate resets. Draining stops at the first rejected request or exception, and leftover
 * requests stay queued for the subclass callbacks.
 */
package meldatia.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SynchronizedHandlerService extends HandlerService
{

	protected ConcurrentLinkedQueue<Bundle> queue;
	protected int counter = 0;

	// Handles queued requests in order; stops at the first rejected one.
	@Override
	protected final boolean process()
	{
		Bundle bundle = null;
		int currentNo = 0;
		try
		{
			while ((bundle = queue.poll()) != null)
			{
				// The counter carries on across process calls, so request numbers keep rising
				// until onCreate resets it.
				currentNo = ++counter;
				if (!handle(currentNo, bundle))
				{
					onRejected(currentNo, bundle, queue);
					return false;
				}
			}

		}
		catch (Exception exception)
		{
			// currentNo is 0 if polling itself failed before any request was numbered.
			onError(currentNo, bundle, queue, exception);
			Log.e("meldatia", null, exception);
		}
		return false;
	}

	protected abstract boolean handle(int requestNo, Bundle bundle);

	protected abstract void onRejected(int requestNo, Bundle bundle,
			ConcurrentLinkedQueue<Bundle> queue);

	protected void onError(int requestNo, Bundle bundle,
			ConcurrentLinkedQueue<Bundle> queue, Exception exception)
	{

	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		queue = new ConcurrentLinkedQueue<Bundle>();
		counter = 0;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			bundle = new Bundle();
		queue.add(bundle);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected long getDelay()
	{
		return 0;
	}

}
