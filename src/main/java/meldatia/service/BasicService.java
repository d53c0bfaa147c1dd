/*
 * Bare Android service whose onBind returns null, so it offers no binding.
 */
package meldatia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BasicService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

}
