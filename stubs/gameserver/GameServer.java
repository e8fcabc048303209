// Stand-in for the game's server (which can't be had here), used by the tests and the start command.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain HTTP server on 127.0.0.1 that answers the requests of DBUtil.postLocation and
 * DBUtil.downloadFile in the formats the client's DBUtil expects. It holds three sets of puzzles
 * (set 13 is for sale) and keeps, per device, the name, the published results, the delivered
 * messages and the purchases.
 */
public final class GameServer {
    public static final String SALE_SKU = "scanwords.set13";

    private static final String APP_KEY = "PLACEHOLDER_KEY_32_BYTES_LONG___";
    private static final byte[] IV = new byte[16];
    private static final Charset CP1251 = Charset.forName("windows-1251");

    record Word(int x, int y, boolean hor, int hx, int hy, String word, String clue) {}

    record Puzzle(int id, int type, String name, int folder, int w, int h, boolean paid, List<Word> words) {
        int points() { return 10 * words.size(); }
    }

    record Folder(int id, String name, String descr, String sku, List<Puzzle> puzzles) {
        int points() { return puzzles.stream().mapToInt(Puzzle::points).sum(); }
    }

    record Message(int id, String text, String type) {}

    static final class Result {
        long time; int points; long seq; float rate;
    }

    static final class Player {
        String name;
        final long seq;
        int prevPlace;
        final Map<Integer, Result> results = new LinkedHashMap<>();
        Player(long seq) { this.seq = seq; }
        int points() { return results.values().stream().mapToInt(r -> r.points).sum(); }
        long seconds() { return results.values().stream().mapToLong(r -> r.time).sum() / 1000; }
    }

    private final List<Folder> folders = new ArrayList<>();
    private final List<Message> messages = List.of(
            new Message(101, "Добро пожаловать! Новые сканворды выходят каждую неделю.", "m"),
            new Message(102, "Вышел новый выпуск сканвордов. Загляните в каталог.", "i"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> delivered = new HashMap<>();
    private final Map<String, String> oldIds = new HashMap<>();
    private final Set<String> owned = new HashSet<>();          // "dev|sku"
    private final Map<String, String> orders = new HashMap<>(); // orderId -> dev
    private long seq;

    private final HttpServer http;
    private final ExecutorService pool;

    private GameServer() throws IOException {
        folders.add(new Folder(11, "Выпуск 1 (Осень)", "Осенний выпуск: сканворд, американский, ключворд и кроссворд", null, List.of(
                classic(211, 11, false, "ЯД", "ДА"), american(212, 11, false, "ОН", "НО"),
                keyword(213, 11, false, "ДО", "ОН"), crossword(214, 11, false, "СИ", "ИЛ"))));
        folders.add(new Folder(12, "Выпуск 2 (Зима)", "Зимний выпуск: четыре головоломки разных типов", null, List.of(
                classic(221, 12, false, "УМ", "МИ"), american(222, 12, false, "ФА", "АС"),
                keyword(223, 12, false, "ИЛ", "ЛЯ"), crossword(224, 12, false, "ЯД", "ДА"))));
        folders.add(new Folder(13, "Выпуск 3 (Лето)", "Летний выпуск для покупки: первый сканворд бесплатно", SALE_SKU, List.of(
                classic(231, 13, false, "ОН", "НО"), american(232, 13, true, "ДО", "ОН"),
                keyword(233, 13, true, "УМ", "МИ"), crossword(234, 13, true, "ФА", "АС"))));
        register("seed-1", "Эрудит");
        register("seed-2", "Знаток");
        register("seed-3", "Книголюб");
        publish("seed-1", 211, 45000);
        publish("seed-1", 212, 50000);
        publish("seed-1", 221, 55000);
        publish("seed-2", 211, 80000);
        publish("seed-2", 213, 95000);
        publish("seed-3", 214, 300000);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gameserver");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static GameServer start() throws IOException {
        return new GameServer();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/scanwords.aspx?";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- puzzles: 2x2 word squares (rows r1, r2 read the same down the columns) ----

    private static String clue(String word) {
        return switch (word) {
            case "ЯД" -> "Отрава"; case "ДА" -> "Согласие"; case "ОН" -> "Местоимение";
            case "НО" -> "Союз"; case "ДО" -> "Первая нота"; case "СИ" -> "Седьмая нота";
            case "ИЛ" -> "Донная грязь"; case "УМ" -> "Разум"; case "МИ" -> "Третья нота";
            case "ФА" -> "Четвёртая нота"; case "АС" -> "Мастер своего дела"; case "ЛЯ" -> "Шестая нота";
            default -> throw new IllegalArgumentException(word);
        };
    }

    private static List<Word> square(int off, boolean headers, String r1, String r2, Function<String, String> text) {
        if (r1.charAt(1) != r2.charAt(0)) throw new IllegalArgumentException(r1 + "/" + r2);
        int h = headers ? 0 : -1;
        return List.of(
                new Word(off, off, true, headers ? 0 : -1, headers ? off : -1, r1, text.apply(r1)),
                new Word(off, off + 1, true, headers ? 0 : -1, headers ? off + 1 : -1, r2, text.apply(r2)),
                new Word(off, off, false, headers ? off : -1, h, r1, text.apply(r1)),
                new Word(off + 1, off, false, headers ? off + 1 : -1, h, r2, text.apply(r2)));
    }

    private static Puzzle classic(int id, int folder, boolean paid, String r1, String r2) {
        return new Puzzle(id, 0, "Сканворд " + id, folder, 3, 3, paid, square(1, true, r1, r2, w -> clue(w).replace(' ', ';')));
    }

    private static Puzzle american(int id, int folder, boolean paid, String r1, String r2) {
        return new Puzzle(id, 1, "Американский " + id, folder, 3, 3, paid, square(1, true, r1, r2, w -> clue(w).replace(' ', ';')));
    }

    private static Puzzle keyword(int id, int folder, boolean paid, String r1, String r2) {
        String letters = "" + r1.charAt(0) + r1.charAt(1) + r2.charAt(1);
        return new Puzzle(id, 2, "Ключворд " + id, folder, 2, 2, paid, square(0, false, r1, r2,
                w -> (letters.indexOf(w.charAt(0)) + 1) + "," + (letters.indexOf(w.charAt(1)) + 1)));
    }

    private static Puzzle crossword(int id, int folder, boolean paid, String r1, String r2) {
        List<Word> s = square(0, false, r1, r2, GameServer::clue);
        int[] num = {1, 3, 1, 2};
        List<Word> words = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Word w = s.get(i);
            words.add(new Word(w.x(), w.y(), w.hor(), -1, -1, w.word(), "(" + num[i] + ") " + w.clue()));
        }
        return new Puzzle(id, 3, "Кроссворд " + id, folder, 2, 2, paid, words);
    }

    /** The .bin file as DBUtil.readScanFromFile reads it (format v0). */
    static byte[] bin(Puzzle p) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        i32(b, Integer.MAX_VALUE);
        b.write(p.type());
        i32(b, p.id());
        b.write(p.w());
        b.write(p.h());
        i32(b, p.words().size());
        i32(b, 16777215);   // clr_empty
        i32(b, 13163760);   // clr_header
        i32(b, 16773280);   // clr_selected
        i32(b, 10535136);   // clr_header_selected
        line(b, p.name());
        line(b, "Редакция");
        line(b, "" + p.folder());
        b.write(0);
        for (Word w : p.words()) {
            b.write(w.x());
            b.write(w.y());
            b.write(w.hor() ? 0 : 1);
            b.write(w.hx());
            b.write(w.hy());
            b.write(1);
            b.write(1);
            line(b, w.word());
            b.write(0);
            line(b, encrypt(w.clue()));
            b.write(0);
            b.write(0); b.write(0); b.write(0); b.write(0); // no picture
            line(b, "");
            b.write(0);
            if (p.type() == 2) b.write(0); // not pre-opened
        }
        b.write(0); // no advert
        return b.toByteArray();
    }

    private static void i32(ByteArrayOutputStream b, int v) {
        b.write(v); b.write(v >> 8); b.write(v >> 16); b.write(v >> 24);
    }

    private static void line(ByteArrayOutputStream b, String s) {
        b.writeBytes(s.getBytes(CP1251));
        b.write('\n');
    }

    static byte[] zip(List<Puzzle> puzzles) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Puzzle p : puzzles) {
                z.putNextEntry(new ZipEntry(p.id() + ".bin"));
                z.write(bin(p));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- crypto (DBUtil.encrypt/decrypt with the app key) ----

    static String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String b64) {
        if (b64 == null) return null;
        try {
            // A key sent without URL encoding arrives with '+' turned into ' '.
            String s = b64.replace(' ', '+').replaceAll("[\\r\\n\\t]", "");
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(APP_KEY.getBytes(CP1251), "AES"), new IvParameterSpec(IV));
        return c;
    }

    // ---- HTTP ----

    private record Reply(int status, String type, byte[] body) {}

    private static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply refuse(int status, String why) {
        return new Reply(status, "text/plain; charset=utf-8", why.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            Reply r;
            try {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                synchronized (this) {
                    r = answer(q);
                }
            } catch (Exception e) {
                r = refuse(500, "error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(r.body());
                }
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private Reply answer(Map<String, String> q) throws IOException {
        if ("i".equals(q.get("e")))
            return text("Сканворды: наборов " + folders.size() + ", головоломок "
                    + folders.stream().mapToInt(f -> f.puzzles().size()).sum());
        String r = q.get("r");
        String b = r != null ? "r=" + r : q.getOrDefault("b", "");
        if (b.equals("dm")) return download(q);
        if (!Set.of("lmm", "gms", "dmb", "dmba", "cb", "sms", "streg", "stt", "mms", "updids", "r=p", "r=f").contains(b))
            return refuse(404, "unknown request");
        String k = decrypt(q.get("k"));
        if (k == null) return refuse(400, "bad key");
        String[] semi = k.split(";");
        int comma = k.indexOf(',');
        String first = comma < 0 ? k : k.substring(0, comma);
        String rest = comma < 0 ? "" : k.substring(comma + 1);
        switch (b) {
            case "lmm": return text(catalog(k.substring(0, Math.max(0, k.lastIndexOf(',')))));
            case "gms": return text(grids(Integer.parseInt(first), rest));
            case "dmb": return buy(semi);
            case "dmba": return text(semi.length >= 3 && dev(semi[2]).equals(semi[0]) && owns(semi[0], semi[1]) ? "ok" : "no");
            case "cb": return text(semi.length >= 2 && owns(semi[0], semi[1]) ? "exist" : "no");
            case "sms": return text("no");
            case "streg": return text(register(first, rest) ? "ok" : "-1");
            case "stt": return text(statistics(first, rest));
            case "mms": return text(messages(Integer.parseInt(first), rest));
            case "updids": oldIds.put(rest, first); return text("ok");
            case "r=p": {
                Player p = players.get(k);
                return text(p == null || p.points() == 0 ? "0" : "" + place(k));
            }
            case "r=f": {
                if (semi.length < 3) return text("-1");
                String res = publish(semi[0], Integer.parseInt(semi[2]), Long.parseLong(semi[1]));
                return text(res == null ? "-1" : res);
            }
            default: return refuse(404, "unknown request");
        }
    }

    private String dev(String order) {
        return orders.getOrDefault(order, "");
    }

    private boolean owns(String dev, String sku) {
        return owned.contains(dev + "|" + sku);
    }

    private Folder folder(int id) {
        for (Folder f : folders) if (f.id() == id) return f;
        return null;
    }

    private Puzzle puzzle(int id) {
        for (Folder f : folders) for (Puzzle p : f.puzzles()) if (p.id() == id) return p;
        return null;
    }

    private boolean blocked(Puzzle p, String dev) {
        return p.paid() && (dev == null || !owns(dev, folder(p.folder()).sku()));
    }

    /** lmm: one entry per set, newest id first, so the client's carousel ends up in id order. */
    private String catalog(String dev) {
        StringBuilder sb = new StringBuilder();
        for (int i = folders.size() - 1; i >= 0; i--) {
            Folder f = folders.get(i);
            String sale = f.sku() == null ? "" : encrypt(f.sku() + "|99|" + (owns(dev, f.sku()) ? "yes" : "no"));
            sb.append("f^").append(f.id()).append('^').append(f.name()).append("^1^").append(f.descr())
                    .append('^').append(sale).append("^-^").append(f.points()).append(';');
        }
        return sb.toString();
    }

    /** gms: "id,name,cols,rows,rate,flag" per line; flag 0 = blocked; rate = this device's published rate. */
    private String grids(int folderId, String dev) {
        Folder f = folder(folderId);
        if (f == null) return "";
        Player pl = players.get(dev);
        StringBuilder sb = new StringBuilder();
        for (Puzzle p : f.puzzles()) {
            Result r = pl == null ? null : pl.results.get(p.id());
            sb.append(p.id()).append(',').append(p.name()).append(',').append(p.w()).append(',').append(p.h()).append(',')
                    .append(r == null ? "0" : String.format(Locale.ROOT, "%.2f", r.rate)).append(',')
                    .append(blocked(p, dev) ? "0" : "1").append("\r\n");
        }
        return sb.toString();
    }

    private static Reply zipReply(List<Puzzle> list) throws IOException {
        if (list.isEmpty()) return refuse(404, "nothing to download");
        return new Reply(200, "application/zip", zip(list));
    }

    /** dm: one grid (id) or every grid of a set (id=0&fid) that is not blocked; no key unlocks a paid grid. */
    private Reply download(Map<String, String> q) throws IOException {
        int id = Integer.parseInt(q.getOrDefault("id", "0"));
        if (id != 0) {
            Puzzle p = puzzle(id);
            if (p == null || blocked(p, null)) return refuse(404, "not available");
            return zipReply(List.of(p));
        }
        Folder f = folder(Integer.parseInt(q.getOrDefault("fid", "0")));
        if (f == null) return refuse(404, "no such set");
        String k = decrypt(q.get("k"));
        String dev = k == null ? null : k.split(";")[0];
        List<Puzzle> list = new ArrayList<>();
        for (Puzzle p : f.puzzles()) if (!blocked(p, dev)) list.add(p);
        return zipReply(list);
    }

    /** dmb: "dev;sku;order;fid;" - a new store order buys the set for dev; "no" restores an owned set. */
    private Reply buy(String[] k) throws IOException {
        if (k.length < 4) return refuse(400, "bad key");
        String dev = k[0], sku = k[1], order = k[2];
        Folder f = folder(Integer.parseInt(k[3]));
        if (f == null || f.sku() == null || !f.sku().equalsIgnoreCase(sku) || order.isEmpty()) return refuse(404, "not for sale");
        if (order.equals("no")) {
            if (!owns(dev, f.sku())) return refuse(403, "not bought");
        } else {
            if (orders.containsKey(order) && !orders.get(order).equals(dev)) return refuse(403, "order of another device");
            orders.put(order, dev);
            owned.add(dev + "|" + f.sku());
        }
        return zipReply(f.puzzles());
    }

    private boolean register(String dev, String name) {
        if (name.isEmpty() || name.matches(".*[,;|^\\r\\n].*")) return false;
        for (Map.Entry<String, Player> e : players.entrySet())
            if (!e.getKey().equals(dev) && name.equalsIgnoreCase(e.getValue().name)) return false;
        player(dev).name = name;
        return true;
    }

    private Player player(String dev) {
        return players.computeIfAbsent(dev, d -> new Player(seq++));
    }

    private List<String> ranking() {
        List<String> devs = new ArrayList<>();
        for (Map.Entry<String, Player> e : players.entrySet())
            if (e.getValue().name != null || !e.getValue().results.isEmpty()) devs.add(e.getKey());
        devs.sort(Comparator.<String>comparingInt(d -> -players.get(d).points())
                .thenComparingInt(d -> -players.get(d).results.size())
                .thenComparingLong(d -> players.get(d).seq));
        return devs;
    }

    private int place(String dev) {
        return ranking().indexOf(dev) + 1;
    }

    /** r=f: stores the result once per (dev, grid); reply "rate,points,gridPlace,overallPlace,total". */
    private String publish(String dev, int gridId, long time) {
        Puzzle p = puzzle(gridId);
        if (p == null || time < 0) return null;
        Player pl = player(dev);
        Result r = pl.results.get(gridId);
        if (r == null) {
            List<String> before = ranking();
            for (int i = 0; i < before.size(); i++) players.get(before.get(i)).prevPlace = i + 1;
            r = new Result();
            r.time = time;
            r.points = p.points() + (time > 0 && time < 60000 ? 10 : 0);
            r.seq = seq++;
            pl.results.put(gridId, r);
            int[] gp = gridPlace(dev, gridId);
            r.rate = 1f - (gp[0] - 1) / (float) gp[1];
        }
        int[] gp = gridPlace(dev, gridId);
        return String.format(Locale.ROOT, "%.2f,%d,%d,%d,%d", r.rate, r.points, gp[0], place(dev), pl.points());
    }

    /** Place of dev among the solvers of a grid (more points, then faster; time 0 counts as unknown) and their count. */
    private int[] gridPlace(String dev, int gridId) {
        List<Result> all = new ArrayList<>();
        for (Player pl : players.values()) if (pl.results.containsKey(gridId)) all.add(pl.results.get(gridId));
        all.sort(Comparator.<Result>comparingInt(x -> -x.points)
                .thenComparingLong(x -> x.time == 0 ? Long.MAX_VALUE : x.time)
                .thenComparingLong(x -> x.seq));
        return new int[]{all.indexOf(players.get(dev).results.get(gridId)) + 1, all.size()};
    }

    /** stt: top ten "name,place,previousPlace,points,seconds,solved" joined by '|', then '^' and the player's own row. */
    private String statistics(String dev, String username) {
        if (player(dev).name == null) register(dev, username);
        List<String> rank = ranking();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rank.size() && i < 10; i++) rows.add(row(rank.get(i), i + 1, null));
        int own = rank.indexOf(dev) + 1;
        return String.join("|", rows) + "^" + row(dev, own == 0 ? rank.size() + 1 : own, username);
    }

    private String row(String dev, int place, String fallbackName) {
        Player p = player(dev);
        String name = p.name != null ? p.name : fallbackName != null ? fallbackName : "";
        int prev = p.prevPlace > 0 ? p.prevPlace : place;
        return name + "," + place + "," + prev + "," + p.points() + "," + p.seconds() + "," + p.results.size();
    }

    /** mms: messages newer than the client's last one, each sent once per device: "id^text^type" joined by '|'. */
    private String messages(int lastId, String dev) {
        Set<Integer> got = delivered.computeIfAbsent(dev, d -> new HashSet<>());
        List<String> out = new ArrayList<>();
        for (Message m : messages) {
            if (m.id() > lastId && got.add(m.id())) out.add(m.id() + "^" + m.text() + "^" + m.type());
        }
        return String.join("|", out);
    }
}
