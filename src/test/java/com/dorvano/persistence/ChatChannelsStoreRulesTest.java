/*
 * Exercises the channel message store's static calls under Robolectric. One test batch-inserts
 * three messages, then reads them back by channel, by count and by state. A latch holds the test
 * thread until the completion callback has counted the stored rows. Rewriting m3 must follow the
 * batch so that it hits an existing row.
 */
package com.dorvano.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvano.data.ChatO2OMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The channel chat store the expert's channel screens and syncer rest on: a batch insert completes
 * only once every message is written, the last messages come back oldest first, and writing a
 * message again replaces its row without flagging a state change to send.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatChannelsStoreRulesTest {

    /**
     * Only identifier, time and state vary per call; all messages share room "channel-1" and one
     * author.
     */
    private static ChatO2OMessage newMessage(String identifier, long time, ChatO2OMessage.State state) {
        ChatO2OMessage message = new ChatO2OMessage();
        message.setIdentifier(identifier);
        ChatO2OMessage.Author author = new ChatO2OMessage.Author();
        author.setIdentifier("erin@acme.example");
        message.setAuthor(author);
        message.setRoomID("channel-1");
        message.setType(ChatO2OMessage.Type.TEXT);
        message.setText("text " + identifier);
        message.setDate(new Date(time));
        message.setState(state);
        return message;
    }

    /**
     * Keeps list order, so assertions check ordering, not just membership.
     */
    private static List<String> identifiers(List<ChatO2OMessage> messages) {
        List<String> result = new ArrayList<>();
        for (ChatO2OMessage message : messages) {
            result.add(message.getIdentifier());
        }
        return result;
    }

    @Test
    public void batchInsertCompletesAfterEveryWriteAndLastMessagesComeOldestFirst() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        List<Integer> storedAtCompletion = new ArrayList<>();
        ChatChannelsStore.insertMessages(Arrays.asList(
                newMessage("m1", 1000, ChatO2OMessage.State.SENT),
                newMessage("m2", 2000, ChatO2OMessage.State.SENT),
                newMessage("m3", 3000, ChatO2OMessage.State.NOT_SENT)), () -> {
                    // Counting rows inside the callback shows completion waited for every write;
                    // fewer than 3 would mean it fired early.
                    storedAtCompletion.add(ChatChannelsStore.loadAllMessages("channel-1").size());
                    done.countDown();
                });
        // Returns false after 5 seconds without countDown, failing rather than hanging.
        assertTrue("batch completion", done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(3), storedAtCompletion);

        // With times 1000, 2000 and 3000, the two latest are m2 and m3, returned older first.
        assertEquals(Arrays.asList("m2", "m3"), identifiers(ChatChannelsStore.loadLastMessages("channel-1", 2)));

        ChatChannelsStore.insertMessage(newMessage("m3", 3000, ChatO2OMessage.State.SERVER), true);
        List<ChatO2OMessage> all = ChatChannelsStore.loadAllMessages("channel-1");
        // Still three rows, so the write replaced m3 instead of adding one.
        assertEquals(Arrays.asList("m1", "m2", "m3"), identifiers(all));
        assertEquals(ChatO2OMessage.State.SERVER, all.get(2).getState());
        // m3 was NOT_SENT in the batch; once rewritten as SERVER, nothing is left unsent.
        assertEquals(0, ChatChannelsStore.loadNotSentMessages().size());
        // No write leaves a state change to send to the server.
        assertEquals(0, ChatChannelsStore.loadMessagesWithUpdatedState().size());
    }
}
