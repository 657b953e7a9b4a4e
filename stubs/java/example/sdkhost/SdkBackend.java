package example.sdkhost;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's backend, a game's server (not rebuilt): the account and pay hosts of
 * HostUtil, served over HTTPS on 127.0.0.1:443. The JVM reaches it only through the build's
 * settings: a hosts file naming both hosts for 127.0.0.1 and a trust store holding the server's
 * certificate (scripts/test-tls.sh; the key store's path is the system property test.tls.keystore).
 * Its state lives in memory; every answer is computed from the request and that state, and a
 * request it cannot serve gets a nonzero "result".
 */
public class SdkBackend {
    /** Account-login ("anonymous"/"firebase") and identity results. */
    public static final int RESULT_BAD_REQUEST = 2;
    public static final int RESULT_BAD_TOKEN = 3;
    public static final int RESULT_NO_ACCOUNT = 4;
    public static final int RESULT_ALREADY_BOUND = 301;
    /** Pay results; 6 is left out, since the SDK resends on it. */
    public static final int RESULT_NOT_LOGGED_IN = 5;
    public static final int RESULT_UNKNOWN_ITEM = 7;
    public static final int RESULT_BAD_SIGNATURE = 9;
    public static final int RESULT_NO_ORDER = 10;
    public static final int RESULT_OTHER_ACCOUNT = 11;
    public static final int RESULT_WRONG_PRODUCT = 12;

    /** One account: anonymous (of a device) until an identity is bound to it. */
    public static class Account {
        public final long aid;
        public final long uid;
        public String identity;
        public String token;

        Account(long aid, long uid) {
            this.aid = aid;
            this.uid = uid;
        }
    }

    /** One order of /createOrder; paid once /google accepts its purchase. */
    public static class Order {
        public final long aid;
        public final String gpskuid;
        public String purchase;

        Order(long aid, String gpskuid) {
            this.aid = aid;
            this.gpskuid = gpskuid;
        }
    }

    private final HttpsServer mServer;
    private final JSONObject mApps;
    public final Map<Long, Account> accounts = new HashMap<>();
    public final Map<String, Long> accountOfDevice = new HashMap<>();
    public final Map<String, Long> accountOfIdentity = new HashMap<>();
    public final Map<String, Order> orders = new HashMap<>();
    /** The query string of the last request to each path. */
    public final Map<String, String> lastQuery = new HashMap<>();
    private long mNextAid = 100001;
    private long mNextOrder = 1;

    private SdkBackend() throws IOException, GeneralSecurityException {
        JSONObject data = JSON.parseObject(SdkBackend.class.getResourceAsStream("/example/sdkhost/skus.json"), JSONObject.class);
        mApps = data.getJSONObject("apps");

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        route("/init", this::init);
        route("/accountLogin", this::accountLogin);
        route("/binding", this::binding);
        route("/replaceAccount", this::replaceAccount);
        route("/createOrder", this::createOrder);
        route("/google", this::google);
    }

    public static SdkBackend start() throws IOException, GeneralSecurityException {
        SdkBackend backend = new SdkBackend();
        backend.mServer.start();
        return backend;
    }

    public void stop() {
        mServer.stop(0);
    }

    private interface Endpoint {
        JSONObject answer(Map<String, String> params);
    }

    /**
     * Parameters are the query string's and the form body's; answers are JSON.
     */
    private void route(String path, final Endpoint endpoint) {
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
                JSONObject answer;
                synchronized (SdkBackend.this) {
                    lastQuery.put(path, exchange.getRequestURI().getRawQuery());
                    try {
                        answer = endpoint.answer(params);
                    } catch (RuntimeException e) {
                        answer = result(RESULT_BAD_REQUEST);
                    }
                }
                byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static JSONObject result(int code) {
        JSONObject answer = new JSONObject();
        answer.put("result", code);
        return answer;
    }

    private JSONObject init(Map<String, String> p) {
        String deviceId = "1".equals(p.get("newdevice")) || isEmpty(p.get("deviceid"))
                ? UUID.randomUUID().toString().replace("-", "") : p.get("deviceid");
        JSONObject answer = result(0);
        answer.put("deviceId", deviceId);
        answer.put("fromcn", 0);
        answer.put("base64publickey", Base64.getEncoder().encodeToString(InAppBillingService.KEY_PAIR.getPublic().getEncoded()));
        JSONArray pay = mApps.getJSONArray(p.get("appid"));
        if (pay != null) {
            answer.put("pay", pay);
        }
        return answer;
    }

    private JSONObject accountLogin(Map<String, String> p) {
        Account account;
        if ("anonymous".equals(p.get("accounttype"))) {
            String deviceId = p.get("deviceid");
            if (isEmpty(deviceId) || !mApps.containsKey(p.get("appid"))) {
                return result(RESULT_BAD_REQUEST);
            }
            account = accounts.get(accountOfDevice.get(deviceId));
            if (account == null) {
                account = newAccount();
                accountOfDevice.put(deviceId, account.aid);
            }
        } else if ("firebase".equals(p.get("accounttype"))) {
            String identity = identityOf(p.get("token"));
            if (identity == null) {
                return result(RESULT_BAD_TOKEN);
            }
            account = accountOfIdentity(identity);
        } else {
            return result(RESULT_BAD_REQUEST);
        }
        return login(account);
    }

    private JSONObject binding(Map<String, String> p) {
        String identity = identityOf(p.get("token"));
        if (identity == null) {
            return result(RESULT_BAD_TOKEN);
        }
        Account account = accounts.get(parseLong(p.get("aid")));
        if (account == null) {
            return result(RESULT_NO_ACCOUNT);
        }
        Long bound = accountOfIdentity.get(identity);
        if ((bound != null && bound != account.aid) || (account.identity != null && !account.identity.equals(identity))) {
            return result(RESULT_ALREADY_BOUND);
        }
        account.identity = identity;
        accountOfIdentity.put(identity, account.aid);
        account.token = newToken();
        JSONObject answer = result(0);
        answer.put("accounttype", "firebase");
        answer.put("token", account.token);
        return answer;
    }

    private JSONObject replaceAccount(Map<String, String> p) {
        String identity = identityOf(p.get("token"));
        if (identity == null) {
            return result(RESULT_BAD_TOKEN);
        }
        Account account = accountOfIdentity(identity);
        JSONObject answer = login(account);
        answer.remove("isNew");
        // The app keeps the token that it posted as the session token of the switched account.
        account.token = p.get("token");
        answer.put("token", account.token);
        return answer;
    }

    private JSONObject createOrder(Map<String, String> p) {
        Account account = accounts.get(parseLong(p.get("account")));
        if (account == null || account.token == null || !account.token.equals(p.get("token"))) {
            return result(RESULT_NOT_LOGGED_IN);
        }
        JSONObject item = itemOf(p.get("appid"), p.get("skusid"));
        if (item == null) {
            return result(RESULT_UNKNOWN_ITEM);
        }
        String orderNo = String.format("%s%08d", p.get("appid"), mNextOrder++);
        orders.put(orderNo, new Order(account.aid, item.getString("gpskuid")));
        JSONObject answer = result(0);
        answer.put("orderNo", orderNo);
        return answer;
    }

    private JSONObject google(Map<String, String> p) {
        String purchase = p.get("orijson");
        if (!verify(purchase, p.get("signature"))) {
            return result(RESULT_BAD_SIGNATURE);
        }
        Order order = orders.get(p.get("orderid"));
        if (order == null) {
            return result(RESULT_NO_ORDER);
        }
        if (order.aid != parseLong(p.get("account"))) {
            return result(RESULT_OTHER_ACCOUNT);
        }
        if (!order.gpskuid.equals(JSON.parseObject(purchase).getString("productId"))) {
            return result(RESULT_WRONG_PRODUCT);
        }
        // A purchase sent again after it was accepted is accepted again, so it can be consumed.
        order.purchase = purchase;
        return result(0);
    }

    private Account newAccount() {
        Account account = new Account(mNextAid, mNextAid + 400000);
        mNextAid++;
        accounts.put(account.aid, account);
        return account;
    }

    private Account accountOfIdentity(String identity) {
        Account account = accounts.get(accountOfIdentity.get(identity));
        if (account == null) {
            account = newAccount();
            account.identity = identity;
            accountOfIdentity.put(identity, account.aid);
        }
        return account;
    }

    /**
     * A new session token and the game server the account plays on, with its role there.
     */
    private JSONObject login(Account account) {
        boolean isNew = account.token == null;
        account.token = newToken();
        JSONObject role = new JSONObject();
        role.put("uid", account.uid);
        role.put("serverId", 1);
        JSONArray roles = new JSONArray();
        roles.add(role);
        JSONObject server = new JSONObject();
        server.put("ip", "127.0.0.1");
        server.put("socketPort", 9001);
        server.put("zone", "global");
        server.put("name", "Harbingers-1");
        server.put("serverId", 1);
        server.put("state", 1);
        server.put("userInfo", roles);
        JSONObject answer = result(0);
        answer.put("aid", account.aid);
        answer.put("uid", account.uid);
        answer.put("isNew", isNew ? 1 : 0);
        answer.put("token", account.token);
        answer.put("serverInfo", server);
        return answer;
    }

    private JSONObject itemOf(String appId, String skusid) {
        JSONArray items = mApps.getJSONArray(appId);
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.getJSONObject(i).getString("id").equals(skusid)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The identity (sub) in the payload of an ID token of the sign-in stand-in, or null.
     */
    private static String identityOf(String idToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
            String sub = JSON.parseObject(payload).getString("sub");
            return isEmpty(sub) ? null : sub;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean verify(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(InAppBillingService.KEY_PAIR.getPublic());
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
