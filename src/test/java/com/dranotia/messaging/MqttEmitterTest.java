/*
 * Tests the MQTT emitter against a local broker: it receives its own events and returns them ten
 * per collect in emission order, and close stops it reconnecting.
 */
package com.dranotia.messaging;

import com.dranotia.messaging.mqtt.MqttEmitter;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the MQTT broker on localhost (MQTT_HOSTNAME=localhost, DEPLOYMENT_TARGET unset).
 */
class MqttEmitterTest {

    /**
     * Reads a private MqttEmitter field by reflection, so renaming client or messageQueue breaks
     * these tests.
     */
    private static Object field(EventEmitter emitter, String name) throws Exception {
        var field = MqttEmitter.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(emitter);
    }

    private static void await(EventEmitter emitter, MqttClientState state) throws Exception {
        Mqtt5Client client = (Mqtt5Client) field(emitter, "client");
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts the state either way.
        for (int i = 0; i < 100 && client.getState() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, client.getState());
    }

    @Test
    void emitsAndCollectsItsOwnEventsTenAtATimeOldestFirst() throws Exception {
        try (EventEmitter emitter = EventEmitter.getEventEmitter("alarms", false)) {
            assertInstanceOf(MqttEmitter.class, emitter);
            await(emitter, MqttClientState.CONNECTED);
            // This blank event must be dropped, since the later counts allow for exactly eleven
            // events.
            emitter.emitEvent(" ", "blank", false);
            for (int i = 0; i < 10; i++) {
                emitter.emitEvent("body" + i, "name" + i, false);
            }
            emitter.emitEvent("late", "dated", true);
            List<?> queue = (List<?>) field(emitter, "messageQueue");
            // Waits up to about ten seconds for all eleven published events to arrive back in the
            // emitter's own queue.
            for (int i = 0; i < 100 && queue.size() < 11; i++) {
                Thread.sleep(100);
            }

            List<ContainerEvent> first = emitter.collectQueuedMessages();
            assertEquals(10, first.size());
            for (int i = 0; i < 10; i++) {
                assertEquals("name" + i, first.get(i).getEventName());
                assertEquals("body" + i, first.get(i).getEventBody());
            }
            List<ContainerEvent> rest = emitter.collectQueuedMessages();
            assertEquals(1, rest.size());
            assertEquals("dated", rest.get(0).getEventName());
            // Matches Date's toString: three-letter day and month, two-digit day, time, zone and
            // four-digit year, then two spaces and the body.
            assertTrue(rest.get(0).getEventBody().matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4}  late"));
            assertTrue(emitter.collectQueuedMessages().isEmpty());
        }
    }

    @Test
    void closeDisconnectsForGood() throws Exception {
        EventEmitter emitter = EventEmitter.getMqttEventEmitter("alarms", false);
        await(emitter, MqttClientState.CONNECTED);
        emitter.close();
        // The reconnect that follows other disconnects comes after two seconds.
        Thread.sleep(3000);
        await(emitter, MqttClientState.DISCONNECTED);
    }
}
