/*
 * Stand-in for the Earnpense API server, which can't be had here: a small working replacement
 * that keeps users, stores, products, carts, orders, demands, trips and wallets in memory,
 * computes every answer from what it was sent, and serves the images uploaded to
 * it. It routes on the path and ignores the host, so the app reaches it through the JVM's
 * https.proxyHost/https.proxyPort settings: it takes each CONNECT tunnel and speaks TLS in it, with
 * a certificate for the API's hosts that it makes once with the JDK's keytool and that the app is
 * to trust (javax.net.ssl.trustStore). No SMS gateway exists: each OTP is printed.
 */
package com.obtavan.earnpense.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import fi.iki.elonen.NanoHTTPD;

public class ApiServer extends NanoHTTPD {

    /** A call that can't be done: answered with result false and this error. */
    static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    private static final String[] ADDRESS_FIELDS = {"name", "mobileNo", "state", "city", "pincode", "address", "landmark"};

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>(), fbIds = new HashMap<>(), tokens = new HashMap<>(),
            deviceTokens = new HashMap<>(), otps = new HashMap<>(), pendingPasswords = new HashMap<>();
    private final Map<String, JSONArray> wallets = new HashMap<>(), addresses = new HashMap<>(), carts = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** The parameters of the last call to each path, for a person or a test to see what the app sent. */
    public final Map<String, Map<String, String>> lastParams = new HashMap<>();
    /** The query string of the last call to each path, as it stands in the URL. */
    public final Map<String, String> lastQueries = new HashMap<>();
    /** The requests to be told when a product is back in stock. */
    public final List<JSONObject> notifyRequests = new ArrayList<>();
    final Shop shop = new Shop(this);
    final Parcels parcels = new Parcels(this);

    /** The key and certificate that the replacement shows for the API's hosts; also the app's trust store. */
    public static final File KEYSTORE = new File("target", "api-tls.p12");
    public static final String KEYSTORE_PASSWORD = "earnpense";
    private static final String HOSTS = "dns:api.marketplace.example,dns:api.host.example,dns:api.imagehost.example,"
            + "dns:api.orders.example,dns:api.shop.example,dns:api.store-service.example,dns:api.store.example,"
            + "dns:api.storefront.example,dns:api.vendor-market.example,dns:api.vendorshop.example";

    public ApiServer(int port) throws IOException {
        super("127.0.0.1", port);
        SSLContext tls = tls();
        setServerSocketFactory(() -> new ServerSocket() {
            /** Takes the proxy's CONNECT, answers it, and serves what comes through the tunnel over TLS. */
            @Override
            public Socket accept() throws IOException {
                // Unlike ServerSocket.accept, which hands over the connection as it arrives, this
                // reads and answers an HTTP CONNECT head first and returns a server-mode SSLSocket
                // over the same connection; any other first request closes the socket and throws.
                Socket socket = super.accept();
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                while (head.indexOf("\r\n\r\n") < 0) {
                    int c = in.read();
                    if (c < 0) throw new EOFException("closed before the request ended");
                    head.append((char) c);
                }
                if (!head.toString().startsWith("CONNECT ")) {
                    socket.close();
                    throw new IOException("only TLS through a CONNECT tunnel is served: " + head);
                }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                secure.setUseClientMode(false);
                return secure;
            }
        });
    }

    /** The replacement's TLS: its key and certificate, made with the JDK's keytool when KEYSTORE is missing. */
    private static synchronized SSLContext tls() throws IOException {
        try {
            if (!KEYSTORE.exists()) {
                KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "api", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                        "-dname", "CN=api.marketplace.example", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                        "-keystore", KEYSTORE.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                        .inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + KEYSTORE);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Runs the replacement alone: ApiServer [port], 8080 by default. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(60000, false);
        System.out.println("Earnpense API replacement on port " + server.getListeningPort()
                + "; point the app at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.getListeningPort()
                + " -Djavax.net.ssl.trustStore=" + KEYSTORE.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    /** The last OTP sent to this mobile number, as a person would read it on the console. */
    public synchronized String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^https?://[^/]+", "");
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> uploads = new HashMap<>();
        try {
            lastQueries.put(path.replaceFirst("^/v3/", "/"), session.getQueryParameterString());
            String type = session.getHeaders().get("content-type");
            if (session.getMethod() == Method.POST && type != null && type.startsWith("multipart/form-data")) {
                readMultipart(session, type.substring(type.indexOf("boundary=") + 9), params, uploads);
            } else if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
            }
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                params.put(e.getKey(), e.getValue().get(0));
            }
            lastParams.put(path.replaceFirst("^/v3/", "/"), params);
            if (session.getMethod() == Method.GET && images.containsKey(path)) {
                byte[] image = images.get(path);
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(image), image.length);
            }
            JSONObject answer = route(path.replaceFirst("^/v3/", "/"), new Request(params, uploads));
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (Fail f) {
            return json(false, "error", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return json(false, "error", "Server error: " + e);
        }
    }

    /** Reads a multipart body: its fields into params and its files, by their own names, into uploads. */
    private static void readMultipart(IHTTPSession session, String boundary, Map<String, String> params,
                                      Map<String, byte[]> uploads) throws IOException {
        byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) uploads.put(name.group(1), content);
            else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
        }
    }

    private Response json(boolean result, String key, String value) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", result).put(key, value);
        } catch (JSONException ignored) {
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
    }

    /** The parameters and uploaded files of one call. */
    static class Request {
        final Map<String, String> params;
        final Map<String, byte[]> files;

        Request(Map<String, String> params, Map<String, byte[]> files) {
            this.params = params;
            this.files = files;
        }

        String opt(String key) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? null : value;
        }

        String get(String key) throws Fail {
            String value = opt(key);
            if (value == null) throw new Fail(key + " is required");
            return value;
        }

        JSONArray array(String key) throws Fail {
            try {
                return new JSONArray(get(key));
            } catch (JSONException e) {
                throw new Fail(key + " must be a JSON array");
            }
        }
    }

    private JSONObject route(String path, Request r) throws Exception {
        String action = r.opt("action");
        switch (path) {
            case "/auth.php": return login(r);
            case "/fbLogin.php": return fbLogin(r);
            case "/reg.php": return register(r);
            case "/changePassword.php": return changePassword(r);
            case "/updateProfile.php": return updateProfile(r);
            case "/updateProfilePic.php": return updateProfilePic(r);
            case "/updateReferral.php": return updateReferral(r);
            case "/updateGcmToken.php":
                deviceTokens.put(r.get("id"), r.get("token"));
                return ok(null);
            case "/wallet.php": return ok(wallet(user(r).optString("id")));
            case "/get.php":
                if ("getCatNSubcatList".equals(action)) return ok(Shop.categories());
                if ("myAddresses".equals(action)) return ok(addresses(user(r)));
                break;
            case "/manageAddress.php": return ok(manageAddress(r));
            case "/notifyMe.php":
                JSONObject request = new JSONObject().put("userId", user(r).optString("id"))
                        .put("productId", shop.product(r.get("productId")).optString("id"))
                        .put("email", r.opt("email")).put("contact", r.opt("contact"));
                notifyRequests.add(request);
                return ok(null);
        }
        JSONObject answer = shop.route(path, action, r);
        if (answer == null) answer = parcels.route(path, action, r);
        if (answer == null) throw new Fail("Unknown call " + path + (action != null ? " action=" + action : ""));
        return answer;
    }

    // ---- shared helpers ----

    synchronized String id(String prefix) {
        return prefix + (nextId++);
    }

    String code() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    /** Sends an OTP; with no SMS gateway it is printed and kept. */
    String sendOtp(String mobile) {
        String otp = code();
        otps.put(mobile, otp);
        System.out.println("OTP for " + mobile + ": " + otp);
        return otp;
    }

    void checkOtp(String mobile, String otp) throws Fail {
        if (otp == null || !otp.equals(otps.get(mobile))) throw new Fail("Invalid OTP");
        otps.remove(mobile);
    }

    /** Moves the server's clock, as a person would wait; tests use it to look an hour ahead. */
    public volatile long clockOffsetMs;

    long millis() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    String now(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(millis()));
    }

    static JSONObject ok(Object data) throws JSONException {
        JSONObject answer = new JSONObject().put("result", true);
        if (data != null) answer.put("data", data);
        return answer;
    }

    JSONObject user(Request r) throws Fail {
        String userId = tokens.get(r.opt("token"));
        if (userId == null) throw new Fail("Session expired");
        return users.get(userId);
    }

    JSONObject userById(String id) {
        return users.get(id);
    }

    /** Keeps an uploaded file and answers the path it is served at. */
    String saveImage(byte[] data, String name) {
        String path = "uploads/" + name + "_" + UUID.randomUUID().toString().substring(0, 8) + ".png";
        images.put("/" + path, data);
        return path;
    }

    JSONArray wallet(String userId) {
        JSONArray entries = wallets.get(userId);
        if (entries == null) wallets.put(userId, entries = new JSONArray());
        return entries;
    }

    void credit(String userId, String type, double amount) throws JSONException {
        wallet(userId).put(new JSONObject().put("transactionId", id("TXN")).put("transactionTime", now("HH:mm:ss"))
                .put("transactionType", type).put("transactAmount", String.format(Locale.US, "%.2f", amount)));
    }

    JSONArray cart(String userId) {
        JSONArray items = carts.get(userId);
        if (items == null) carts.put(userId, items = new JSONArray());
        return items;
    }

    JSONArray addresses(JSONObject user) {
        JSONArray list = addresses.get(user.optString("id"));
        if (list == null) addresses.put(user.optString("id"), list = new JSONArray());
        return list;
    }

    static int indexOf(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value != null && value.equals(array.optJSONObject(i).optString(key))) return i;
        }
        return -1;
    }

    static Iterable<JSONObject> each(final JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    // ---- accounts ----

    private JSONObject signedIn(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.optString("id"));
        return ok(user).put("token", token);
    }

    private JSONObject findUser(String key, String value) {
        for (JSONObject user : users.values()) {
            if (value != null && value.equals(user.optString(key))) return user;
        }
        return null;
    }

    private JSONObject newUser(String name, String mobile, String email) throws JSONException {
        String id = id("U");
        JSONObject user = new JSONObject().put("id", id).put("name", name).put("mobileNo", mobile == null ? "" : mobile)
                .put("email", email == null ? "" : email).put("country", "").put("state", "").put("district", "")
                .put("pincode", "").put("profile_pic", "").put("aadhar", "").put("is_vendor", false)
                .put("mobileVerified", false).put("referralCode", "EP" + id.substring(1) + code().substring(0, 3))
                .put("referredBy", "");
        users.put(id, user);
        return user;
    }

    private JSONObject login(Request r) throws Exception {
        JSONObject user = findUser("mobileNo", r.get("id"));
        if (user == null || !r.get("password").equals(passwords.get(user.optString("id")))) {
            throw new Fail("Wrong mobile number or password");
        }
        return signedIn(user);
    }

    private JSONObject fbLogin(Request r) throws Exception {
        String fbId = r.get("id");
        for (Map.Entry<String, String> e : fbIds.entrySet()) {
            if (e.getValue().equals(fbId)) return signedIn(users.get(e.getKey()));
        }
        JSONObject user = newUser(r.get("name"), null, r.opt("email"));
        fbIds.put(user.optString("id"), fbId);
        return signedIn(user);
    }

    private JSONObject register(Request r) throws Exception {
        String mobile = r.get("mobileNo");
        if (findUser("mobileNo", mobile) != null) throw new Fail("Mobile number already registered");
        JSONObject user = newUser(r.get("name"), mobile, r.get("email"));
        user.put("pincode", r.get("pincode")).put("country", r.get("country")).put("state", r.get("state"))
                .put("district", r.get("district"));
        passwords.put(user.optString("id"), r.get("password"));
        return signedIn(user);
    }

    private JSONObject changePassword(Request r) throws Exception {
        if (r.opt("token") != null) {
            JSONObject user = user(r);
            if (!r.get("currpass").equals(passwords.get(user.optString("id")))) throw new Fail("Current password is wrong");
            passwords.put(user.optString("id"), r.get("newpass"));
            return ok(null);
        }
        String mobile = r.get("id");
        JSONObject user = findUser("mobileNo", mobile);
        if (user == null) throw new Fail("No user with this mobile number");
        if (r.opt("otp") == null) {
            pendingPasswords.put(mobile, r.get("newpass"));
            sendOtp(mobile);
            return ok(null).put("msg", "OTP sent to " + mobile);
        }
        checkOtp(mobile, r.get("otp"));
        passwords.put(user.optString("id"), pendingPasswords.containsKey(mobile) ? pendingPasswords.remove(mobile) : r.get("newpass"));
        return ok(null);
    }

    private JSONObject updateProfile(Request r) throws Exception {
        JSONObject user = user(r);
        if ("verifyMobile".equals(r.opt("action"))) {
            String mobile = user.optString("mobileNo");
            if (mobile.isEmpty()) throw new Fail("mobileNo is required");
            if (r.opt("otp") == null) {
                sendOtp(mobile);
                return ok(null).put("msg", "OTP sent to " + mobile);
            }
            checkOtp(mobile, r.get("otp"));
            return ok(user.put("mobileVerified", true));
        }
        if (r.opt("mobileNo") != null) {
            String mobile = r.get("mobileNo");
            JSONObject other = findUser("mobileNo", mobile);
            if (other != null && other != user) throw new Fail("Mobile number already registered");
            return ok(user.put("mobileNo", mobile).put("mobileVerified", false));
        }
        if (r.opt("aadhar") != null) return ok(user.put("aadhar", r.get("aadhar")));
        user.put("name", r.get("name")).put("email", r.get("email")).put("country", r.get("country"))
                .put("state", r.get("state")).put("district", r.get("district"));
        if (r.opt("pincode") != null) user.put("pincode", r.get("pincode"));
        return ok(user);
    }

    private JSONObject updateProfilePic(Request r) throws Exception {
        JSONObject user = user(r);
        byte[] image = r.files.get("img");
        if (image == null) throw new Fail("img is required");
        return ok(user.put("profile_pic", saveImage(image, "profile_" + user.optString("id"))));
    }

    private JSONObject updateReferral(Request r) throws Exception {
        JSONObject user = user(r);
        if (!user.optString("referredBy").isEmpty()) throw new Fail("A referral code has already been applied");
        JSONObject friend = findUser("referralCode", r.get("referredBy"));
        if (friend == null || friend == user) throw new Fail("Invalid referral code");
        user.put("referredBy", friend.optString("referralCode"));
        credit(user.optString("id"), "CREDIT", 50);
        credit(friend.optString("id"), "CREDIT", 50);
        return ok(user);
    }

    private JSONArray manageAddress(Request r) throws Exception {
        JSONArray list = addresses(user(r));
        String action = r.get("action");
        if ("delete".equals(action) || "update".equals(action)) {
            int index = indexOf(list, "id", r.get("addressId"));
            if (index < 0) throw new Fail("Unknown address");
            if ("delete".equals(action)) {
                list.remove(index);
                return list;
            }
            // An update sends only the fields that changed, a cleared one as empty.
            JSONObject address = list.optJSONObject(index);
            for (String field : ADDRESS_FIELDS) {
                if (r.params.containsKey(field)) address.put(field, r.params.get(field));
            }
            return list;
        }
        JSONObject address = new JSONObject().put("id", id("A")).put("landmark", "");
        for (String field : ADDRESS_FIELDS) {
            if (!"landmark".equals(field) || r.opt(field) != null) address.put(field, r.get(field));
        }
        list.put(address);
        return list;
    }

    /** The device token that the user's app sent, for a person or a test to check. */
    public synchronized String deviceToken(String userId) {
        return deviceTokens.get(userId);
    }

    /** The vendor registration of the user with this mobile number. */
    public synchronized JSONObject vendorOf(String mobile) {
        JSONObject user = findUser("mobileNo", mobile);
        return user == null ? null : shop.vendors.get(user.optString("id"));
    }

    /** The user with this mobile number, as the server keeps it. */
    public synchronized JSONObject userByMobile(String mobile) {
        return findUser("mobileNo", mobile);
    }
}
