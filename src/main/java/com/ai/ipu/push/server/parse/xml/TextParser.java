/*
 * Builds a TextMessage from a parsed XML document by taking the text of the content, receiver,
 * sender, title and format elements through MessageParser.textOf, one setter per element. It
 * returns the result as an AbstractMessage.
 */
package com.ai.ipu.push.server.parse.xml;

import com.ai.ipu.push.server.message.AbstractMessage;
import com.ai.ipu.push.server.message.TextMessage;
import com.ai.ipu.push.server.parser.MessageParser;

import org.w3c.dom.Document;

public class TextParser implements MessageParser {

    @Override
    public AbstractMessage parse(Document doc) throws Exception {
        TextMessage textMessage = new TextMessage();
        textMessage.setContent(MessageParser.textOf(doc, "content"));
        textMessage.setReceiver(MessageParser.textOf(doc, "receiver"));
        textMessage.setSender(MessageParser.textOf(doc, "sender"));
        textMessage.setTitle(MessageParser.textOf(doc, "title"));
        textMessage.setFormat(MessageParser.textOf(doc, "format"));
        return textMessage;
    }
}
