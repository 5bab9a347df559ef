package com.ai.ipu.push.server.parser;

import com.ai.ipu.push.server.message.AbstractMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads one kind of XML message from a parsed document.
 */
public interface MessageParser {

    public AbstractMessage parse(Document doc) throws Exception;

    /**
     * The text of the first element with this tag name, or null when the document has none.
     */
    public static String textOf(Document doc, String tagName) {
        // Searches the whole document and takes the first match in document order. An empty
        // element gives "", not null.
        Node node = doc.getElementsByTagName(tagName).item(0);
        return node == null ? null : node.getTextContent();
    }
}
