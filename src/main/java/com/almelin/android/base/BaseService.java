package com.almelin.android.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's services: started services that do not bind.
 */
public class BaseService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
