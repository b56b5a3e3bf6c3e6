/*
 * A base fragment that mirrors its lifecycle in flags, runs the same deferred layout-update pass
 * as AppActivity and, when asked, drives an Iristick voice handler. onViewCreated calls
 * onPrepareLayout and then onPrepareVoiceCommands. onStart and each posted check call
 * onUpdateLayout with the fragment's view, but only while the fragment is started and a view
 * exists. Work for the UI thread goes through the hosting AppActivity when there is one, otherwise
 * through the plain host activity or the main handler. The voice handler is made at construction,
 * starts listening on resume and stops on pause.
 */
package com.dorvano.roots;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public abstract class AppFragment extends Fragment {
	private boolean fragmentCreated;
	private boolean fragmentResumed;
	private boolean fragmentStarted;

	/**
	 * This initializer runs during construction, before the subclass constructor body, so an
	 * override of isIristickVoiceHandlerNeeded must not depend on subclass fields. The choice is
	 * made once per instance, and the field stays null otherwise.
	 */
	private final Iristick.VoiceHandler iristickVoiceHandler = (Iristick.isSupportActive() && isIristickVoiceHandlerNeeded())
	                                                           ? Iristick.newVoiceHandler()
	                                                           : null;
	private final ParameterizedLazy<String, AppFragment> logTag = ParameterizedLazy.newSynchronizedInstance(Logger::tagForObject);

	/**
	 * Starts true, so the first start that has a view runs onUpdateLayout.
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
	 * A real change posts a check that holds only a weak reference to the fragment, so a collected
	 * fragment is skipped.
	 */
	private void setNeedsUpdateLayout(final boolean doesNeedUpdateLayout) {
		if (needsUpdateLayout == doesNeedUpdateLayout) {
			return;
		}

		needsUpdateLayout = doesNeedUpdateLayout;

		final WeakReference<AppFragment> wrapperRef = new WeakReference<>(this);
		this.postOnUiThread(() -> {
			final AppFragment wrapper = wrapperRef.get();
			if (wrapper != null) {
				wrapper.updateLayoutIfNeeded();
			}
		});
	}

	protected boolean isViewCreated() {
		// True from the moment onCreateView returns a view until the fragment's view is destroyed.
		return getView() != null;
	}

	protected boolean isFragmentCreated() {
		return fragmentCreated;
	}

	private void setFragmentCreated(final boolean isCreated) {
		fragmentCreated = isCreated;
	}

	protected boolean isFragmentResumed() {
		return fragmentResumed;
	}

	private void setFragmentResumed(final boolean isResumed) {
		fragmentResumed = isResumed;
	}

	protected boolean isFragmentStarted() {
		return fragmentStarted;
	}

	private void setFragmentStarted(final boolean isStarted) {
		fragmentStarted = isStarted;
	}

	@Nullable
	protected Iristick.VoiceHandler getIristickVoiceHandler() {
		return iristickVoiceHandler;
	}

	public AppFragment() {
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
	 * The queued runnable holds the fragment weakly. When it runs, it calls runOnUiThread with
	 * zero delay, which looks up the host activity again at that moment.
	 */
	public final void postOnUiThread(@NonNull final Runnable command, final long delayMs) {
		final WeakReference<AppFragment> this_ = new WeakReference<>(this);
		Handlers.postOnMainHandler(() -> {
			final AppFragment this__ = this_.get();
			if (this__ != null) {
				this__.runOnUiThread(command);
			}
		}, delayMs);
	}

	public final void runOnUiThread(@NonNull final Runnable command) {
		runOnUiThread(command, 0L);
	}

	/**
	 * For example, an AppActivity host with a delay of 200 hands both on to
	 * AppActivity.runOnUiThread(command, 200). Without such a host, a positive delay is posted
	 * through this fragment, a zero delay runs on the plain activity, and with no activity at all
	 * the command goes to the main handler after a warning.
	 */
	public final void runOnUiThread(@NonNull final Runnable command, final long delayMs) {
		final FragmentActivity activity = getActivity();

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

	/**
	 * Prepares the layout.
	 * <p>
	 * One place to prepare/configure a layout available on this fragment's {@link View}.
	 * @see AppFragment#onViewCreated(View, Bundle)
	 */
	@MainThread
	@CallSuper
	protected void onPrepareLayout(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		Logger.logDebug(getLogTag(), "onPrepareLayout");
	}

	@MainThread
	@CallSuper
	protected void onUpdateLayout(@NonNull final View view) {
		Logger.logDebug(getLogTag(), "onUpdateLayout");
	}

	@MainThread
	protected void updateLayoutIfNeeded() {
		if (doesNeedUpdateLayout() && isFragmentStarted()) {
			final View view = getView();
			// With no view, the flag stays set, so the pass is retried at the next start or the
			// next posted check.
			if (view == null) {
				return;
			}

			// Cleared before the callback, so a setNeedsUpdateLayout call inside onUpdateLayout
			// schedules a new pass.
			setNeedsUpdateLayout(false);
			onUpdateLayout(view);
		}
	}

	@MainThread
	@CallSuper
	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		Logger.logDebug(getLogTag(), "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@MainThread
	@CallSuper
	@Override
	public void onAttach(@NonNull final Context context) {
		Logger.logDebug(getLogTag(), "onAttach");
		super.onAttach(context);
	}

	@MainThread
	@CallSuper
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		Logger.logDebug(getLogTag(), "onCreate");
		super.onCreate(savedInstanceState);
		setFragmentCreated(true);
	}

	@MainThread
	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater,
	                         @Nullable final ViewGroup container,
	                         @Nullable final Bundle savedInstanceState) {
		Logger.logDebug(getLogTag(), "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@MainThread
	@Override
	@CallSuper
	public void onDestroy() {
		Logger.logDebug(getLogTag(), "onDestroy");

		setFragmentCreated(false);

		setNeedsUpdateLayout();

		super.onDestroy();
	}

	@MainThread
	@Override
	@CallSuper
	public void onDestroyView() {
		Logger.logDebug(getLogTag(), "onDestroyView");
		super.onDestroyView();
	}

	@MainThread
	@Override
	@CallSuper
	public void onDetach() {
		Logger.logDebug(getLogTag(), "onDetach");
		super.onDetach();
	}

	@MainThread
	@Override
	@CallSuper
	public void onPause() {
		Logger.logDebug(getLogTag(), "onPause");
		setFragmentResumed(false);
		// Listening stops before super.onPause, while the fragment is still attached.
		Utilities.ifLet(getIristickVoiceHandler(), Iristick.VoiceHandler::stopListening);
		super.onPause();
	}

	@MainThread
	@Override
	@CallSuper
	public void onResume() {
		Logger.logDebug(getLogTag(), "onResume");
		super.onResume();
		setFragmentResumed(true);
		// Listening starts only if there is both a handler and a non-null context; getContext is
		// null when the fragment is not attached.
		Utilities.ifLet(getIristickVoiceHandler(), handler -> { Utilities.ifLet(getContext(), handler::startListening); });
	}

	@MainThread
	@Override
	@CallSuper
	public void onSaveInstanceState(final Bundle outState) {
		Logger.logDebug(getLogTag(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@MainThread
	@Override
	@CallSuper
	public void onStart() {
		Logger.logDebug(getLogTag(), "onStart");
		super.onStart();
		// Started must be set before the check, or updateLayoutIfNeeded would skip the pass.
		setFragmentStarted(true);
		updateLayoutIfNeeded();
	}

	@MainThread
	@Override
	@CallSuper
	public void onStop() {
		Logger.logDebug(getLogTag(), "onStop");
		setFragmentStarted(false);
		super.onStop();
	}

	@MainThread
	@CallSuper
	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		Logger.logDebug(getLogTag(), "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// The layout is prepared before the voice commands, so onPrepareVoiceCommands can refer to
		// views set up in onPrepareLayout. It gets the view's context, not the fragment's.
		onPrepareLayout(view, savedInstanceState);
		Utilities.ifLet(getIristickVoiceHandler(), handler -> { onPrepareVoiceCommands(view.getContext(), handler); });
	}

	/**
	 * Called only when a voice handler exists, once for each view creation.
	 */
	protected void onPrepareVoiceCommands(final Context context, final Iristick.VoiceHandler voiceHandler) {
		Logger.logDebug(getLogTag(), "onPrepareVoiceCommands");
	}

	/**
	 * With the default false, no voice handler is made.
	 */
	protected boolean isIristickVoiceHandlerNeeded() {
		return false;
	}
}
