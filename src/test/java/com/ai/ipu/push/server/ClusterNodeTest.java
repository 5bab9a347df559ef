/*
 * Runs a clustered push node as a child JVM alongside three other processes: memcached, a
 * management server and a second node given a wrong register key. The tests check the node's
 * registration, the refused node's exit, the client routes kept in memcached, and the UDP connect
 * and disconnect reports. Each node gets its settings from a netty_server.properties placed in a
 * directory that heads its classpath. All children are started once for the class and destroyed
 * after the last test.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.connect;
import static com.ai.ipu.push.server.TestSupport.freePort;
import static com.ai.ipu.push.server.TestSupport.readPacket;
import static com.ai.ipu.push.server.TestSupport.waitUntil;
import static com.ai.ipu.push.server.TestSupport.writePacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.route.RouteEntity;
import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.MemcachedClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A cluster node run as a child process with its settings file first on the classpath, beside a
 * memcached, the management server stand-in and a node whose register key is refused.
 */
public class ClusterNodeTest {

    /**
     * Every child started here, so that stop() can destroy them all.
     */
    private static final List<Process> processes = new ArrayList<Process>();
    private static int memcachedPort;
    private static int mqttPort;
    private static int httpPort;
    /**
     * The management server's output, checked by the registration and refusal tests.
     */
    private static StringBuffer managementOut;
    private static Process refusedNode;
    private static DatagramSocket udp;
    private static MemcachedClient memcached;

    @BeforeClass
    public static void start() throws Exception {
        // The port is chosen before any node starts because java() passes it to every child; "-U
        // 0" turns off memcached's UDP listener.
        memcachedPort = freePort();
        processes.add(new ProcessBuilder("memcached", "-l", "127.0.0.1", "-p", String.valueOf(memcachedPort), "-U", "0", "-u", "root")
                .inheritIO().start());
        int managementPort = freePort();
        managementOut = drain(java(null, "com.ai.ipu.push.mgmt.ManagementServer", managementPort, "node-key"));
        // Created before settings() because each node's udpLogPort is this socket's port. The 10
        // second timeout makes nextReport fail rather than wait forever.
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        udp.setSoTimeout(10000);
        mqttPort = freePort();
        httpPort = freePort();
        drain(java(settings(managementPort, "node-key"), PushServerStart.class.getName(), mqttPort, httpPort));
        // Uses the same settings but a wrong key, on its own free ports so that it does not clash
        // with the first node.
        refusedNode = java(settings(managementPort, "wrong-key"), PushServerStart.class.getName(), freePort(), freePort());
        drain(refusedNode);
        // Waits for both listeners before the memcached client connects and before any test opens
        // an MQTT socket.
        TestSupport.waitForPort(memcachedPort);
        TestSupport.waitForPort(mqttPort);
        memcached = new MemcachedClient(new InetSocketAddress("127.0.0.1", memcachedPort));
    }

    @AfterClass
    public static void stop() {
        for (Process process : processes) {
            process.destroy();
        }
        memcached.shutdown();
        udp.close();
    }

    private static File settings(int managementPort, String registerKey) throws Exception {
        File dir = Files.createTempDirectory("cluster-node").toFile();
        dir.deleteOnExit();
        String settings = "isCluster=true\nmgmtServer=http://127.0.0.1:" + managementPort + "/\nserverRegisterKey=" + registerKey
                + "\nudpLogHost=127.0.0.1\nudpLogPort=" + udp.getLocalPort()
                + "\nhostLimit=127.0.0.1\nchannelIdleTimeout=2\nsoBacklog=128\nsoReuseaddr=true\ntcpNodelay=true\nsoKeepalive=true\n";
        File file = new File(dir, "netty_server.properties");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(settings.getBytes("UTF-8"));
        }
        return dir;
    }

    private static Process java(File classpathFirst, String mainClass, Object... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        // The settings directory comes before the test classpath, so the child finds this settings
        // file first.
        command.add((classpathFirst == null ? "" : classpathFirst + File.pathSeparator) + System.getProperty("java.class.path"));
        // Every child JVM receives the memcached address as a system property.
        command.add("-Dmemcached.servers=127.0.0.1:" + memcachedPort);
        command.add(mainClass);
        for (Object arg : args) {
            command.add(String.valueOf(arg));
        }
        // stderr is merged into stdout, so drain() sees both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        return process;
    }

    /** Copies a child's output to this test's output and keeps it. */
    private static StringBuffer drain(Process process) {
        StringBuffer text = new StringBuffer();
        // One reader thread per child; it ends when the child's output closes, and the catch
        // covers a child that has been destroyed.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null;) {
                    System.out.println(line);
                    text.append(line).append('\n');
                }
            } catch (Exception e) {
                // the child was stopped
            }
        });
        // A daemon thread, so a reader still blocked on a child does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // A StringBuffer, because the reader thread appends to it while the test threads read it.
        return text;
    }

    /**
     * Returns the next UDP report about this client and skips reports about others. The match
     * includes the "##" after the id, so udp-1 does not match a report for udp-10. A report longer
     * than 2048 bytes is cut to that length.
     */
    private static String nextReport(String clientId) throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            udp.receive(packet);
            String report = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            if (report.contains("clientId:" + clientId + "##")) {
                return report;
            }
        }
    }

    @Test
    public void nodeRegistersWithTheManagementServer() throws Exception {
        waitUntil(() -> managementOut.toString().contains("registered node: host=" + InetAddress.getLocalHost().getHostAddress()
                + " mqttPort=" + mqttPort + " httpPort=" + httpPort));
    }

    @Test
    public void refusedNodeExitsAfterItsRetries() throws Exception {
        // The refused node is expected to retry, then exit with status 255 within 90 seconds,
        // while the management server logs the refusal.
        assertTrue("exited", refusedNode.waitFor(90, TimeUnit.SECONDS));
        assertEquals(255, refusedNode.exitValue());
        assertTrue(managementOut.toString().contains("refused node"));
    }

    @Test
    public void connectWritesTheRouteAndEachReleaseRemovesIt() throws Exception {
        Socket socket = connect(mqttPort, "route-1");
        RouteEntity route = JSON.parseObject((String) memcached.get("route-1"), RouteEntity.class);
        assertEquals("route-1", route.getClientId());
        assertEquals("127.0.0.1", route.getHost());
        assertEquals(httpPort, route.getPort());
        assertEquals(0, memcached.get("route-1_takePush"));
        // 0xE0 is an MQTT DISCONNECT fixed header, sent here with zero remaining length; the route
        // disappears afterwards.
        writePacket(socket, 0xE0, new byte[0]);
        waitUntil(() -> memcached.get("route-1") == null);

        connect(mqttPort, "route-2");
        // Releasing a client through the HTTP Disconnect action, which takes client_id, also
        // removes its route.
        TestSupport.request("http://127.0.0.1:" + httpPort + "/?" + TestSupport.form("Disconnect", "{\"client_id\":\"route-2\"}"), null);
        waitUntil(() -> memcached.get("route-2") == null);

        Socket idle = connect(mqttPort, "route-3");
        // Nothing is sent, so the server closes the connection after the two-second idle timeout
        // and drops the route.
        assertNull("closed when idle", readPacket(idle));
        waitUntil(() -> memcached.get("route-3") == null);

        Socket moved = connect(mqttPort, "route-4");
        String elsewhere = JSON.toJSONString(new RouteEntity("route-4", "127.0.0.9", httpPort));
        memcached.set("route-4", 0, elsewhere).get();
        writePacket(moved, 0xE0, new byte[0]);
        // Reading null shows that the server has closed the connection, so the check below runs
        // after the release.
        assertNull(readPacket(moved));
        assertEquals("a route naming another node stays", elsewhere, memcached.get("route-4"));
    }

    @Test
    public void connectAndDisconnectAreReportedByUdp() throws Exception {
        Socket socket = connect(mqttPort, "udp-1");
        String tail = "##localHost:127.0.0.1##localPort:" + mqttPort + "##time:";
        String remote = "##remoteHost:127.0.0.1##remotePort:" + socket.getLocalPort() + "##";
        String connected = nextReport("udp-1");
        assertTrue(connected, connected.startsWith("event:建立连接##clientId:udp-1" + tail) && connected.endsWith(remote));
        writePacket(socket, 0xE0, new byte[0]);
        String disconnected = nextReport("udp-1");
        // The disconnect report has the same fields, with event 断开连接.
        assertTrue(disconnected, disconnected.startsWith("event:断开连接##clientId:udp-1" + tail) && disconnected.endsWith(remote));
    }
}
