/*
 * Builds a RegisterMessage from a parsed XML document by reading the text of the key, account,
 * deviceId, deviceType and deviceModel elements through MessageParser.textOf. The type comes from
 * the message's constructor rather than from the document.
 */
package com.ai.ipu.push.server.parse.xml;

import com.ai.ipu.push.server.message.AbstractMessage;
import com.ai.ipu.push.server.message.RegisterMessage;
import com.ai.ipu.push.server.parser.MessageParser;

import org.w3c.dom.Document;

public class RegisterParser implements MessageParser {

    @Override
    public AbstractMessage parse(Document doc) throws Exception {
        RegisterMessage registerMessage = new RegisterMessage();
        registerMessage.setKey(MessageParser.textOf(doc, "key"));
        registerMessage.setAccount(MessageParser.textOf(doc, "account"));
        registerMessage.setDeviceId(MessageParser.textOf(doc, "deviceId"));
        registerMessage.setDeviceType(MessageParser.textOf(doc, "deviceType"));
        registerMessage.setDeviceModel(MessageParser.textOf(doc, "deviceModel"));
        return registerMessage;
    }
}
