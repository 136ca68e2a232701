/*
 * Registers a prototype Spring bean named sqsEmitter, built from the subject and FIFO flag that
 * the caller supplies as lookup arguments.
 */
package com.dranotia.messaging.sqs;

import com.dranotia.messaging.EventEmitter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class SQSConfig {

    /**
     * Prototype scope gives every lookup a new emitter, with its own client and queue.
     */
    @Bean(name = "sqsEmitter")
    @Scope("prototype")
    public EventEmitter sqsEmitter(String subject, boolean isFifo) {
        return new SqsEmitter(subject, isFifo);
    }

}
