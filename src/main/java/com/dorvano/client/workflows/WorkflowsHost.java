/*
 * Provides one process-wide React Native host for the workflows bundle: it loads "index" without
 * developer support, adds Reanimated's JSI package, and registers ExecutorPackage after the
 * autolinked packages. The delegate given to that package turns executor events from JavaScript
 * into native actions. These are finishing the active WorkflowsActivity, sending chat room
 * workflow execution messages through CustomerCoreManager, refreshing the JWT, and saving the
 * offline count.
 */
package com.dorvano.client.workflows;

import android.app.Application;

import androidx.annotation.NonNull;

import com.dorvano.client.application.AppDelegate;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.persistence.Persistence;
import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import java.util.List;

public class WorkflowsHost
    extends ReactNativeHost
{
    /**
     * Created lazily on the first request and reused after that. The method is synchronized so
     * that concurrent first calls cannot build two hosts, and later calls ignore their application
     * argument.
     */
    private static WorkflowsHost SHARED_INSTANCE;

    public static synchronized WorkflowsHost getSharedInstance(final Application application)
    {
        if (SHARED_INSTANCE == null)
        {
            SHARED_INSTANCE = new WorkflowsHost(application);
        }

        return SHARED_INSTANCE;
    }

    private WorkflowsHost(final Application application)
    {
        super(application);
    }

    @Override
    protected JSIModulePackage getJSIModulePackage()
    {
        return new ReanimatedJSIModulePackage();
    }

    @Override
    public boolean getUseDeveloperSupport()
    {
        // Turns off the development server and dev menu, so the packaged JavaScript bundle is
        // used.
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages()
    {
        // Packages found by React Native autolinking, with the executor package appended below.
        final List<ReactPackage> packages = new PackageList(this).getPackages();

        // This anonymous delegate is referenced strongly only through the package, which matters
        // because ExecutorModule holds it weakly.
        packages.add(new WorkflowsActivity.ExecutorPackage(new WorkflowsActivity.ExecutorModule.Delegate()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onCloseExecutor()
            {
                // Finishes the activity only when the currently active activity is a
                // WorkflowsActivity, and leaves one that is already finishing alone.
                Utilities.ifLet((WorkflowsActivity)Utilities.filterByType(AppDelegate.getSharedInstance().getActiveActivity(), WorkflowsActivity.class), activity ->
                {
                    if (!activity.isFinishing())
                    {
                        activity.finish();
                    }
                });
            }

            @Override
            public void onWorkflowExecutionStarted(@NonNull final String workflowID, @NonNull final String localizedWorkflowName, @NonNull final String workflowExecutionID)
            {
                final ChatRoomMessage.Workflow workflow = new ChatRoomMessage.Workflow(workflowID, localizedWorkflowName);
                // The started and submitted messages differ only in this flag: false here, true in
                // onWorkflowExecutionSubmitted.
                final ChatRoomMessage.WorkflowExecution execution = new ChatRoomMessage.WorkflowExecution(workflowExecutionID, workflow, false);
                CustomerCoreManager.getSharedInstance().sendChatRoomWorkflowExecutionMessage(execution, null);
            }

            @Override
            public void onWorkflowExecutionSubmitted(@NonNull final String workflowID, @NonNull final String localizedWorkflowName, @NonNull final String workflowExecutionID)
            {
                final ChatRoomMessage.Workflow workflow = new ChatRoomMessage.Workflow(workflowID, localizedWorkflowName);
                final ChatRoomMessage.WorkflowExecution execution = new ChatRoomMessage.WorkflowExecution(workflowExecutionID, workflow, true);
                CustomerCoreManager.getSharedInstance().sendChatRoomWorkflowExecutionMessage(execution, null);
            }

            @Override
            public void onWorkflowsJWTTokenExpired(@NonNull final Blocks.Completion<String> completion)
            {
                // The core manager receives the completion and, through it, settles the JavaScript
                // promise from onJwtTokenExpired.
                CustomerCoreManager.getSharedInstance().updateWorkflowsJWTToken(completion);
            }

            @Override
            public void onWorkflowsOfflineCountChanged(final int offlineCount)
            {
                // Saved through Persistence each time JavaScript reports a new offline count.
                Persistence.setWorkflowsOfflineCount(offlineCount);
            }
        }));

        return packages;
    }

    @Override
    protected String getJSMainModuleName()
    {
        return "index";
    }
}
