/*
 * Removes a connected client's channel from a topic through MqttEntityManager.unregisterTopic, the
 * reverse of subscribing. The outcome is reported as text under X_RESULT_INFO.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.PushConstant;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class UnsubscribeTopicAction implements IPushAction {

    @Override
    public IData doAction(IData params) {

        String clientId = params.getString("clientId");
        String topic = params.getString("topic");

        // A null topic is reported through IpuUtility.error before any lookup.
        if (topic == null) {
            IpuUtility.error("参数异常：取消订阅主题为空!");
        }

        IData result = new DataMap();
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        // An unknown client only yields a no-connection message in the result, and no topic is
        // changed.
        if (channelEntity == null) {
            result.put(PushConstant.X_RESULT_INFO, clientId + "客户端无连接状态");
        }
        else {
            MqttEntityManager.unregisterTopic(channelEntity.getChannel(), topic);
            result.put(PushConstant.X_RESULT_INFO, clientId + "取消订阅主题成功:" + topic);
        }
        return result;
    }
}
