/*
 * A View base that logs allocation, finalization and window attach and detach, finds its hosting
 * Activity by unwrapping ContextWrapper layers, and offers helpers for running work on the UI
 * thread. The helpers send work through the host AppActivity when there is one, and otherwise
 * through the plain activity or the main handler.
 */
package com.dorvano.roots;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.logs.Logger;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public abstract class AppView extends View {
	@NonNull
	private final ParameterizedLazy<String, AppView> logTag = ParameterizedLazy.newSynchronizedInstance(Logger::tagForObject);

	@NonNull
	protected String getLogTag() {
		return logTag.get(this);
	}

	@Nullable
	public Activity getActivity() {
		// Walks the chain of base contexts. For a view inflated with a theme wrapper around an
		// activity, the first pass finds no Activity, so it unwraps once and finds the activity,
		// which is itself a ContextWrapper. The loop ends with null once a base context is not a
		// ContextWrapper.
		Context context = getContext();

		while (context instanceof ContextWrapper) {
			final Activity activity = Utilities.filterByType(context, Activity.class);
			if (activity != null) {
				return activity;
			}

			context = ((ContextWrapper)context).getBaseContext();
		}

		return null;
	}

	public AppView(@NonNull final Context context) {
		super(context);
		// The logTag initializer runs after super(context) and before this line, so the tag is
		// ready here.
		Logger.logDebug(getLogTag(), "Allocated.");
	}

	public AppView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);

		Logger.logDebug(getLogTag(), "Allocated.");
	}

	public AppView(@NonNull final Context context, @Nullable final AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Logger.logDebug(getLogTag(), "Allocated.");
	}

	public AppView(@NonNull final Context context,
	               @Nullable final AttributeSet attrs,
	               int defStyleAttr,
	               int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		Logger.logDebug(getLogTag(), "Allocated.");
	}

	@Override
	@CallSuper
	protected void finalize() throws Throwable {
		Logger.logDebug(getLogTag(), "Finalized.");
		super.finalize();
	}

	public final void postOnUiThread(@NonNull final Runnable command) {
		postOnUiThread(command, 0L);
	}

	/**
	 * The pending runnable holds the view weakly, so a delayed command never keeps a discarded
	 * view alive; when it runs, the zero-delay path looks up the activity again.
	 */
	public final void postOnUiThread(@NonNull final Runnable command, final long delayMs) {
		final WeakReference<AppView> this_ = new WeakReference<>(this);
		Handlers.postOnMainHandler(() -> {
			final AppView this__ = this_.get();
			if (this__ != null) {
				this__.runOnUiThread(command);
			}
		}, delayMs);
	}

	@AnyThread
	public final void runOnUiThread(@NonNull final Runnable command) {
		runOnUiThread(command, 0L);
	}

	@AnyThread
	public final void runOnUiThread(@NonNull final Runnable command, final long delayMs) {
		final Activity activity = getActivity();

		final AppActivity activity_ = Utilities.filterByType(activity, AppActivity.class);
		if (activity_ != null) {
			activity_.runOnUiThread(command, delayMs);
			return;
		}

		if (delayMs > 0L) {
			postOnUiThread(command, delayMs);
		} else if (activity != null) {
			activity.runOnUiThread(command);
		} else {
			Logger.logWarning(getLogTag(), "UiThread not available: falling back to MainHandler.");
			Handlers.runOnMainHandler(command);
		}
	}

	@MainThread
	@CallSuper
	@Override
	protected void onAttachedToWindow() {
		Logger.logDebug(getLogTag(), "onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@MainThread
	@CallSuper
	@Override
	protected void onDetachedFromWindow() {
		Logger.logDebug(getLogTag(), "onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
}
