/*
 * Runs the console Paho client against the shared server, pushes to its topic through the HTTP
 * action PushToTopic and waits for the captured console output to show each message. Between the
 * two pushes the HTTP action Disconnect drops the client by client_id; the test then waits until
 * the topic entity exists again, meaning a subscription is back, before the second push must reach
 * the client.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.form;
import static com.ai.ipu.push.server.TestSupport.get;
import static com.ai.ipu.push.server.TestSupport.text;
import static com.ai.ipu.push.server.TestSupport.waitUntil;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.paho.PahoMqttClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PahoMqttClientTest {

    @Test
    public void consoleClientPrintsPushesAndConnectsAgainWhenDropped() throws Exception {
        TestSupport.startServer();
        // Capture starts before connecting so every line the client prints is in the buffer.
        ByteArrayOutputStream out = TestSupport.captureOut();
        PahoMqttClient client = new PahoMqttClient("127.0.0.1", TestSupport.mqttPort, "console-1", "console-user", "console-topic");
        client.connect();
        client.subscribe();
        get(form("PushToTopic", "{\"topic\":\"console-topic\",\"msg\":\"first push\"}"));
        waitUntil(() -> text(out).contains("接收消息内容:first push"));

        get(form("Disconnect", "{\"client_id\":\"console-1\"}"));
        waitUntil(() -> MqttEntityManager.getTopicEntity("console-topic") != null);
        get(form("PushToTopic", "{\"topic\":\"console-topic\",\"msg\":\"second push\"}"));
        waitUntil(() -> text(out).contains("接收消息内容:second push"));
        client.close();
    }
}
