// Stand-in for the game server (not rebuilt; see ../shared/protocol.md): one process on a loopback
// port, newline-delimited JSON, in-memory users, accounts, games, friends, messages and shop, no
// persistence. Tests and runs use its public methods to send server-initiated messages and to take
// the pushes it would have sent. Start alone with: java standin.GameServer <port> [barrel-ms].
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer implements AutoCloseable {
    public static final long START_POINTS = 1000;
    public static final long START_COINS = 100;
    public static final long BET_MIN = 100;
    public static final long BET_MAX = 1000000;
    public static final long CRAZY_COST = 10;
    public static final int IMG_MSG_PRICE = 5;
    public static final int FEATURE_PRICE = 5;
    public static final long FREE_POINTS_DELAY_SECONDS = 4 * 3600;
    private static final String[] FEATURES = {"auto_confirm_once", "auto_confirm_multiple", "allow_confirm_missed", "highlight"};
    private static final long[] BETS = {100, 500, 1000, 5000, 10000, 50000, 100000};

    /** A push the server would have sent to a device. */
    public static final class Push {
        public final String deviceToken;
        public final Map<String, String> data;

        Push(String deviceToken, Map<String, String> data) {
            this.deviceToken = deviceToken;
            this.data = data;
        }
    }

    static final class User {
        long id;
        String token, idToken, name, avatar = "null", rid, deviceToken;
        long score, points = START_POINTS, pointsWin, games, win, coins = START_COINS, dtp, dtdel, lastFreePoints;
        Conn conn;
    }

    static final class Msg {
        long id, from, to, dtc;
        String msg, kind, payload;
    }

    static final class Player {
        final User user;
        int[][][] cards;
        boolean[][][] covered;
        int rows;
        final Map<String, Boolean> features = new LinkedHashMap<>();

        Player(User user) {
            this.user = user;
            for (String name : FEATURES) {
                features.put(name, false);
            }
        }
    }

    final class Game {
        long id;
        User creator;
        long bet;
        String password;
        boolean fast, crazy, running;
        final List<Player> players = new ArrayList<>();
        final List<Integer> drawn = new ArrayList<>();
        ScheduledFuture<?> drawing;

        Player player(User user) {
            for (Player p : players) {
                if (p.user == user) {
                    return p;
                }
            }
            return null;
        }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        User user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void write(String line) {
            try {
                synchronized (out) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                closeQuietly();
            }
        }

        void closeQuietly() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        write("");
                        continue;
                    }
                    JSONObject message = new JSONObject(line);
                    synchronized (GameServer.this) {
                        received.add(message);
                        handle(this, message.optString("cmd"), message);
                    }
                }
            } catch (IOException | JSONException e) {
                // connection ends
            } finally {
                synchronized (GameServer.this) {
                    if (user != null && user.conn == this) {
                        user.conn = null;
                    }
                    conns.remove(this);
                }
                closeQuietly();
            }
        }
    }

    private final ServerSocket serverSocket;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Random random = new Random();
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, User> usersByToken = new LinkedHashMap<>();
    private final Map<Long, User> usersById = new LinkedHashMap<>();
    private final Map<Long, Game> games = new LinkedHashMap<>();
    /** friendships and requests: "a:b" -> "FRIEND" (both ways), "REQUEST" (a asked b) or "IGNORED" (b ignored a's request) */
    private final Map<String, String> relations = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<Long, Map<Long, Boolean>> unread = new HashMap<>();
    private final Map<String, String> images = new HashMap<>();
    private final Map<String, Boolean> verifiedOrders = new HashMap<>();
    private final Map<String, JSONObject> presents = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    /** every message the clients sent, in order (for tests and runs to read) */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private long nextUserId = 1, nextGameId = 1, nextMsgId = 1, nextImageId = 1;
    private long barrelIntervalMs;
    private long deleteDelaySeconds = 86400;

    /** Listens on 127.0.0.1 (port 0: a free port); with tls, on TLS with a certificate it makes. */
    public GameServer(int port, boolean tls, long barrelIntervalMs) throws Exception {
        this.barrelIntervalMs = barrelIntervalMs;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = tls ? selfSignedContext().getServerSocketFactory().createServerSocket(port, 50, loopback)
                : new ServerSocket(port, 50, loopback);
        Thread acceptor = new Thread(this::acceptLoop, "game-server-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(Integer.parseInt(args[0]), false, args.length > 1 ? Long.parseLong(args[1]) : 5000);
        System.out.println("game server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void setBarrelInterval(long ms) {
        barrelIntervalMs = ms;
    }

    public synchronized void setDeleteDelay(long seconds) {
        deleteDelaySeconds = seconds;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Conn conn = new Conn(serverSocket.accept());
                synchronized (this) {
                    conns.add(conn);
                }
                Thread reader = new Thread(conn, "game-server-standin-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        timer.shutdownNow();
        serverSocket.close();
        for (Conn conn : new ArrayList<>(conns)) {
            conn.closeQuietly();
        }
    }

    // ---- for tests and runs ----

    /** Makes an account linked to a Google id token, as loto_google_register does; returns its token. */
    public synchronized String register(String idToken, String name) {
        User user = new User();
        user.id = nextUserId++;
        user.token = java.util.UUID.randomUUID().toString();
        user.idToken = idToken;
        user.name = name;
        user.rid = "R" + (100000 + user.id * 7919);
        usersByToken.put(user.token, user);
        usersById.put(user.id, user);
        return user.token;
    }

    public synchronized long userId(String token) {
        return usersByToken.get(token).id;
    }

    /** Sends a server-initiated message (alert, request_to_game, migrate, screen_change, ...) to a connected user. */
    public synchronized void send(long userId, String cmd, JSONObject body) {
        User user = usersById.get(userId);
        if (user != null) {
            to(user, cmd, body);
        }
    }

    public synchronized void sendUserUpdate(long userId) {
        userUpdate(usersById.get(userId));
    }

    /** Drops a user's connection from the server side. */
    public synchronized void disconnect(long userId) {
        Conn conn = usersById.get(userId).conn;
        if (conn != null) {
            conn.closeQuietly();
        }
    }

    public synchronized void setCoins(long userId, long coins) {
        usersById.get(userId).coins = coins;
    }

    public synchronized void setPoints(long userId, long points) {
        usersById.get(userId).points = points;
    }

    public synchronized long coins(long userId) {
        return usersById.get(userId).coins;
    }

    public synchronized int pushCount() {
        return pushes.size();
    }

    /** The pushes kept since the last call. */
    public synchronized List<Push> takePushes() {
        List<Push> taken = new ArrayList<>(pushes);
        pushes.clear();
        return taken;
    }

    /** The id of the waiting or running game a user is in, or 0. */
    public synchronized long gameOf(long userId) {
        Game game = gameOf(usersById.get(userId));
        return game == null ? 0 : game.id;
    }

    // ---- protocol ----

    private static String date(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(ms));
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private void to(User user, String cmd, JSONObject body) {
        if (user != null && user.conn != null) {
            reply(user.conn, cmd, body);
        }
    }

    private void reply(Conn conn, String cmd, JSONObject body) {
        try {
            JSONObject message = new JSONObject(body == null ? "{}" : body.toString());
            message.put("cmd", cmd);
            conn.write(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void error(Conn conn, String code, String hint) {
        reply(conn, "error", hint == null ? json("code", code) : json("code", code, "hint", hint));
    }

    private void push(User user, Object... pairs) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        pushes.add(new Push(user.deviceToken, data));
    }

    private User live(String token) {
        User user = usersByToken.get(token);
        if (user != null && user.dtdel != 0 && user.dtdel <= System.currentTimeMillis()) {
            usersByToken.remove(token);
            usersById.remove(user.id);
            return null;
        }
        return user;
    }

    private JSONObject userJson(User u) {
        boolean newMsg = unread.containsKey(u.id) && !unread.get(u.id).isEmpty();
        return json("id", u.id, "name", u.name, "avatar", u.avatar, "rid", u.rid, "score", u.score, "points", u.points,
                "points_win", u.pointsWin, "games", u.games, "win", u.win, "coins", u.coins, "friends", friendCount(u),
                "lb_pos", leaderboardPosition(u), "new_msg", newMsg, "dtp", date(u.dtp));
    }

    private void userUpdate(User user) {
        to(user, "user_update", json("user", userJson(user)));
    }

    private long leaderboardPosition(User user) {
        long position = 1;
        for (User other : usersById.values()) {
            if (other.score > user.score) {
                position++;
            }
        }
        return position;
    }

    private JSONObject accounts(List<User> users) {
        JSONObject result = new JSONObject();
        for (User u : users) {
            JSONObject entry = json("id", u.id, "name", u.name, "avatar", u.avatar, "coins", u.coins, "points", u.points);
            if (u.dtdel != 0) {
                entry = json("id", u.id, "name", u.name, "avatar", u.avatar, "coins", u.coins, "points", u.points, "dtdel", date(u.dtdel));
            }
            try {
                result.put(u.token, entry);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return result;
    }

    private void handle(Conn conn, String cmd, JSONObject m) throws JSONException {
        User me = conn.user;
        switch (cmd) {
            case "c":
                return;
            case "authorization": {
                User user = live(m.optString("token"));
                if (user == null) {
                    error(conn, "authorization", null);
                    return;
                }
                if (user.conn != null && user.conn != conn) {
                    user.conn.closeQuietly();
                }
                conn.user = user;
                user.conn = conn;
                if (m.has("name") && !m.isNull("name")) {
                    user.name = m.optString("name");
                }
                if (m.has("device_token")) {
                    user.deviceToken = m.optString("device_token");
                }
                JSONArray running = new JSONArray();
                Game game = gameOf(user);
                if (game != null && game.running) {
                    running.put(json("id", game.id));
                }
                reply(conn, "authorized", json("games", running));
                userUpdate(user);
                return;
            }
            case "loto_google_auth": {
                String idToken = m.optString("id_token");
                if (idToken.isEmpty()) {
                    error(conn, "loto_google_auth", null);
                    return;
                }
                List<User> linked = linkedTo(idToken);
                if (linked.isEmpty()) {
                    reply(conn, "loto_google_need_registration", json("id_token", idToken, "name", "", "picture", "null"));
                } else {
                    reply(conn, "users_by_tokens", json("users", accounts(linked)));
                }
                return;
            }
            case "loto_google_register": {
                User user = usersByToken.get(register(m.optString("id_token"), m.optString("name")));
                usersByToken.remove(user.token);
                user.token = m.optString("token");
                usersByToken.put(user.token, user);
                if (m.has("device_token")) {
                    user.deviceToken = m.optString("device_token");
                }
                reply(conn, "loto_google_register_success", new JSONObject());
                return;
            }
            case "get_users_by_tokens": {
                List<User> found = new ArrayList<>();
                JSONArray tokens = m.optJSONArray("tokens");
                for (int i = 0; tokens != null && i < tokens.length(); i++) {
                    User u = live(tokens.optString(i));
                    if (u != null) {
                        found.add(u);
                    }
                }
                reply(conn, "users_by_tokens", json("users", accounts(found)));
                return;
            }
            case "get_delete_notice":
                reply(conn, "delete_notice", json("notice", json(
                        "en", "The account will be deleted in %delete_account_delay%.",
                        "ru", "Учётная запись будет удалена через %delete_account_delay%."), "delay", deleteDelaySeconds));
                return;
            case "delete_account": {
                User u = live(m.optString("token"));
                if (u != null) {
                    u.dtdel = System.currentTimeMillis() + deleteDelaySeconds * 1000;
                }
                reply(conn, "delete_account", json("token", m.optString("token")));
                return;
            }
            case "remove_deletion": {
                User u = live(m.optString("token"));
                if (u != null) {
                    u.dtdel = 0;
                }
                reply(conn, "remove_deletion", json("token", m.optString("token")));
                return;
            }
            case "migrate_tokens":
                reply(conn, "migrate_info", json("text", json("en", "Move your account to the new app with this code.",
                        "ru", "Перенесите учётную запись в новое приложение с этим кодом."),
                        "pin", String.format(Locale.US, "%06d", random.nextInt(1000000)), "url", "https://www.example.com/new-app"));
                return;
            default:
                break;
        }
        if (me == null) {
            error(conn, "authorization", null);
            return;
        }
        handleAuthorized(conn, me, cmd, m);
    }

    private List<User> linkedTo(String idToken) {
        List<User> linked = new ArrayList<>();
        for (String token : new ArrayList<>(usersByToken.keySet())) {
            User u = live(token);
            if (u != null && idToken.equals(u.idToken)) {
                linked.add(u);
            }
        }
        return linked;
    }

    private void handleAuthorized(Conn conn, User me, String cmd, JSONObject m) throws JSONException {
        switch (cmd) {
            case "loto_set_token":
                me.idToken = m.optString("id_token");
                reply(conn, "set_loto_token_success", new JSONObject());
                return;
            case "upload_avatar": {
                String id = "a" + (nextImageId++);
                images.put(id, m.optString("image"));
                me.avatar = "http://avatars.standin.invalid/avatar/" + id + ".jpg";
                reply(conn, "avatar", json("url", me.avatar));
                userUpdate(me);
                return;
            }
            case "get_game_list":
                gameList(conn, m.optLong("min"), m.optLong("max"));
                return;
            case "create_game":
                createGame(conn, me, m);
                return;
            case "join_game":
                joinGame(conn, me, m);
                return;
            case "leave":
                leave(me);
                return;
            case "game_publish": {
                Game game = gameOf(me);
                if (game != null) {
                    game.password = null;
                    for (Player p : game.players) {
                        to(p.user, "game_public", json("game_id", game.id));
                    }
                }
                return;
            }
            case "start_game": {
                Game game = gameOf(me);
                if (game != null && game.creator == me && !game.running) {
                    startGame(game);
                }
                return;
            }
            case "set_barrel":
                setBarrel(me, m.optInt("card_id"), m.optInt("number"));
                return;
            case "lines_confirm": {
                Game game = gameOf(me);
                if (game != null && game.running) {
                    finish(game);
                }
                return;
            }
            case "activate_feature":
                activateFeature(conn, me, m.optString("name"));
                return;
            case "get_player": {
                User other = usersById.get(m.optLong("id"));
                Game game = gameOf(me);
                Player player = game == null || other == null ? null : game.player(other);
                JSONObject body = json("user", json("id", m.optLong("id"), "games", other == null ? 0 : other.games,
                        "win", other == null ? 0 : other.win, "points_win", other == null ? 0 : other.pointsWin));
                if (player != null && player.cards != null) {
                    body.put("cards", cardsJson(game, player).optJSONArray("data"));
                }
                reply(conn, "player", body);
                return;
            }
            case "emotion_send": {
                Game game = gameOf(me);
                if (game != null) {
                    for (Player p : game.players) {
                        to(p.user, "emotion", json("user_id", me.id, "emotion_id", m.opt("emotion_id")));
                    }
                }
                return;
            }
            case "invite_to_game":
                inviteToGame(me, m.optLong("game_id"), m.optLong("user_id"));
                return;
            case "complaint":
                return;
            case "get_leaderboard":
                leaderboard(conn);
                return;
            default:
                handleSocial(conn, me, cmd, m);
        }
    }

    // ---- game list, waiting room, game ----

    private Game gameOf(User user) {
        for (Game game : games.values()) {
            if (game.player(user) != null) {
                return game;
            }
        }
        return null;
    }

    private void gameList(Conn conn, long min, long max) {
        JSONArray open = new JSONArray();
        for (Game g : games.values()) {
            if (!g.running && min <= g.bet && (max == 0 || g.bet <= max)) {
                int premium = 0;
                for (Player p : g.players) {
                    if (p.user.dtp > System.currentTimeMillis()) {
                        premium++;
                    }
                }
                JSONObject item = json("id", g.id, "name", g.creator.name, "bet", g.bet, "players", g.players.size(),
                        "private", g.password != null, "fast", g.fast, "crazy", g.crazy, "pc", premium);
                if (g.crazy) {
                    try {
                        item.put("coins", CRAZY_COST);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                open.put(item);
            }
        }
        JSONArray bets = new JSONArray();
        for (long bet : BETS) {
            bets.put(bet);
        }
        reply(conn, "game_list", json("bet_min", BET_MIN, "bet_max", BET_MAX, "crazy_cost", CRAZY_COST, "bets", bets, "games", open));
    }

    private void createGame(Conn conn, User me, JSONObject m) {
        long bet = m.optLong("bet");
        boolean crazy = m.optBoolean("crazy");
        if (bet > me.points) {
            error(conn, "no_points", null);
            return;
        }
        if (crazy && me.coins < CRAZY_COST) {
            error(conn, "no_coins", null);
            return;
        }
        leave(me);
        Game game = new Game();
        game.id = nextGameId++;
        game.creator = me;
        game.bet = bet;
        game.crazy = crazy;
        game.fast = m.optBoolean("fast");
        String password = m.optString("password", "");
        game.password = password.isEmpty() || "null".equals(password) ? null : password;
        game.players.add(new Player(me));
        games.put(game.id, game);
        playersStatus(game);
        reply(conn, "game_start_available", json("game_id", game.id));
    }

    private void joinGame(Conn conn, User me, JSONObject m) {
        Game game = games.get(m.optLong("id"));
        Player mine = game == null ? null : game.player(me);
        if (mine != null && game.running) {
            reply(conn, "cards", cardsJson(game, mine));
            reply(conn, "features", featuresJson(mine));
            playersStatus(game);
            if (!game.drawn.isEmpty()) {
                reply(conn, "barrel", barrelJson(game, mine));
            }
            return;
        }
        if (mine != null) {
            playersStatus(game);
            return;
        }
        if (game == null || game.running || game.players.size() >= 6) {
            error(conn, "join_game", "Game is running");
            return;
        }
        if (game.password != null && !game.password.equals(m.optString("password"))) {
            error(conn, "join_game", "Wrong game password");
            return;
        }
        if (game.crazy && me.coins < CRAZY_COST) {
            error(conn, "no_coins_join_game", null);
            return;
        }
        if (game.bet > me.points) {
            error(conn, "no_points", null);
            return;
        }
        leave(me);
        game.players.add(new Player(me));
        playersStatus(game);
    }

    private void leave(User me) {
        Game game = gameOf(me);
        if (game == null) {
            return;
        }
        game.players.remove(game.player(me));
        if (game.players.isEmpty()) {
            if (game.drawing != null) {
                game.drawing.cancel(false);
            }
            games.remove(game.id);
        } else {
            playersStatus(game);
        }
    }

    private void playersStatus(Game game) {
        JSONArray players = new JSONArray();
        for (Player p : game.players) {
            JSONArray lines = new JSONArray();
            for (int k = 0; k < 3; k++) {
                lines.put(p.rows > k ? 2 : 0);
            }
            players.put(json("id", p.user.id, "name", p.user.name, "avatar", p.user.avatar, "score", p.user.score,
                    "dtp", date(p.user.dtp), "lines", lines));
        }
        for (Player p : game.players) {
            to(p.user, "players_status", json("game_id", game.id, "players", players));
        }
    }

    private void inviteToGame(User me, long gameId, long userId) {
        Game game = games.get(gameId);
        User invitee = usersById.get(userId);
        if (game == null || invitee == null) {
            return;
        }
        String alert = me.name + " invites you to a game";
        if (invitee.conn != null) {
            JSONObject request = json("alert", alert, "game_id", game.id, "bet", game.bet, "crazy", game.crazy,
                    "fast", game.fast, "private", game.password != null, "server", "standin");
            if (game.password != null) {
                try {
                    request.put("password", game.password);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            to(invitee, "request_to_game", request);
        } else if (game.password != null) {
            push(invitee, "type", "invite_to_game", "alert", alert, "game_id", game.id, "bet", game.bet, "crazy", game.crazy,
                    "fast", game.fast, "private", true, "server", "standin", "password", game.password);
        } else {
            push(invitee, "type", "invite_to_game", "alert", alert, "game_id", game.id, "bet", game.bet, "crazy", game.crazy,
                    "fast", game.fast, "private", false, "server", "standin");
        }
    }

    /** A Russian lotto card: 15 numbers of 1..90, five a row, column c holding numbers of its tens. */
    int[][] dealCard() {
        int[][] card = new int[3][9];
        List<Integer> columns = new ArrayList<>();
        for (int c = 0; c < 9; c++) {
            columns.add(c);
        }
        int[] perColumn = new int[9];
        for (int r = 0; r < 3; r++) {
            // keep every column to at most 3 numbers: prefer the columns used least so far
            Collections.shuffle(columns, random);
            final int[] used = perColumn;
            List<Integer> order = new ArrayList<>(columns);
            order.sort((a, b) -> used[a] - used[b]);
            for (int i = 0; i < 5; i++) {
                card[r][order.get(i)] = -1;
                perColumn[order.get(i)]++;
            }
        }
        for (int c = 0; c < 9; c++) {
            int low = c == 0 ? 1 : c * 10;
            int high = c == 8 ? 90 : c * 10 + 9;
            List<Integer> pool = new ArrayList<>();
            for (int n = low; n <= high; n++) {
                pool.add(n);
            }
            Collections.shuffle(pool, random);
            List<Integer> picked = new ArrayList<>(pool.subList(0, perColumn[c]));
            Collections.sort(picked);
            int next = 0;
            for (int r = 0; r < 3; r++) {
                if (card[r][c] == -1) {
                    card[r][c] = picked.get(next++);
                }
            }
        }
        return card;
    }

    private void startGame(Game game) {
        game.running = true;
        for (Player p : game.players) {
            p.cards = new int[][][]{dealCard(), dealCard(), dealCard()};
            p.covered = new boolean[3][3][9];
            to(p.user, "cards", cardsJson(game, p));
            to(p.user, "features", featuresJson(p));
        }
        playersStatus(game);
        if (game.crazy) {
            for (Player p : game.players) {
                p.user.coins -= CRAZY_COST;
                userUpdate(p.user);
            }
        }
        long interval = game.fast ? barrelIntervalMs / 2 : barrelIntervalMs;
        game.drawing = timer.scheduleAtFixedRate(() -> {
            synchronized (GameServer.this) {
                drawBarrel(game);
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    private List<Integer> lastFive(Game game) {
        List<Integer> last = new ArrayList<>();
        for (int i = game.drawn.size() - 1; i >= 0 && last.size() < 5; i--) {
            last.add(game.drawn.get(i));
        }
        return last;
    }

    /** 2 when drawn, dropped out of the last five and not covered; 3 when drawn, not covered and highlight is on. */
    private int cellState(Game game, Player p, int card, int row, int column) {
        int number = p.cards[card][row][column];
        if (number == 0) {
            return 0;
        }
        if (p.covered[card][row][column]) {
            return 1;
        }
        if (game.drawn.contains(number)) {
            if (!lastFive(game).contains(number)) {
                return 2;
            }
            if (p.features.get("highlight")) {
                return 3;
            }
        }
        return 0;
    }

    private JSONObject cardsJson(Game game, Player p) {
        JSONArray groups = new JSONArray();
        for (int card = 0; card < 3; card++) {
            JSONArray rows = new JSONArray();
            for (int r = 0; r < 3; r++) {
                JSONArray cells = new JSONArray();
                for (int c = 0; c < 9; c++) {
                    cells.put(new JSONArray().put(p.cards[card][r][c]).put(cellState(game, p, card, r, c)).put(false));
                }
                rows.put(cells);
            }
            groups.put(json("id", card + 1, "data", rows));
        }
        return json("data", groups);
    }

    private JSONObject featuresJson(Player p) {
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Boolean> f : p.features.entrySet()) {
            data.put(json("name", f.getKey(), "price", FEATURE_PRICE, "state", f.getValue()));
        }
        return json("data", data);
    }

    private JSONObject barrelJson(Game game, Player p) {
        int lastMissed = 0;
        List<Integer> last = lastFive(game);
        for (int i = game.drawn.size() - 1; i >= 0 && lastMissed == 0; i--) {
            int number = game.drawn.get(i);
            if (!last.contains(number) && onCardUncovered(p, number)) {
                lastMissed = number;
            }
        }
        JSONArray data = new JSONArray();
        for (int number : last) {
            data.put(number);
        }
        return json("data", data, "lastMissedBarrel", lastMissed, "interval", game.fast ? barrelIntervalMs / 2 : barrelIntervalMs);
    }

    private boolean onCardUncovered(Player p, int number) {
        for (int card = 0; card < 3; card++) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 9; c++) {
                    if (p.cards[card][r][c] == number && !p.covered[card][r][c]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void drawBarrel(Game game) {
        if (!game.running || !games.containsKey(game.id)) {
            return;
        }
        if (game.drawn.size() == 90) {
            finish(game);
            return;
        }
        int number;
        do {
            number = 1 + random.nextInt(90);
        } while (game.drawn.contains(number));
        game.drawn.add(number);
        for (Player p : game.players) {
            to(p.user, "barrel", barrelJson(game, p));
            if (p.features.get("highlight") || game.drawn.size() > 5) {
                to(p.user, "cards", cardsJson(game, p));
            }
        }
    }

    private void setBarrel(User me, int cardId, int number) {
        Game game = gameOf(me);
        Player p = game == null ? null : game.player(me);
        if (p == null || !game.running || cardId < 1 || cardId > 3) {
            return;
        }
        boolean allowed = lastFive(game).contains(number)
                || (game.drawn.contains(number) && p.features.get("allow_confirm_missed"));
        int[][] card = p.cards[cardId - 1];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                if (allowed && card[r][c] == number && !p.covered[cardId - 1][r][c]) {
                    p.covered[cardId - 1][r][c] = true;
                    to(me, "cards", cardsJson(game, p));
                    int rows = completedRows(p);
                    if (rows > p.rows) {
                        p.rows = rows;
                        to(me, "lines_ready", json("value", rows));
                        playersStatus(game);
                    }
                    return;
                }
            }
        }
    }

    private int completedRows(Player p) {
        int rows = 0;
        for (int card = 0; card < 3; card++) {
            for (int r = 0; r < 3; r++) {
                boolean complete = true;
                for (int c = 0; c < 9; c++) {
                    if (p.cards[card][r][c] != 0 && !p.covered[card][r][c]) {
                        complete = false;
                    }
                }
                if (complete) {
                    rows++;
                }
            }
        }
        return rows;
    }

    private void finish(Game game) {
        game.running = false;
        if (game.drawing != null) {
            game.drawing.cancel(false);
        }
        games.remove(game.id);
        List<Player> byRows = new ArrayList<>(game.players);
        byRows.sort((a, b) -> b.rows - a.rows);
        JSONArray places = new JSONArray();
        long loserCount = byRows.size() - 1;
        for (int i = 0; i < byRows.size(); i++) {
            Player p = byRows.get(i);
            long points = i == 0 ? game.bet * loserCount : -game.bet;
            p.user.points = Math.max(0, p.user.points + points);
            p.user.games++;
            p.user.score += p.rows;
            if (i == 0) {
                p.user.win++;
                p.user.pointsWin += points;
            }
            places.put(json("user", json("id", p.user.id, "name", p.user.name, "avatar", p.user.avatar, "score", p.user.score),
                    "place", i + 1, "points", points));
        }
        JSONArray unused = new JSONArray();
        for (int n = 1; n <= 90; n++) {
            if (!game.drawn.contains(n)) {
                unused.put(n);
            }
        }
        for (Player p : game.players) {
            to(p.user, "finished", json("places", places, "unused_numbers", unused));
        }
        for (Player p : game.players) {
            userUpdate(p.user);
        }
    }

    private void activateFeature(Conn conn, User me, String name) {
        Game game = gameOf(me);
        Player p = game == null ? null : game.player(me);
        if (p == null || !p.features.containsKey(name)) {
            return;
        }
        if (me.coins < FEATURE_PRICE) {
            error(conn, "no_coins", null);
            return;
        }
        me.coins -= FEATURE_PRICE;
        p.features.put(name, true);
        reply(conn, "features", featuresJson(p));
        userUpdate(me);
        if (p.cards != null) {
            reply(conn, "cards", cardsJson(game, p));
        }
    }

    private void leaderboard(Conn conn) throws JSONException {
        JSONObject body = new JSONObject();
        for (String key : new String[]{"points_win", "win", "score"}) {
            List<User> users = new ArrayList<>(usersById.values());
            users.sort((a, b) -> Long.compare(value(b, key), value(a, key)));
            JSONArray board = new JSONArray();
            for (User u : users) {
                board.put(json("id", u.id, "name", u.name, "avatar", u.avatar, key, value(u, key)));
            }
            body.put(key, board);
        }
        reply(conn, "leaderboard", body);
    }

    private static long value(User u, String key) {
        return key.equals("points_win") ? u.pointsWin : key.equals("win") ? u.win : u.score;
    }

    // ---- friends, chat, shop ----

    private String relation(User a, User b) {
        String ab = relations.get(a.id + ":" + b.id);
        return ab != null ? ab : "";
    }

    private long friendCount(User u) {
        long count = 0;
        for (Map.Entry<String, String> r : relations.entrySet()) {
            if (r.getValue().equals("FRIEND") && r.getKey().startsWith(u.id + ":")) {
                count++;
            }
        }
        return count;
    }

    private void friendList(User u) {
        if (u == null || u.conn == null) {
            return;
        }
        JSONArray items = new JSONArray();
        for (User other : usersById.values()) {
            String kind = null;
            if (relation(u, other).equals("FRIEND")) {
                kind = "FRIEND";
            } else if (relation(other, u).equals("REQUEST")) {
                kind = "INVITE";
            } else if (relation(u, other).equals("REQUEST") || relation(u, other).equals("IGNORED")) {
                kind = "REQUEST";
            }
            if (kind != null) {
                boolean hasNew = unread.containsKey(u.id) && unread.get(u.id).containsKey(other.id);
                items.put(json("kind", kind, "id", other.id, "name", other.name, "avatar", other.avatar, "new", hasNew));
            }
        }
        to(u, "friend_list", json("items", items));
    }

    private JSONObject msgJson(Msg msg) {
        return json("id", msg.id, "from", msg.from, "to", msg.to, "msg", msg.msg, "kind", msg.kind == null ? JSONObject.NULL : msg.kind,
                "dtc", date(msg.dtc), "payload", msg.payload == null ? JSONObject.NULL : msg.payload);
    }

    private void deliver(User me, User other, Msg msg) {
        messages.add(msg);
        to(me, "user_msg", msgJson(msg));
        to(other, "user_msg", msgJson(msg));
        unread.computeIfAbsent(other.id, k -> new HashMap<>()).put(me.id, true);
        userUpdate(other);
        if (other.conn == null) {
            push(other, "type", "user_msg", "alert", me.name + ": " + (msg.msg.isEmpty() ? "[image]" : msg.msg),
                    "from_id", me.id, "from_name", me.name);
        }
    }

    private void handleSocial(Conn conn, User me, String cmd, JSONObject m) throws JSONException {
        User other = usersById.get(m.optLong("id"));
        switch (cmd) {
            case "get_friend_list":
                friendList(me);
                reply(conn, "img_msg_price", json("v", IMG_MSG_PRICE));
                return;
            case "friend_request":
                if (other != null && other != me && relation(me, other).isEmpty()) {
                    relations.put(me.id + ":" + other.id, "REQUEST");
                    friendList(me);
                    friendList(other);
                    if (other.conn == null) {
                        push(other, "type", "friendship_request", "alert", me.name + " wants to be your friend");
                    }
                }
                return;
            case "friend_accept":
            case "friend_decline":
            case "friend_ignore":
            case "friend_cancel":
            case "friend_delete":
                if (other == null) {
                    return;
                }
                if (cmd.equals("friend_accept") && relation(other, me).equals("REQUEST")) {
                    relations.put(me.id + ":" + other.id, "FRIEND");
                    relations.put(other.id + ":" + me.id, "FRIEND");
                } else if (cmd.equals("friend_decline") && relation(other, me).equals("REQUEST")) {
                    relations.remove(other.id + ":" + me.id);
                } else if (cmd.equals("friend_ignore") && relation(other, me).equals("REQUEST")) {
                    relations.put(other.id + ":" + me.id, "IGNORED");
                } else if (cmd.equals("friend_cancel") && !relation(me, other).equals("FRIEND")) {
                    relations.remove(me.id + ":" + other.id);
                } else if (cmd.equals("friend_delete") && relation(me, other).equals("FRIEND")) {
                    relations.remove(me.id + ":" + other.id);
                    relations.remove(other.id + ":" + me.id);
                }
                friendList(me);
                friendList(other);
                userUpdate(me);
                userUpdate(other);
                return;
            case "users_find": {
                String text = m.optString("name").toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (User u : usersById.values()) {
                    if (u != me && u.name.toLowerCase(Locale.ROOT).contains(text)) {
                        found.put(json("id", u.id, "name", u.name, "avatar", u.avatar));
                    }
                }
                reply(conn, "users_find_result", json("users", found));
                return;
            }
            case "get_conversation": {
                if (other == null) {
                    return;
                }
                long before = m.has("msg_id") ? m.optLong("msg_id") : Long.MAX_VALUE;
                List<Msg> pair = new ArrayList<>();
                for (Msg msg : messages) {
                    if (msg.id < before && ((msg.from == me.id && msg.to == other.id) || (msg.from == other.id && msg.to == me.id))) {
                        pair.add(msg);
                    }
                }
                JSONArray data = new JSONArray();
                for (Msg msg : pair.subList(Math.max(0, pair.size() - 20), pair.size())) {
                    data.put(msgJson(msg));
                }
                JSONObject users = json(String.valueOf(me.id), json("name", me.name, "avatar", me.avatar),
                        String.valueOf(other.id), json("name", other.name, "avatar", other.avatar));
                reply(conn, "conversation", json("id", other.id, "begin", !m.has("msg_id"), "data", data, "users", users));
                return;
            }
            case "send_user_msg": {
                User to = usersById.get(m.optLong("to"));
                if (to != null) {
                    Msg msg = new Msg();
                    msg.id = nextMsgId++;
                    msg.from = me.id;
                    msg.to = to.id;
                    msg.msg = m.optString("msg");
                    msg.kind = "text";
                    msg.dtc = System.currentTimeMillis();
                    deliver(me, to, msg);
                }
                return;
            }
            case "delete_msg":
                for (Msg msg : messages) {
                    if (msg.id == m.optLong("msg_id") && msg.from == me.id) {
                        msg.msg = "";
                        msg.kind = null;
                        to(me, "user_msg", msgJson(msg));
                        to(usersById.get(msg.to), "user_msg", msgJson(msg));
                    }
                }
                return;
            case "img_msg": {
                if (me.coins < IMG_MSG_PRICE) {
                    error(conn, "no_coins", null);
                    return;
                }
                if (other == null) {
                    return;
                }
                me.coins -= IMG_MSG_PRICE;
                String imageId = "img" + (nextImageId++);
                images.put(imageId, m.optString("payload"));
                Msg msg = new Msg();
                msg.id = nextMsgId++;
                msg.from = me.id;
                msg.to = other.id;
                msg.msg = "";
                msg.kind = "image";
                msg.payload = imageId;
                msg.dtc = System.currentTimeMillis();
                deliver(me, other, msg);
                userUpdate(me);
                return;
            }
            case "get_img":
                reply(conn, "img", json("id", m.optString("id"), "data", images.getOrDefault(m.optString("id"), "")));
                return;
            case "msg_readed":
                if (unread.containsKey(me.id)) {
                    unread.get(me.id).remove(m.optLong("id"));
                }
                userUpdate(me);
                return;
            default:
                handleShop(conn, me, cmd, m);
        }
    }

    private static final Object[][] POINTS = {{"points_free", 0L, 100L}, {"points_1000", 10L, 1000L}, {"points_10000", 50L, 10000L}};
    private static final Object[][] PREMIUM = {{"prem_7", 20L, 7L}, {"prem_30", 60L, 30L}};

    private JSONObject priceList(Object[][] items) {
        JSONArray data = new JSONArray();
        for (Object[] item : items) {
            data.put(json("identifier", item[0], "price", item[1], "quantity", item[2]));
        }
        return json("data", data);
    }

    private void handleShop(Conn conn, User me, String cmd, JSONObject m) throws JSONException {
        switch (cmd) {
            case "get_android_purchase_ids":
                reply(conn, "android_purchase_ids", json(
                        "data", new JSONArray().put(json("identifier", "coins_100")).put(json("identifier", "coins_500")),
                        "shop_data", new JSONArray().put(json("quantity", 100, "link", "https://shop.example/coins/100"))
                                .put(json("quantity", 500, "link", "https://shop.example/coins/500"))));
                return;
            case "verify_purchase_v3": {
                JSONObject purchase;
                try {
                    purchase = new JSONObject(m.optString("purchase_data"));
                } catch (JSONException e) {
                    error(conn, "verify_purchase", null);
                    return;
                }
                String orderId = purchase.optString("orderId");
                String digits = purchase.optString("productId").replaceAll("\\D", "");
                if (orderId.isEmpty() || digits.isEmpty()) {
                    error(conn, "verify_purchase", null);
                    return;
                }
                if (verifiedOrders.put(orderId, true) == null) {
                    me.coins += Long.parseLong(digits);
                }
                reply(conn, "verify_purchase_success", json("order_id", orderId));
                userUpdate(me);
                return;
            }
            case "get_points_price":
                reply(conn, "points_price", priceList(POINTS));
                return;
            case "buy_points":
                for (Object[] item : POINTS) {
                    if (item[0].equals(m.optString("identifier"))) {
                        long price = (Long) item[1];
                        long now = System.currentTimeMillis();
                        if (price > me.coins) {
                            error(conn, "no_coins", null);
                        } else if (price == 0 && now - me.lastFreePoints < FREE_POINTS_DELAY_SECONDS * 1000) {
                            long left = (me.lastFreePoints + FREE_POINTS_DELAY_SECONDS * 1000 - now) / 1000;
                            reply(conn, "error", json("code", "delay", "hint", "time left " + left, "rewarded_ad", true));
                        } else {
                            if (price == 0) {
                                me.lastFreePoints = now;
                            }
                            me.points += (Long) item[2];
                            me.coins -= price;
                            userUpdate(me);
                        }
                    }
                }
                return;
            case "get_prem_price":
                reply(conn, "prem_price", priceList(PREMIUM));
                return;
            case "buy_prem":
                for (Object[] item : PREMIUM) {
                    if (item[0].equals(m.optString("id"))) {
                        long price = (Long) item[1];
                        if (price > me.coins) {
                            error(conn, "no_coins", null);
                        } else {
                            me.coins -= price;
                            me.dtp = Math.max(System.currentTimeMillis(), me.dtp) + (Long) item[2] * 86400000L;
                            userUpdate(me);
                        }
                    }
                }
                return;
            case "present": {
                long amount = m.optLong("amount");
                User to = usersById.get(m.optLong("id"));
                if (amount > me.coins) {
                    error(conn, "no_coins", null);
                } else if (to == null) {
                    error(conn, "present", null);
                } else {
                    String pin = String.format(Locale.US, "%04d", random.nextInt(10000));
                    presents.put(pin, json("from", me.id, "to", to.id, "amount", amount, "verify_code", m.optString("verify_code")));
                    push(me, "type", "present_pin", "pin", pin);
                }
                return;
            }
            case "present_confirm": {
                JSONObject pending = presents.get(m.optString("pin"));
                if (pending == null || pending.optLong("from") != me.id
                        || !pending.optString("verify_code").equals(m.optString("verify_code"))
                        || pending.optLong("amount") > me.coins) {
                    error(conn, "present_confirm", null);
                    return;
                }
                presents.remove(m.optString("pin"));
                User to = usersById.get(pending.optLong("to"));
                me.coins -= pending.optLong("amount");
                to.coins += pending.optLong("amount");
                reply(conn, "present_confirm", new JSONObject());
                userUpdate(me);
                userUpdate(to);
                return;
            }
            default:
                break;
        }
    }
}
