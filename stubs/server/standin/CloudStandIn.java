/*
 * Stand-in for the cloud service (accounts, meetings, orders: a sign-in service and a server that
 * commands other machines, not rebuilt here). All on 127.0.0.1, all state in memory:
 * - HTTP for the server_url setting (POST /app/recv), both body forms the app posts: the MQTT
 *   envelope (msg_type APPSOCKET/USER/{LOGIN,REGISTER,LOGOUT,TOURIST/CREATE,GETPASSWORD}/REQ,
 *   answered by a .../RES envelope with the same seq) and the app form (mname
 *   BOARD/VERIFY/FETCHCODE, answered by a response with the same seq). GET/HEAD of
 *   /app/page/2.0/levelup.html and shop.html (BoardWebView.levelUpUrl / shopUrl) serve two small
 *   pages whose controls call the JS bridge (native.JsRequest).
 * - A moquette broker (plain TCP) that takes the accounts as credentials (user name = userid,
 *   password = the account's password) and a responder (an interceptor) that answers each gzip
 *   JSON request on V1/APP/USER/PUB/S{n}/{userid}/{clientid} on the matching SUB topic with the
 *   same seq and /REQ turned into /RES. push() sends APPSOCKET/SER/.../REQ messages to a user.
 * The broker is plain TCP (the app takes its TLS socket factory only for ssl:// URLs). Next to this
 * file, standin_mqtt_server.p12 (PKCS12, password "standin") holds the self-signed 127.0.0.1 key
 * whose certificate is the one entry of the app's truststore asset boardat_mqtt_client.bks.
 * args.state in the answers: "0" done; "1" refused (wrong password, email taken, wrong old
 * password, empty card, bad order, no such meeting); "2" unknown email / no meeting for an image;
 * "3" wrong verify code / empty image; "4" BINDMEETING for a meeting already bound.
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class CloudStandIn {

    static class Account {
        String userid, email, password, token, meetno;
        String mobile = "", company = "";
        int level;
        long levelExpire, createTime = System.currentTimeMillis();
        boolean tourist;
    }

    static class Meeting {
        String meetno, meetid, host;
        Set<String> members = ConcurrentHashMap.newKeySet();
        boolean pptlive, boardlive, uploadimgSw = true;
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> byId = new ConcurrentHashMap<>();
    private final Map<String, Meeting> meetings = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    /** clientid -> the SUB topic that client subscribed. */
    private final Map<String, String> subTopics = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextUser = 10001, nextMeeting = 100001, nextOrder = 1;
    private HttpServer http;
    private Server broker;
    private int mqttPort;
    /** While set, MQTT requests get no answer (the app then reports LAPP/MQTT/NORESPONSE). */
    public volatile boolean silent;

    public static CloudStandIn start(int httpPort, int mqttPort) throws IOException {
        CloudStandIn s = new CloudStandIn();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        s.http.createContext("/", s::serveHttp);
        s.http.start();

        // a free port picked here: the broker's own getPort() races with its binding thread
        if (mqttPort == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                mqttPort = free.getLocalPort();
            }
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(16 * 1024 * 1024));
        s.broker = new Server();
        List<InterceptHandler> handlers = Collections.singletonList(s.new Responder());
        s.broker.startServer(new MemoryConfig(p), handlers, null,
                (clientId, username, password) -> s.checkAccount(username, password), null);
        s.mqttPort = mqttPort;
        return s;
    }

    public String serverUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/app/recv";
    }

    public String mqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    public void stop() {
        broker.stopServer();
        http.stop(0);
    }

    /** Makes an account as REGISTER does and returns its userid. */
    public synchronized String addAccount(String email, String password) {
        return newAccount(email, password, false).userid;
    }

    /**
     * Sends APPSOCKET/SER/{name}/REQ (name e.g. POT/NOTIFY, POT/MEETNO, POT/MEETCLOSE,
     * POT/LIVEROOM/PPTDATA, POT/LIVEROOM/BOARDDATA, POT/LIVEROOM/NOTIFY, ERRORNOTIFY, ORDERNOTIFY)
     * to every client of the user, waiting up to 5 s for one to have subscribed. False if none.
     */
    public boolean push(String userid, String name, Map<String, Object> args) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            boolean sent = false;
            Account a = byId.get(userid);
            for (String topic : subTopics.values()) {
                if (topic.split("/")[5].equals(userid)) {
                    publish(topic, envelope("APPSOCKET/SER/" + name + "/REQ",
                            UUID.randomUUID().toString().replace("-", ""), "", a != null ? a.email : "", args));
                    sent = true;
                }
            }
            if (sent || System.currentTimeMillis() > end) return sent;
            Thread.sleep(50);
        }
    }

    /** True once a client of the user has subscribed its SUB topic (its MQTT link is up). */
    public boolean subscribed(String userid) {
        for (String topic : subTopics.values()) if (topic.split("/")[5].equals(userid)) return true;
        return false;
    }

    public static void main(String[] a) throws IOException {
        CloudStandIn s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080, a.length > 1 ? Integer.parseInt(a[1]) : 1883);
        System.out.println("server_url=" + s.serverUrl());
        System.out.println("mqtt_url=" + s.mqttUrl());
    }

    // ---- HTTP ----

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json;charset=utf-8";
        try {
            if (path.equals("/app/recv") && ex.getRequestMethod().equals("POST")) {
                Map<String, Object> req = JSON.readValue(ex.getRequestBody(), new TypeReference<Map<String, Object>>() {});
                Map<String, Object> res = req.containsKey("msg_type") ? answerHttpEnvelope(req) : answerAppForm(req);
                if (res != null) body = JSON.writeValueAsBytes(res);
            } else if (path.equals("/app/page/2.0/levelup.html")) {
                body = page("Level", "<p>Card number <input id=\"cardno\"> <button onclick=\"send('BOARD/USER/LEVEL/COSTCARD', {cardno: v('cardno')})\">Use card</button></p>",
                        "BOARD/USER/LEVEL/COSTCARD").getBytes(StandardCharsets.UTF_8);
                type = "text/html;charset=utf-8";
            } else if (path.equals("/app/page/2.0/shop.html")) {
                body = page("Shop", "<p>Item <input id=\"title\" value=\"Level card\"> Fee (cents) <input id=\"fee\" value=\"100\"> Currency <input id=\"feeType\" value=\"CNY\"></p>"
                        + "<button onclick=\"send('BOARD/ORDER/CREATE', {billTitle: v('title'), fee: parseInt(v('fee')), feeType: v('feeType')})\">Create order</button>"
                        + "<p>Order <input id=\"billNum\"> Channel <select id=\"channel\"><option>ALIPAY</option><option>WXPAY</option><option>PAYPAL</option></select> "
                        + "<button onclick=\"send('BOARD/ORDER/PAY', {channel: v('channel'), billTitle: v('title'), billNum: v('billNum'), fee: parseInt(v('fee')), feeType: v('feeType'), optional: {}})\">Pay</button></p>",
                        "BOARD/ORDER/CREATE", "BOARD/ORDER/PAY", "BOARD/ORDER/NOTIFY").getBytes(StandardCharsets.UTF_8);
                type = "text/html;charset=utf-8";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** A page with Back, the given controls, a log of what comes back, and JsLoad/JsResponse/JsBroadcast. */
    private static String page(String title, String controls, String... listen) {
        StringBuilder reg = new StringBuilder();
        for (String m : listen) reg.append("native.JsRegisterResponseReceiver('").append(m).append("');\n");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>\n<body>\n"
                + "<button onclick=\"send('BOARD/PAGE/BACK', {})\">Back</button>\n<h3>" + title + "</h3>\n" + controls + "\n<pre id=\"out\"></pre>\n<script>\n"
                + "function v(id) { return document.getElementById(id).value; }\n"
                + "function send(mname, args) { native.JsRequest(JSON.stringify({ver: '1.0', mtype: 0, mname: mname, seq: String(Date.now()) + Math.floor(Math.random() * 1e6), ts: Date.now(), args: args})); }\n"
                + "function show(json) { var o = document.getElementById('out'); o.textContent = json + '\\n' + o.textContent;\n"
                + "  var m = JSON.parse(json); if (m.mname == 'BOARD/ORDER/CREATE' && m.args && m.args.billNum) document.getElementById('billNum').value = m.args.billNum; }\n"
                + "function JsLoad(json) {}\nfunction JsResponse(json) { show(json); }\nfunction JsBroadcast(json) { show(json); }\n"
                + reg + "</script>\n</body></html>\n";
    }

    private synchronized Map<String, Object> answerHttpEnvelope(Map<String, Object> req) {
        String type = String.valueOf(req.get("msg_type")).trim();
        Map<String, Object> in = args(req);
        Map<String, Object> out = new LinkedHashMap<>();
        String email = str(in, "email");
        Account acc = byEmail.get(email);
        switch (type) {
            case "APPSOCKET/USER/REGISTER/REQ": {
                String code = codes.get(email);
                if (acc != null || email.isEmpty()) {
                    out.put("state", "1");
                } else if (code != null && !code.equals(str(in, "verify_code"))) {
                    out.put("state", "3");
                } else {
                    acc = newAccount(email, str(in, "password"), false);
                    codes.remove(email);
                    out.put("state", "0");
                    out.put("userid", acc.userid);
                    out.put("email", acc.email);
                }
                break;
            }
            case "APPSOCKET/USER/LOGIN/REQ":
                if (acc == null) {
                    out.put("state", "2");
                } else if (!acc.password.equals(str(in, "password"))) {
                    out.put("state", "1");
                } else {
                    acc.token = UUID.randomUUID().toString().replace("-", "");
                    out.put("state", "0");
                    out.put("userid", acc.userid);
                    out.put("email", acc.email);
                    out.put("token", acc.token);
                }
                break;
            case "APPSOCKET/USER/TOURIST/CREATE/REQ": {
                acc = newAccount("tourist" + nextUser + "@boardat.tourist", Long.toString(random.nextLong() & Long.MAX_VALUE, 36), true);
                acc.token = UUID.randomUUID().toString().replace("-", "");
                out.put("state", "0");
                out.put("userid", acc.userid);
                out.put("email", acc.email);
                out.put("password", acc.password);
                out.put("token", acc.token);
                break;
            }
            case "APPSOCKET/USER/LOGOUT/REQ": {
                Account a = byId.get(str(in, "userid"));
                if (a != null) a.token = null;
                out.put("state", a != null ? "0" : "1");
                break;
            }
            case "APPSOCKET/USER/GETPASSWORD/REQ":
                out.put("state", acc != null ? "0" : "2");
                out.put("email", email);
                break;
            default:
                return null;
        }
        return envelope(type.replace("/REQ", "/RES"), String.valueOf(req.get("seq")), "", email, out);
    }

    private synchronized Map<String, Object> answerAppForm(Map<String, Object> req) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("ver", "1.0");
        res.put("mtype", 1);
        res.put("mname", req.get("mname"));
        res.put("seq", req.get("seq"));
        res.put("ts", System.currentTimeMillis());
        res.put("err", 0);
        res.put("msg", "");
        Map<String, Object> out = new LinkedHashMap<>();
        Object vc = args(req).get("verify_code");
        if ("BOARD/VERIFY/FETCHCODE".equals(req.get("mname")) && vc instanceof Map && !str((Map<String, Object>) vc, "id").isEmpty()) {
            Map<String, Object> code = new LinkedHashMap<>((Map<String, Object>) vc);
            code.put("verify_code", String.format("%06d", random.nextInt(1000000)));
            code.put("expire_time", System.currentTimeMillis() + 10 * 60 * 1000);
            codes.put(str(code, "id"), (String) code.get("verify_code"));
            out.put("verify_code", code);
        } else {
            res.put("err", -5);
        }
        res.put("args", out);
        return res;
    }

    // ---- MQTT ----

    private boolean checkAccount(String userid, byte[] password) {
        Account a = userid == null ? null : byId.get(userid);
        return a != null && password != null && a.password.equals(new String(password, StandardCharsets.UTF_8));
    }

    private class Responder extends AbstractInterceptHandler {
        public String getID() {
            return "cloud-standin";
        }

        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        public void onSubscribe(InterceptSubscribeMessage msg) {
            if (msg.getTopicFilter().startsWith("V1/APP/USER/SUB/")) subTopics.put(msg.getClientID(), msg.getTopicFilter());
        }

        public void onDisconnect(InterceptDisconnectMessage msg) {
            subTopics.remove(msg.getClientID());
        }

        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            subTopics.remove(msg.getClientID());
        }

        public void onPublish(InterceptPublishMessage msg) {
            String topic = msg.getTopicName();
            if (silent || !topic.startsWith("V1/APP/USER/PUB/")) return;
            try {
                ByteBuf buf = msg.getPayload();
                byte[] gz = new byte[buf.readableBytes()];
                buf.getBytes(buf.readerIndex(), gz);
                Map<String, Object> req = JSON.readValue(new GZIPInputStream(new ByteArrayInputStream(gz)), new TypeReference<Map<String, Object>>() {});
                String userid = topic.split("/")[5];
                Map<String, Object> res = answerMqtt(String.valueOf(req.get("msg_type")).trim(), userid, args(req));
                if (res != null) {
                    Account a = byId.get(userid);
                    publish(topic.replace("V1/APP/USER/PUB/", "V1/APP/USER/SUB/"), envelope(
                            String.valueOf(req.get("msg_type")).trim().replace("/REQ", "/RES"),
                            String.valueOf(req.get("seq")), "", a != null ? a.email : "", res));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized Map<String, Object> answerMqtt(String type, String userid, Map<String, Object> in) throws IOException {
        Account acc = byId.get(userid);
        if (acc == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        Meeting cur = acc.meetno != null ? meetings.get(acc.meetno) : null;
        Meeting named = meetings.get(str(in, "meetno"));
        String state = "0";
        switch (type) {
            case "APPSOCKET/USER/INFO/REQ": {
                Map<String, Object> ui = new LinkedHashMap<>();
                ui.put("userid", acc.userid);
                ui.put("status", 10);
                ui.put("level", acc.level);
                ui.put("level_expire", acc.levelExpire);
                ui.put("create_time", acc.createTime);
                ui.put("snapshot_count", 0);
                ui.put("live_count", 0);
                ui.put("is_tourist", acc.tourist);
                ui.put("username", acc.email);
                ui.put("realname", "");
                ui.put("email", acc.email);
                ui.put("mobile", acc.mobile);
                ui.put("company", acc.company);
                out.put("userinfo", ui);
                break;
            }
            case "APPSOCKET/USER/UPDATEUSERMOBILE/REQ":
                acc.mobile = str(in, "mobile");
                out.put("mobile", acc.mobile);
                break;
            case "APPSOCKET/USER/UPDATEUSERCOMPANY/REQ":
                acc.company = str(in, "company");
                out.put("company", acc.company);
                break;
            case "APPSOCKET/USER/UPDATEPASSWORD/REQ":
                if (acc.password.equals(str(in, "password")) && !str(in, "new_password").isEmpty()) {
                    acc.password = str(in, "new_password");
                } else {
                    state = "1";
                }
                break;
            case "APPSOCKET/USER/LEVEL/COSTCARD/REQ":
                if (str(in, "cardno").isEmpty()) {
                    state = "1";
                } else {
                    acc.level++;
                    acc.levelExpire = Math.max(acc.levelExpire, System.currentTimeMillis()) + 365L * 24 * 3600 * 1000;
                    out.put("cardno", str(in, "cardno"));
                    out.put("level", acc.level);
                    out.put("level_expire", acc.levelExpire);
                }
                break;
            case "APPSOCKET/USER/CREATEORDER/REQ": {
                int fee = in.get("fee") instanceof Number ? ((Number) in.get("fee")).intValue() : 0;
                out.putAll(in);
                if (fee <= 0 || str(in, "feeType").isEmpty()) {
                    state = "1";
                } else {
                    out.put("billNum", "SO" + System.currentTimeMillis() + (nextOrder++));
                }
                break;
            }
            case "APPSOCKET/USER/POT/CRBOARDMEETNO/REQ": {
                Meeting m = new Meeting();
                m.meetno = String.valueOf(nextMeeting++);
                m.meetid = UUID.randomUUID().toString().replace("-", "");
                m.host = userid;
                m.members.add(userid);
                meetings.put(m.meetno, m);
                acc.meetno = m.meetno;
                meetingArgs(out, m);
                break;
            }
            case "APPSOCKET/USER/POT/BINDMEETING/REQ":
            case "APPSOCKET/USER/POT/LIVEROOM/IN/REQ":
                if (named == null) {
                    state = "1";
                } else {
                    if (!named.members.add(userid) && type.contains("BINDMEETING")) state = "4";
                    acc.meetno = named.meetno;
                    meetingArgs(out, named);
                }
                break;
            case "APPSOCKET/USER/POT/GETMEETNO/REQ":
            case "APPSOCKET/USER/POT/AT/REQ":
                if (cur == null) {
                    state = "1";
                } else {
                    meetingArgs(out, cur);
                    if (type.contains("/AT/")) {
                        out.put("imgid", UUID.randomUUID().toString().replace("-", ""));
                        out.put("imgtype", "png");
                        out.put("imgdata", png());
                    }
                }
                break;
            case "APPSOCKET/USER/POT/EXIT/REQ":
                if (cur == null) {
                    state = "1";
                } else {
                    cur.members.remove(userid);
                    acc.meetno = null;
                    out.put("meetno", cur.meetno);
                }
                break;
            case "APPSOCKET/USER/POT/NOTE/REQ":
                out.put("imgid", str(in, "imgid"));
                out.put("note", str(in, "note"));
                break;
            case "APPSOCKET/USER/POT/LIVEROOM/START/REQ":
            case "APPSOCKET/USER/POT/LIVEROOM/END/REQ":
                if (named == null) state = "1";
                out.put("meetno", str(in, "meetno"));
                break;
            case "APPSOCKET/USER/POT/IMAGE/UPLOAD/REQ": {
                byte[] image;
                try {
                    image = Base64.getMimeDecoder().decode(str(in, "image"));
                } catch (IllegalArgumentException e) {
                    image = new byte[0];
                }
                if (named == null) {
                    state = "2";
                } else if (image.length == 0) {
                    state = "3";
                } else {
                    out.put("meetno", named.meetno);
                    out.put("imgid", UUID.randomUUID().toString().replace("-", ""));
                }
                break;
            }
            default:
                return null;
        }
        out.put("state", state);
        return out;
    }

    private static void meetingArgs(Map<String, Object> out, Meeting m) {
        out.put("meetno", m.meetno);
        out.put("meetid", m.meetid);
        out.put("host_userid", m.host);
        out.put("uploadimg_sw", m.uploadimgSw);
        out.put("pptlive", m.pptlive);
        out.put("boardlive", m.boardlive);
    }

    private void publish(String topic, Map<String, Object> envelope) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(JSON.writeValueAsBytes(envelope));
            }
            broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                    .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(bytes.toByteArray())).build(), "cloud-standin");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- helpers ----

    private Account newAccount(String email, String password, boolean tourist) {
        Account a = new Account();
        a.userid = String.valueOf(nextUser++);
        a.email = email;
        a.password = password;
        a.tourist = tourist;
        byEmail.put(email, a);
        byId.put(a.userid, a);
        return a;
    }

    /** The UiMqttMessage shape. */
    private static Map<String, Object> envelope(String type, String seq, String from, String to, Map<String, Object> args) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("clientid", "cloud-standin");
        m.put("ver", "v1.0.0");
        m.put("time", System.currentTimeMillis());
        m.put("seq", seq);
        m.put("from_user", from);
        m.put("to_user", to);
        m.put("msg_type", type);
        m.put("args", args != null ? args : new LinkedHashMap<>());
        return m;
    }

    private static Map<String, Object> args(Map<String, Object> msg) {
        Object a = msg.get("args");
        return a instanceof Map ? (Map<String, Object>) a : new HashMap<>();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    private static String png() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, x < 32 ? 0xFFFFFF : 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
