/*
 * Handles a CONNECT packet in these steps: check the protocol level, fill in a client id,
 * authenticate, reject a client id that already has a channel, register the channel, register a
 * route to this server in cluster mode, and report the connection over UDP. Each refusal writes
 * its own CONNACK and closes the channel, then returns null so the handler writes nothing more.
 * Only the accepted CONNACK is returned, for MqttChannelHandler to write and flush. Client id,
 * user name, keep-alive and clean-session flag are stored as channel attributes that later
 * messages depend on.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant.Config;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

public class ConnectProcesser implements IMqttProcesser {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

    /**
     * The accepted CONNACK without a session is created on first use and returned for every later
     * reply of that kind.
     */
    private static MqttConnAckMessage cachedConnAck = null;

    @Override
    public MqttMessage process(MqttMessage message, Channel channel) {
        MqttConnectMessage msg = (MqttConnectMessage) message;
        MqttConnectPayload payload = msg.payload();
        String clientId = payload.clientIdentifier();
        // Only protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1) are accepted. For example, level 5
        // is refused with UNACCEPTABLE_PROTOCOL_VERSION.
        if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel() && msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
            channel.writeAndFlush(buildConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION));
            channel.close();
            return null;
        }
        if (clientId == null || clientId.length() == 0) {
            // An empty id is allowed only with a clean session, because a generated id could not
            // be used to resume a session later.
            if (!msg.variableHeader().isCleanSession()) {
                channel.writeAndFlush(buildConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED));
                channel.close();
                return null;
            }
            // A random UUID with its dashes removed: 36 characters minus 4 dashes gives 32 hex
            // characters.
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        String host = IpUtil.getRemoteHost(channel);
        try {
            // Authentication runs only when isHostLimit returns false for the remote host; a true
            // result skips it. An exception here closes the channel without sending any CONNACK.
            if (!NettyHttpUtil.isHostLimit(host)) {
                // authenticate has written the refusal CONNACK
                if (!authenticate(channel, msg, clientId)) {
                    channel.close();
                    return null;
                }
            }
        } catch (Exception e1) {
            log.error(MqttServer.getMqttPort()+" 客户端IP限制异常", e1);
            channel.close();
            return null;
        }
        // 该客户端已有连接时关闭新连接
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        // For a duplicate client id, the new channel is closed without a CONNACK and the existing
        // connection is left alone.
        if (channelEntity != null) {

            channel.close();
            return null;
        }
        // Built before this connection registers, so "already stored" means a session kept before it
        MqttConnAckMessage connAckMessage = buildSessionConnAck(clientId, msg);
        // The id is saved before routing, so a channel closed by a cluster refusal still carries
        // it when channelInactive runs releaseClient.
        NettyAttrUtil.saveClientId(channel, clientId);
        MqttEntityManager.registerClienId(clientId, channel);

        // 集群模式下注册路由，失败则拒绝连接
        String localHost = IpUtil.getLocalHost(channel);
        try {
            // In cluster mode, a false result or an exception from route registration refuses the
            // connection with SERVER_UNAVAILABLE.
            if (PushConfig.isCluster() && !ServerRouteManager.registerRouteServer(clientId, new RouteEntity(clientId, localHost, MqttServer.getHttpPort()))) {
                channel.writeAndFlush(buildConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE));
                channel.close();
                return null;
            }
        } catch (Exception e) {
            log.error("判断是否集群模式异常", e);
            channel.writeAndFlush(buildConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE));
            channel.close();
            return null;
        }

        int keepAlive = msg.variableHeader().keepAliveTimeSeconds();
        NettyAttrUtil.saveKeepAlive(channel, keepAlive);
        NettyAttrUtil.saveCleanSession(channel, msg.variableHeader().isCleanSession());
        NettyAttrUtil.saveClientId(channel, clientId);
        ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        // Logs when the connection count is a multiple of 1000 (for example 1000 or 2000), or
        // whenever logging is enabled.
        if (null != channelEntityMap && ((channelEntityMap.size() % 1000 == 0) || PushConfig.getEnableLog())) {
            log.info("###11###" + localHost + ":" + IpUtil.getLocalPort(channel) + "###" + channelEntityMap.size() + "###" + System.currentTimeMillis());
        }

        // 通过UDP上报建立连接日志
        try {
            // Builds the same '##'-separated UDP line as the handler's disconnect report, sent
            // only when both host and port are configured. Failures, including a non-numeric port,
            // are printed and the connection still goes ahead.
            String udpHost = PushConfig.getValue(Config.UDP_LOG_HOST);
            String udpPort = PushConfig.getValue(Config.UDP_LOG_PORT);
            if (udpHost != null && udpPort != null) {
                StringBuilder udpLog = new StringBuilder();
                udpLog.append("event:").append("建立连接").append("##");
                udpLog.append("clientId:").append(clientId).append("##");
                udpLog.append("localHost:").append(localHost).append("##");
                udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
                udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
                udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
                udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
                UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning the accepted CONNACK lets MqttChannelHandler write it with CLOSE_ON_FAILURE.
        if (connAckMessage.variableHeader().connectReturnCode() != MqttConnectReturnCode.CONNECTION_ACCEPTED) {
            channel.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
            return null;
        } else {
            return connAckMessage;
        }
    }

    /**
     * Only the accepted, no-session case uses the cached message; every other return code or
     * session flag gets a new CONNACK.
     */
    private MqttConnAckMessage buildConnAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED && !sessionPresent) {
            if (cachedConnAck == null) {
                cachedConnAck = NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
            }
            return cachedConnAck;
        } else {
            return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
        }
    }

    private MqttConnAckMessage buildConnAck(MqttConnectReturnCode returnCode) {
        return buildConnAck(returnCode, false);
    }

    /**
     * A user name is required. Without one, or when the authenticator rejects the id, user name
     * and password, this writes BAD_USER_NAME_OR_PASSWORD and returns false so the caller closes
     * the channel. The password stays null when the password flag is not set. On success, the user
     * name is stored on the channel.
     */
    private boolean authenticate(Channel channel, MqttConnectMessage msg, String clientId) {
        // 判断是否进行了身份校验
        if (msg.variableHeader().hasUserName()) {
            IAuthenticator authenticator = AuthManager.getAuthenticator();
            String password = null;
            if (msg.variableHeader().hasPassword()) {
                password = msg.payload().password();
            }
            if (!authenticator.checkValid(clientId, msg.payload().userName(), password)) {
                channel.writeAndFlush(buildConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD));
                return false;
            }
            NettyAttrUtil.saveUserName(channel, msg.payload().userName());
        } else {
            channel.writeAndFlush(buildConnAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD));
            return false;
        }
        return true;
    }

    /**
     * Sets session-present only when the client asks for a persistent session (clean session
     * false) and an entity already exists for the id. When one exists, that entity's channel gets
     * its clean-session flag updated to this request's value.
     */
    private MqttConnAckMessage buildSessionConnAck(String clientId, MqttConnectMessage msg) {
        MqttConnAckMessage okResp;
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        boolean isSessionAlreadyStored = channelEntity != null;
        if (!msg.variableHeader().isCleanSession() && isSessionAlreadyStored) {
            okResp = buildConnAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, true);
        } else {
            okResp = buildConnAck(MqttConnectReturnCode.CONNECTION_ACCEPTED);
        }

        if (isSessionAlreadyStored) {
            // 说明已经存在了
            NettyAttrUtil.saveCleanSession(channelEntity.getChannel(), msg.variableHeader().isCleanSession());
        }
        return okResp;
    }
}
