/*
 * Carries one named event with its body and a creation timestamp, all held as strings in a private
 * inner EventDetails object. The outer getters and setters read and write that inner object
 * directly. Jackson uses the annotated constructor when reading JSON. getBytes turns the inner
 * object back into JSON bytes.
 */
package com.dranotia.messaging;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class ContainerEvent {
    /**
     * Single holder of all three values; it, not the outer object, is what getBytes serializes.
     */
    private final EventDetails eventDetails;

    /**
     * The annotations bind the JSON keys eventName, eventBody and creationDate to these
     * parameters; creationDate is kept as given, without parsing.
     */
    public ContainerEvent(@JsonProperty("eventName") String eventName, @JsonProperty("eventBody") String eventBody,
                          @JsonProperty("creationDate") String creationDate) {
        this.eventDetails = new EventDetails(eventName, eventBody, creationDate);
    }

    public ContainerEvent(String eventName, String eventBody) {
        // Stamps the current time as an ISO-8601 UTC string ending in Z, the format
        // Instant.toString produces.
        this.eventDetails = new EventDetails(eventName, eventBody, Instant.now().toString());
    }

    public String getEventName() {
        return eventDetails.eventName;
    }

    public void setEventName(String eventName) {
        this.eventDetails.eventName = eventName;
    }

    public String getEventBody() {
        return eventDetails.eventBody;
    }

    public void setEventBody(String eventBody) {
        this.eventDetails.eventBody = eventBody;
    }

    /**
     * The outer class has no setter for the creation date, so it keeps the constructor's value.
     */
    public String getCreatedAt() {
        return eventDetails.creationDate;
    }

    /**
     * Only the inner details are serialized, giving the keys eventName, eventBody and
     * creationDate. The string is encoded as UTF-8.
     */
    public byte[] getBytes() throws JsonProcessingException {
        // A new mapper is built on every call, so no mapper state is shared between events.
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(eventDetails);

        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Non-static, so each instance belongs to its ContainerEvent; its public getters supply the
     * three JSON keys.
     */
    private class EventDetails {
        private String eventName;
        private String eventBody;
        private String creationDate;

        private EventDetails(String eventName, String eventBody, String creationDate) {
            this.eventName = eventName;
            this.eventBody = eventBody;
            this.creationDate = creationDate;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public void setEventBody(String eventBody) {
            this.eventBody = eventBody;
        }

        public String getEventName() {
            return eventName;
        }

        public String getEventBody() {
            return eventBody;
        }

        public String getCreationDate() {
            return creationDate;
        }
    }
}
