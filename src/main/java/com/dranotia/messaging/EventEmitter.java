/*
 * Declares an AutoCloseable emitter of named events and picks its implementation. getEventEmitter
 * looks up the bean named sqsEmitter when DEPLOYMENT_TARGET is cloud, and mqttEmitter otherwise.
 * Subject and isFifo are passed to the lookup as arguments. If the lookup throws, it returns an
 * EmptyEmitter.
 */
package com.dranotia.messaging;

import com.controlj.green.modulesupport.context.ApplicationContextFactory;

import java.util.List;

public interface EventEmitter extends AutoCloseable {
    static final String DEPLOYMENT_TARGET = "DEPLOYMENT_TARGET";

    static EventEmitter getEventEmitter(String subject, boolean isFifo) {
        try {
            // The match ignores case, so CLOUD also selects SQS; an unset variable or any other
            // value selects MQTT.
            if (System.getenv(DEPLOYMENT_TARGET) != null && System.getenv(DEPLOYMENT_TARGET).equalsIgnoreCase("cloud")) {
                return getSQSEventEmitter(subject, isFifo);
            } else {
                return getMqttEventEmitter(subject, isFifo);
            }
        } catch (Exception ex) {
            // The failure is only printed, so callers always get a usable emitter and never an
            // exception.
            System.out.println("Could not create event emitter. An empty emitter will be used " + ex.getMessage());
            return getEmptyEmitter();
        }
    }

    static EventEmitter getSQSEventEmitter(String subject, boolean isFifo) {
        return ApplicationContextFactory.getBean(EventEmitter.class, "sqsEmitter", new Object[]{subject, isFifo});
    }

    static EventEmitter getMqttEventEmitter(String subject, boolean isFifo) {
        return ApplicationContextFactory.getBean(EventEmitter.class, "mqttEmitter", new Object[]{subject, isFifo});
    }

    static EventEmitter getEmptyEmitter() {
        return new EmptyEmitter();
    }

    /**
     * The body comes before the name here, the reverse of ContainerEvent's constructor order.
     */
    void emitEvent(String eventBody, String eventName, boolean printDate);

    List<ContainerEvent> collectQueuedMessages();
}
