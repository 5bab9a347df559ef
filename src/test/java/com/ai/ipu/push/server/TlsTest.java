package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

public class TlsTest {

    @Test
    public void sslStartServesMqttAndHttpOverTls() throws Exception {
        // Fresh ports, since this server runs beside the shared one started by other tests.
        int mqttPort = TestSupport.freePort();
        int httpPort = TestSupport.freePort();
        TestSupport.start(mqttPort, httpPort, "ssl");
        // A trust manager whose checks accept any chain, so the handshake does not depend on which
        // certificate this server presents.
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
        // Turned off because the certificate need not name 127.0.0.1.
        options.setHttpsHostnameVerificationEnabled(false);
        MqttClient client = new MqttClient("ssl://127.0.0.1:" + mqttPort, "tls-client", new MemoryPersistence());
        client.connect(options);
        assertTrue(client.isConnected());
        client.disconnect();
        client.close();

        // These defaults are JVM-wide and stay set for every later HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(trustSelfSigned.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        // The Empty action over HTTPS answers "null", as it does over plain HTTP.
        assertEquals("null", TestSupport.request("https://127.0.0.1:" + httpPort + "/?action=Empty", null));
    }

    @Test
    public void configuredCertificateIdentifiesTheServer() throws Exception {
        // Netty's SelfSignedCertificate writes the certificate and key to temporary files whose
        // paths go into the settings.
        SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        File dir = Files.createTempDirectory("tls-node").toFile();
        // Properties text for the child server: certificate and key paths plus host limit, idle
        // timeout and socket options, one per line.
        String settings = "sslCertFile=" + certificate.certificate() + "\nsslKeyFile=" + certificate.privateKey()
                + "\nhostLimit=127.0.0.1\nchannelIdleTimeout=60\nsoBacklog=128\nsoReuseaddr=true\ntcpNodelay=true\nsoKeepalive=true\n";
        Files.write(new File(dir, "netty_server.properties").toPath(), settings.getBytes("UTF-8"));
        int mqttPort = TestSupport.freePort();
        int httpPort = TestSupport.freePort();
        // The temp folder comes first on the child's class path, so a lookup of
        // netty_server.properties as a class path resource finds this copy before any other; the
        // child's output goes to node.log in that folder.
        Process node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir + File.pathSeparator
                + System.getProperty("java.class.path"), PushServerStart.class.getName(), "" + mqttPort, "" + httpPort, "ssl").redirectErrorStream(true).redirectOutput(new File(dir, "node.log")).start();
        try {
            TestSupport.waitForPort(mqttPort);
            TestSupport.waitForPort(httpPort);
            // A key store holding only the generated certificate, so only a server presenting it
            // passes the handshake.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("server", certificate.cert());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext onlyThisServer = SSLContext.getInstance("TLS");
            onlyThisServer.init(null, trust.getTrustManagers(), null);

            MqttConnectOptions options = new MqttConnectOptions();
            options.setSocketFactory(onlyThisServer.getSocketFactory());
            // Connects by the name "localhost", the name the certificate was made for.
            MqttClient client = new MqttClient("ssl://localhost:" + mqttPort, "tls-verified", new MemoryPersistence());
            client.connect(options);
            client.disconnect();
            client.close();
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + httpPort + "/?action=Empty").openConnection();
            connection.setSSLSocketFactory(onlyThisServer.getSocketFactory());
            assertEquals("null", TestSupport.readAll(connection.getInputStream()));
        } finally {
            // Stops the child JVM even when an assertion fails, so it does not keep the ports.
            node.destroy();
        }
    }
}
