/*
 * Emits each command-line argument as a dated event named example on the subject example, then
 * prints every event the emitter collects.
 */
package com.dranotia.messaging;

/**
 * The README's example: emits the events named on the command line, then collects and prints them.
 */
public class EmitterExample {
    public static void main(String[] args) throws Exception {
        try (EventEmitter emitter = EventEmitter.getEventEmitter("example", false)) {
            // MQTT connects in the background and drops events until it is connected.
            Thread.sleep(2000);
            for (String arg : args) {
                emitter.emitEvent(arg, "example", true);
            }
            // The pause gives the emitted events time to arrive before collecting.
            Thread.sleep(1000);
            for (ContainerEvent event : emitter.collectQueuedMessages()) {
                System.out.println(event.getEventName() + ": " + event.getEventBody());
            }
        }
    }
}
