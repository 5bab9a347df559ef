/*
 * Disconnects one MQTT client named by the client_id parameter. It looks up the client's channel
 * entity and hands its channel to the processer registered for DISCONNECT. In cluster mode it then
 * drops the client's route so other servers stop routing to it.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

public class DisconnectAction implements IPushAction {
    final transient ILogger log = IpuLoggerFactory.createLogger(getClass());

    @Override
    public IData doAction(IData params) {
        // The key read here is "client_id", while the other client actions in this package read
        // "clientId".
        String clientId = params.getString("client_id");
        // 处理断开
        IMqttProcesser processer = MqttProcesserManager.getProcesser(MqttMessageType.DISCONNECT);
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        if (channelEntity == null) {
            IpuUtility.error(clientId + "客户端无连接状态");
        }
        Channel channel = channelEntity.getChannel();
        // The processer gets a null message and only the channel, so the disconnect work for that
        // channel is left entirely to it.
        processer.process(null, channel);

        // A failure while checking cluster mode or unregistering the route is only logged, so the
        // caller still gets the success message.
        try {
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        }
        catch (Exception e) {
            log.error("判断是否集群模式异常", e);
        }
        IData result = new DataMap();
        result.put("msg", "断开任务成功[" + clientId + "]");
        return result;
    }
}
