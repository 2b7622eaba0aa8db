// Stand-in for the partner's H2H server and the SMS network, which can't be had here. One HTTPS
// server on 127.0.0.1:443 answers every request the app sends to its hosts (apps.example,
// apps.server.example, apps.topup.example), keeping members, challenge keys, balances, points,
// transactions, complaints, schedules, train seats and bookings in memory, seeded from
// stub-data.json. Its SMS outbox holds what it "sends"; its inbox takes SMS sent to the centre.
package h2hstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class H2hStub implements HttpHandler {
    private static H2hStub running;

    final JSONObject data;
    final Map<String, JSONObject> members = new LinkedHashMap<>();
    final Map<String, JSONObject> connects = new LinkedHashMap<>();
    public final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    final Map<String, JSONObject> inquiries = new LinkedHashMap<>();
    final Map<String, String> seats = new LinkedHashMap<>();   // train|date|wagon:seat -> bookCode or "x"
    final JSONArray transaksi;
    public final JSONArray komplain = new JSONArray();
    /** SMS the server sent: {to, text}. */
    public final List<String[]> outbox = new ArrayList<>();
    /** SMS delivered to the centre: {from, text}. */
    public final List<String[]> inbox = new ArrayList<>();
    /** Added to the server's clock, to try the app's clock check. */
    public long skewMillis = 0;
    /** Minutes a booking may stay unpaid. */
    public int bookingMinutes = 60;
    /** CONFIRM requests seen. */
    public volatile int polls = 0;
    /** The address of the last request. */
    public volatile String lastUrl = "";
    private int seq = 100;
    private final SecureRandom random = new SecureRandom();

    H2hStub(JSONObject data) throws Exception {
        this.data = data;
        transaksi = data.getJSONArray("transaksi");
        JSONArray m = data.getJSONArray("members");
        for (int i = 0; i < m.length(); i++) members.put(m.getJSONObject(i).getString("user"), m.getJSONObject(i));
    }

    /** Starts the server once per JVM, seeded from the file named by -Dstub.data. */
    public static synchronized H2hStub start() throws Exception {
        if (running != null) return running;
        H2hStub stub = new H2hStub(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8)));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub);
        server.start();
        // plain http too, for a server address typed in the app's hidden menus
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", stub);
        plain.start();
        running = stub;
        return stub;
    }

    /** An SMS from a phone to the SMS centre. */
    public synchronized void deliverSms(String from, String text) {
        inbox.add(new String[]{msisdn(from), text});
    }

    /** The last SMS sent to a number, or null. */
    public synchronized String lastSms(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i)[0].equals(msisdn(to))) return outbox.get(i)[1];
        return null;
    }

    public synchronized JSONObject member(String user) {
        return members.get(user);
    }

    @Override
    public synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            lastUrl = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
            String partner = String.valueOf(ex.getRequestURI().getQuery()).replaceAll(".*partner=([^&]*).*", "$1");
            byte[] out;
            String type = "application/json";
            // Images here are not stored files: every path containing /img/ gets a 32 by 16 PNG
            // painted in one colour taken from the path's hash (with 0x404040 OR-ed in), unlike a
            // real image host, which returns the picture saved under that path.
            if (path.contains("/img/")) {
                BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 32; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, new Color(path.hashCode() | 0x404040).getRGB());
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ImageIO.write(img, "png", b);
                out = b.toByteArray();
                type = "image/png";
            } else if (ex.getRequestMethod().equals("GET") && path.endsWith("daftar.php")) {
                out = (data.getJSONObject("signup").optBoolean(partner)
                        ? new JSONObject().put("ok", true) : fail("cs", data.getString("signupcs"))).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                out = answer(req, partner).toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static JSONObject fail(String key, String message) throws Exception {
        return new JSONObject().put("ok", false).put(key, message);
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    JSONObject answer(JSONObject req, String partner) throws Exception {
        String command = req.getString("command");
        switch (command) {
            case "CEKVERSI":
                return ok().put("cs", data.getJSONObject("cs").optString(partner)).put("versi", "1.0");
            case "waktu":
                return ok().put("waktu", waktu(System.currentTimeMillis() + skewMillis, "GMT+07:00"));
            case "PASSWORD":
            case "CONNECT":
            case "CONFIRM":
                return register(command, req);
            case "SIGNUP":
                return signup(req);
        }
        if (command.startsWith("TRAIN.")) return Kereta.answer(this, command, req);
        JSONObject m = members.get(req.optString("user"));
        if (m == null) return fail("message", "unknown user");
        String chal = command.equals("GETCHALKEY") ? "" : m.optString("chalkey");
        StringBuilder sign = new StringBuilder(chal + " " + m.getString("user"));
        for (Iterator<String> k = req.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("command") && !key.equals("user") && !key.equals("sign")) sign.append(" ").append(req.getString(key));
        }
        sign.append(" ").append(m.getString("passwd")).append(" ").append(new StringBuilder(chal).reverse());
        if (!md5(sign.toString()).equals(req.optString("sign"))) return fail("message", "invalid sign");
        return Layanan.answer(this, command, m, req);
    }

    // registration: PASSWORD sends a token by SMS; CONNECT and CONFIRM wait for the member's SMS to the centre
    JSONObject register(String command, JSONObject req) throws Exception {
        if (command.equals("CONFIRM")) {
            polls++;
            JSONObject c = connects.get(req.optString("id"));
            if (c == null || !c.getString("msisdn").equals(req.optString("msisdn"))) return fail("message", "unknown id");
            JSONObject m = members.get(c.getString("user"));
            if (!md5(c.getString("msisdn") + " " + m.getString("pin")).equals(req.optString("sign"))) return fail("message", "invalid sign");
            boolean sent = m.optBoolean("test");
            for (String[] sms : inbox) sent |= sms[0].equals(c.getString("msisdn")) && sms[1].trim().equalsIgnoreCase(c.getString("sms"));
            if (!sent) return fail("message", "SMS belum diterima");
            connects.remove(req.optString("id"));
            return newPassword(m, c.getString("token")).put("partner", "ASB");
        }
        JSONObject m = null;
        for (JSONObject x : members.values()) if (x.getString("msisdn").equals(req.optString("msisdn"))) m = x;
        if (m == null) return fail("message", "unknown user");
        if (!md5(m.getString("msisdn") + " " + m.getString("pin")).equals(req.optString("sign"))) return fail("message", "invalid sign");
        String token = String.valueOf(100000 + random.nextInt(900000));
        if (command.equals("PASSWORD")) {
            outbox.add(new String[]{m.getString("msisdn"), "Token aplikasi anda " + token + " " + req.optString("hash")});
            return newPassword(m, token);
        }
        String id = String.valueOf(++seq);
        String sms = "REG " + id + " " + token;
        connects.put(id, new JSONObject().put("msisdn", m.getString("msisdn")).put("user", m.getString("user")).put("token", token).put("sms", sms));
        return ok().put("id", Integer.parseInt(id)).put("token", token).put("sms", sms);
    }

    // a new app password, sent encrypted with the token as the app decrypts it
    JSONObject newPassword(JSONObject m, String token) throws Exception {
        String pass = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        m.put("passwd", pass).put("chalkey", "");
        String user = m.getString("user");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf((user + token).getBytes(StandardCharsets.UTF_8), 16), "AES"),
                new IvParameterSpec(Arrays.copyOf((token + token).getBytes(StandardCharsets.UTF_8), 16)));
        String enc = Base64.getEncoder().encodeToString(c.doFinal(pass.getBytes(StandardCharsets.UTF_8)));
        return ok().put("passwd", enc).put("csum", md5(pass)).put("user", user);
    }

    JSONObject signup(JSONObject req) throws Exception {
        for (String f : new String[]{"nama", "alamat", "kelurahan", "kecamatan", "kota", "provinsi", "kodepos", "msisdn"}) {
            if (req.optString(f).trim().isEmpty()) return fail("message", "Data " + f + " masih kosong");
        }
        String msisdn = msisdn(req.getString("msisdn"));
        for (JSONObject x : members.values()) if (x.getString("msisdn").equals(msisdn)) return fail("message", "Nomor sudah terdaftar");
        String user = "M" + (++seq);
        String pin = String.valueOf(1000 + random.nextInt(9000));
        members.put(user, new JSONObject().put("user", user).put("msisdn", msisdn).put("pin", pin).put("passwd", "")
                .put("saldo", 0).put("poin", 0).put("petugas", false).put("nama", req.getString("nama")));
        outbox.add(new String[]{msisdn, "Kode member " + user + ", PIN transaksi " + pin});
        return ok().put("message", "Pendaftaran berhasil, PIN dikirim lewat SMS");
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    static String msisdn(String s) {
        return s.trim().replaceAll("^0", "62");
    }

    static String waktu(long millis, String zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(millis));
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
