/*
 * Drives screen recording from an activity by sending intents to ScreenRecorderService and passing
 * the service's status broadcasts on to a listener. start checks storage and audio permissions,
 * then queues a StartOperation on a serial queue; that operation opens the system screen-capture
 * consent screen. onActivityResult starts the service if consent was given, then finishes the
 * executing StartOperation with the outcome, which runs the caller's completion block. The host
 * activity has to forward onCreate, onResume, onPause, onActivityResult and
 * onRequestPermissionsResult, and onCreate must run before onResume because the receiver is
 * created there.
 */
package com.dorvano.client.screen_record.screenrecordingsample;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.dorvano.client.R;
import com.dorvano.client.screen_record.service.ScreenRecorderService;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.utilities.Utilities;
import com.serenegiant.dialog.MessageDialogFragment;
import com.serenegiant.utils.PermissionCheck;

import java.lang.ref.WeakReference;
import java.util.List;

public class ScreenRecorder {

    private static final String TAG = "ScreenRecorderActivity";

    /**
     * Serial, so only one StartOperation executes at a time; onActivityResult scans this queue to
     * find the one waiting for the consent result.
     */
    private OperationQueue _queue = OperationQueue.newSerialQueue("ScreenRecorder");

    /**
     * A weak reference does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> _activity;

    public Activity getActivity() {
        return Utilities.unwrapObject(_activity);
    }

    public void setActivity(Activity activity) {
        _activity = Utilities.weakWrapObject(activity);
    }


    /** request code for starting screen capture, could be anything*/
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1;

    //ScreenRecorderService을 위한 BroadcastReceiver
    private MyBroadcastReceiver mReceiver;

    /** request code for external storage permission request */
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    /** request code for audio recording permission request */
    public static final int REQUEST_PERMISSION_AUDIO_RECORDING = 2;
    /** request code for network access permission request */
    public static final int REQUEST_PERMISSION_NETWORK = 3;
    private String filePath;

    /**
     * Called for every status result the receiver gets while it is registered.
     */
    private onStateChangeListener onStateChangeListener;

    public interface onStateChangeListener{
        void onChange(boolean recording, boolean pausing, String filePath);
    };

    public ScreenRecorder(Activity activity, onStateChangeListener onStateChangeListener){
        setActivity(activity);
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * The receiver is created only once, so repeated calls keep the same instance.
     */
    public void onCreate(final Bundle savedInstanceState) {
        if (mReceiver == null)
            mReceiver = new MyBroadcastReceiver(this);
    }

    public void onResume() {
        // receive status results from ScreenRecorderService
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.serenegiant.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT");
        // On API 33 and above the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
        // screen recording states
        queryRecordingStatus();
    }

    /**
     * Must pair with an earlier onResume, because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void onPause() {
        // stop receiving status results from ScreenRecorderService
        getActivity().unregisterReceiver(mReceiver);
    }


    /**
     * Only the screen-capture request code is handled; other request codes fall through the switch
     * untouched.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SCREEN_CAPTURE: {
                final boolean success = resultCode == Activity.RESULT_OK;
                if (success) {
                    // The service is asked to start before the operation finishes, so by the time
                    // the completion block sees true, the start intent has already been sent.
                    startScreenRecorder(resultCode, data);
                }

                OperationQueue queue = getQueue();
                // Only the first executing StartOperation is finished. If none is executing, for
                // example because a newer start cancelled it, the service is still started but no
                // completion block runs.
                synchronized (queue) {
                    for (Operation operation : queue.getOperations()) {
                        if (operation instanceof StartOperation && operation.isExecuting()) {
                            ((StartOperation) operation).finishWithResult(success);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    // 화면 녹화 서비스와 연동하는데 사용되는 메서드들
    private static final class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Weak, so a registered receiver does not keep the recorder alive; broadcasts that arrive
         * after the recorder is collected are dropped.
         */
        private final WeakReference<ScreenRecorder> mWeakParent;

        public MyBroadcastReceiver(final ScreenRecorder parent) {
            mWeakParent = new WeakReference<ScreenRecorder>(parent);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.serenegiant.service.ScreenRecorderService.ACTION_QUERY_STATUS_RESULT".equals(action)) {
                // Missing extras read as false, and the path may be null, so the listener has to
                // accept a null path.
                final boolean isRecording
                        = intent.getBooleanExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING", false);
                final boolean isPausing
                        = intent.getBooleanExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_QUERY_RESULT_PAUSING", false);

                final String path = intent.getStringExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_QUERY_RESULT_OUTPUT_PATH");

                final ScreenRecorder parent = mWeakParent.get();
                if (parent != null) {
                    parent.updateRecording(isRecording, isPausing, path);
                }
            }
        }
    }

    /**
     * A null completion is allowed and simply ignored.
     */
    private static void executeCompletionBlock(Blocks.BlockWithBoolean completion, boolean arg) {
        if (completion != null) {
            completion.execute(arg);
        }
    }

    private OperationQueue getQueue() {
        return _queue;
    }
    /**
     * Changes no local state; the listener hears of the change only through later status results.
     */
    public void stop(){
        final Intent intent = new Intent(getActivity(), ScreenRecorderService.class);
        intent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_STOP");
        getActivity().startService(intent);
    }

    public void start(Blocks.BlockWithBoolean completion) {

        // Because of short-circuit evaluation, audio is checked only when storage is already
        // granted, so at most one permission dialog appears per call. The false result is posted
        // to the background queue instead of being called inline.
        if (!checkPermissionWriteExternalStorage() || !checkPermissionAudio()) {
            OperationQueue.getBackgroundQueue().addOperation(() -> executeCompletionBlock(completion, false));
            return;
        }
        final MediaProjectionManager manager
                = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            OperationQueue.getBackgroundQueue().addOperation(() -> {
                executeCompletionBlock(completion, false);
            });
            return;
        }

        // The completion block needs the operation, but the operation does not exist yet when the
        // block is written, so the Hook is filled in afterwards.
        Hook<StartOperation> hook = new Hook<>();

        // The block only launches the consent screen. Being asynchronous, the operation stays
        // executing until onActivityResult calls finishWithResult.
        StartOperation operation = new StartOperation(() -> {
            final Intent captureIntent = manager.createScreenCaptureIntent();
            getActivity().startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE);
        });

        operation.setCompletion(() -> {
            StartOperation completedOperation = hook.get();
            // The hook may already be cleared, and then no result is delivered.
            if (completedOperation != null) {
                boolean result = completedOperation.getResult();
                executeCompletionBlock(completion, result);
            }
            // avoid retain cycle with Hook
            hook.set(null);
        });

        hook.set(operation);

        OperationQueue queue = getQueue();
        // Cancelling first means a new start replaces any start still queued or waiting for
        // consent.
        queue.cancelAllOperations();
        queue.addOperation(operation);
    }

    private void queryRecordingStatus() {
        final Intent intent = new Intent(getActivity(), ScreenRecorderService.class);
        intent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_QUERY_STATUS");
        getActivity().startService(intent);
    }

    /**
     * The consent Intent's extras are copied alongside the result code, so the service gets
     * everything returned by the capture screen.
     */
    private void startScreenRecorder(final int resultCode, final Intent data) {
        final Intent intent = new Intent(getActivity(), ScreenRecorderService.class);
        intent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_START");
        intent.putExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);
        intent.putExtras(data);
        getActivity().startService(intent);
    }

    /**
     * Runs on the thread that delivers the broadcast, which by default for registerReceiver is the
     * main thread.
     */
    private void updateRecording(final boolean isRecording, final boolean isPausing, String filePath) {
        onStateChangeListener.onChange(isRecording, isPausing, filePath);
    }

    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {

        // Taking the minimum keeps the loop within both arrays. For example, with two permissions
        // but one grant result, only the first permission is checked.
        final int result = Math.min(permissions.length, grantResults.length);
        for (int i = 0; i < result; i++) {
            checkPermissionResult(requestCode, permissions[i],
                    grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The checks are independent, so a permission name matching none of them is ignored. A denial
     * calls the matching hook with false and also shows a short toast.
     */
    public void checkPermissionResult(final int requestCode, final String permission, final boolean result) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            // 録音権限
            onUpdateAudioPermission(result);
            if (!result) {
                Toast.makeText(getActivity(), R.string.permission_audio, Toast.LENGTH_SHORT).show();
            }
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            // 共有ストレージへの書き込み権限
            onUpdateExternalStoragePermission(result);
            if (!result) {
                Toast.makeText(getActivity(), R.string.permission_ext_storage, Toast.LENGTH_SHORT).show();
            }
        }
        if (Manifest.permission.INTERNET.equals(permission)) {
            // インターネットアクセス権限
            onUpdateNetworkPermission(result);
            if (!result) {
                Toast.makeText(getActivity(), R.string.permission_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * When the permission is missing, this shows an explanation dialog under request code 1 and
     * returns false at once, without waiting for the user.
     */
    public boolean checkPermissionWriteExternalStorage() {
        if (!PermissionCheck.hasWriteExternalStorage(getActivity())) {
            MessageDialogFragment.showDialog(getActivity(), REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE,
                    R.string.permission_title, R.string.permission_ext_storage_request,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        }
        return true;
    }

    /**
     * Same pattern as the storage check, but uses request code 2 and the audio permission.
     */
    public boolean checkPermissionAudio() {
        if (!PermissionCheck.hasAudio(getActivity())) {
            MessageDialogFragment.showDialog(getActivity(), REQUEST_PERMISSION_AUDIO_RECORDING,
                    R.string.permission_title, R.string.permission_audio_recording_request,
                    new String[] {Manifest.permission.RECORD_AUDIO});
            return false;
        }
        return true;
    }

    /**
     * start does not call this check; it exists for callers that need network access.
     */
    public boolean checkPermissionNetwork() {
        if (!PermissionCheck.hasNetwork(getActivity())) {
            MessageDialogFragment.showDialog(getActivity(), REQUEST_PERMISSION_NETWORK,
                    R.string.permission_title, R.string.permission_network_request,
                    new String[] {Manifest.permission.INTERNET});
            return false;
        }
        return true;
    }

    // 외부 저장소 읽기/쓰기 권한
    public void onUpdateExternalStoragePermission(final boolean result) {}
    // 오디오 녹음 권한
    public void onUpdateAudioPermission(final boolean result) {}
    // 네트워크 액세스 권한
    public void onUpdateNetworkPermission(final boolean result) {}


    /**
     * Stays in the executing state after its block has run, until finishWithResult records the
     * consent outcome and finishes it.
     */
    private static class StartOperation extends AsynchronousBlockOperation {

        /**
         * Read and written only while holding this object's monitor, so getResult sees the value
         * stored before finish.
         */
        private boolean _result;

        public boolean getResult() {
            synchronized (this) {
                return _result;
            }
        }

        public StartOperation() {
        }

        public StartOperation(Blocks.Block block) {
            super(block);
        }

        public StartOperation(List<Blocks.Block> blocks) {
            super(blocks);
        }

        /**
         * Once the operation is finished, later calls do nothing, so the first result wins. For
         * example, true followed by false still reports true.
         */
        public void finishWithResult(boolean result) {
            synchronized (this) {
                if (isFinished()) {
                    return;
                }
                // The result is stored before finishing, so the completion block triggered by
                // finish reads the new value.
                _result = result;
                super.finish();
            }
        }
    }
}
