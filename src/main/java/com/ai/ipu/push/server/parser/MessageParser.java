package com.ai.ipu.push.server.parser;

import com.ai.ipu.push.server.message.AbstractMessage;

import org.w3c.dom.Document;

/**
 * Reads one kind of XML message from a parsed document.
 */
public interface MessageParser {

    public AbstractMessage parse(Document doc) throws Exception;
}
