/*
 * Sends the msg parameter as an MQTT publish to the one client named by clientId, using the client
 * id itself as the topic name. It reports in the msg field of the result whether the client was
 * found.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class PushToClientAction implements IPushAction {

	@Override
	public IData doAction(IData params) {
		String content = params.getString("msg");
		String clientId = params.getString("clientId");

		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);

		if (channelEntity != null) {
			Channel channel = channelEntity.getChannel();

			int messageId = IpUtil.getRemotePort(channel);
			MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(clientId, messageId, content);
			// A found client whose channel is closed still gets the success message, because the
			// open check only guards the write.
			if (channel.isOpen()) {
				channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}

			IData result = new DataMap();
			result.put("msg", "推送消息给指定人的任务成功");
			return result;
		} else {
			IData result = new DataMap();
			result.put("msg", "推送消息给指定人的任务失败：[" + clientId + "]客户端不存在");
			return result;
		}
	}
}
