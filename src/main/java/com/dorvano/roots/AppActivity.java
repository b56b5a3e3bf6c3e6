/*
 * A base activity that tracks its own lifecycle stages, runs a deferred layout-update pass and
 * controls the requested screen orientation. The lifecycle overrides set the created, restarted,
 * started and resumed flags that the other methods read. Each setContentView variant reports
 * whether content is now set, and the change to set calls onContentViewSet and then
 * onPrepareLayout. setNeedsUpdateLayout marks the layout dirty and posts a check, and
 * updateLayoutIfNeeded runs onUpdateLayout only while the activity is started. Because onStart
 * runs the same check, a pass asked for while stopped happens at the next start. The orientation
 * is read in onCreate and compared again on each configuration change; the requested orientation
 * is either locked or taken from getSupportedInterfaceOrientations.
 */
package com.dorvano.roots;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvano.logs.Logger;
import com.dorvano.utilities.Device;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class AppActivity extends AppCompatActivity {
	private boolean activityCreated;
	/**
	 * Set in onRestart and cleared in onStop, so this is true only from a restart until the next
	 * stop, never after the first start.
	 */
	private boolean activityRestarted;
	private boolean activityResumed;
	private boolean activityStarted;
	private boolean contentViewSet;

	/**
	 * Stays undefined until onCreate stores the orientation of the current configuration.
	 */
	private int interfaceOrientation = Configuration.ORIENTATION_UNDEFINED;
	private boolean interfaceOrientationLocked;

	/**
	 * The tag comes from Logger::tagForObject, with this activity passed as the parameter.
	 */
	private final ParameterizedLazy<String, AppActivity> logTag = ParameterizedLazy.newSynchronizedInstance(Logger::tagForObject);

	/**
	 * Starts true, so the first onStart runs onUpdateLayout even if nothing asked for it.
	 */
	private boolean needsUpdateLayout = true;

	protected String getLogTag() {
		return logTag.get(this);
	}

	protected boolean doesNeedUpdateLayout() {
		return needsUpdateLayout;
	}

	protected void setNeedsUpdateLayout() {
		setNeedsUpdateLayout(true);
	}

	/**
	 * Only a real change posts a check; clearing the flag also posts one, but that check finds the
	 * flag false and does nothing. The runnable holds only a weak reference, so a queued check
	 * never keeps the activity alive and is skipped once it has been collected.
	 */
	private void setNeedsUpdateLayout(final boolean doesNeedUpdateLayout) {
		if (needsUpdateLayout == doesNeedUpdateLayout) {
			return;
		}

		needsUpdateLayout = doesNeedUpdateLayout;

		final WeakReference<AppActivity> wrapperRef = new WeakReference<>(this);
		this.postOnUiThread(() -> {
			final AppActivity wrapper = wrapperRef.get();
			if (wrapper != null) {
				wrapper.updateLayoutIfNeeded();
			}
		});
	}

	protected boolean isContentViewSet() {
		return contentViewSet;
	}

	/**
	 * Only the change to true fires onContentViewSet. A second setContentView while content is
	 * already set does not prepare the layout again, until onDestroy or a null view clears the
	 * flag.
	 */
	private void setContentViewSet(final boolean contentViewSet) {
		if (this.contentViewSet == contentViewSet) {
			return;
		}

		this.contentViewSet = contentViewSet;

		if (contentViewSet) {
			onContentViewSet();
		}
	}

	public boolean isActivityCreated() {
		return activityCreated;
	}

	private void setActivityCreated(final boolean isCreated) {
		activityCreated = isCreated;
	}

	public boolean isActivityRestarted() {
		return activityRestarted;
	}

	private void setActivityRestarted(final boolean isRestarted) {
		activityRestarted = isRestarted;
	}

	public boolean isActivityResumed() {
		return activityResumed;
	}

	private void setActivityResumed(final boolean isResumed) {
		activityResumed = isResumed;
	}

	public boolean isActivityStarted() {
		return activityStarted;
	}

	private void setActivityStarted(final boolean isStarted) {
		activityStarted = isStarted;
	}

	protected int getInterfaceOrientation() {
		return interfaceOrientation;
	}

	/**
	 * An unchanged value returns before the log line and the callback, so subclasses hear only
	 * real changes.
	 */
	private void setInterfaceOrientation(final int interfaceOrientation) {
		final int oldInterfaceOrientation = this.interfaceOrientation;
		if (oldInterfaceOrientation == interfaceOrientation) {
			return;
		}

		this.interfaceOrientation = interfaceOrientation;
		Logger.logDebug(
			getLogTag(), String.format(
				Locale.US,
				"Interface orientation changed. [new = '%s'; old = '%s']",
				debugStringFromInterfaceOrientation(interfaceOrientation),
				debugStringFromInterfaceOrientation(oldInterfaceOrientation)
			)
		);

		onInterfaceOrientationChanged(interfaceOrientation, oldInterfaceOrientation);
	}

	protected boolean isInterfaceOrientationLocked() {
		return interfaceOrientationLocked;
	}

	/**
	 * Locking requests SCREEN_ORIENTATION_LOCKED, which holds the current orientation; unlocking
	 * goes back to whatever getSupportedInterfaceOrientations returns.
	 */
	protected void setInterfaceOrientationLocked(final boolean interfaceOrientationLocked) {
		if (this.interfaceOrientationLocked == interfaceOrientationLocked) {
			return;
		}

		this.interfaceOrientationLocked = interfaceOrientationLocked;

		updateRequestedInterfaceOrientation(interfaceOrientationLocked);
	}

	/**
	 * Tablets may rotate as the user setting allows, and other devices are held to portrait;
	 * subclasses can override this.
	 */
	protected int getSupportedInterfaceOrientations() {
		return Device.isTablet(this)
			? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
			: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public AppActivity() {
		// The field initializers of this class have already run, so logTag is usable here, but
		// subclass fields are not yet set.
		Logger.logDebug(getLogTag(), "Allocated.");
	}

	@Override
	@CallSuper
	protected void finalize() throws Throwable {
		Logger.logDebug(getLogTag(), "Finalized.");
		super.finalize();
	}

	public void postOnUiThread(@NonNull final Runnable command) {
		postOnUiThread(command, 0L);
	}

	/**
	 * The delay goes to the main handler. When the handler runs, the command is dropped if the
	 * activity has been collected; otherwise it goes through Activity.runOnUiThread, which runs it
	 * at once on the UI thread.
	 */
	public void postOnUiThread(@NonNull final Runnable command, final long delayMs) {
		final WeakReference<AppActivity> this_ = new WeakReference<>(this);
		Handlers.postOnMainHandler(() -> {
			final AppActivity this__ = this_.get();
			if (this__ != null) {
				this__.runOnUiThread(command);
			}
		}, delayMs);
	}

	public void runOnUiThread(@NonNull final Runnable command, final long delayMs) {
		// Only a positive delay is posted. Zero or a negative value, such as -5, goes straight to
		// the platform runOnUiThread, which runs the command now if called on the UI thread and
		// posts it otherwise.
		if (delayMs > 0L) {
			postOnUiThread(command, delayMs);
		} else {
			runOnUiThread(command);
		}
	}

	/**
	 * Prepares the layout.
	 * <p>
	 * One place to prepare/configure a layout after calling {@link AppCompatActivity#setContentView(int)}.
	 * @see AppActivity#onContentViewSet()
	 */
	@MainThread
	@CallSuper
	protected void onPrepareLayout() {
		Logger.logDebug(getLogTag(), "onPrepareLayout");
	}

	@MainThread
	@CallSuper
	protected void onUpdateLayout() {
		Logger.logDebug(getLogTag(), "onUpdateLayout");
	}

	@MainThread
	protected void updateLayoutIfNeeded() {
		// The flag is cleared before onUpdateLayout. If onUpdateLayout calls setNeedsUpdateLayout,
		// the flag is marked again and another pass is posted instead of being lost.
		if (doesNeedUpdateLayout() && isActivityStarted()) {
			setNeedsUpdateLayout(false);
			onUpdateLayout();
		}
	}

	/**
	 * Called after the {@link AppCompatActivity#setContentView(int)} operation.
	 * @see AppActivity#onPrepareLayout()
	 */
	@CallSuper
	protected void onContentViewSet() {
		Logger.logDebug(getLogTag(), "onContentViewSet");
		onPrepareLayout();
	}

	@CallSuper
	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		// A layout resource ID always counts as set content.
		setContentViewSet(true);
	}

	@CallSuper
	@Override
	public void setContentView(final View view) {
		super.setContentView(view);
		// A null view counts as clearing the content, so a later non-null view prepares the layout
		// again.
		setContentViewSet(view != null);
	}

	@CallSuper
	@Override
	public void setContentView(final View view, final ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setContentViewSet(view != null);
	}

	@MainThread
	@Override
	@CallSuper
	protected void onCreate(final Bundle savedInstanceState) {
		Logger.logDebug(getLogTag(), String.format(Locale.US, "onCreate [state = '%s']", savedInstanceState));
		super.onCreate(savedInstanceState);

		setActivityCreated(true);
		// The first orientation is recorded without a change report, before subclasses are set up.
		interfaceOrientation = getResources().getConfiguration().orientation;

		// When isInterfaceOrientationUpdateDelayed returns true, no orientation is requested here,
		// and the subclass is left to call updateRequestedInterfaceOrientation later.
		if (!isInterfaceOrientationUpdateDelayed()) {
			updateRequestedInterfaceOrientation();
		}
	}

	@MainThread
	@Override
	@CallSuper
	protected void onDestroy() {
		Logger.logDebug(getLogTag(), "onDestroy");

		// Clearing the flag here means a later setContentView on this instance fires
		// onContentViewSet again.
		setContentViewSet(false);
		setActivityCreated(false);

		setNeedsUpdateLayout();

		super.onDestroy();
	}

	@MainThread
	@CallSuper
	@Override
	protected void onPause() {
		Logger.logDebug(getLogTag(), "onPause");
		setActivityResumed(false);
		super.onPause();
	}

	@MainThread
	@CallSuper
	@Override
	protected void onRestart() {
		Logger.logDebug(getLogTag(), "onRestart");
		setActivityRestarted(true);
		super.onRestart();
	}

	@MainThread
	@CallSuper
	@Override
	protected void onResume() {
		Logger.logDebug(getLogTag(), "onResume");
		super.onResume();
		// Resumed is set only after super.onResume returns, and onPause clears it before
		// super.onPause runs.
		setActivityResumed(true);
	}

	@MainThread
	@CallSuper
	@Override
	protected void onStart() {
		Logger.logDebug(getLogTag(), "onStart");
		super.onStart();
		// The started flag must be set before updateLayoutIfNeeded, or the check would skip the
		// pending pass.
		setActivityStarted(true);
		updateLayoutIfNeeded();
	}

	@MainThread
	@CallSuper
	@Override
	protected void onStop() {
		Logger.logDebug(getLogTag(), "onStop");
		setActivityRestarted(false);
		setActivityStarted(false);
		super.onStop();
	}

	@CallSuper
	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only reported on a real change.
		setInterfaceOrientation(newConfig.orientation);
	}

	protected void updateRequestedInterfaceOrientation() {
		updateRequestedInterfaceOrientation(isInterfaceOrientationLocked());
	}

	private void updateRequestedInterfaceOrientation(final boolean isLocked) {
		// Takes the lock state as a parameter, because setInterfaceOrientationLocked passes the
		// new value directly.
		setRequestedOrientation(isLocked
		                        ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
		                        : getSupportedInterfaceOrientations());
	}

	@NonNull
	protected static String debugStringFromInterfaceOrientation(final int orientation) {
		// Turns the three Configuration orientation values into log text; any other value, for
		// example 7, gives "Unsupported (7)".
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return "Portrait";
			case Configuration.ORIENTATION_LANDSCAPE:
				return "Landscape";
			case Configuration.ORIENTATION_UNDEFINED:
				return "Undefined";
			default:
				return String.format(Locale.US, "Unsupported (%d)", orientation);
		}
	}

	/**
	 * With the default false, onCreate applies the requested orientation at once.
	 */
	protected boolean isInterfaceOrientationUpdateDelayed() {
		return false;
	}

	/**
	 * Called only after the stored orientation has been updated and logged, with both the new and
	 * the old value; empty by default.
	 */
	protected void onInterfaceOrientationChanged(final int newOrientation, final int oldOrientation) {
	}
}
