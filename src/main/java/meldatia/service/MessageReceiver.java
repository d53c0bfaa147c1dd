package meldatia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A receiver of the app's own broadcasts with the given actions; register() registers it with a
 * context, which unregisters it with unregisterReceiver.
 */
public abstract class MessageReceiver extends BroadcastReceiver
{

	protected final IntentFilter filter = new IntentFilter();

	/**
	 * These actions are all the filter holds until a subclass adds more before register().
	 */
	public MessageReceiver(String... actions)
	{
		for (String action : actions)
			filter.addAction(action);
	}

	public void register(Context context)
	{
		// Android 13+ asks whether the receiver is exported; it only hears the app's own broadcasts.
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(this, filter);
	}

}
