/*
 * Checks that the shared server accepts a Paho MQTT connection and answers HTTP, and that
 * MqttServer.start throws BindException when its port is already bound.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.mqtt.MqttServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

public class PushServerStartTest {

    @Test
    public void startServesMqttAndHttp() throws Exception {
        TestSupport.startServer();
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + TestSupport.mqttPort, "start-test", new MemoryPersistence());
        client.connect();
        assertTrue(client.isConnected());
        client.disconnect();
        client.close();
        // The Empty action without data answers with the text "null".
        assertEquals("null", TestSupport.get(TestSupport.form("Empty", null)));
    }

    @Test(expected = BindException.class)
    public void startFailsWhenTheMqttPortIsTaken() throws Exception {
        // Holds an ephemeral loopback port open for the whole try, so start must find it taken.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new MqttServer(taken.getLocalPort()).start();
        }
    }
}
