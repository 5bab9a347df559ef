/*
 * Round-trips a register message and a text message through toString, the JDK DOM parser and the
 * matching XML parser, then compares the fields read back joined with '|', so each unset field
 * shows up as the text between two pipes.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.ipu.push.server.message.RegisterMessage;
import com.ai.ipu.push.server.message.TextMessage;
import com.ai.ipu.push.server.parse.xml.RegisterParser;
import com.ai.ipu.push.server.parse.xml.TextParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class MessageTest {

    /**
     * Fails the test when the serialized XML spans more than one line, then parses its UTF-8 bytes
     * into the DOM Document the message parsers take.
     */
    private static Document parse(String xml) throws Exception {
        assertFalse(xml.contains("\n"));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void messagesReadBackFromTheirXml() throws Exception {
        RegisterMessage register = new RegisterMessage();
        register.setKey("k1");
        register.setAccount("acc");
        register.setDeviceId("d1");
        register.setDeviceModel("m1");
        RegisterMessage registerBack = (RegisterMessage) new RegisterParser().parse(parse(register.toString()));
        // Device type is never set, and the empty field between two pipes means it must come back
        // as an empty string; a null would concatenate as "null".
        assertEquals("k1|acc|d1||m1", registerBack.getKey() + "|" + registerBack.getAccount() + "|" + registerBack.getDeviceId()
                + "|" + registerBack.getDeviceType() + "|" + registerBack.getDeviceModel());

        TextMessage text = new TextMessage();
        text.setContent("hello");
        text.setReceiver("acc");
        text.setSender("PUSH_ADMIN");
        text.setTitle("t");
        TextMessage textBack = (TextMessage) new TextParser().parse(parse(text.toString()));
        // Format is never set either and is expected back as an empty string, hence the trailing
        // pipe.
        assertEquals("hello|acc|PUSH_ADMIN|t|", textBack.getContent() + "|" + textBack.getReceiver() + "|" + textBack.getSender()
                + "|" + textBack.getTitle() + "|" + textBack.getFormat());
    }
}
