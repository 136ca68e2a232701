/*
 * Tests SqsEmitter against an embedded ElasticMQ: events are sent once and collected once, FIFO
 * order is kept, and an unreachable service yields an EmptyEmitter.
 */
package com.dranotia.messaging;

import com.dranotia.messaging.sqs.SqsEmitter;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs with DEPLOYMENT_TARGET=Cloud against an embedded ElasticMQ at AWS_ENDPOINT_URL_SQS.
 */
class SqsEmitterTest {
    private static SQSRestServer server;

    @BeforeAll
    static void startQueueService() {
        // The port and interface must agree with AWS_ENDPOINT_URL_SQS, or the emitter reaches no
        // queue.
        server = SQSRestServerBuilder.withPort(9324).withInterface("localhost").start();
        server.waitUntilStarted();
    }

    @AfterAll
    static void stopQueueService() {
        server.stopAndWait();
    }

    @Test
    void cloudTargetSendsAndCollectsEachEventOnce() throws Exception {
        // A standard queue, so delivery order is not guaranteed; the dated event is found by name.
        EventEmitter emitter = EventEmitter.getEventEmitter("orders", false);
        assertInstanceOf(SqsEmitter.class, emitter);
        emitter.emitEvent("", "blank", false);
        emitter.emitEvent("first", "created", false);
        emitter.emitEvent("second", "shipped", true);

        List<ContainerEvent> events = emitter.collectQueuedMessages();
        assertEquals(2, events.size());
        ContainerEvent dated = events.get(0).getEventName().equals("shipped") ? events.get(0) : events.get(1);
        assertTrue(dated.getEventBody().matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4}  second"));
        // A second collect is empty because every message received was deleted.
        assertTrue(emitter.collectQueuedMessages().isEmpty());

        emitter.close();
        // After close the SQS client is released, so the next collect throws.
        assertThrows(RuntimeException.class, emitter::collectQueuedMessages);
    }

    @Test
    void fifoQueueReturnsTenAtATimeOldestFirst() throws Exception {
        // The FIFO flag adds ".fifo" to the queue name, so this queue is kept apart from the
        // standard "orders" queue.
        try (EventEmitter emitter = EventEmitter.getEventEmitter("orders", true)) {
            for (int i = 0; i < 11; i++) {
                emitter.emitEvent("body" + i, "name" + i, false);
            }
            List<ContainerEvent> first = emitter.collectQueuedMessages();
            assertEquals(10, first.size());
            for (int i = 0; i < 10; i++) {
                assertEquals("name" + i, first.get(i).getEventName());
            }
            // The eleventh event comes only on the second collect, because each receive returns at
            // most ten.
            assertEquals("body10", emitter.collectQueuedMessages().get(0).getEventBody());
        }
    }

    @Test
    void unreachableQueueServiceGivesAnEmitterThatDropsEvents() {
        // The system property overrides the environment endpoint; here it points at a port
        // expected to refuse connections.
        System.setProperty("aws.endpointUrlSqs", "http://localhost:9");
        try {
            EventEmitter emitter = EventEmitter.getEventEmitter("orders", false);
            assertInstanceOf(EmptyEmitter.class, emitter);
            emitter.emitEvent("lost", "name", false);
            assertTrue(emitter.collectQueuedMessages().isEmpty());
        } finally {
            // Cleared so that later tests use the ElasticMQ endpoint again.
            System.clearProperty("aws.endpointUrlSqs");
        }
    }
}
