/*
 * Sends events to one SQS queue as JSON ContainerEvents and reads them back. The constructor
 * resolves or creates the queue once and keeps its URL and message group. emitEvent and
 * collectQueuedMessages both use that URL with the one shared client, and close releases the
 * client; the tests expect a collect after close to throw.
 */
package com.dranotia.messaging.sqs;

import com.dranotia.messaging.ContainerEvent;
import com.dranotia.messaging.EventEmitter;
import com.fasterxml.jackson.databind.ObjectMapper;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Emits to and collects from one SQS queue. Endpoint, region and credentials come from the SDK's
 * own environment settings.
 */
public class SqsEmitter implements EventEmitter {

    private final SqsClient client = SqsClient.create();
    private final ObjectMapper mapper = new ObjectMapper();
    private final String queueUrl;
    private final String messageGroupId;

    private final String CUSTOMER_ID = "CUSTOMERID";

    public SqsEmitter(String subject, boolean isFifo) {
        // The queue name is CUSTOMERID followed by the subject, with "customer" as the prefix when
        // the variable is unset or blank. For example, with it unset, subject "orders" and isFifo
        // true give "customerorders.fifo".
        String customerId = System.getenv(CUSTOMER_ID);
        if (customerId == null || customerId.isBlank()) {
            customerId = "customer";
        }
        // A ".fifo" name makes a FIFO queue, which needs one message group to keep every event in order.
        String queueName = customerId + subject + (isFifo ? ".fifo" : "");
        // Content-based deduplication lets emitEvent send to a FIFO queue without giving a
        // deduplication id.
        Map<QueueAttributeName, String> attributes = isFifo ? Map.of(QueueAttributeName.FIFO_QUEUE, "true",
                QueueAttributeName.CONTENT_BASED_DEDUPLICATION, "true") : Map.of();
        // Null leaves the group unset on sends to a standard queue.
        messageGroupId = isFifo ? queueName : null;
        // createQueue also returns the URL of a queue that already exists.
        queueUrl = client.createQueue(request -> request.queueName(queueName).attributes(attributes)).queueUrl();
    }

    @Override
    public void emitEvent(String eventBody, String eventName, boolean printDate) {
        // Empty and whitespace-only bodies are dropped before anything is built or sent; the tests
        // count on this.
        if (eventBody.isBlank()) {
            return;
        }
        if (printDate) {
            // Date's toString, then two spaces, goes in front of the body; the tests match this
            // exact shape.
            eventBody = new Date() + "  " + eventBody;
        }
        try {
            // The SQS body must be a string, so the event's JSON bytes are decoded as UTF-8.
            String message = new String(new ContainerEvent(eventName, eventBody).getBytes(), StandardCharsets.UTF_8);
            client.sendMessage(request -> request.queueUrl(queueUrl).messageBody(message).messageGroupId(messageGroupId));
        } catch (Exception e) {
            System.out.println("Exception occurred sending: " + e.getMessage());
        }
    }

    @Override
    public List<ContainerEvent> collectQueuedMessages() {
        List<ContainerEvent> events = new LinkedList<>();
        // At most 10 per call; each is deleted once received so the next call does not return it.
        for (Message message : client.receiveMessage(request -> request.queueUrl(queueUrl).maxNumberOfMessages(10)).messages()) {
            try {
                events.add(mapper.readValue(message.body(), ContainerEvent.class));
            } catch (IOException e) {
                System.out.println("Error processing queued event -- " + e.getMessage());
            }
            // The delete also runs when parsing failed, so an unreadable message is thrown away
            // rather than returned again on the next call.
            client.deleteMessage(request -> request.queueUrl(queueUrl).receiptHandle(message.receiptHandle()));
        }
        return events;
    }

    @Override
    public void close() throws Exception {
        client.close();
    }
}
