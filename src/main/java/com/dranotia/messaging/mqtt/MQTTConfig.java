/*
 * Registers a prototype-scoped Spring bean, so each lookup builds a new MqttEmitter from the
 * supplied topic suffix and boolean flag.
 */
package com.dranotia.messaging.mqtt;

import com.dranotia.messaging.EventEmitter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MQTTConfig {

    @Bean(name = "mqttEmitter")
    @Scope("prototype")
    public EventEmitter mqttEmitter(String mqttTopic, boolean deleteQueue) {
        return new MqttEmitter(mqttTopic, deleteQueue);
    }

}
