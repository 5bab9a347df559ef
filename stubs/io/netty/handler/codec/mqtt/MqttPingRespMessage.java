package io.netty.handler.codec.mqtt;

/**
 * Stand-in for a PINGRESP message class that the code expects in Netty's MQTT codec and that
 * Netty does not have: a PINGRESP is a fixed header alone, which MqttEncoder writes as it is.
 */
public final class MqttPingRespMessage extends MqttMessage {

    public MqttPingRespMessage(MqttFixedHeader mqttFixedHeader) {
        super(mqttFixedHeader);
    }
}
