/*
 * The mqttPort and httpPort fields are the shared state: zero until startServer has launched the
 * server, then read by every helper that takes no port, so tests call startServer first. MQTT
 * helpers build packets from str and concat, send them with writePacket and decode replies with
 * readPacket; HTTP helpers send action/data forms. Console capture keeps one original System.out
 * and tees it into a fresh buffer on each call.
 */
package com.ai.ipu.push.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Starts the push server once for the test JVM through its start, and talks to it: HTTP actions
 * and MQTT packets written and read byte by byte.
 */
public class TestSupport {

    /**
     * Taken once at class load, so each captureOut tees to the real console instead of chaining
     * onto an earlier capture.
     */
    private static final PrintStream ORIGINAL_OUT = System.out;

    public static int mqttPort;
    public static int httpPort;

    /**
     * Synchronized, with mqttPort == 0 as the not-started mark; the ports are stored only after
     * start returns, so a start that throws leaves both at zero and the next call tries again.
     */
    public static synchronized void startServer() throws Exception {
        if (mqttPort == 0) {
            int mqtt = freePort();
            int http = freePort();
            start(mqtt, http);
            mqttPort = mqtt;
            httpPort = http;
        }
    }

    /** Runs PushServerStart.main on a daemon thread and waits for both ports. */
    public static void start(int mqtt, int http, String... more) throws Exception {
        // Arguments: MQTT port, HTTP port, then any extras such as "ssl".
        final String[] args = new String[2 + more.length];
        args[0] = String.valueOf(mqtt);
        args[1] = String.valueOf(http);
        System.arraycopy(more, 0, args, 2, more.length);
        // Running main on its own thread lets this method return while the server keeps running;
        // the daemon flag keeps it from holding the JVM open after the tests.
        Thread thread = new Thread(() -> {
            try {
                PushServerStart.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Ready means a plain TCP connect to each port succeeds.
        waitForPort(mqtt);
        waitForPort(http);
    }

    public static int freePort() throws Exception {
        // Port 0 asks the OS for an unused loopback port; the socket closes on return, leaving the
        // number for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws Exception {
        // Any exception from the connect counts as not listening yet.
        waitUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Polls for at most 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked at least once; every 50 ms it is retried until 20000 ms have
        // passed, then the assertion fails. A condition first true after 120 ms is checked three
        // times.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** action=NAME&data=JSON as a URL query or form body. */
    public static String form(String action, String data) throws Exception {
        // form("Empty", null) gives "action=Empty"; form("SendAll", "{\"msg\":\"hi\"}") gives
        // "action=SendAll&data=%7B%22msg%22%3A%22hi%22%7D".
        return "action=" + action + (data == null ? "" : "&data=" + URLEncoder.encode(data, "UTF-8"));
    }

    public static String get(String query) throws Exception {
        return request("http://127.0.0.1:" + httpPort + "/?" + query, null);
    }

    public static String post(String body) throws Exception {
        return request("http://127.0.0.1:" + httpPort + "/", body);
    }

    public static String request(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only a read timeout is set, so a stalled reply fails after 10 seconds.
        connection.setReadTimeout(10000);
        if (body != null) {
            // Writing a body with doOutput set turns the request into a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // HttpURLConnection throws from getInputStream for error status codes, so a failed action
        // fails the test.
        return readAll(connection.getInputStream());
    }

    public static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** A length-prefixed UTF-8 string as MQTT writes it. */
    public static byte[] str(String value) throws Exception {
        byte[] bytes = value.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two-byte big-endian length: "print" becomes 0, 5 followed by its five bytes; write(int)
        // keeps only the low 8 bits of each shift.
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes);
        return out.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Bodies here stay under 128 bytes, so the remaining length is one byte. */
    public static void writePacket(Socket socket, int header, byte[] body) throws Exception {
        OutputStream out = socket.getOutputStream();
        // The header byte is the packet type in the high nibble plus its flags, e.g. 0x82 for
        // SUBSCRIBE.
        out.write(header);
        out.write(body.length);
        out.write(body);
        out.flush();
    }

    /** One packet as [first byte, body...], or null when the server closed the connection. */
    public static byte[] readPacket(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // -1 means end of stream, i.e. the server closed the connection.
        int header = in.read();
        if (header < 0) {
            return null;
        }
        int length = 0;
        // Decodes MQTT's remaining length, 7 bits per byte, lowest first, while the 0x80 bit is
        // set; b starts at 0x80 so at least one byte is read. Bytes 0xC1 0x02 give 0x41 + (2 << 7)
        // = 321.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.readUnsignedByte();
            length |= (b & 0x7f) << shift;
        }
        // The length bytes are dropped: slot 0 holds the header and the rest the body.
        byte[] packet = new byte[length + 1];
        packet[0] = (byte) header;
        // Blocks until the whole body is in; the 10 second socket timeout set by connect turns a
        // missing reply into a SocketTimeoutException.
        in.readFully(packet, 1, length);
        return packet;
    }

    /** Sends CONNECT from the given local address; user may be null. */
    public static Socket connect(int port, String localHost, int level, String clientId, boolean clean, String user) throws Exception {
        Socket socket = new Socket();
        // Binding to the chosen local address, on any free port, is what lets a test appear to
        // come from 127.0.0.2.
        socket.bind(new InetSocketAddress(localHost, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        socket.setSoTimeout(10000);
        // 0x02 is clean session and 0x80 the user name flag; no password flag is ever set.
        int flags = (clean ? 0x02 : 0) | (user != null ? 0x80 : 0);
        // Variable header: protocol name "MQTT", level, connect flags and a two-byte keep-alive of
        // 60 seconds.
        byte[] header = concat(str("MQTT"), new byte[] {(byte) level, (byte) flags, 0, 60});
        // Payload: client id, then the user name only when the flag was set.
        writePacket(socket, 0x10, concat(header, str(clientId), user != null ? str(user) : new byte[0]));
        return socket;
    }

    public static Socket connect(String localHost, int level, String clientId, boolean clean, String user) throws Exception {
        return connect(mqttPort, localHost, level, clientId, clean, user);
    }

    /** Connects a clean session from 127.0.0.1 and checks the CONNACK accepts it. */
    public static Socket connect(int port, String clientId) throws Exception {
        Socket socket = connect(port, "127.0.0.1", 4, clientId, true, null);
        // Fails unless the CONNACK accepts with no session present.
        assertTrue(java.util.Arrays.equals(new byte[] {0x20, 0, 0}, readPacket(socket)));
        return socket;
    }

    public static Socket connect(String clientId) throws Exception {
        return connect(mqttPort, clientId);
    }

    /** Tees System.out into a new buffer, in place of any earlier one. */
    public static ByteArrayOutputStream captureOut() throws Exception {
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Each byte goes to the real console and, under the buffer's lock, into the capture;
        // text() takes the same lock because server threads print concurrently.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                ORIGINAL_OUT.write(b);
                synchronized (captured) {
                    captured.write(b);
                }
            }
        }, true, "UTF-8"));
        return captured;
    }

    public static String text(ByteArrayOutputStream captured) throws Exception {
        synchronized (captured) {
            return captured.toString("UTF-8");
        }
    }
}
