/*
 * Publishes container events as JSON to a customer-prefixed MQTT 5 topic and collects events
 * received on that topic into a local queue. The constructor reads environment settings, builds a
 * client that reconnects on its own, starts an asynchronous connect and subscribes. A subscription
 * callback on the MQTT thread parses incoming payloads into the shared synchronized queue. The
 * caller drains that queue in batches through collectQueuedMessages. close disconnects the client,
 * and the disconnect listener does not reconnect after that.
 */
package com.dranotia.messaging.mqtt;

import com.dranotia.messaging.ContainerEvent;
import com.dranotia.messaging.EventEmitter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MqttEmitter implements EventEmitter {

    private Mqtt5Client client;
    /**
     * Holds the customer id with the constructor's topic appended, and is used both to publish
     * and, with "/#", to subscribe.
     */
    private String mqttTopic;
    private String customerId;
    private String mqttHostName;

    //creating here so we won't have to keep creating objects during polling
    private final Date utilDate = new Date();
    // The MQTT callback thread adds while the caller's thread collects.
    private final List<ContainerEvent> messageQueue = Collections.synchronizedList(new LinkedList<>());

    /**
     * Names of the environment variables read by getEnvValues.
     */
    private final String CUSTOMER_ID = "CUSTOMERID";
    private final String MQTT_HOSTNAME = "MQTT_HOSTNAME";

    public MqttEmitter(String mqttTopic, boolean makeSingleUse) {
        // Must run before the builder, because it sets the host name and the customer prefix.
        getEnvValues();
        client = MqttClient.builder()
                .identifier(String.valueOf(UUID.randomUUID()))
                .serverHost(mqttHostName)
                .serverPort(MqttClient.DEFAULT_SERVER_PORT)
                .addDisconnectedListener(context -> {
                    // After any disconnect but close's own, reconnect is retried after two seconds.
                    context.getReconnector()
                            .reconnect(context.getSource() != MqttDisconnectSource.USER)
                            .delay(2, TimeUnit.SECONDS);
                })
                .useMqttVersion5()
                .build();

        // The connect is not awaited, so early emitEvent calls are dropped until the state becomes
        // CONNECTED. Keep-alive is 5 seconds and session expiry is 10 seconds.
        client.toAsync()
                .connectWith()
                .keepAlive(5)
                .sessionExpiryInterval(10)
                .send();

        // The strings are joined with no separator, so CUSTOMERID unset and topic "/events" give
        // "customer/events", while "events" gives "customerevents".
        this.mqttTopic = customerId + mqttTopic;
        subscribeToTopic(this.mqttTopic);
    }

    /**
     * Uses the defaults "customer" and "messenger" when a variable is unset or blank.
     */
    private void getEnvValues() {
        customerId = "customer";
        if (System.getenv(CUSTOMER_ID) != null && !System.getenv(CUSTOMER_ID).isBlank()) {
            customerId = System.getenv(CUSTOMER_ID);
        }
        mqttHostName = "messenger";
        if (System.getenv(MQTT_HOSTNAME) != null && !System.getenv(MQTT_HOSTNAME).isBlank()) {
            mqttHostName = System.getenv(MQTT_HOSTNAME);
        }
    }

    @Override
    public void emitEvent(String uri, String containerUri, boolean addTimestamp) {
        //if client hasn't been initialized, we should probably check that
        if (uri.isBlank()) {
            return;
        }

        //only publish while connected
        if (client.getState() != MqttClientState.CONNECTED) {
            // Events emitted while the client is disconnected or reconnecting are discarded, not
            // buffered.
            return;
        }

        if (addTimestamp) {

            // Reuses the single Date field to avoid allocating one per call. The prefix is
            // Date.toString() output followed by two spaces.
            utilDate.setTime(System.currentTimeMillis());
            String dateStr = utilDate.toString();

            uri = dateStr + "  " + uri;
        }

        ContainerEvent myEvent = new ContainerEvent(containerUri, uri);
        byte[] myArray = null;
        try {
           myArray = myEvent.getBytes();
        } catch (JsonProcessingException e) {
            System.out.println("Error processing event details");
        }

        //publish event
        try {

            // QoS 1 means the broker may deliver a message more than once. The catch sees only
            // exceptions thrown synchronously, and the returned future is never checked.
            client.toAsync().publishWith()
                    .topic(mqttTopic)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .payload(myArray)
                    .send();

        } catch (Exception e) {
            System.out.println("Exception occurred sending: " + e.getMessage());
        }
    }

    protected void subscribeToTopic(String myTopic) {

        ObjectMapper mapper = new ObjectMapper();
        // In MQTT, "/#" matches the topic itself and every subtopic, so this client also receives
        // its own publishes.
        String subscribeTopic = myTopic + "/#";

        client.toAsync().subscribeWith()
                .topicFilter(subscribeTopic)
                .callback(publish -> {
                    try {

                        // Runs on the client's callback thread. A payload that is not valid
                        // ContainerEvent JSON is logged and dropped.
                        messageQueue.add(mapper.readValue(publish.getPayloadAsBytes(), ContainerEvent.class));

                    } catch (IOException e) {
                        System.out.println("Error processing published event at " + Instant.now().toString() + " -- " + e.getMessage());
                    }

                })
                .send();

        System.out.println("MQTT listening at topic " + subscribeTopic);
    }

    public List<ContainerEvent> collectQueuedMessages() {
        //note that the list we return from here is different from the one being stored
        //we don't want changes to the passed back list to impact the queue
        List<ContainerEvent> tmpList = new LinkedList<>();
        // Removes at most 10 events per call, oldest first. With 13 queued, one call returns 10
        // and leaves 3.
        for (int x = 0; x < 10; x++) {
            if (messageQueue.size() == 0) {
                return tmpList;
            } else {
                tmpList.add(messageQueue.remove(0));
            }
        }
        return tmpList;
    }

    private boolean cleanQueue(List<ContainerEvent> removeMessages) {
        return messageQueue.removeAll(removeMessages);
    }

    @Override
    public void close() throws Exception {

        // A user-initiated disconnect has source USER, which the listener uses to skip
        // reconnecting.
        if (client != null && client.getState() != MqttClientState.DISCONNECTED) {
            client.toBlocking().disconnect();
        }

    }
}
