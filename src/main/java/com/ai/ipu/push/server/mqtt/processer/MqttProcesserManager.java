/*
 * Static lookup from MQTT message type to the processor, and the optional end hook, that
 * MqttChannelHandler uses for each message.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MqttProcesserManager {
    /**
     * Fixed at class load with six types; any other type maps to null, and the handler drops it.
     */
    private static final Map<MqttMessageType, IMqttProcesser> processers;
    /**
     * Starts empty and is only filled through registerEndProcesser; a second registration for the
     * same type replaces the first.
     */
    private static final Map<MqttMessageType, IMqttEndProcesser> endProcessers = new HashMap<MqttMessageType, IMqttEndProcesser>(7);

    static {

        Map<MqttMessageType, IMqttProcesser> map = new HashMap<MqttMessageType, IMqttProcesser>(7);
        map.put(MqttMessageType.CONNECT, new ConnectProcesser());
        map.put(MqttMessageType.PUBLISH, new PublishProcesser());
        map.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
        map.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
        map.put(MqttMessageType.PINGREQ, new PingReqProcesser());
        map.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
        processers = Collections.unmodifiableMap(map);
    }

    public static IMqttProcesser getProcesser(MqttMessageType type) {

        return processers.get(type);

    }

    public static IMqttEndProcesser getEndProcesser(MqttMessageType type) {

        return endProcessers.get(type);

    }

    public static void registerEndProcesser(MqttMessageType type, IMqttEndProcesser endProcesser) {

        endProcessers.put(type, endProcesser);

    }

}
