/*
 * Wraps one Netty channel as a push session, identified by the long text of the channel id.
 * Heartbeat and account are stored both in fields and as channel attributes, so code holding only
 * the channel can read them. The generic attribute methods read and write other channel attributes
 * by name. Host, bind time and device details live only in fields. equals treats two sessions as
 * equal only when the other one is on this machine's address and both share id and host.
 */
package com.ai.ipu.push.server.session;

import com.ai.ipu.push.server.util.PushConstant.PushSession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <p>
 * 会话链接
 * </p>
 *
 */
public class Session {
    /**
     * Attribute keys are pooled by name, so getAttribute(PushSession.KEY_ACCOUNT) returns the same
     * value that setAccount stored.
     */
    public static final AttributeKey<String> ACCOUNT_ATTR = AttributeKey.valueOf(PushSession.KEY_ACCOUNT);
    public static final AttributeKey<Long> HEARTBEAT_ATTR = AttributeKey.valueOf(PushSession.KEY_HEARTBEAT);
    public static final AttributeKey<Long> BIND_TIME_ATTR = AttributeKey.valueOf(PushSession.KEY_BIND_TIME);

    private Channel channel;
    private String sessionId;
    private Long heartbeat;
    private String host; // 链接的服务器
    private String account; // 链接的账号
    private Long bindTime; // 绑定时间

    private String deviceId;
    private String deviceType;
    private String deviceModel;

    public Session(ChannelHandlerContext context) {
        channel = context.channel();
        // The long text form of the channel id is used because it is unique across channels,
        // unlike the short form.
        sessionId = channel.id().asLongText();
    }

    public Channel getChannel() {
        return channel;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the field, not the channel attribute, so a value set directly on the channel is not
     * reflected here.
     */
    public Long getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(Long heartbeat) {
        if (null != channel) {
            Attribute<Long> attribute = channel.attr(Session.HEARTBEAT_ATTR);
            attribute.set(heartbeat);
        }
        this.heartbeat = heartbeat;
    }

    public Object getAttribute(String key) {
        if (null != channel) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            return attribute.get();
        }
        return null;
    }

    public void setAttribute(String key, Object value) {
        if (null != channel) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            attribute.set(value);
        }
    }

    public void removeAttribute(String key) {
        if (null != channel) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            // Removal stores null, so contains then returns false and getAttribute returns null.
            attribute.set(null);
        }
    }

    public boolean contains(String key) {
        if (null != channel) {
            AttributeKey<Object> attrKey = AttributeKey.valueOf(key);
            Attribute<Object> attribute = channel.attr(attrKey);
            return attribute.get() != null;
        }
        return false;
    }

    public boolean isLocalHost() {

        try {
            String ip = InetAddress.getLocalHost().getHostAddress();
            return ip.equals(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Session) {
            Session other = (Session) o;
            // When the other session's host is not this machine, the sessions are unequal whatever
            // their ids. Passing this check also means the other's host is not null in the
            // comparison below.
            if (!other.isLocalHost()) {
                return false;
            }
            if (sessionId.equals(other.getSessionId()) && other.getHost().equals(host)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {

        if (null != channel) {
            Attribute<String> attribute = channel.attr(Session.ACCOUNT_ATTR);
            attribute.set(account);
        }
        this.account = account;
    }

    public Long getBindTime() {
        return bindTime;
    }

    public void setBindTime(Long bindTime) {
        this.bindTime = bindTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

}
