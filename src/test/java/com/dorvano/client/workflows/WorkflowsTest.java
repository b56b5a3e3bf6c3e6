/*
 * Follows a customer through workflows. A company deep link makes the workflows button appear, and
 * tapping it starts WorkflowsActivity. Building that activity puts the core manager's workflows
 * token and the server URL into the shared host's "Executor" launch options. A simulated host call
 * reporting a submitted execution adds a message to the company chat room on the server. Back in
 * the chat, the execution's card opens nothing while the server lacks the execution, and it opens
 * WorkflowsActivity with the execution and workflow ids once the execution is restored.
 */
package com.dorvano.client.workflows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;
import backendstub.Store;

/**
 * C6: with a company that has workflows, the workflows button opens WorkflowsActivity with the server,
 * the workflows token and the theme; an execution the host reports as submitted lands in the company chat, and its
 * card there opens WorkflowsActivity on it once the server confirms it exists.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowsTest {
    @Test
    public void workflowsButtonOpensExecutorAndSubmittedExecutionLandsInChatWhereItsCardReopensIt() {
        BackendServer server = Backend.start();
        ActivityController<CustomerActivity> controller = Robolectric.buildActivity(CustomerActivity.class).setup();
        CustomerActivity activity = controller.get();
        Ui.acceptServiceAgreement(activity);
        // The deep link names the ACME company. That company is what makes the workflows button
        // appear.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/invite?company=ACME")));

        View button = activity.findViewById(R.id.action_bar_button_right);
        Await.until("the workflows button", 8000, () -> button.getVisibility() == View.VISIBLE && button.isShown());
        Ui.tap(button);
        // The started intent is kept, because the workflows activity is built from it by hand
        // below.
        Intent workflowsScreen = Await.started(activity, WorkflowsActivity.class, 5000);

        // As Android does: the app's screen pauses, the workflows screen starts over it, the app's screen stops.
        controller.pause();
        ActivityController<WorkflowsActivity> workflows = Robolectric.buildActivity(WorkflowsActivity.class, workflowsScreen).setup();
        controller.stop();
        // The host is fetched from the application, so it is the same one WorkflowsActivity just
        // configured. Its "Executor" options are read back from there.
        WorkflowsHost host = WorkflowsHost.getSharedInstance(activity.getApplication());
        Bundle options = host.getLaunchOptions("Executor");
        assertEquals(CustomerCoreManager.getSharedInstance().getWorkflowsJWTToken(), options.getString("jwtToken"));
        assertEquals("https://" + server.getServerHost(), options.getString("serverUrl"));

        System.gc(); // the host's calls still reach the app after a garbage collection
        // Simulates the host calling ExecutorModule.onExecutionSubmit with an execution id, a
        // title and a workflow id.
        host.callNativeMethod("ExecutorModule", "onExecutionSubmit", "ex-9", "Boiler check", "wf-1");
        // Company chat rooms are keyed "<company code>/<customer code>" in the server's store.
        String room = "ACME/" + CustomerCoreManager.getSharedInstance().getCustomer().code;
        Await.until("the execution in the chat", 8000, () -> server.getStore().rooms.containsKey(room)
                && !server.getStore().rooms.get(room).messages.isEmpty());
        Store.RoomMessage message = server.getStore().rooms.get(room).messages.get(0);
        assertEquals("ex-9", message.workflowExecution.path("execution_id").asText());

        // Back from the workflows screen: the home screen starts again and fetches its company, whose chat it offers.
        workflows.pause();
        controller.restart().resume();
        workflows.stop().destroy();
        // The execution's card in the chat opens it only while the server still has it.
        View chatButton = activity.getActiveFragment().requireView().findViewById(R.id.btn_chat);
        Await.until("the chat button", 5000, () -> chatButton.isShown() && chatButton.isEnabled());
        Ui.tap(chatButton);
        Await.until("the chat", 3000, () -> activity.getActiveFragment() instanceof CustomerChatRoomFragment);
        View[] card = new View[1];
        Await.until("the execution's card", 5000, () -> (card[0] = Ui.findByText(activity.getActiveFragment().requireView(),
                View.class, activity.getString(R.string.chat_message_row_workflow_done))) != null);
        // The text found is inside the card. The test climbs parent views until it reaches the one
        // with a click listener, which is the view that reacts to a tap.
        while (!card[0].hasOnClickListeners()) {
            card[0] = (View) card[0].getParent();
        }
        // Removing the execution makes the server report it as missing. The removed node is kept
        // so it can be put back unchanged.
        ObjectNode execution = server.getStore().executions.remove("ex-9");
        Ui.tap(card[0]);
        Await.until("the not-found alert", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Drains every started intent and checks that none targets WorkflowsActivity while the
        // execution is missing. Intents without a component, such as implicit ones, compare as
        // null.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(WorkflowsActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
        ShadowDialog.getLatestDialog().dismiss();

        server.getStore().executions.put("ex-9", execution);
        Ui.tap(card[0]);
        // The activity must be built before its options are read, because building it is what puts
        // the execution into the host's launch options.
        Robolectric.buildActivity(WorkflowsActivity.class, Await.started(activity, WorkflowsActivity.class, 5000)).setup();
        options = host.getLaunchOptions("Executor");
        assertEquals("ex-9", options.getString("executionId"));
        assertEquals("wf-1", options.getString("workflowId"));
    }
}
