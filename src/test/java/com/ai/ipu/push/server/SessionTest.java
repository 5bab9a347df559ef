/*
 * Binds sessions that wrap Netty EmbeddedChannels into the SessionManager singleton, so what the
 * server writes to a session can be read back from the channel without a network client. One test
 * pushes through the HTTP action SendAll and checks the XML line written; the other checks
 * rebinding and removal. Each test leaves its account unbound, because the singleton is shared by
 * every test in the JVM.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.session.ISessionManager;
import com.ai.ipu.push.server.session.Session;
import com.ai.ipu.push.server.session.SessionManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import org.junit.Test;

public class SessionTest {

    /**
     * The session wraps the channel's first handler context, the StringEncoder's.
     */
    private static Session session(EmbeddedChannel channel) {
        return new Session(channel.pipeline().firstContext());
    }

    @Test
    public void sendAllWritesATextMessageLineToEachBoundSession() throws Exception {
        TestSupport.startServer();
        EmbeddedChannel channel = new EmbeddedChannel(new StringEncoder(CharsetUtil.UTF_8));
        SessionManager.getInstance().bindSession("send-all", session(channel));
        try {
            TestSupport.get(TestSupport.form("SendAll", "{\"msg\":\"hello sessions\"}"));
            // The first outbound message, a ByteBuf, is expected to hold the whole line.
            String line = ((ByteBuf) channel.readOutbound()).toString(CharsetUtil.UTF_8);
            // A full XML document ending in </message> plus CRLF, one line per message.
            assertTrue(line, line.startsWith("<?xml") && line.endsWith("</message>\r\n"));
            // The bound account becomes the receiver and PUSH_ADMIN the sender.
            assertTrue(line, line.contains("<content>hello sessions</content><receiver>send-all</receiver><sender>PUSH_ADMIN</sender>"));
        } finally {
            SessionManager.getInstance().removeSession("send-all");
        }
    }

    @Test
    public void rebindingReplacesAndRemoveIfBoundReportsIt() {
        ISessionManager manager = SessionManager.getInstance();
        Session first = session(new EmbeddedChannel(new StringEncoder()));
        Session second = session(new EmbeddedChannel(new StringEncoder()));
        manager.bindSession("rebound", first);
        // Binding the same account again replaces the first session and sets the account on the
        // new one.
        manager.bindSession("rebound", second);
        assertSame(second, manager.getSession("rebound"));
        assertEquals("rebound", second.getAccount());
        // Exactly one session is expected because the other test removes its account in a finally
        // block.
        assertEquals(1, manager.getSessions().size());
        // removeIfBound reports true only while the account has a session, and removes it, so the
        // second call gives false.
        assertTrue(manager.removeIfBound("rebound"));
        assertNull(manager.getSession("rebound"));
        assertFalse(manager.removeIfBound("rebound"));
    }
}
