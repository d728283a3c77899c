/*
 * Tests how DataCollectController batches events to a collector and keeps them in the
 * "data_collect_file_key" preferences when a send fails. Unsent events wait under
 * data_collect_key, events raised during a send are parked under temp_data_collect_key, and both
 * join the next batch. Each collector() call makes a new activity and controller, but they share
 * that preferences file, so a queue left by one controller is sent by the next.
 */
package com.brivibex.library.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.brivibex.library.GameTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.StandInServer;

public class DataCollectTest extends GameTest {
    private Activity activity;

    private DataCollectController collector(String url, String appId, String deviceId) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new DataCollectController(activity, url, url, appId, deviceId, "1");
    }

    private SharedPreferences queue() {
        return activity.getSharedPreferences("data_collect_file_key", Context.MODE_PRIVATE);
    }

    @Test
    public void anEventKeptWhileTheCollectorIsDownArrivesInTheNextBatchAndIsThenCleared() throws Exception {
        // Port 1 on loopback answers nothing, so event a is kept.
        collector("http://127.0.0.1:1/collect", "app", "device").SendEvent("a");
        await(() -> queue().getString("data_collect_key", "").contains("\"eventId\":\"a\""));
        // A new controller with a reachable server sends the kept a first and then b, whose label
        // carries the JSON text escaped as a string.
        collector(server.url() + "collect", "app", "device").SendEvent("b", "{\"k\":1}");
        await(() -> server.events.size() == 2);
        assertTrue(server.events.get(0).contains("\"eventId\":\"a\""));
        assertTrue(server.events.get(1).contains("\"eventId\":\"b\"") && server.events.get(1).contains("\"label\":\"{\\\"k\\\":1}\""));
        await(() -> !queue().contains("data_collect_key"));
    }

    @Test
    public void theBatchIsKeptOnAFailedOrNonOneReply() throws Exception {
        collector(server.url() + "missing", "app", "device").SendEvent("a");
        await(() -> queue().getString("data_collect_key", "").contains("\"eventId\":\"a\""));
        File folder = Files.createTempDirectory("collector").toFile();
        // An empty file gives an empty reply, which is not 1, so the batch counts as failed.
        new File(folder, "zero").createNewFile();
        try (StandInServer zero = new StandInServer(folder)) {
            collector(zero.url() + "zero", "app", "device").SendEvent("b");
            await(() -> queue().getString("data_collect_key", "").contains("\"eventId\":\"b\""));
        }
        // Event a survives the second failed batch too, so a failure keeps the whole batch, old
        // events included.
        assertTrue(queue().getString("data_collect_key", "").contains("\"eventId\":\"a\""));
    }

    @Test
    public void eventsParkedDuringASendJoinTheNextBatch() throws Exception {
        DataCollectController collector = collector(server.url() + "collect", "app", "device");
        Field sending = DataCollectController.class.getDeclaredField("isSending");
        sending.setAccessible(true);
        // Marks a send as under way, so a is parked instead of sent.
        sending.set(collector, true);
        collector.SendEvent("a");
        await(() -> queue().getString("temp_data_collect_key", "").contains("\"eventId\":\"a\""));
        assertEquals(0, server.events.size());
        sending.set(collector, false);
        collector.SendEvent("b");
        await(() -> server.events.size() == 2);
        assertTrue(server.events.get(0).contains("\"eventId\":\"a\""));
        assertTrue(!queue().contains("temp_data_collect_key"));
    }

    @Test
    public void nothingIsSentOrKeptWithoutAnAppIdOrADeviceId() throws Exception {
        collector(server.url() + "collect", "", "device").SendEvent("a");
        collector(server.url() + "collect", "app", null).SendEvent("b");
        // A fixed pause, since nothing should arrive that could be awaited.
        Thread.sleep(300);
        assertEquals(0, server.events.size());
        assertEquals(0, queue().getAll().size());
    }
}
