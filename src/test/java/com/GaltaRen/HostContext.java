package com.GaltaRen;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's binding of services (registered in robolectric.properties): a bindService call
 * connects to the service instance that Host runs, as the system connects a client to the one
 * running service, and is not recorded as a start.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {
	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		IBinder binder = Host.bind(intent);
		new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
		return binder != null;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		// The service keeps running, as it does while it is started.
	}
}
