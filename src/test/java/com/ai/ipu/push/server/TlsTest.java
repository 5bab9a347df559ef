package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

public class TlsTest {

    @Test
    public void sslStartServesMqttAndHttpOverTls() throws Exception {
        int mqttPort = TestSupport.freePort();
        int httpPort = TestSupport.freePort();
        TestSupport.start(mqttPort, httpPort, "ssl");
        SSLContext trustSelfSigned = SSLContext.getInstance("TLS");
        trustSelfSigned.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(trustSelfSigned.getSocketFactory());
        options.setHttpsHostnameVerificationEnabled(false);
        MqttClient client = new MqttClient("ssl://127.0.0.1:" + mqttPort, "tls-client", new MemoryPersistence());
        client.connect(options);
        assertTrue(client.isConnected());
        client.disconnect();
        client.close();

        HttpsURLConnection.setDefaultSSLSocketFactory(trustSelfSigned.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        assertEquals("null", TestSupport.request("https://127.0.0.1:" + httpPort + "/?action=Empty", null));
    }
}
