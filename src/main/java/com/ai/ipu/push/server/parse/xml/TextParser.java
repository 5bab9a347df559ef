package com.ai.ipu.push.server.parse.xml;

import com.ai.ipu.push.server.message.AbstractMessage;
import com.ai.ipu.push.server.message.TextMessage;
import com.ai.ipu.push.server.parser.MessageParser;

import org.w3c.dom.Document;

/**
 * Builds a TextMessage from a parsed XML document by taking the first element of each expected
 * tag.
 */
public class TextParser implements MessageParser {

    @Override
    public AbstractMessage parse(Document doc) throws Exception {
        TextMessage textMessage = new TextMessage();
        // Text content includes the text of any child elements, so markup nested inside content is
        // flattened into one string.
        textMessage.setContent(doc.getElementsByTagName("content").item(0).getTextContent());
        textMessage.setReceiver(doc.getElementsByTagName("receiver").item(0).getTextContent());
        textMessage.setSender(doc.getElementsByTagName("sender").item(0).getTextContent());
        textMessage.setTitle(doc.getElementsByTagName("title").item(0).getTextContent());
        textMessage.setFormat(doc.getElementsByTagName("format").item(0).getTextContent());
        return textMessage;
    }
}
