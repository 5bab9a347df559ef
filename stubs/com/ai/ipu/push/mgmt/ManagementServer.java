package com.ai.ipu.push.mgmt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push management server, an outside server: it answers the form POST
 * action=RegisterPushServer&data={json} that push nodes send when they start in cluster mode.
 * A node whose server_register_key matches this server's key is kept and printed, and the answer
 * is {"X_RESULTCODE":0}; any other request is answered with a negative code.
 * Run: ManagementServer port registerKey
 */
public class ManagementServer {

    private final List<JSONObject> nodes = new ArrayList<JSONObject>();

    public static void main(String[] args) throws Exception {
        final ManagementServer server = new ManagementServer();
        final String registerKey = args[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    int code = server.register(readForm(exchange.getRequestBody()), registerKey);
                    byte[] answer = ("{\"X_RESULTCODE\":" + code + "}").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, answer.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(answer);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    exchange.close();
                }
            }
        });
        http.start();
        System.out.println("management server on port " + args[0]);
    }

    private synchronized int register(Map<String, String> form, String registerKey) {
        if (!"RegisterPushServer".equals(form.get("action")) || form.get("data") == null) {
            System.out.println("refused request: " + form);
            return -1;
        }
        JSONObject node = JSON.parseObject(form.get("data"));
        if (!registerKey.equals(node.getString("server_register_key"))) {
            System.out.println("refused node: " + node.getString("host") + ":" + node.get("mqttPort"));
            return -2;
        }
        nodes.add(node);
        System.out.println("registered node: host=" + node.getString("host") + " mqttPort=" + node.get("mqttPort")
                + " httpPort=" + node.get("httpPort") + " (" + nodes.size() + " nodes)");
        return 0;
    }

    private static Map<String, String> readForm(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
