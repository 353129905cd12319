/*
 * Requests enter through handle: a GET is served from the in-memory box and save maps or a
 * generated comic page, or gets a 404 when absent; any other method is split by parse into form
 * fields plus an optional file and answered by answer, which switches on the COC field. file and
 * answer are synchronized, so the shared maps change under one lock. Players are keyed
 * "connectionType|loginId" and numbered from 1 in join order. A Pair is keyed by the lower then
 * the higher id, for example "3_7" in either direction, and open decides who counts as a friend
 * for lists, matchmaking, quest sums and top-three tables.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local stand-in of the game's server: HTTPS on the loopback address, answering the three scripts
 * (index.php, computeStatsPerPlayer_release.php, computeHighscore_release.php) with JSON replies
 * tagged res&lt;Name&gt;, and serving the files it was sent (saves, challenge boxes) by GET.
 * All state is in memory and comes from the requests. At start it makes a self-signed key pair
 * for 127.0.0.1 / localhost and writes a trust store holding its certificate; a client run trusts
 * it with -Djavax.net.ssl.trustStore=&lt;that file&gt;.
 *
 * Start: java -cp target/classes server.CocServer [port [trustStoreFile]]  (port 8443 and
 * target/coc-truststore.jks by default; port 0 picks a free one). It prints its port.
 */
public final class CocServer {
    static final long WEEK = 7L * 24 * 3600;

    public static final class Player {
        public int id, avatar, level, rank;
        public String connectionType, loginId, pseudo, language, pushId;
    }

    static final class Side {
        String status = "pending", box = "0_0_0";
        int number;
    }

    /** One challenge between two players: the side that opened it is the sender. */
    static final class Pair {
        int sender, receiver;
        final Map<Integer, Side> sides = new HashMap<>();
        long lastMove;
    }

    private HttpsServer server;
    private String base;
    public final File trustStore;
    public final Map<String, Player> accounts = new HashMap<>();
    public final Map<Integer, Player> players = new LinkedHashMap<>();
    public final Map<Integer, byte[]> saves = new HashMap<>();
    public final Map<Integer, Integer> saveVersions = new HashMap<>();
    public final Map<String, byte[]> boxes = new HashMap<>();
    public final Map<String, Pair> pairs = new LinkedHashMap<>();
    /** "week|playerId|f" or "week|playerId|c" → the latest friend / community quest score. */
    public final Map<String, Integer> scores = new HashMap<>();
    public final List<String> log = new ArrayList<>();
    /** Each request is also printed (the README start). */
    boolean verbose;

    public CocServer(File trustStore) {
        this.trustStore = trustStore;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        CocServer s = new CocServer(new File(args.length > 1 ? args[1] : "target/coc-truststore.jks"));
        s.verbose = true;
        System.out.println("CocServer port " + s.start(port) + ", trust store " + s.trustStore.getAbsolutePath());
    }

    /** Makes the key pair and trust store, then listens on 127.0.0.1; returns the port. */
    public synchronized int start(int port) throws Exception {
        File dir = Files.createTempDirectory("cocserver").toFile();
        File keys = new File(dir, "server.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "coc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, pass);
        }
        KeyStore ts = KeyStore.getInstance("JKS");
        ts.load(null, null);
        ts.setCertificateEntry("coc", ks.getCertificate("coc"));
        if (trustStore.getParentFile() != null)
            trustStore.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            ts.store(out, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
        int bound = server.getAddress().getPort();
        base = "https://127.0.0.1:" + bound + "/";
        return bound;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] reply;
            String type = "application/json";
            if (ex.getRequestMethod().equals("GET")) {
                reply = file(path);
                if (verbose)
                    System.out.println("GET " + path + (reply == null ? " 404" : " " + reply.length + " bytes"));
                type = "application/octet-stream";
            } else {
                Map<String, String> f = new HashMap<>();
                byte[] data = parse(ex.getRequestHeaders().getFirst("Content-Type"), body, f);
                reply = answer(path, f, data).getBytes(StandardCharsets.ISO_8859_1);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] file(String path) {
        if (path.startsWith("/box/") && path.endsWith(".bin"))
            return boxes.get(path.substring(5, path.length() - 4));
        if (path.startsWith("/save/") && path.endsWith(".bin"))
            return saves.get(Integer.valueOf(path.substring(6, path.length() - 4)));
        if (path.startsWith("/comic/"))
            return ("<html><body>" + path.substring(7) + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        return null;
    }

    /** Fills fields from a url-encoded or multipart form; returns the file part's bytes, if any. */
    static byte[] parse(String contentType, byte[] body, Map<String, String> fields) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (contentType == null || !contentType.startsWith("multipart/")) {
            for (String kv : text.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "ISO-8859-1");
                fields.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "ISO-8859-1"));
            }
            return null;
        }
        String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1").trim();
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head)
                continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4, part.length() - 2);
            if (part.substring(0, head).contains("filename="))
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            else
                fields.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return file;
    }

    private synchronized String answer(String path, Map<String, String> f, byte[] data) {
        String req = f.getOrDefault("COC", "");
        log.add(req + " " + f);
        if (verbose)
            System.out.println(path + " " + req + " " + f + (data == null ? "" : " + file of " + data.length + " bytes"));
        Json j = new Json().put("COC", "res" + req.replaceFirst("^req", ""));
        long now = System.currentTimeMillis() / 1000L;
        int id = num(f.get("playerId"));
        switch (req) {
            case "reqLogin": {
                String type = f.get("connectionType");
                String loginId = "facebook".equals(type) ? f.get("login") : f.get("emailPassword");
                boolean open = loginId != null && !loginId.isEmpty() && !loginId.equals("none");
                if (!open && "calbevel".equals(type))
                    loginId = "player" + (players.size() + 1);
                Player pl = loginId == null ? null : accounts.get(type + "|" + loginId);
                boolean existed = pl != null;
                if (pl == null && (open || "calbevel".equals(type))) {
                    pl = new Player();
                    pl.id = players.size() + 1;
                    pl.connectionType = type;
                    pl.loginId = loginId;
                    pl.pseudo = f.get("pseudo");
                    accounts.put(type + "|" + loginId, pl);
                    players.put(pl.id, pl);
                }
                if (pl != null) {
                    if (pl.pseudo == null || pl.pseudo.startsWith("NoPseudo_"))
                        pl.pseudo = f.get("pseudo");
                    pl.avatar = num(f.get("avatar"));
                    pl.level = num(f.get("level"));
                    pl.rank = num(f.get("rank"));
                    pl.language = f.get("language");
                    pl.pushId = f.get("pushId");
                }
                Integer version = pl == null ? null : saveVersions.get(pl.id);
                j.put("authorized", pl != null).put("playerId", pl == null ? 0 : pl.id)
                        .put("emailPassword", pl == null ? "" : pl.loginId).put("isPlaying", existed)
                        .put("savingVersion", version == null ? 0 : version)
                        .put("savingUrl", version == null ? "" : base + "save/" + pl.id + ".bin")
                        .put("calbevelPseudo", pl == null || pl.pseudo.startsWith("NoPseudo_") ? "" : pl.pseudo).put("calbevelError", pl == null ? "unknown" : "");
                break;
            }
            case "reqUploadSaving":
                if (data != null) {
                    saves.put(id, data);
                    saveVersions.put(id, num(f.get("savingVersion")));
                }
                j.put("confirmation", data != null).put("error", data != null ? "" : "no file");
                break;
            case "reqSendChallenges": {
                int from = num(f.get("idSender")), to = num(f.get("idReceiver"));
                String status = f.get("statusSender");
                Pair pair = pairs.get(key(from, to));
                if (pair == null || ("pending".equals(status) && (pair.sides.get(from).status.equals("removed")
                        || pair.sides.get(to).status.equals("removed")))) {
                    pair = new Pair();
                    pair.sender = from;
                    pair.receiver = to;
                    pair.sides.put(from, new Side());
                    pair.sides.put(to, new Side());
                    pairs.put(key(from, to), pair);
                }
                Side side = pair.sides.get(from);
                side.status = status;
                side.number = num(f.get("numberSender"));
                if (data != null) {
                    side.box = f.get("boxNameSender");
                    boxes.put(side.box, data);
                }
                pair.lastMove = now;
                update(from, f.get("pseudoSender"), f.get("avatarSender"), f.get("levelSender"), f.get("rankSender"));
                if (pair.sides.get(from).status.equals("removed") && pair.sides.get(to).status.equals("removed"))
                    pairs.remove(key(from, to));
                j.put("confirmation", true).put("error", "");
                break;
            }
            case "reqGetChallenges": {
                Json list = new Json();
                for (Pair pair : pairs.values()) {
                    Side own = pair.sides.get(id);
                    if (own == null || own.status.equals("removed"))
                        continue;
                    boolean expired = now - pair.lastMove > WEEK;
                    Json item = new Json();
                    side(item, "Receiver", pair.receiver, pair.sides.get(pair.receiver), expired);
                    side(item, "Sender", pair.sender, pair.sides.get(pair.sender), expired);
                    list.add(item);
                }
                j.put("baseUrl", base + "box/").putRaw("list", list.array());
                break;
            }
            case "reqGetPlayerOfSameRank": {
                update(id, f.get("pseudo"), f.get("avatar"), f.get("level"), f.get("rank"));
                int rank = num(f.get("rank"));
                Player best = null;
                for (Player pl : players.values())
                    if (pl.id != id && !open(id, pl.id) && (best == null || Math.abs(pl.rank - rank) < Math.abs(best.rank - rank)))
                        best = pl;
                j.put("found", best != null).put("opponentId", best == null ? 0 : best.id)
                        .put("pseudoOpponent", best == null ? "" : best.pseudo)
                        .put("avatarOpponent", best == null ? 0 : best.avatar).put("levelOpponent", best == null ? 0 : best.level);
                break;
            }
            case "reqIsAPlayer": {
                Player pl = accounts.get(f.get("connectionType") + "|" + f.get("login"));
                j.put("confirmation", pl != null).put("playerId", pl == null ? 0 : pl.id)
                        .put("pseudo", pl == null ? "" : pl.pseudo).put("avatar", pl == null ? 0 : pl.avatar)
                        .put("level", pl == null ? 0 : pl.level);
                break;
            }
            case "reqGetFriendsNotChallenged": {
                Json list = new Json();
                for (Player pl : players.values())
                    if (pl.id != id && !open(id, pl.id))
                        list.add(new Json().put("friendId", pl.id).put("friendPseudo", pl.pseudo));
                j.putRaw("list", list.array());
                break;
            }
            case "reqGetQuestResults": {
                String week = f.get("week");
                scores.put(week + "|" + id + "|f", num(f.get("scoreQuestFriend")));
                scores.put(week + "|" + id + "|c", num(f.get("scoreQuestCommunity")));
                int friends = 0, community = 0;
                for (Player pl : players.values()) {
                    if (pl.id == id || open(id, pl.id))
                        friends += scores.getOrDefault(week + "|" + pl.id + "|f", 0);
                    community += scores.getOrDefault(week + "|" + pl.id + "|c", 0);
                }
                j.put("sumScoreQuestFriend", friends).put("sumScoreQuestCommunity", community);
                break;
            }
            case "reqGetBestPlayers": {
                String week = f.get("week");
                top(j, "", week, "f", id, true);
                top(j, "C", week, "c", id, false);
                break;
            }
            case "reqNotifyPlayer":
                j.put("result", players.containsKey(num(f.get("idReceiver"))) ? 1 : 0);
                break;
            case "reqComicPage":
                j.put("confirmation", true).put("url", base + "comic/" + f.get("page") + "_" + f.get("language") + ".html");
                break;
            case "reqDeviceInfo":
                j.put("confirmation", true);
                break;
            default:
                break;
        }
        return j.put("date", now).toString();
    }

    private void top(Json j, String suffix, String week, String kind, int id, boolean friendsOnly) {
        List<Player> rows = new ArrayList<>();
        for (Player pl : players.values())
            if (scores.containsKey(week + "|" + pl.id + "|" + kind) && (!friendsOnly || pl.id == id || open(id, pl.id)))
                rows.add(pl);
        rows.sort((a, b) -> scores.get(week + "|" + b.id + "|" + kind) - scores.get(week + "|" + a.id + "|" + kind));
        for (int i = 0; i < 3; i++) {
            Player pl = i < rows.size() ? rows.get(i) : null;
            j.put("playerId" + (i + 1) + suffix, pl == null ? 0 : pl.id).put("pseudo" + (i + 1) + suffix, pl == null ? "" : pl.pseudo)
                    .put("avatar" + (i + 1) + suffix, pl == null ? -1 : pl.avatar)
                    .put("score" + (i + 1) + suffix, pl == null ? 0 : scores.get(week + "|" + pl.id + "|" + kind));
        }
    }

    private void side(Json item, String role, int id, Side s, boolean expired) {
        Player pl = players.get(id);
        item.put("id" + role, id).put("number" + role, s.number)
                .put("status" + role, expired && !s.status.equals("removed") ? "hasExpired" : s.status)
                .put("pseudo" + role, pl == null ? "" : pl.pseudo).put("avatar" + role, pl == null ? 0 : pl.avatar)
                .put("urlBox" + role, s.box);
    }

    private void update(int id, String pseudo, String avatar, String level, String rank) {
        Player pl = players.get(id);
        if (pl == null)
            return;
        if (pseudo != null)
            pl.pseudo = pseudo;
        pl.avatar = num(avatar);
        pl.level = num(level);
        pl.rank = num(rank);
    }

    /** A challenge is open between a and b while neither side removed it. */
    private boolean open(int a, int b) {
        Pair p = pairs.get(key(a, b));
        return p != null && !p.sides.get(a).status.equals("removed") && !p.sides.get(b).status.equals("removed");
    }

    private static String key(int a, int b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A JSON object (or, through add, array) writer; non-ASCII is escaped as \\uXXXX. */
    static final class Json {
        private final StringBuilder sb = new StringBuilder();

        Json put(String k, Object v) {
            return putRaw(k, v instanceof String ? quote((String) v) : String.valueOf(v));
        }

        Json putRaw(String k, String v) {
            sb.append(sb.length() == 0 ? "" : ",").append(quote(k)).append(':').append(v);
            return this;
        }

        Json add(Json item) {
            sb.append(sb.length() == 0 ? "" : ",").append(item);
            return this;
        }

        String array() {
            return "[" + sb + "]";
        }

        @Override
        public String toString() {
            return "{" + sb + "}";
        }

        static String quote(String s) {
            StringBuilder q = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\')
                    q.append('\\').append(c);
                else if (c < 32 || c > 126)
                    q.append(String.format("\\u%04x", (int) c));
                else
                    q.append(c);
            }
            return q.append('"').toString();
        }
    }
}
