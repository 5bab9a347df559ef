/*
 * Holds a client's registration request (key, account, device id, type and model) and renders it
 * as an XML string. The constructor fixes the type to PushConstant.TYPE_REGISTER, and the parsing
 * side fills the same five fields from element text.
 */
package com.ai.ipu.push.server.message;

import com.ai.ipu.push.server.util.PushConstant;

public class RegisterMessage extends AbstractMessage {

    private static final long serialVersionUID = 4791813780270363722L;
    private String key;
    // 账户ID
    private String account;
    //设备ID
    private String deviceId;
    //设备类型
    private String deviceType;
    //设备型号
    private String deviceModel;

    public RegisterMessage() {
        // type is inherited from AbstractMessage; setting it here lets every instance identify
        // itself as a registration.
        this.type = PushConstant.TYPE_REGISTER;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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

    /**
     * Builds one XML document with a UTF-8 declaration and a message root. The root holds mid,
     * type, timestamp, the five registration fields and handleKey, in that order.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<message>");
        // mid, type and timestamp are appended as they are. The string fields below print as empty
        // elements when null, so an unset account gives an empty account element.
        buffer.append("<mid>").append(this.mid).append("</mid>");
        buffer.append("<type>").append(this.type).append("</type>");
        buffer.append("<timestamp>").append(this.timestamp).append("</timestamp>");
        buffer.append("<key>").append(this.getKey() == null ? "" : this.getKey()).append("</key>");
        buffer.append("<account>").append(this.getAccount() == null ? "" : this.getAccount()).append("</account>");
        buffer.append("<deviceType>").append(this.getDeviceType() == null ? "" : this.getDeviceType()).append("</deviceType>");
        buffer.append("<deviceId>").append(this.getDeviceId() == null ? "" : this.getDeviceId()).append("</deviceId>");
        buffer.append("<deviceModel>").append(this.getDeviceModel() == null ? "" : this.getDeviceModel()).append("</deviceModel>");
        buffer.append("<handleKey>").append(this.getHandleKey() == null ? "" : this.getHandleKey()).append("</handleKey>");
        buffer.append("</message>");
        return buffer.toString();
    }
}
