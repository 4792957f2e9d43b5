/*
 * Stand-in for the app's own HTTP API (ApiHelper.apiBaseUrl), which can't be had here: a small
 * server on 127.0.0.1 that answers every path the app posts to, with the rules of the real one.
 * Devices, tokens and members are kept in memory for the run; the ad fields, the minimum version
 * and the match and coupon rows come from data.json beside it. It also serves the flag images and
 * the ad page that those rows and fields point at (www/).
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiServer {

    /** A member as user/register makes it. */
    public static class Member {
        public final String id;
        public String name, mail, phone, pass;

        public Member(String id, String name, String mail, String phone, String pass) {
            this.id = id;
            this.name = name;
            this.mail = mail;
            this.phone = phone;
            this.pass = pass;
        }
    }

    /** The content of data.json, which a test may change. */
    public final JSONObject data;
    private HttpServer server;
    private String baseUrl;
    /** deviceID by uuid. */
    public final Map<String, String> devices = new HashMap<>();
    /** Push token by deviceID. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Members by memberID. */
    public final Map<String, Member> members = new HashMap<>();
    /** Every path asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ApiServer(JSONObject data) {
        this.data = data;
    }

    /** The content of data.json. */
    public static JSONObject loadData() throws Exception {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts on 127.0.0.1 at port (0 = a free one) and gives the base URL, ending in "/". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path);
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                serveFile(exchange, path);
                return;
            }
            JSONObject answer = answer(path, readForm(exchange));
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws Exception {
        switch (path) {
            case "device/register": return register(form);
            case "device/updateToken":
                tokens.put(form.get("deviceID"), form.get("token"));
                return ok(new JSONObject());
            case "user/register": return userRegister(form);
            case "user/login": return login(form);
            case "user/getInfo": return getInfo(form);
            case "user/updateInfo": return updateInfo(form);
            case "data/getMatches": return list(data.getJSONArray("matches"), form);
            case "data/getCoupons": return list(data.getJSONArray("coupons"), form);
            default: return null;
        }
    }

    private JSONObject register(Map<String, String> form) throws Exception {
        if (compareVersions(form.get("version"), data.getString("minVersion")) < 0) {
            JSONObject answer = alert(data.getString("updateText"));
            answer.getJSONObject("data").put("button", data.getString("updateButton"));
            return answer;
        }
        String deviceId = devices.get(form.get("uuid"));
        if (deviceId == null) {
            deviceId = String.valueOf(devices.size() + 1);
            devices.put(form.get("uuid"), deviceId);
        }
        Member member = members.get(form.get("memberID"));
        JSONObject ads = data.getJSONObject("ads");
        return ok(new JSONObject()
                .put("deviceID", deviceId)
                .put("type", member == null ? "guest" : "member")
                .put("memberID", member == null ? "0" : member.id)
                .put("ads", ads.getString("ads"))
                .put("splashUrl", baseUrl + ads.getString("splashPath"))
                .put("adsText", ads.getString("adsText"))
                .put("adsClickable", ads.getBoolean("adsClickable"))
                .put("adsTarget", ads.getString("adsTarget")));
    }

    private JSONObject userRegister(Map<String, String> form) throws Exception {
        if (anyEmpty(form)) return alert("Lütfen tüm alanları doldurun.");
        if (memberByMail(form.get("mail")) != null) return alert("Bu e-posta adresi zaten kayıtlı.");
        String id = String.valueOf(members.size() + 1);
        members.put(id, new Member(id, form.get("name"), form.get("mail"), form.get("phone"), form.get("pass")));
        return ok(new JSONObject().put("memberID", id).put("type", "member"));
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        Member member = memberByMail(form.get("mail"));
        if (member == null || !member.pass.equals(form.get("pass"))) {
            return alert("E-posta adresi veya şifre hatalı.");
        }
        return ok(new JSONObject().put("memberID", member.id).put("type", "member"));
    }

    private JSONObject getInfo(Map<String, String> form) throws Exception {
        Member member = members.get(form.get("memberID"));
        if (member == null) return alert("Üye bulunamadı.");
        return ok(fields(member));
    }

    private JSONObject updateInfo(Map<String, String> form) throws Exception {
        Member member = members.get(form.get("memberID"));
        if (member == null) return alert("Üye bulunamadı.");
        if (anyEmpty(form)) return alert("Lütfen tüm alanları doldurun.");
        Member owner = memberByMail(form.get("mail"));
        if (owner != null && owner != member) {
            return new JSONObject().put("status", "fail")
                    .put("data", fields(member).put("description", "Bu e-posta adresi başka bir üyeye ait."));
        }
        member.name = form.get("name");
        member.mail = form.get("mail");
        member.phone = form.get("phone");
        member.pass = form.get("pass");
        return ok(new JSONObject().put("description", "Bilgileriniz güncellendi."));
    }

    /** The sections of a list, each kept to the rows of the type or date asked for. */
    private JSONObject list(JSONArray sections, Map<String, String> form) throws Exception {
        String type = form.get("type");
        String date = form.get("date");
        JSONArray out = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray list = section.getJSONArray("list");
            JSONArray rows = new JSONArray();
            double totalOdds = 1;
            for (int j = 0; j < list.length(); j++) {
                JSONObject row = new JSONObject(list.getJSONObject(j).toString());
                if (type != null && !row.getString("type").equals(type)) continue;
                if (date != null && !row.getString("date").startsWith(date + " ")) continue;
                row.put("flag", baseUrl + row.getString("flag"));
                rows.put(row);
                totalOdds *= Double.parseDouble(row.getString("odds"));
            }
            if (rows.length() > 0) {
                out.put(new JSONObject().put("title", section.getString("title"))
                        .put("totalOdds", String.format(Locale.US, "%.2f", totalOdds)).put("list", rows));
            }
        }
        if (out.length() == 0) return alert("Bu seçim için maç bulunamadı.");
        return ok(new JSONObject().put("sections", out));
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("www/" + path);
        if (in == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (in) {
            send(exchange, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", in.readAllBytes());
        }
    }

    private Member memberByMail(String mail) {
        for (Member member : members.values()) {
            if (member.mail.equalsIgnoreCase(mail)) return member;
        }
        return null;
    }

    private static boolean anyEmpty(Map<String, String> form) {
        for (String key : new String[] {"name", "mail", "phone", "pass"}) {
            String value = form.get(key);
            if (value == null || value.trim().isEmpty()) return true;
        }
        return false;
    }

    private static JSONObject fields(Member member) throws Exception {
        return new JSONObject().put("name", member.name).put("mail", member.mail)
                .put("phone", member.phone).put("pass", member.pass);
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("status", "ok").put("data", data);
    }

    private static JSONObject alert(String description) throws Exception {
        return new JSONObject().put("status", "alert").put("data", new JSONObject().put("description", description));
    }

    /** Compares dotted version numbers part by part, a missing part counting as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? Integer.parseInt(left[i].trim()) : 0;
            int y = i < right.length ? Integer.parseInt(right[i].trim()) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
