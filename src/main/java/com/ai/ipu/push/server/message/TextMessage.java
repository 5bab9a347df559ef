/*
 * Holds a text push message, with content, receiver, sender, title and format, on top of the id,
 * type, timestamp and handler key it inherits from AbstractMessage. toString writes all of these
 * fields into one XML string with no line breaks.
 */
package com.ai.ipu.push.server.message;

import com.ai.ipu.push.server.util.PushConstant;

/**
 * Text message sent to an account. The type is fixed to "text" at construction.
 */
public class TextMessage extends AbstractMessage {

    private static final long serialVersionUID = 1L;
    private String content;
    private String receiver;
    private String sender;
    private String title;
    private String format;

    public TextMessage() {
        // The type is set here rather than in a field initializer because the field is declared in
        // AbstractMessage.
        this.type = PushConstant.TYPE_TEXT;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Serializes to a single-line XML message with no line breaks, null fields as empty elements.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The element order is fixed: mid, type, timestamp, handleKey, content, receiver, sender,
        // title, format.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<message>");
        // mid is a random UUID with its dashes removed, so it has 32 hex digits; it is assigned
        // when the object is created.
        buffer.append("<mid>").append(this.mid).append("</mid>");
        buffer.append("<type>").append(this.type).append("</type>");
        // timestamp is the creation time in milliseconds, written as a plain decimal number.
        buffer.append("<timestamp>").append(this.timestamp).append("</timestamp>");
        // Null values become empty elements. For example, a message whose only set field is
        // content "hi" writes <handleKey></handleKey>, then <content>hi</content>, then empty
        // receiver, sender, title and format elements.
        buffer.append("<handleKey>").append(this.getHandleKey() == null ? "" : this.getHandleKey()).append("</handleKey>");
        buffer.append("<content>").append(this.getContent() == null ? "" : this.getContent()).append("</content>");
        buffer.append("<receiver>").append(this.getReceiver() == null ? "" : this.getReceiver()).append("</receiver>");
        buffer.append("<sender>").append(this.getSender() == null ? "" : this.getSender()).append("</sender>");
        buffer.append("<title>").append(this.getTitle() == null ? "" : this.getTitle()).append("</title>");
        buffer.append("<format>").append(this.getFormat() == null ? "" : this.getFormat()).append("</format>");
        buffer.append("</message>");
        return buffer.toString();
    }
}
