/*
 * Checks that a ContainerEvent's bytes are JSON with the keys eventName, eventBody and
 * creationDate, and that Jackson rebuilds the same event from them.
 */
package com.dranotia.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ContainerEventTest {

    @Test
    void jsonKeysReadBackThroughTheAnnotatedConstructor() throws Exception {
        ContainerEvent event = new ContainerEvent("name", "body");
        // The body is edited before serialising to show that getBytes writes the current body, not
        // the one given to the constructor.
        event.setEventBody("edited");
        ObjectMapper mapper = new ObjectMapper();

        JsonNode json = mapper.readTree(event.getBytes());
        assertEquals("name", json.get("eventName").asText());
        assertEquals("edited", json.get("eventBody").asText());
        // The creation date is written as text equal to getCreatedAt.
        assertEquals(event.getCreatedAt(), json.get("creationDate").asText());

        ContainerEvent back = mapper.readValue(event.getBytes(), ContainerEvent.class);
        assertEquals("name", back.getEventName());
        assertEquals("edited", back.getEventBody());
        assertEquals(event.getCreatedAt(), back.getCreatedAt());
    }
}
