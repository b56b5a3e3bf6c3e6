/*
 * An Application base that publishes the running instance through static accessors. The
 * constructor stores a weak reference to the instance, and getSharedInstance unwraps it, throwing
 * if nothing is there. Each static getter forwards to an abstract property that the subclass
 * implements.
 */
package com.dorvano.roots;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Icon;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public abstract class AppRoot extends Application {
	/**
	 * Every static getter goes through getSharedInstance, so each one throws instead of returning
	 * null when no live instance exists.
	 */
	public static Icon getSharedAppIcon() {
		return getSharedInstance().getAppIcon();
	}

	public static String getSharedAppID() {
		return getSharedInstance().getAppID();
	}

	public static String getSharedAppName() {
		return getSharedInstance().getAppName();
	}

	public static String getSharedAppVersion() {
		return getSharedInstance().getAppVersion();
	}

	public static String getSharedMediaProjectionServiceNotificationText() {
		return getSharedInstance().getMediaProjectionServiceNotificationText();
	}

	public static boolean isSharedCloneApp() {
		return getSharedInstance().isCloneApp();
	}

	public static boolean isSharedSmartglasses() {
		return getSharedInstance().isSmartglasses();
	}

	public static boolean isSharedWebSocketSupportEnabled() {
		return getSharedInstance().isWebSocketSupportEnabled();
	}

	private final ParameterizedLazy<String, AppRoot> logTag = ParameterizedLazy.newSynchronizedInstance(Logger::tagForObject);

	protected String getLogTag() {
		return logTag.get(this);
	}

	/**
	 * A weak reference, so this static field never keeps the application alive; the most recently
	 * constructed instance replaces any earlier one.
	 */
	private static WeakReference<AppRoot> sharedInstance;

	public AppRoot() {
		sharedInstance = new WeakReference<>(this);
	}

	public abstract Icon getAppIcon();
	public abstract String getAppID();
	public abstract String getAppName();
	public abstract String getAppVersion();
	public abstract String getMediaProjectionServiceNotificationText();
	public abstract boolean isCloneApp();
	public abstract boolean isSmartglasses();
	public abstract boolean isWebSocketSupportEnabled();

	public static Context getSharedContext() {
		return getSharedInstance().getApplicationContext();
	}

	/**
	 * Synchronized so readers see a consistent reference. A null result from unwrapObject becomes
	 * a NullPointerException with a readable message.
	 */
	public static synchronized AppRoot getSharedInstance() {
		final AppRoot app = Utilities.unwrapObject(sharedInstance);
		if (app == null) {
			throw new NullPointerException("Missing the shared app instance.");
		}
		return app;
	}

	public static Resources getSharedResources() {
		return getSharedInstance().getResources();
	}
}
