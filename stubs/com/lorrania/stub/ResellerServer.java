// A plain stand-in of the reseller's panel, for running and testing the app on 127.0.0.1. It
// commands no operator: it keeps one agent, a balance and what it is sent in memory, and answers
// the app's requests (POST <address>/api, see CryptoLib) from that. Started by the start command
// (main) and in-process by the tests (start(Properties)).
package com.lorrania.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrania.CryptoLib;
import com.lorrania.util.AesCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ResellerServer {

    public static final int PAGE_SIZE = 20;

    /** One request as the server decoded it, with the word and msg it answered. */
    public static final class Received {
        public String action;
        public String token;
        public Map<String, String> params = new HashMap<>();
        public String response;
        public String msg;
    }

    /** One sent request (top-up, SMS, bill payment, card): a row of the histories and reports. */
    public static final class Txn {
        public String id;          // transaction id, e.g. TRX100001
        public String service;     // service uri
        public String number;      // number, or the bill's account number
        public String typeLabel;   // e.g. Prepaid, Postpaid, Cash-In
        public BigDecimal amount;
        public BigDecimal cost;
        public String status;
        public String time;
        public String provider;    // "-1" for none
        public String line1;       // the history tab's own lines (sms, billpay, prepaidcard)
        public String line2;
        public Map<String, String> params;
    }

    public static final class Payment {
        public String title;
        public String note;
        public BigDecimal amount;
        public String time;
    }

    public static final class Message {
        public String side;        // "right" = the agent, "left" = the panel
        public String sender;
        public String text;
        public String time;
    }

    public static final class Ticket {
        public String id;
        public String title;
        public String status;
        public String time;
        public List<Message> messages = new ArrayList<>();
    }

    private static final class Service {
        String uri, id, title, kind, risk, order;
        BigDecimal min, max;
        int minLen, maxLen;
        boolean pin, enabled;
    }

    private static final class Voucher {
        String pin;
        BigDecimal amount;
        boolean used;
    }

    private static final class Reply {
        final String word;
        final JsonObject data;

        Reply(String word, JsonObject data) {
            this.word = word;
            this.data = data;
        }
    }

    private static final class BadPayload extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final Properties settings;
    private final String brand;
    private final boolean ssl;
    private final String userId, mobile, email, fullName, userType, verType, code, masking, notice;
    private String password, pin;
    private BigDecimal balance;
    private final BigDecimal smsCost;
    private final int verifyTries;
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Voucher> vouchers = new LinkedHashMap<>();

    private final Set<String> tokens = new HashSet<>();
    private String lastToken;
    private int wrongCodes;
    private final String created;
    private String lastLogin = "Never";
    private String passwordChanged;
    private int txnSeq = 100000;
    private int ticketSeq = 1000;
    private int cardSeq = 0;
    private final List<Txn> history = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();

    private HttpServer server;
    private ExecutorService executor;
    private File keyDir;
    private File trustStore;
    private String storePassword;
    private SSLContext clientContext;

    /** The settings every key has unless the caller overrides it. */
    public static Properties defaults() {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "0");
        p.setProperty("brand", "Lorrania Demo");
        p.setProperty("ssl", "0");
        p.setProperty("notice", "Welcome to the demo panel. Requests here reach no operator.");
        p.setProperty("frontmsg", "");
        p.setProperty("user.id", "agent01");
        p.setProperty("user.password", "secret123");
        p.setProperty("user.pin", "1234");
        p.setProperty("user.mobile", "01711000000");
        p.setProperty("user.email", "agent01@example.com");
        p.setProperty("user.fullname", "Demo Agent");
        p.setProperty("user.type", "1");
        p.setProperty("user.vertype", "OTP");
        p.setProperty("user.code", "123456");
        p.setProperty("user.balance", "5000.00");
        p.setProperty("user.masking", "LORRANIA");
        p.setProperty("verify.tries", "3");
        p.setProperty("sms.cost", "0.50");
        p.setProperty("vouchers", "7000111122223333:1111:500,7000444455556666:2222:1000,7000777788889999:3333:250");
        p.setProperty("services", "flexiload,bkash,intopup,datapack,sms,billpay,prepaidcard");
        // uri: id, title, kind, min amount, max amount, min length, max length, PIN flag, order
        service(p, "flexiload", "11", "Flexiload", "1", "10", "1000", "11", "11", "1", "1");
        service(p, "bkash", "12", "bKash", "2", "50", "25000", "11", "11", "1", "2");
        service(p, "intopup", "13", "International Top-up", "512", "1", "500", "10", "15", "1", "3");
        service(p, "datapack", "14", "Data Package", "-1", "10", "2000", "11", "11", "1", "4");
        service(p, "sms", "15", "SMS", "3", "0", "1000", "11", "13", "0", "5");
        service(p, "billpay", "16", "Bill Pay", "4", "10", "50000", "4", "20", "1", "6");
        service(p, "prepaidcard", "17", "Prepaid Card", "5", "10", "1000", "11", "11", "1", "7");
        return p;
    }

    private static void service(Properties p, String uri, String... v) {
        String[] keys = {"id", "title", "kind", "min", "max", "minlen", "maxlen", "pin", "order"};
        for (int i = 0; i < keys.length; i++) {
            p.setProperty("service." + uri + "." + keys[i], v[i]);
        }
    }

    /** Starts a server with defaults() overlaid by the given settings (null for none). */
    public static ResellerServer start(Properties overrides) throws IOException {
        Properties p = defaults();
        if (overrides != null) {
            p.putAll(overrides);
        }
        ResellerServer s = new ResellerServer(p);
        s.listen();
        return s;
    }

    private ResellerServer(Properties p) {
        settings = p;
        brand = p.getProperty("brand");
        ssl = "1".equals(p.getProperty("ssl").trim());
        userId = p.getProperty("user.id");
        password = p.getProperty("user.password");
        pin = p.getProperty("user.pin");
        mobile = p.getProperty("user.mobile");
        email = p.getProperty("user.email");
        fullName = p.getProperty("user.fullname");
        userType = p.getProperty("user.type");
        verType = p.getProperty("user.vertype").trim().toUpperCase(Locale.US);
        code = p.getProperty("user.code");
        masking = p.getProperty("user.masking");
        notice = p.getProperty("notice");
        balance = money(p.getProperty("user.balance"));
        smsCost = money(p.getProperty("sms.cost"));
        verifyTries = Integer.parseInt(p.getProperty("verify.tries").trim());
        created = now();
        passwordChanged = created;
        if (balance.signum() > 0) {
            addPayment("Opening balance", "Set by the panel", balance);
        }
        for (String v : p.getProperty("vouchers", "").split(",")) {
            String[] f = v.trim().split(":");
            if (f.length == 3) {
                Voucher voucher = new Voucher();
                voucher.pin = f[1].trim();
                voucher.amount = money(f[2]);
                vouchers.put(f[0].trim(), voucher);
            }
        }
        int index = 0;
        for (String uri : p.getProperty("services", "").split(",")) {
            uri = uri.trim();
            if (uri.isEmpty()) {
                continue;
            }
            index++;
            String k = "service." + uri + ".";
            Service s = new Service();
            s.uri = uri;
            s.id = p.getProperty(k + "id", String.valueOf(100 + index));
            s.title = p.getProperty(k + "title", uri);
            s.kind = p.getProperty(k + "kind", "1").trim();
            s.min = money(p.getProperty(k + "min", "1"));
            s.max = money(p.getProperty(k + "max", "10000"));
            s.minLen = Integer.parseInt(p.getProperty(k + "minlen", "1").trim());
            s.maxLen = Integer.parseInt(p.getProperty(k + "maxlen", "20").trim());
            s.pin = "1".equals(p.getProperty(k + "pin", "1").trim());
            s.order = p.getProperty(k + "order", String.valueOf(index)).trim();
            s.risk = p.getProperty(k + "risk", p.getProperty(k + "max", "10000")).trim();
            s.enabled = "1".equals(p.getProperty(k + "enable", "1").trim());
            services.put(uri, s);
        }
    }

    private void listen() throws IOException {
        InetSocketAddress address = new InetSocketAddress(settings.getProperty("host"),
                Integer.parseInt(settings.getProperty("port").trim()));
        if (ssl) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(makeCertificate()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (keyDir != null) {
            File[] files = keyDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            keyDir.delete();
        }
    }

    // ---- address and certificate ----

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port, what a user may type when ssl is "0". */
    public String address() {
        return settings.getProperty("host") + ":" + port();
    }

    /** The address with its scheme: http://127.0.0.1:PORT, or https://... when ssl is "1". */
    public String url() {
        return (ssl ? "https://" : "http://") + address();
    }

    public boolean isSsl() {
        return ssl;
    }

    /** A JKS trust store holding the server's certificate (ssl "1" only, else null). */
    public String trustStorePath() {
        return trustStore == null ? null : trustStore.getPath();
    }

    public String trustStorePassword() {
        return storePassword;
    }

    /** Makes this JVM's https connections (HttpsURLConnection, SSLContext default) trust the server. */
    public void trustInThisJvm() {
        if (clientContext != null) {
            SSLContext.setDefault(clientContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        }
    }

    private SSLContext makeCertificate() throws IOException {
        keyDir = Files.createTempDirectory("reseller-stub").toFile();
        File keyStore = new File(keyDir, "server.p12");
        trustStore = new File(keyDir, "trust.jks");
        storePassword = "stub" + Long.toString(Math.abs(random.nextLong()), 36);
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        ProcessBuilder pb = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", storePassword, "-keypass", storePassword, "-noprompt");
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            char[] pw = storePassword.toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pw);
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);

            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("stub", keys.getCertificate("stub"));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, pw);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
            return serverContext;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- state, for the tests ----

    public synchronized double balance() {
        return balance.doubleValue();
    }

    public synchronized void setBalance(double value) {
        balance = money(String.valueOf(value));
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The last request received with this action, or null. */
    public synchronized Received lastReceived(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).action)) {
                return received.get(i);
            }
        }
        return null;
    }

    public synchronized List<Txn> history() {
        return new ArrayList<>(history);
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<>(payments);
    }

    public synchronized List<Ticket> tickets() {
        return new ArrayList<>(tickets);
    }

    public synchronized String lastToken() {
        return lastToken;
    }

    public String userId() {
        return userId;
    }

    public synchronized String password() {
        return password;
    }

    public synchronized String pin() {
        return pin;
    }

    /** The code verify expects: the PIN for vertype PIN, else the user.code setting. */
    public synchronized String verificationCode() {
        return "PIN".equals(verType) ? pin : code;
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    /** The panel's staff answers a ticket (a left-hand message); false for an unknown ticket. */
    public synchronized boolean addSupportReply(String ticketId, String text) {
        Ticket t = ticket(ticketId);
        if (t == null) {
            return false;
        }
        addMessage(t, "left", brand + " Support", text);
        t.status = "Answered";
        return true;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // "//api/" (a typed trailing slash) parses as an authority, so the raw text is read
            URI uri = exchange.getRequestURI();
            String path = (uri.isAbsolute() ? uri.getRawPath() : uri.toString().split("[?#]")[0]).replaceAll("/+", "/");
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (!path.endsWith("/" + CryptoLib.getController())) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String value = null;
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(CryptoLib.getDefaultAction())) {
                        value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    }
                }
            }
            send(exchange, 200, answer(value));
        } catch (RuntimeException e) {
            send(exchange, 200, replyText(new Reply("INVALID", msg("Bad request"))));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes one form value, runs its action and gives the reply's JSON text. */
    synchronized String answer(String value) {
        Received r = new Received();
        Reply reply;
        try {
            Map<String, String> outer = toMap(decode(value));
            r.action = outer.get(CryptoLib.getAction());
            r.token = outer.get(CryptoLib.getToken());
            String params = outer.get(CryptoLib.getParameter());
            if (params != null && !params.trim().isEmpty()) {
                r.params = toMap(decode(params));
            }
            reply = run(r.action == null ? "" : r.action.trim(), r.token, r.params);
        } catch (BadPayload e) {
            reply = new Reply("INVALID", msg("Bad request"));
        }
        r.response = reply.word;
        r.msg = reply.data.get("msg").getAsString();
        received.add(r);
        return replyText(reply);
    }

    private static String replyText(Reply reply) {
        JsonObject o = new JsonObject();
        o.addProperty("response", reply.word);
        o.addProperty("data", reply.data.toString()); // a string holding JSON text, nulls kept
        return o.toString();
    }

    /** JSON text as it is, or hex of AES (CryptoLib's key and IV, zero padding) decrypted. */
    private String decode(String value) throws BadPayload {
        if (value == null || value.trim().isEmpty()) {
            throw new BadPayload();
        }
        value = value.trim();
        if (value.startsWith("{")) {
            return value;
        }
        String plain = decryptHex(value);
        if (plain == null) {
            throw new BadPayload();
        }
        return plain;
    }

    private static String decryptHex(String hex) {
        if (hex.length() % 32 != 0 || !hex.matches("[0-9a-fA-F]+")) {
            return null;
        }
        try {
            byte[] bytes = new AesCipher().decrypt(hex.toLowerCase(Locale.US));
            int end = bytes.length;
            while (end > 0 && bytes[end - 1] == 0) {
                end--;
            }
            return new String(bytes, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> toMap(String json) throws BadPayload {
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) {
                throw new BadPayload();
            }
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                map.put(entry.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
            return map;
        } catch (RuntimeException ex) {
            throw new BadPayload();
        }
    }

    private boolean tokenValid(String token) {
        if (token == null || token.trim().isEmpty()) {
            return false;
        }
        token = token.trim();
        if (tokens.contains(token)) {
            return true;
        }
        String plain = decryptHex(token);
        return plain != null && tokens.contains(plain.trim());
    }

    // ---- actions ----

    private Reply run(String action, String token, Map<String, String> p) {
        switch (action) {
            case "domain": {
                JsonObject d = msg("Welcome to " + brand);
                d.addProperty("brand", brand);
                d.addProperty("ssl", ssl ? "1" : "0");
                return ok(d);
            }
            case "login":
                return login(p);
            case "forgot_password":
                return forgotPassword(p);
            case "":
                return no("Bad request");
            default:
                break;
        }
        if (!tokenValid(token)) {
            return no("Your session has ended. Please sign in again.");
        }
        switch (action) {
            case "verify":
                return verify(token, p);
            case "sync":
                return sync();
            case "balance": {
                JsonObject d = msg("Your balance is " + balance.toPlainString());
                d.addProperty("balance", balance.toPlainString());
                return ok(d);
            }
            case "profile":
                return profile();
            case "change_password":
                return changePassword(p);
            case "change_pin":
                return changePin(p);
            case "add_fund":
                return addFund(p);
            case "redeem_voucher":
                return redeem(p);
            case "countries":
                return countries();
            case "operators":
                return operators(p);
            case "package_operators":
            case "card_opt":
                return localOperators();
            case "packages":
                return packages(p);
            case "send_sms":
                return sendSms(p);
            case "bill_providers":
                return providers();
            case "pay_bill":
                return payBill(p);
            case "list":
                return cardAmounts(p);
            case "buy_card":
                return buyCard(p);
            case "report":
                return report();
            case "history":
                return history(p);
            case "payment_history":
                return paymentHistory(p);
            case "support":
                return support(p);
            default:
                break;
        }
        Service s = services.get(action);
        if (s != null && !action.equals("sms") && !action.equals("billpay") && !action.equals("prepaidcard")) {
            return topUp(s, p);
        }
        return no("Unknown request: " + action);
    }

    private Reply login(Map<String, String> p) {
        if (!userId.equals(trim(p.get("username"))) || !password.equals(p.get("password"))) {
            return no("Wrong user id or password");
        }
        String token = "tk-" + letters(24);
        tokens.add(token);
        lastToken = token;
        wrongCodes = 0;
        lastLogin = now();
        JsonObject d = msg("NONE".equals(verType) ? "Signed in" : "OTP".equals(verType)
                ? "A verification code was sent to " + mobile : "Enter your PIN to verify");
        d.addProperty("token", token);
        d.addProperty("vertype", verType);
        return ok(d);
    }

    private Reply forgotPassword(Map<String, String> p) {
        if (!email.equalsIgnoreCase(trim(p.get("email"))) || !mobile.equals(trim(p.get("mobile")))) {
            return no("The email and mobile number do not match any account");
        }
        return ok(msg("Password reset instructions were sent to " + email));
    }

    private Reply verify(String token, Map<String, String> p) {
        if ("NONE".equals(verType) || verificationCode().equals(trim(p.get("code")))) {
            wrongCodes = 0;
            return ok(msg("Verified"));
        }
        wrongCodes++;
        if (wrongCodes >= verifyTries) {
            tokens.remove(token);
            return new Reply("BLOCK", msg("Maximum retry limit reached. Please sign in again."));
        }
        return no("Wrong code. " + (verifyTries - wrongCodes) + " tries left.");
    }

    private Reply sync() {
        JsonObject d = msg("Synced");
        d.addProperty("username", userId);
        d.addProperty("fullname", fullName);
        d.addProperty("mobile", mobile);
        d.addProperty("type", userType);
        d.addProperty("balance", balance.toPlainString());
        d.addProperty("notice", notice);
        String html = settings.getProperty("frontmsg", "");
        if (html.trim().isEmpty()) {
            html = "<html><body><h3>" + brand + "</h3><p>Hello " + fullName + ".</p><p>" + notice
                    + "</p></body></html>";
        }
        d.addProperty("frontmsg", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
        d.addProperty("login", "true");
        JsonArray list = new JsonArray();
        for (Service s : services.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("title", s.title);
            o.addProperty("spaceuri", s.uri);
            o.addProperty("type", s.kind);
            o.addProperty("enable", s.enabled ? "1" : "0");
            o.addProperty("min_amnt", s.min.toPlainString());
            o.addProperty("max_amnt", s.max.toPlainString());
            o.addProperty("min_length", String.valueOf(s.minLen));
            o.addProperty("max_length", String.valueOf(s.maxLen));
            o.addProperty("risk_amount", s.risk);
            o.addProperty("require_pin", s.pin ? "1" : "0");
            o.addProperty("short", s.order);
            list.add(o);
        }
        d.add("services", list);
        return ok(d);
    }

    private Reply profile() {
        JsonObject o = new JsonObject();
        o.addProperty("Fullname", fullName);
        o.addProperty("Email Address", email);
        o.addProperty("Mobile Number", mobile);
        o.addProperty("SMS Masking", masking);
        String limit = settings.getProperty("user.dailylimit", "").trim();
        o.addProperty("Daily Limit", limit.isEmpty() ? null : limit);
        o.addProperty("Password Expire", later(passwordChanged, 90));
        o.add("PIN Expire", null);
        o.addProperty("Created", created);
        o.addProperty("Last Login", lastLogin);
        JsonObject d = msg("Profile of " + userId);
        d.add("profile", o);
        return ok(d);
    }

    private Reply changePassword(Map<String, String> p) {
        String next = p.get("new_password");
        if (!password.equals(p.get("password"))) {
            return no("The current password is wrong");
        }
        if (next == null || next.trim().length() < 4) {
            return no("The new password must have at least 4 characters");
        }
        password = next;
        passwordChanged = now();
        return ok(msg("Your password has been changed"));
    }

    private Reply changePin(Map<String, String> p) {
        String next = trim(p.get("new_pin"));
        if (!pin.equals(trim(p.get("pin")))) {
            return no("The current PIN is wrong");
        }
        if (!next.matches("\\d{4,8}")) {
            return no("The new PIN must have 4 to 8 digits");
        }
        pin = next;
        return ok(msg("Your PIN has been changed"));
    }

    private Reply addFund(Map<String, String> p) {
        BigDecimal amount = amount(p.get("amount"));
        if (amount == null || amount.signum() <= 0) {
            return no("Enter a valid amount");
        }
        return new Reply("UNPAID", msg("The payment of " + amount.toPlainString()
                + " was not made: the payment gateway is not available. Your balance is unchanged."));
    }

    private Reply redeem(Map<String, String> p) {
        String number = trim(p.get("voucher"));
        Voucher v = vouchers.get(number);
        if (v == null || !v.pin.equals(trim(p.get("pin")))) {
            return no("Wrong voucher number or PIN");
        }
        if (v.used) {
            return no("This voucher has already been used");
        }
        v.used = true;
        balance = balance.add(v.amount);
        addPayment("ePin voucher", "Voucher " + number, v.amount);
        return ok(msg(v.amount.toPlainString() + " added to your balance. New balance: " + balance.toPlainString()));
    }

    private Reply countries() {
        JsonArray list = new JsonArray();
        for (String[] c : Catalog.COUNTRIES) {
            list.add(obj("id", c[0], "name", c[1], "dialCode", c[2]));
        }
        JsonObject d = msg(list.size() + " countries");
        d.add("countries", list);
        return ok(d);
    }

    private Reply operators(Map<String, String> p) {
        String country = trim(p.get("country"));
        JsonArray list = new JsonArray();
        for (String[] o : Catalog.COUNTRY_OPERATORS) {
            if (o[0].equals(country)) {
                list.add(obj("code", o[1], "name", o[2], "length", o[3]));
            }
        }
        if (list.size() == 0) {
            return no("No operators for this country");
        }
        JsonObject d = msg(list.size() + " operators");
        d.add("operators", list);
        return ok(d);
    }

    private Reply localOperators() {
        JsonArray list = new JsonArray();
        for (String[] o : Catalog.OPERATORS) {
            list.add(obj("id", o[0], "name", o[1]));
        }
        JsonObject d = msg(list.size() + " operators");
        d.add("operators", list);
        return ok(d);
    }

    private Reply packages(Map<String, String> p) {
        String[] op = Catalog.find(Catalog.OPERATORS, 0, trim(p.get("opt")));
        if (op == null) {
            return no("Unknown operator");
        }
        JsonArray list = new JsonArray();
        for (String[] pk : Catalog.PACKAGES) {
            list.add(obj("title", op[1] + " " + pk[0], "amount", pk[1]));
        }
        JsonObject d = msg(list.size() + " packages");
        d.add("packages", list);
        return ok(d);
    }

    private Reply providers() {
        JsonArray list = new JsonArray();
        for (String[] o : Catalog.PROVIDERS) {
            list.add(obj("code", o[0], "name", o[1]));
        }
        JsonObject d = msg(list.size() + " providers");
        d.add("providers", list);
        return ok(d);
    }

    private Reply cardAmounts(Map<String, String> p) {
        String[] op = Catalog.find(Catalog.OPERATORS, 0, trim(p.get("opt")));
        if (op == null) {
            return no("Unknown operator");
        }
        JsonArray list = new JsonArray();
        for (String a : Catalog.CARD_AMOUNTS) {
            list.add(obj("id", op[0] + "_" + a, "amount", a));
        }
        JsonObject d = msg(list.size() + " amounts");
        d.add("amounts", list);
        return ok(d);
    }

    /** Checks shared by every sending action; null when they pass, else the refusal. */
    private Reply check(Service s, String number, BigDecimal amount, String givenPin, boolean amountLimits) {
        if (s == null || !s.enabled) {
            return no("This service is not available");
        }
        if (number != null) {
            if (number.length() < s.minLen || number.length() > s.maxLen) {
                return no(s.minLen == s.maxLen ? "The number must have " + s.minLen + " digits"
                        : "The number must have " + s.minLen + " to " + s.maxLen + " characters");
            }
        }
        if (amount == null) {
            return no("Enter a valid amount");
        }
        if (amountLimits && (amount.compareTo(s.min) < 0 || amount.compareTo(s.max) > 0)) {
            return no("The amount must be between " + s.min.toPlainString() + " and " + s.max.toPlainString());
        }
        if (s.pin && !pin.equals(trim(givenPin))) {
            return no("Wrong PIN");
        }
        if (balance.compareTo(amount) < 0) {
            return no("Insufficient balance");
        }
        return null;
    }

    private Reply topUp(Service s, Map<String, String> p) {
        String number = trim(p.get("number"));
        if (!number.matches("\\d+")) {
            return no("Enter a valid number");
        }
        if ("512".equals(s.kind)) {
            String[] country = Catalog.find(Catalog.COUNTRIES, 0, trim(p.get("country")));
            String[] op = Catalog.find(Catalog.COUNTRY_OPERATORS, 1, trim(p.get("opt")));
            if (country == null || op == null || !op[0].equals(country[0])) {
                return no("Choose a country and one of its operators");
            }
            if (!number.startsWith(country[2])
                    || number.length() - country[2].length() != Integer.parseInt(op[3])) {
                return no("A " + op[2] + " number has " + op[3] + " digits after +" + country[2]);
            }
        }
        BigDecimal amount = amount(p.get("amount"));
        Reply refused = check(s, number, amount, p.get("pin"), true);
        if (refused != null) {
            return refused;
        }
        String type = trim(p.get("type"));
        String label;
        if ("bkash".equals(s.uri)) {
            label = "1".equals(type) ? "Cash-In" : "2".equals(type) ? "Cash-Out" : "Regular";
        } else {
            label = "1".equals(type) ? "Prepaid" : "2".equals(type) ? "Postpaid" : "Regular";
        }
        Txn t = record(s, number, label, amount, amount, "-1", null, null, p);
        return ok(msg(s.title + " of " + amount.toPlainString() + " to " + number + " is successful. TrxId: " + t.id));
    }

    private Reply sendSms(Map<String, String> p) {
        Service s = services.get("sms");
        String number = trim(p.get("number"));
        String name = trim(p.get("name"));
        String text = p.get("message") == null ? "" : p.get("message").trim();
        if (!number.matches("\\d+")) {
            return no("Enter a valid number");
        }
        if (name.isEmpty() || text.isEmpty()) {
            return no("Enter the sender's name and the message");
        }
        int parts = (text.length() + 159) / 160;
        BigDecimal cost = smsCost.multiply(new BigDecimal(parts));
        // the SMS service's amount limits do not apply to its cost
        Reply refused = check(s, number, cost, p.get("pin"), false);
        if (refused != null) {
            return refused;
        }
        Txn t = record(s, number, "SMS", cost, cost, "-1",
                "Sender: " + name + " - Cost: " + cost.toPlainString(), text, p);
        return ok(msg("SMS sent to " + number + ". Cost: " + cost.toPlainString() + ". TrxId: " + t.id));
    }

    private Reply payBill(Map<String, String> p) {
        Service s = services.get("billpay");
        String[] provider = Catalog.find(Catalog.PROVIDERS, 0, trim(p.get("provider")));
        if (provider == null) {
            return no("Choose a provider");
        }
        String account = trim(p.get("account"));
        if (account.isEmpty() || account.contains(" ")) {
            return no("Enter a valid account number");
        }
        BigDecimal amount = amount(p.get("amount"));
        Reply refused = check(s, account, amount, p.get("pin"), true);
        if (refused != null) {
            return refused;
        }
        Txn t = record(s, account, "Bill", amount, amount, "Provider: " + provider[1], null, null, p);
        return ok(msg(provider[1] + " bill of " + amount.toPlainString() + " for account " + account
                + " is paid. TrxId: " + t.id));
    }

    private Reply buyCard(Map<String, String> p) {
        Service s = services.get("prepaidcard");
        String[] op = Catalog.find(Catalog.OPERATORS, 0, trim(p.get("opt")));
        String amountId = trim(p.get("amount"));
        if (op == null || !amountId.startsWith(op[0] + "_")) {
            return no("Choose an operator and an amount");
        }
        BigDecimal amount = amount(amountId.substring(op[0].length() + 1));
        boolean known = false;
        for (String a : Catalog.CARD_AMOUNTS) {
            known |= amount != null && amount.compareTo(new BigDecimal(a)) == 0;
        }
        if (!known) {
            return no("Choose an operator and an amount");
        }
        String number = trim(p.get("number"));
        if (!number.matches("\\d+")) {
            return no("Enter a valid number");
        }
        Reply refused = check(s, number, amount, p.get("pin"), true);
        if (refused != null) {
            return refused;
        }
        String type = "prepaid".equals(trim(p.get("type"))) ? "Prepaid" : "Postpaid";
        cardSeq++;
        String serial = String.valueOf(7000000000L + cardSeq);
        String cardPin = digits(14);
        Txn t = record(s, number, type, amount, amount, op[1], null, "Serial: " + serial + " PIN: " + cardPin, p);
        JsonObject card = obj("operator", op[1], "type", type, "amount", amount.toPlainString(),
                "serial", serial, "pin", cardPin);
        JsonObject d = msg(op[1] + " " + type + " card of " + amount.toPlainString() + " bought. TrxId: " + t.id);
        d.add("card", card);
        return ok(d);
    }

    private Reply report() {
        Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
        for (String uri : services.keySet()) {
            sums.put(uri, null);
        }
        for (Txn t : history) {
            BigDecimal[] sum = sums.get(t.service);
            if (sum == null) {
                sum = new BigDecimal[]{BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2), BigDecimal.ZERO};
            }
            sums.put(t.service, new BigDecimal[]{sum[0].add(t.amount), sum[1].add(t.cost), sum[2].add(BigDecimal.ONE)});
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, BigDecimal[]> e : sums.entrySet()) {
            BigDecimal[] sum = e.getValue();
            if (sum != null) {
                Service s = services.get(e.getKey());
                String title = (s == null ? e.getKey() : s.title) + " (" + sum[2].toPlainString() + ")";
                list.add(obj("service", e.getKey(), "title", title, "amount", sum[0].toPlainString(),
                        "cost", sum[1].toPlainString()));
            }
        }
        JsonObject d = msg(list.size() == 0 ? "No requests yet" : list.size() + " services");
        d.add("reports", list);
        return ok(d);
    }

    private Reply history(Map<String, String> p) {
        String filter = trim(p.get("service"));
        String query = trim(p.get("query"));
        boolean tab = filter.equals("sms") || filter.equals("billpay") || filter.equals("prepaidcard");
        List<Txn> rows = new ArrayList<>();
        for (Txn t : history) {
            if ((filter.isEmpty() || filter.equals("all") || filter.equals(t.service)) && t.number.contains(query)) {
                rows.add(t);
            }
        }
        Collections.reverse(rows);
        JsonArray list = new JsonArray();
        for (Txn t : page(rows, p.get("offset"))) {
            JsonObject o = obj("service", t.service, "icon", t.service, "status", t.status, "showDate", t.time,
                    "provider", t.provider);
            if (tab) {
                o.addProperty("number", t.number);
                o.addProperty("line1", t.line1);
                o.addProperty("line2", t.line2);
            } else {
                o.addProperty("number", t.number + " " + t.typeLabel);
                o.addProperty("line1", "Amount: " + t.amount.toPlainString() + " - Cost: " + t.cost.toPlainString());
                o.addProperty("line2", "TrxId: " + t.id);
            }
            list.add(o);
        }
        JsonObject d = msg(list.size() + " of " + rows.size() + " requests");
        d.add("history", list);
        return ok(d);
    }

    private Reply paymentHistory(Map<String, String> p) {
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Payment pay : payments) {
            total = total.add(pay.amount);
        }
        List<Payment> rows = new ArrayList<>(payments);
        Collections.reverse(rows);
        JsonArray list = new JsonArray();
        for (Payment pay : page(rows, p.get("offset"))) {
            list.add(obj("title", pay.title, "note", pay.note, "amount", pay.amount.toPlainString(), "showDate", pay.time));
        }
        JsonObject d = msg(list.size() + " of " + rows.size() + " payments");
        d.addProperty("total", total.toPlainString() + " BDT");
        d.add("payments", list);
        return ok(d);
    }

    private Reply support(Map<String, String> p) {
        String opt = trim(p.get("opt"));
        switch (opt) {
            case "list": {
                List<Ticket> rows = new ArrayList<>(tickets);
                Collections.reverse(rows);
                JsonArray list = new JsonArray();
                for (Ticket t : page(rows, p.get("offset"))) {
                    list.add(obj("id", t.id, "title", t.title, "message", t.messages.get(t.messages.size() - 1).text,
                            "status", t.status, "showDate", t.time));
                }
                JsonObject d = msg(list.size() + " of " + rows.size() + " tickets");
                d.add("list", list);
                return ok(d);
            }
            case "new": {
                String title = trim(p.get("title"));
                String text = trim(p.get("message"));
                if (title.isEmpty() || text.isEmpty()) {
                    return no("Enter a title and a message");
                }
                Ticket t = new Ticket();
                t.id = String.valueOf(++ticketSeq);
                t.title = title;
                t.status = "Open";
                t.time = now();
                addMessage(t, "right", fullName, text);
                tickets.add(t);
                JsonObject d = msg("Ticket " + t.id + " opened");
                d.addProperty("id", t.id);
                return ok(d);
            }
            case "number": {
                Ticket t = ticket(p.get("ticket"));
                if (t == null) {
                    return no("Unknown ticket");
                }
                JsonArray list = new JsonArray();
                for (Message m : t.messages) {
                    list.add(obj("side", m.side, "sender", m.sender, "text", m.text, "date", m.time));
                }
                JsonObject d = msg(t.title);
                d.add("messages", list);
                return ok(d);
            }
            case "reply": {
                Ticket t = ticket(p.get("ticket"));
                String text = trim(p.get("message"));
                if (t == null) {
                    return no("Unknown ticket");
                }
                if (text.isEmpty()) {
                    return no("Enter a message");
                }
                addMessage(t, "right", fullName, text);
                t.status = "Open";
                return ok(msg("Your reply was sent"));
            }
            default:
                return no("Unknown support request: " + opt);
        }
    }

    // ---- helpers ----

    private Txn record(Service s, String number, String label, BigDecimal amount, BigDecimal cost, String provider,
                       String line1, String line2, Map<String, String> params) {
        balance = balance.subtract(cost);
        Txn t = new Txn();
        t.id = "TRX" + (++txnSeq);
        t.service = s.uri;
        t.number = number;
        t.typeLabel = label;
        t.amount = amount;
        t.cost = cost;
        t.status = "SUCCESS";
        t.time = now();
        t.provider = provider;
        t.line1 = line1 != null ? line1 : "Amount: " + amount.toPlainString() + " - Cost: " + cost.toPlainString();
        t.line2 = line2 != null ? line2 : "TrxId: " + t.id;
        t.params = new HashMap<>(params);
        history.add(t);
        return t;
    }

    private void addPayment(String title, String note, BigDecimal amount) {
        Payment pay = new Payment();
        pay.title = title;
        pay.note = note;
        pay.amount = amount;
        pay.time = now();
        payments.add(pay);
    }

    private void addMessage(Ticket t, String side, String sender, String text) {
        Message m = new Message();
        m.side = side;
        m.sender = sender;
        m.text = text;
        m.time = now();
        t.messages.add(m);
    }

    private Ticket ticket(String id) {
        for (Ticket t : tickets) {
            if (t.id.equals(trim(id))) {
                return t;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> rows, String offsetText) {
        int offset;
        try {
            offset = Math.max(0, Integer.parseInt(trim(offsetText)));
        } catch (NumberFormatException e) {
            offset = 0;
        }
        if (offset >= rows.size()) {
            return Collections.emptyList();
        }
        return rows.subList(offset, Math.min(rows.size(), offset + PAGE_SIZE));
    }

    private static BigDecimal money(String text) {
        return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal amount(String text) {
        try {
            BigDecimal a = money(text);
            return a.signum() < 0 ? null : a;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private String now() {
        return dateFormat.format(new Date());
    }

    private String later(String time, int days) {
        try {
            return dateFormat.format(new Date(dateFormat.parse(time).getTime() + days * 86400000L));
        } catch (Exception e) {
            return time;
        }
    }

    private String letters(int n) {
        String alphabet = "ghjkmnpqrstuvwxyz";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append((char) ('0' + random.nextInt(10)));
        }
        return b.toString();
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JsonObject msg(String text) {
        return obj("msg", text);
    }

    private static Reply ok(JsonObject data) {
        return new Reply("VALID", data);
    }

    private static Reply no(String text) {
        return new Reply("INVALID", msg(text));
    }

    /** Starts the stand-in from an optional properties file and prints what a user types into the app. */
    public static void main(String[] args) throws IOException {
        Properties p = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                p.load(in);
            }
        }
        final ResellerServer s = start(p);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Reseller stand-in (" + s.brand + ") listening on " + s.url() + "/" + CryptoLib.getController());
        System.out.println("Server address to type: " + (s.ssl ? s.url() : s.address()));
        System.out.println("User id: " + s.userId + "   Password: " + s.password + "   PIN: " + s.pin);
        if (!"NONE".equals(s.verType)) {
            System.out.println("Verification (" + s.verType + ") code: " + s.verificationCode());
        }
        if (s.ssl) {
            System.out.println("Trust its certificate in the app's JVM: -Djavax.net.ssl.trustStore=" + s.trustStorePath()
                    + " -Djavax.net.ssl.trustStorePassword=" + s.trustStorePassword()
                    + " -Djavax.net.ssl.trustStoreType=JKS");
        }
    }
}
