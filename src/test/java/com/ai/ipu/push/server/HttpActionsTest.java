/*
 * Exercises the HTTP push actions against a server started once for the class. It covers pushes to
 * all clients, to one client and to a topic, read back as MQTT PUBLISH packets, as well as topic
 * changes, disconnects, the error replies and the request handler releasing its request. Actions
 * go out as form parameters built by TestSupport.form and come back as JSON carrying
 * X_STATUS_CODE.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.connect;
import static com.ai.ipu.push.server.TestSupport.form;
import static com.ai.ipu.push.server.TestSupport.get;
import static com.ai.ipu.push.server.TestSupport.post;
import static com.ai.ipu.push.server.TestSupport.readPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.http.handler.HttpRequestHandler;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpActionsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.startServer();
    }

    /** The topic and payload of the next PUBLISH, as "topic:payload". */
    private static String nextPublish(Socket socket) throws Exception {
        // The topic length is read from bytes 1 and 2, so readPacket's array holds the type byte
        // followed directly by the variable header. 0x30 is a QoS 0 PUBLISH, which has no packet
        // id, so the payload follows the topic directly. For example, topic "all" has length 3,
        // occupies bytes 3 to 5, and the payload starts at byte 6.
        byte[] packet = readPacket(socket);
        assertEquals(0x30, packet[0]);
        int topicLength = (packet[1] & 0xff) << 8 | packet[2] & 0xff;
        return new String(packet, 3, topicLength, "UTF-8") + ":" + new String(packet, 3 + topicLength, packet.length - 3 - topicLength, "UTF-8");
    }

    /**
     * Status 1 means success; the response text is used as the assertion message, so a wrong
     * answer shows its body.
     */
    private static JSONObject ok(String response) {
        JSONObject result = JSON.parseObject(response);
        assertEquals(response, 1, result.getIntValue("X_STATUS_CODE"));
        return result;
    }

    private static void assertFails(String response, String info) {
        JSONObject result = JSON.parseObject(response);
        assertEquals(response, -1, result.getIntValue("X_STATUS_CODE"));
        assertTrue(response, result.getString("X_RESULT_INFO").contains(info));
    }

    @Test
    public void pushesReachTheirClients() throws Exception {
        Socket a = connect("push-a");
        Socket b = connect("push-b");
        ok(get(form("SubscribeTopic", "{\"clientId\":\"push-a\",\"topic\":\"news\"}")));

        // PushToAll arrives at both clients on topic "all", and PushToClient arrives on the topic
        // named by the client id.
        ok(get(form("PushToAll", "{\"msg\":\"to all\"}")));
        assertEquals("all:to all", nextPublish(a));
        assertEquals("all:to all", nextPublish(b));
        // a UTF-8 body longer than one 8192-byte chunk of the request decoder
        String toB = "给 b " + new String(new char[9000]).replace('\0', 'x');
        ok(post(form("PushToClient", "{\"clientId\":\"push-b\",\"msg\":\"" + toB + "\"}")));
        assertEquals("push-b:" + toB, nextPublish(b));
        // push-a is the client subscribed to news above, so this publish is read from a.
        ok(get(form("PushToTopic", "{\"topic\":\"news\",\"msg\":\"to news\"}")));
        assertEquals("news:to news", nextPublish(a));
        a.close();
        b.close();
    }

    @Test
    public void topicsAreChangedAndShown() throws Exception {
        Socket socket = connect("topics");
        String query = form("QueryClientTopics", "{\"clientId\":\"topics\"}");
        ok(post(form("SubscribeTopic", "{\"clientId\":\"topics\",\"topic\":\"weather\"}")));
        // topics comes back as a string: "weather" here, and empty once the client has
        // unsubscribed.
        assertEquals("weather", ok(get(query)).getString("topics"));
        ok(get(form("UnsubscribeTopic", "{\"clientId\":\"topics\",\"topic\":\"weather\"}")));
        assertEquals("", ok(get(query)).getString("topics"));
        socket.close();
    }

    @Test
    public void disconnectActionsCloseClients() throws Exception {
        Socket one = connect("disc-1");
        Socket two = connect("disc-2");
        // Disconnect takes client_id, not clientId. The closed socket then reads null and the
        // client's channel entity is gone.
        ok(get(form("Disconnect", "{\"client_id\":\"disc-1\"}")));
        assertNull(readPacket(one));
        assertNull(MqttEntityManager.getChannelEntity("disc-1"));
        // DisconnectAll needs no data and closes disc-2 as well.
        ok(get(form("DisconnectAll", null)));
        assertNull(readPacket(two));
        assertNull(MqttEntityManager.getChannelEntity("disc-2"));
    }

    @Test
    public void sendAllAndEmptyAnswer() throws Exception {
        assertEquals("发送推送任务成功", ok(get(form("SendAll", "{\"msg\":\"hi\"}"))).getString("msg"));
        // Empty answers with the plain text null.
        assertEquals("null", post(form("Empty", "{}")));
    }

    @Test
    public void errorsAnswerStatusMinusOne() throws Exception {
        // %7B%7D is {} percent-encoded, so this sends data with no action.
        assertFails(get("data=%7B%7D"), "请求action缺失");
        assertFails(get(form("NoSuchAction", null)), "[NoSuchAction]数据接口配置异常");
        assertFails(get(form("QueryClientTopics", "{\"clientId\":\"nobody\"}")), "异常错误:nobody客户端无连接状态");
        assertFails(get(form("Disconnect", "{\"client_id\":\"nobody\"}")), "异常错误:nobody客户端无连接状态");

        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress("127.0.0.2", 0));
            socket.connect(new InetSocketAddress("127.0.0.1", TestSupport.httpPort));
            socket.getOutputStream().write(("GET /?" + form("Empty", null) + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
            String response = TestSupport.readAll(socket.getInputStream());
            assertFails(response.substring(response.indexOf("\r\n\r\n") + 4), "的请求地址非法:127.0.0.2");
        }
    }

    @Test
    public void theLastHandlerReleasesTheRequest() throws Exception {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/",
                Unpooled.copiedBuffer(form("Empty", null), CharsetUtil.UTF_8));
        // No handler follows HttpRequestHandler, so a reference count of zero shows that it
        // released the request itself.
        new EmbeddedChannel(new HttpRequestHandler()).writeInbound(request);
        assertEquals(0, request.refCnt());
    }
}
