/*
 * Runs the customer's chat end to end against the backend server. It seeds persistence so
 * CustomerActivity opens on the home screen, then opens the chat room. Text is sent through the
 * send button, a bitmap through sendImage and a file through onActivityResult, the way a file
 * picker would deliver it. The test then checks the server's room for ACME/100001 and the local
 * ChatRoomsStore. Last, it sends a file with a two-letter name and checks that nothing reaches the
 * server and no uncaught exception is recorded.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;
import backendstub.Store;

/** C5: the customer writes to the company, sends a photo and a file; they reach the company's room and stay stored. */
@RunWith(RobolectricTestRunner.class)
public class CustomerChatTest {

    @Test
    public void textPhotoAndFileReachTheCompany() throws Exception {
        BackendServer server = Backend.start();
        // Agreement, customer and company are stored before the activity is built, so it starts
        // with them already in place.
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        Persistence.setDefaultCompany(new Company("ACME"));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        // Waits until the home fragment is the active one.
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        activity.getActiveFragment().requireView().findViewById(R.id.btn_chat).performClick();
        Await.until("chat", 3000, () -> activity.getActiveFragment() instanceof CustomerChatRoomFragment);
        CustomerChatRoomFragment chat = (CustomerChatRoomFragment) activity.getActiveFragment();
        EditText field = chat.requireView().findViewById(R.id.text_view);
        field.setText("Hello Acme");
        chat.requireView().findViewById(R.id.send_button).performClick();
        // A 64x48 solid red bitmap serves as the photo.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        chat.sendImage(photo);
        // The room key is the company code followed by the customer code; two messages mean both
        // the text and the photo arrived.
        Await.until("text and photo in the company's room", 10000, () -> {
            Store.Room room = server.getStore().rooms.get("ACME/100001");
            return room != null && room.messages.size() == 2;
        });
        File manual = new File(activity.getCacheDir(), "manual.pdf");
        Files.write(manual.toPath(), "%PDF-1.4".getBytes());
        // Request code 101 with the file's URI as data, the shape of a file picker result.
        chat.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(manual)));
        Await.until("file in the company's room", 10000, () -> server.getStore().rooms.get("ACME/100001").messages.size() == 3);
        Store.Room room = server.getStore().rooms.get("ACME/100001");
        assertEquals("Hello Acme", room.messages.get(0).text);
        // The photo passes whether the server stored the full image or only a thumbnail.
        assertTrue(room.messages.get(1).blob != null || room.messages.get(1).thumb != null);
        assertEquals("manual.pdf", room.messages.get(2).fileName);
        // All three messages must also be saved locally.
        Await.until("all three stored", 5000, () -> ChatRoomsStore.loadAllMessages().size() == 3);

        // A file whose name is too short for a temporary copy is not sent, and the app goes on.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records an uncaught exception from any thread instead of letting it end the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash.set(error));
        File note = new File(activity.getCacheDir(), "ab.pdf");
        Files.write(note.toPath(), "%PDF-1.4".getBytes());
        chat.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        // A fixed wait, because no message is expected to arrive.
        Await.idleFor(1500);
        assertNull(crash.get());
        // Still three messages: the file with the short name was not sent.
        assertEquals(3, server.getStore().rooms.get("ACME/100001").messages.size());
    }
}
