/*
 * Returns the topics one connected client is subscribed to as a single comma-separated string
 * under "topics". The topics are read from the set kept on the client's channel entity.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.util.internal.ConcurrentSet;

public class QueryClientTopicsAction implements IPushAction {

    @Override
    public IData doAction(IData params) {

        String clientId = params.getString("clientId");

        // A missing clientId and an unconnected client are both reported through IpuUtility.error.
        if (clientId == null) {
            IpuUtility.error("参数异常：客户端ID为空!");
        }

        IData result = new DataMap();
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        if (channelEntity == null) {
            IpuUtility.error(clientId + "客户端无连接状态");
        }
        ConcurrentSet<TopicEntity> topicEntities = channelEntity.getTopics();
        StringBuilder buff = new StringBuilder();
        for (TopicEntity topicEntity : topicEntities) {
            buff.append(topicEntity.getTopic()).append(",");
        }
        // Drops the trailing comma: topics a and b give "a,b," and then "a,b"; with no topics the
        // string stays empty.
        if (buff.length() > 0) {
            buff.setLength(buff.length() - 1);
        }

        result.put("topics", buff.toString());
        return result;
    }
}
