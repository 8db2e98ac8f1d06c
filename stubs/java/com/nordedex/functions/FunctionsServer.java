// Stand-in for the app's cloud functions (the HTTP functions CurioApi calls): a server on loopback
// that works over the Firestore and Auth stand-ins and answers {"isError", "ErrorMsg", "Data"}.
package com.nordedex.functions;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * POST /functionName with a JSON object whose "uid" is the signed-in Firebase uid; GET /images/name
 * serves the seed images and uploaded photos. The seed folder (stubs/seed, or the system property
 * curio.seed.dir) holds one JSON file per collection, {documentId: fields}, with ${BASE} standing
 * for this server's address, and the images.
 */
@SuppressWarnings("unchecked")
public class FunctionsServer {
    /** A store is near when it lies within this many metres of the asked point. */
    static final double NEARBY_METRES = 5000;
    static final long VOUCHER_DAYS = 30;

    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static String baseUrl;

    /** Starts the server and seeds the data once per process; always points CurioApi at it. */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", FunctionsServer::handle);
                // Started from a daemon thread, so its dispatcher thread does not keep the JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
                seed(new File(System.getProperty("curio.seed.dir", "stubs/seed")));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("curio.functions.url", baseUrl);
        return baseUrl;
    }

    private static void seed(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IllegalStateException("Seed folder not found: " + dir.getAbsolutePath());
        }
        for (File image : new File(dir, "images").listFiles()) {
            images.put(image.getName(), Files.readAllBytes(image.toPath()));
        }
        for (File file : dir.listFiles((d, name) -> name.endsWith(".json"))) {
            String collection = file.getName().substring(0, file.getName().length() - ".json".length());
            String text = Files.readString(file.toPath()).replace("${BASE}", baseUrl);
            Map<String, Object> documents = (Map<String, Object>) wholeNumbers(gson.fromJson(text, Map.class));
            for (Map.Entry<String, Object> document : documents.entrySet()) {
                db().collection(collection).document(document.getKey()).set((Map<String, Object>) document.getValue());
            }
        }
    }

    /** JSON numbers arrive as Double; whole ones are stored as Long, as Firestore gives them back. */
    private static Object wholeNumbers(Object value) {
        return convert(value, v -> v instanceof Double && (Double) v == Math.rint((Double) v) ? (Object) ((Double) v).longValue() : v);
    }

    /** The value with leaf applied to each value that is not a map or a list, inside them too. */
    private static Object convert(Object value, UnaryOperator<Object> leaf) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> map.put(k, convert(v, leaf)));
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(convert(v, leaf)));
            return list;
        }
        return leaf.apply(value);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        if (path.startsWith("/images/")) {
            out = images.get(path.substring("/images/".length()));
            status = out == null ? 404 : 200;
            type = path.endsWith(".png") ? "image/png" : "image/jpeg";
        } else {
            Map<String, Object> answer;
            try {
                Map<String, Object> request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
                answer = call(path.substring(1), request != null ? request : new HashMap<>());
                if (answer == null) {
                    status = 404;
                    answer = error("Função desconhecida: " + path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = error("Erro no servidor: " + e);
            }
            out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        }
        exchange.close();
    }

    /** The function's answer; null for an unknown function. */
    private static Map<String, Object> call(String function, Map<String, Object> request) {
        switch (function) {
            case "signUp": return signUp(request);
            case "getProducts": return ok(products());
            case "getNearbyStores": return getNearbyStores(request);
            case "updateProfile": case "purchase": case "getMyPrizes": case "getCampaigns": case "registerAdView": case "validateCode":
                DocumentSnapshot user = user(request);
                return user == null ? error("Usuário não encontrado.") : callAsUser(function, user, request);
            default: return null;
        }
    }

    private static Map<String, Object> callAsUser(String function, DocumentSnapshot user, Map<String, Object> request) {
        switch (function) {
            case "updateProfile": return updateProfile(user, request);
            case "purchase": return purchase(user, request);
            case "getMyPrizes": return getMyPrizes(user);
            case "getCampaigns": return getCampaigns(user);
            case "registerAdView": return registerAdView(user, request);
            default: return validateCode(user, request);
        }
    }

    // region Functions

    private static Map<String, Object> signUp(Map<String, Object> request) {
        Timestamp birthDate = date(text(request, "birthDate"));
        if (birthDate == null) {
            return error("Data de nascimento inválida.");
        }
        if (text(request, "email").isEmpty() || text(request, "password").isEmpty()) {
            return error("Informe o e-mail e a senha.");
        }
        Task<AuthResult> account = FirebaseAuth.getInstance().createUserWithEmailAndPassword(text(request, "email"), text(request, "password"));
        if (!account.isSuccessful()) {
            return authError(account, "Não foi possível criar a conta.");
        }
        Map<String, Object> user = new HashMap<>();
        user.put("authId", account.getResult().getUser().getUid());
        user.put("email", text(request, "email"));
        user.put("name", text(request, "name"));
        user.put("cpf", text(request, "cpf"));
        user.put("sex", text(request, "sex"));
        user.put("birthDate", birthDate);
        user.put("points", 0L);
        user.put("pushToken", request.get("pushToken"));
        user.put("imageURL", request.get("imageURL"));
        user.put("phone", request.get("phone"));
        user.put("verified", false);
        user.put("isPremium", false);
        DocumentReference document = db().collection("users").document();
        document.set(user);
        return ok(withId(document.getId(), user));
    }

    private static Map<String, Object> updateProfile(DocumentSnapshot user, Map<String, Object> request) {
        Timestamp birthDate = date(text(request, "birthDate"));
        if (birthDate == null) {
            return error("Data de nascimento inválida.");
        }
        String email = text(request, "email");
        String password = text(request, "password");
        boolean newEmail = !email.equals(user.getData().get("email"));
        if (newEmail || !password.isEmpty()) {
            Task<Void> account = FirebaseAuth.getInstance().updateUser((String) user.getData().get("authId"), newEmail ? email : null, password.isEmpty() ? null : password);
            if (!account.isSuccessful()) {
                return authError(account, "Não foi possível alterar o e-mail ou a senha.");
            }
        }
        Map<String, Object> changes = new HashMap<>();
        changes.put("name", text(request, "name"));
        changes.put("email", email);
        changes.put("phone", request.get("phone"));
        changes.put("birthDate", birthDate);
        String image = text(request, "image");
        if (!image.isEmpty()) {
            // A new name per upload, so no cache shows the old photo.
            String name = "user-" + user.getId() + "-" + System.currentTimeMillis() + ".jpg";
            images.put(name, Base64.getMimeDecoder().decode(image));
            changes.put("imageURL", baseUrl + "/images/" + name);
        }
        db().collection("users").document(user.getId()).set(changes, SetOptions.merge());
        return ok(withId(user.getId(), document("users", user.getId()).getData()));
    }

    private static List<Object> products() {
        List<Object> products = new ArrayList<>();
        for (DocumentSnapshot product : db().collection("products").get().getResult().getDocuments()) {
            products.add(withId(product.getId(), product.getData()));
        }
        return products;
    }

    /** A premium user pays pointsPremium, others points; the voucher is 12 digits, valid 30 days. */
    private static Map<String, Object> purchase(DocumentSnapshot user, Map<String, Object> request) {
        DocumentSnapshot product = document("products", text(request, "productId"));
        if (!product.exists()) {
            return error("Prêmio não encontrado.");
        }
        long points = number(user.getData().get("points"));
        long price = number(product.getData().get(Boolean.TRUE.equals(user.getData().get("isPremium")) ? "pointsPremium" : "points"));
        if (points < price) {
            return error("Você não tem curiós suficientes para resgatar este prêmio.");
        }
        db().collection("users").document(user.getId()).set(map("points", points - price), SetOptions.merge());
        long now = System.currentTimeMillis();
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("userId", user.getId());
        purchase.put("productId", product.getId());
        purchase.put("voucher", String.format("%012d", Math.floorMod(random.nextLong(), 1_000_000_000_000L)));
        purchase.put("voucherExpiresOn", timestamp(now + VOUCHER_DAYS * 24 * 3600 * 1000));
        purchase.put("createdOn", timestamp(now));
        purchase.put("refund", false);
        purchase.put("spentPoints", price);
        db().collection("purchases").document().set(purchase);
        return ok(prize(product, purchase));
    }

    private static Map<String, Object> getMyPrizes(DocumentSnapshot user) {
        List<DocumentSnapshot> purchases = db().collection("purchases").whereEqualTo("userId", user.getId()).get().getResult().getDocuments();
        purchases.sort(Comparator.comparingLong(purchase -> number(json(purchase.getData().get("createdOn")))));
        List<Object> prizes = new ArrayList<>();
        for (DocumentSnapshot purchase : purchases) {
            DocumentSnapshot product = document("products", (String) purchase.getData().get("productId"));
            if (product.exists()) {
                prizes.add(prize(product, purchase.getData()));
            }
        }
        return ok(prizes);
    }

    /** Each campaign's ad carries this user's frequency and viewed (frequency reached maxFrequency, at least 1). */
    private static Map<String, Object> getCampaigns(DocumentSnapshot user) {
        List<Object> campaigns = new ArrayList<>();
        for (DocumentSnapshot campaign : db().collection("campaigns").get().getResult().getDocuments()) {
            Map<String, Object> ad = new LinkedHashMap<>((Map<String, Object>) campaign.getData().get("ad"));
            long frequency = frequency(user, campaign);
            ad.put("campaignId", campaign.getId());
            ad.put("frequency", frequency);
            ad.put("viewed", frequency >= Math.max(1, number(ad.get("maxFrequency"))));
            Map<String, Object> item = withId(campaign.getId(), campaign.getData());
            item.put("ad", ad);
            campaigns.add(item);
        }
        return ok(campaigns);
    }

    /** Adds the ad's points (twice for a bonus) and counts the view; an ad already viewed is refused. */
    private static Map<String, Object> registerAdView(DocumentSnapshot user, Map<String, Object> request) {
        DocumentSnapshot campaign = document("campaigns", text(request, "campaignId"));
        if (!campaign.exists()) {
            return error("Anúncio não encontrado.");
        }
        Map<String, Object> ad = (Map<String, Object>) campaign.getData().get("ad");
        long frequency = frequency(user, campaign) + 1;
        if (frequency > Math.max(1, number(ad.get("maxFrequency")))) {
            return error("Você já visualizou este anúncio.");
        }
        long earned = number(ad.get("points")) * (Boolean.TRUE.equals(request.get("isBonus")) ? 2 : 1);
        long points = number(user.getData().get("points")) + earned;
        db().collection("users").document(user.getId()).set(map("points", points), SetOptions.merge());
        Map<String, Object> view = new HashMap<>();
        view.put("userId", user.getId());
        view.put("campaignId", campaign.getId());
        view.put("frequency", frequency);
        view.put("rating", number(request.get("rating")));
        view.put("latitude", request.get("latitude"));
        view.put("longitude", request.get("longitude"));
        view.put("viewedOn", timestamp(System.currentTimeMillis()));
        db().collection("adViews").document(user.getId() + "_" + campaign.getId()).set(view);
        Map<String, Object> data = map("points", points);
        data.put("earned", earned);
        data.put("frequency", frequency);
        data.put("viewed", frequency >= Math.max(1, number(ad.get("maxFrequency"))));
        return ok(data);
    }

    /** A code of the promotionalCodes collection adds its points, once per user. */
    private static Map<String, Object> validateCode(DocumentSnapshot user, Map<String, Object> request) {
        String code = text(request, "code");
        List<DocumentSnapshot> codes = db().collection("promotionalCodes").whereEqualTo("code", code).get().getResult().getDocuments();
        if (codes.isEmpty()) {
            return error("Código inválido.");
        }
        String useId = user.getId() + "_" + code;
        if (document("promoCodeUses", useId).exists()) {
            return error("Você já usou este código.");
        }
        long points = number(user.getData().get("points")) + number(codes.get(0).getData().get("points"));
        db().collection("users").document(user.getId()).set(map("points", points), SetOptions.merge());
        Map<String, Object> use = map("userId", user.getId());
        use.put("code", code);
        use.put("usedOn", timestamp(System.currentTimeMillis()));
        db().collection("promoCodeUses").document(useId).set(use);
        return ok(map("points", points));
    }

    /** The stores whose great-circle distance from the point is at most NEARBY_METRES. */
    private static Map<String, Object> getNearbyStores(Map<String, Object> request) {
        double latitude = ((Number) request.get("latitude")).doubleValue();
        double longitude = ((Number) request.get("longitude")).doubleValue();
        List<Object> stores = new ArrayList<>();
        for (DocumentSnapshot store : db().collection("stores").get().getResult().getDocuments()) {
            Map<String, Object> data = store.getData();
            if (metres(latitude, longitude, ((Number) data.get("Latitude")).doubleValue(), ((Number) data.get("Longitude")).doubleValue()) <= NEARBY_METRES) {
                stores.add(json(data));
            }
        }
        return ok(stores);
    }

    // endregion

    // region Helpers

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    private static DocumentSnapshot document(String collection, String id) {
        return db().collection(collection).document(id).get().getResult();
    }

    /**
     * The users document whose authId is the request's uid, or null. After phone validation the app is
     * signed in with the phone's account, whose uid the document keeps as phoneAuthId.
     */
    private static DocumentSnapshot user(Map<String, Object> request) {
        if (request.get("uid") == null) {
            return null;
        }
        List<DocumentSnapshot> users = db().collection("users").whereEqualTo("authId", request.get("uid")).get().getResult().getDocuments();
        if (users.isEmpty()) {
            users = db().collection("users").whereEqualTo("phoneAuthId", request.get("uid")).get().getResult().getDocuments();
        }
        return users.isEmpty() ? null : users.get(0);
    }

    private static long frequency(DocumentSnapshot user, DocumentSnapshot campaign) {
        DocumentSnapshot view = document("adViews", user.getId() + "_" + campaign.getId());
        return view.exists() ? number(view.getData().get("frequency")) : 0;
    }

    /** The product as getProducts gives it, with the purchase's voucher fields. */
    private static Map<String, Object> prize(DocumentSnapshot product, Map<String, Object> purchase) {
        Map<String, Object> prize = withId(product.getId(), product.getData());
        prize.put("voucher", purchase.get("voucher"));
        prize.put("voucherExpiresOn", json(purchase.get("voucherExpiresOn")));
        prize.put("voucherValidatedOn", json(purchase.get("voucherValidatedOn")));
        prize.put("refund", Boolean.TRUE.equals(purchase.get("refund")));
        prize.put("spentPoints", purchase.get("spentPoints"));
        return prize;
    }

    private static Map<String, Object> withId(String id, Map<String, Object> data) {
        Map<String, Object> map = map("id", id);
        map.putAll((Map<String, Object>) json(data));
        return map;
    }

    /** Firestore values as the app reads them in JSON: a Timestamp becomes epoch milliseconds. */
    private static Object json(Object value) {
        return convert(value, v -> v instanceof Timestamp ? (Object) ((Timestamp) v).toDate().getTime() : v);
    }

    private static Timestamp timestamp(long millis) {
        return new Timestamp(new Date(millis));
    }

    /** dd/MM/yyyy in the default time zone, as the app writes and reads it; null when it doesn't parse. */
    private static Timestamp date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);
        try {
            return timestamp(format.parse(text).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    private static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A request's text, "" when absent. */
    private static String text(Map<String, Object> request, String name) {
        Object value = request.get(name);
        return value == null ? "" : value.toString();
    }

    private static long number(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    private static Map<String, Object> map(String name, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(name, value);
        return map;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = map("isError", false);
        answer.put("ErrorMsg", "");
        answer.put("Data", data);
        return answer;
    }

    /** The failed auth call's message: a taken e-mail or a weak password, else the given one. */
    private static Map<String, Object> authError(Task<?> failed, String otherwise) {
        String code = failed.getException() instanceof FirebaseAuthException ? ((FirebaseAuthException) failed.getException()).getErrorCode() : "";
        if (code.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
            return error("Este e-mail já está cadastrado.");
        } else if (code.equals("ERROR_WEAK_PASSWORD")) {
            return error("A senha deve ter pelo menos 6 caracteres.");
        }
        return error(otherwise);
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = map("isError", true);
        answer.put("ErrorMsg", message);
        answer.put("Data", null);
        return answer;
    }

    // endregion
}
