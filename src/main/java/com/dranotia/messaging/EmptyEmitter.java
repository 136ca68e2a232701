/*
 * No-op EventEmitter: emitEvent discards every event, collectQueuedMessages returns an immutable
 * empty list, and close releases nothing.
 */
package com.dranotia.messaging;

import java.util.Collections;
import java.util.List;

public class EmptyEmitter implements EventEmitter {
    @Override
    public void emitEvent(String eventBody, String eventName, boolean printDate) {
    }

    @Override
    public List<ContainerEvent> collectQueuedMessages() {
        return Collections.emptyList();
    }

    @Override
    public void close() throws Exception {

    }
}
