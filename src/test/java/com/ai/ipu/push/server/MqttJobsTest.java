/*
 * Drives the shared push server with hand-built MQTT 3.1.1 packets over raw sockets to check
 * CONNECT, SUBSCRIBE, UNSUBSCRIBE, PUBLISH, PINGREQ and DISCONNECT handling. Each test uses its
 * own client ids and topics because all tests share one server and its static managers. The
 * authenticator and the PINGREQ end processer are global, so they are registered for one test and
 * put back in finally blocks. Replies are compared as the [first byte, body] arrays readPacket
 * returns, and some effects are read back through HTTP actions or MqttEntityManager.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.concat;
import static com.ai.ipu.push.server.TestSupport.connect;
import static com.ai.ipu.push.server.TestSupport.readPacket;
import static com.ai.ipu.push.server.TestSupport.str;
import static com.ai.ipu.push.server.TestSupport.writePacket;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.impl.AllowAllAuthenticator;
import com.ai.ipu.push.server.metrics.GlobalMetrics;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.topic.TopicResponseManager;

import com.alibaba.fastjson.JSON;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MqttJobsTest {

    /**
     * A CONNACK as readPacket returns it: packet type 0x20, session-present 0, return code 0
     * (accepted).
     */
    private static final byte[] ACCEPTED = {0x20, 0, 0};
    /**
     * CONNACK with return code 4, which MQTT 3.1.1 defines as bad user name or password.
     */
    private static final byte[] BAD_USER_NAME = {0x20, 0, 4};

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void connectChecksProtocolClientIdAndSession() throws Exception {
        // Protocol level 5 gets no CONNACK at all; readPacket sees the connection closed and
        // returns null.
        assertNull("protocol level 5 refused", readPacket(connect("127.0.0.1", 5, "level5", true, null)));
        // An empty client id without clean session is answered with return code 2, identifier
        // rejected.
        assertArrayEquals(new byte[] {0x20, 0, 2}, readPacket(connect("127.0.0.1", 4, "", false, null)));
        assertArrayEquals("a generated id", ACCEPTED, readPacket(connect("127.0.0.1", 4, "", true, null)));
        // A first connect with clean session off still reports session present 0, since nothing
        // was kept for that id.
        assertArrayEquals("no session kept before", ACCEPTED, readPacket(connect("127.0.0.1", 4, "kept", false, null)));
        assertArrayEquals("no session present with clean session", ACCEPTED, readPacket(connect("127.0.0.1", 4, "clean", true, null)));
    }

    @Test
    public void connectFromOutsideHostLimitNeedsAnAcceptedUserName() throws Exception {
        assertArrayEquals(BAD_USER_NAME, readPacket(connect("127.0.0.2", 4, "outside1", true, null)));
        assertArrayEquals(ACCEPTED, readPacket(connect("127.0.0.2", 4, "outside2", true, "user")));
        // Swaps in an authenticator that refuses every client; the finally block restores
        // AllowAllAuthenticator so later connects on the shared server are not refused.
        AuthManager.registerAuthenticator((clientId, username, password) -> false);
        try {
            assertArrayEquals(BAD_USER_NAME, readPacket(connect("127.0.0.2", 4, "outside3", true, "user")));
        } finally {
            AuthManager.registerAuthenticator(new AllowAllAuthenticator());
        }
    }

    @Test
    public void secondConnectionWithLiveClientIdIsClosed() throws Exception {
        // The second CONNECT with the live id gets no CONNACK and is closed, while the first
        // connection stays usable: its PINGREQ (0xC0) still gets a PINGRESP (0xD0).
        Socket first = connect("twice");
        assertNull(readPacket(connect("127.0.0.1", 4, "twice", true, null)));
        writePacket(first, 0xC0, new byte[0]);
        assertArrayEquals(new byte[] {(byte) 0xD0}, readPacket(first));
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheClientTopics() throws Exception {
        Socket socket = connect("subscriber");
        // SUBSCRIBE (0x82, flags 0010 as the protocol requires) with packet id 7: t1 at QoS 1 and
        // t2 at QoS 0; the SUBACK echoes id 7 and grants 1 and 0.
        writePacket(socket, 0x82, concat(new byte[] {0, 7}, str("t1"), new byte[] {1}, str("t2"), new byte[] {0}));
        assertArrayEquals(new byte[] {(byte) 0x90, 0, 7, 1, 0}, readPacket(socket));
        // The HTTP action QueryClientTopics reports the topics held for the given client id.
        String query = TestSupport.form("QueryClientTopics", "{\"clientId\":\"subscriber\"}");
        String topics = TestSupport.get(query);
        assertTrue(topics, topics.contains("t1") && topics.contains("t2"));

        // UNSUBSCRIBE (0xA2) for t1 with packet id 8; the UNSUBACK (0xB0) echoes 8, after which
        // only t2 is listed and t1's topic entity is gone, as no channel remains on it.
        writePacket(socket, 0xA2, concat(new byte[] {0, 8}, str("t1")));
        assertArrayEquals(new byte[] {(byte) 0xB0, 0, 8}, readPacket(socket));
        assertEquals("t2", JSON.parseObject(TestSupport.get(query)).getString("topics"));
        assertNull("a topic with no channel left is dropped", MqttEntityManager.getTopicEntity("t1"));
    }

    @Test
    public void publishReachesTheTopicResponse() throws Exception {
        List<String> defaultTopics = new ArrayList<String>();
        // Records every topic that reaches the default topic response.
        TopicResponseManager.setDefaultTopicResponse((topic, channel, message) -> defaultTopics.add(topic));
        ByteArrayOutputStream out = TestSupport.captureOut();
        Socket socket = connect("publisher");
        // QoS 0 PUBLISH (0x30): the topic string, then the raw payload, with no packet id.
        writePacket(socket, 0x30, concat(str("print"), "payload-one".getBytes("UTF-8")));
        writePacket(socket, 0x30, concat(str("print-any"), "payload-two".getBytes("UTF-8")));
        writePacket(socket, 0x30, concat(str("unnamed"), "payload-three".getBytes("UTF-8")));
        // All three publishes share one connection, so once the last reaches the default response
        // the first two are expected to be printed already.
        TestSupport.waitUntil(() -> defaultTopics.contains("unnamed"));
        String printed = TestSupport.text(out);
        assertTrue(printed, printed.contains("DefineTopicResponse参数:payload-one"));
        assertTrue(printed, printed.contains("DefineTopicResponse参数:payload-two"));
        // Only "unnamed" may fall through to the default; "print-any" must be printed just as
        // "print" is.
        assertEquals(1, defaultTopics.size());
    }

    @Test
    public void pingIsAnsweredAndDisconnectReleasesTheClient() throws Exception {
        List<MqttMessageType> ended = new ArrayList<MqttMessageType>();
        // Records each PINGREQ handed to the end processer; the finally block unregisters it with
        // null.
        MqttProcesserManager.registerEndProcesser(MqttMessageType.PINGREQ, (msg, channel) -> ended.add(msg.fixedHeader().messageType()));
        Socket socket = connect("leaving");
        writePacket(socket, 0x82, concat(new byte[] {0, 1}, str("leaving-topic"), new byte[] {0}));
        // Consumes the SUBACK so the next read returns the PINGRESP.
        readPacket(socket);
        try {
            // Snapshot of the global message counter, which the ping must raise.
            long messages = GlobalMetrics.getMessageCount();
            writePacket(socket, 0xC0, new byte[0]);
            assertArrayEquals(new byte[] {(byte) 0xD0}, readPacket(socket));
            assertEquals(1, ended.size());
            assertTrue("each message read is counted", GlobalMetrics.getMessageCount() > messages);
        } finally {
            MqttProcesserManager.registerEndProcesser(MqttMessageType.PINGREQ, null);
        }
        // DISCONNECT (0xE0): the server closes the socket and drops both the client's channel
        // entity and the topic only it had subscribed.
        writePacket(socket, 0xE0, new byte[0]);
        assertNull(readPacket(socket));
        assertNull(MqttEntityManager.getChannelEntity("leaving"));
        assertNull(MqttEntityManager.getTopicEntity("leaving-topic"));
    }
}
