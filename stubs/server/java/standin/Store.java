// Stand-in for the app's backend (HTTP API and chat broker); not the real server.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * All data of the stand-in: the seed read from the data file plus what requests add. Not thread-safe by
 * itself: every caller (Api, ChatBroker, StandInServer) holds the store's monitor while calling in.
 * Methods taking {@code base} ("http://host:port") use it to make absolute poster and avatar URLs.
 */
final class Store {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    record City(int id, String name, String enName, boolean hot) {}
    record Cinema(int id, String city, String name, String addr, String tel, double lat, double lng) {}
    record Screening(int id, int cinema, int movie, String hall, int day, String time) {}
    record Msg(int id, int account, int room, LocalDateTime at, String payload, String randomId, String seats) {}

    static final class Account {
        int id;
        String mobile, password, nickname, gender = "U", favloc = "", avatar = ""; // avatar: "" or a path
        final Set<Integer> favourites = new LinkedHashSet<>();
        final Map<String, String> settings = new LinkedHashMap<>();
    }

    static final class Ticket {
        int id, account, room;
        String seats = "", price = "", fee = "", retailer = "", sms = "";
    }

    /** A refused request: the API answers {code, message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    static final String[] SETTINGS = {"noti_special_event", "noti_at_me", "noti_show", "noti_discuss_after_show"};

    private final List<City> cities = new ArrayList<>();
    private final Map<Integer, Cinema> cinemas = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> movies = new LinkedHashMap<>();
    private final Map<Integer, Screening> screenings = new LinkedHashMap<>();
    private final Map<Integer, String> retailers = new LinkedHashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>(); // join order
    private final Map<Integer, List<Msg>> messages = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // "mobile type" -> last code sent
    private final Map<String, byte[]> avatarFiles = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextAccount = 1, nextTicket = 1, nextMessage = 1, nextAvatar = 1;

    Store(JSONObject d) {
        for (JSONObject o : list(d, "cities")) {
            cities.add(new City(o.getIntValue("id"), o.getString("name"), o.getString("en_name"), o.getBooleanValue("hot")));
        }
        for (JSONObject o : list(d, "cinemas")) {
            cinemas.put(o.getIntValue("id"), new Cinema(o.getIntValue("id"), o.getString("city"), o.getString("name"),
                    o.getString("addr"), o.getString("tel"), o.getDoubleValue("latitude"), o.getDoubleValue("longitude")));
        }
        for (JSONObject o : list(d, "movies")) {
            movies.put(o.getIntValue("id"), o);
        }
        for (JSONObject o : list(d, "screenings")) {
            screenings.put(o.getIntValue("id"), new Screening(o.getIntValue("id"), o.getIntValue("cinema"),
                    o.getIntValue("movie"), o.getString("hall"), o.getIntValue("day"), o.getString("time")));
        }
        for (JSONObject o : list(d, "retailers")) {
            retailers.put(o.getIntValue("id"), o.getString("name"));
        }
        for (JSONObject o : list(d, "accounts")) {
            Account a = newAccount(o.getString("mobile"), o.getString("password"), o.getIntValue("id"));
            a.nickname = o.getString("nickname");
            a.gender = o.getString("gender");
            a.favloc = o.getString("favloc");
        }
        for (JSONObject o : list(d, "tickets")) {
            Ticket t = newTicket(o.getIntValue("account"), o.getIntValue("screening"));
            t.seats = o.getString("seats");
            t.price = o.getString("price");
            t.fee = o.getString("fee");
            t.retailer = retailers.getOrDefault(o.getIntValue("retailer"), "");
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (JSONObject o : list(d, "messages")) {
            int room = o.getIntValue("screening"), account = o.getIntValue("account");
            Ticket t = ticketOf(account, room);
            addMessage(account, room, now.minusMinutes(o.getIntValue("minutes_ago")), o.getString("payload"),
                    "seed" + nextMessage, t == null ? "" : t.seats);
        }
    }

    private static List<JSONObject> list(JSONObject d, String key) {
        JSONArray a = d.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    // ---- helpers ----

    private static JSONObject obj() {
        return new JSONObject(true);
    }

    private static JSONObject listOf(JSONArray a) {
        JSONObject o = obj();
        o.put("list", a);
        return o;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double coord(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format(Locale.ROOT, "%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String cityName(String city) {
        String c = city == null ? "" : city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private LocalDateTime showTime(Screening s) {
        return LocalDateTime.of(LocalDate.now().plusDays(s.day()), LocalTime.parse(s.time()));
    }

    private Comparator<Screening> byShowTime() {
        return Comparator.comparingInt(Screening::day).thenComparing(Screening::time).thenComparingInt(Screening::id);
    }

    private Screening room(String id) {
        Screening s = screenings.get(num(id));
        if (s == null) {
            throw new Fail(404, "聊天室不存在");
        }
        return s;
    }

    private Cinema cinema(String id) {
        Cinema c = cinemas.get(num(id));
        if (c == null) {
            throw new Fail(404, "影院不存在");
        }
        return c;
    }

    private List<Msg> msgs(int room) {
        return messages.computeIfAbsent(room, k -> new ArrayList<>());
    }

    private Ticket ticketOf(int account, int room) {
        for (Ticket t : tickets) {
            if (t.account == account && t.room == room) {
                return t;
            }
        }
        return null;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    private Account newAccount(String mobile, String password, int id) {
        Account a = new Account();
        a.id = id > 0 ? id : nextAccount;
        nextAccount = Math.max(nextAccount, a.id + 1);
        a.mobile = mobile;
        a.password = password;
        a.nickname = "用户" + mobile.substring(mobile.length() - 4);
        for (String k : SETTINGS) {
            a.settings.put(k, "1");
        }
        accounts.put(a.id, a);
        return a;
    }

    private Ticket newTicket(int account, int room) {
        Ticket t = new Ticket();
        t.id = nextTicket++;
        t.account = account;
        t.room = room;
        tickets.add(t);
        return t;
    }

    private Msg addMessage(int account, int room, LocalDateTime at, String payload, String randomId, String seats) {
        Msg m = new Msg(nextMessage++, account, room, at, payload, randomId, seats);
        msgs(room).add(m);
        return m;
    }

    // ---- JSON shapes ----

    JSONObject accountJson(Account a, String seats, String base) {
        JSONObject o = obj();
        o.put("id", a.id);
        o.put("nickname", a.nickname);
        o.put("gender", a.gender);
        o.put("phone", a.mobile);
        o.put("avatar", a.avatar.isEmpty() ? "" : base + a.avatar);
        o.put("seats", seats);
        o.put("favloc", a.favloc);
        return o;
    }

    private JSONObject cinemaJson(Cinema c, Integer caller, String dist) {
        JSONObject o = obj();
        o.put("id", String.valueOf(c.id()));
        o.put("name", c.name());
        o.put("addr", c.addr());
        o.put("location", c.lat() + "," + c.lng());
        o.put("tel", c.tel());
        o.put("fav", fav(c, caller));
        o.put("dist", dist);
        return o;
    }

    private String fav(Cinema c, Integer caller) {
        return caller != null && accounts.get(caller).favourites.contains(c.id()) ? "1" : "0";
    }

    private JSONObject movieJson(JSONObject m, String base) {
        JSONObject o = obj();
        o.put("id", m.getIntValue("id"));
        for (String k : new String[] {"en_name", "name", "full_name", "poster", "tags", "rating", "attrs", "intro"}) {
            o.put(k, k.equals("poster") ? poster(m, base) : m.getString(k) == null ? "" : m.getString(k));
        }
        return o;
    }

    private static String poster(JSONObject m, String base) {
        String p = m.getString("poster");
        return p == null || p.isEmpty() ? "" : base + "/images/" + p;
    }

    private JSONObject chatroomJson(Screening s, Integer caller, String base) {
        List<Msg> ms = msgs(s.id());
        Msg last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
        JSONObject movie = movies.get(s.movie());
        String mention = caller == null ? null : "@" + accounts.get(caller).nickname;
        boolean chatme = mention != null && ms.stream().anyMatch(m -> m.payload().contains(mention));
        JSONObject o = obj();
        o.put("id", s.id());
        o.put("hall", s.hall());
        o.put("show_time", showTime(s).format(STAMP));
        o.put("show_in", "");
        o.put("movie_id", String.valueOf(s.movie()));
        o.put("movie_name", movie.getString("name"));
        o.put("poster", poster(movie, base));
        o.put("cinema_name", cinemas.get(s.cinema()).name());
        o.put("chatme", chatme ? "1" : "0");
        o.put("joined", caller != null && ticketOf(caller, s.id()) != null ? "1" : "0");
        o.put("last_message_time", last == null ? "" : last.at().format(HM));
        o.put("preview", last == null ? "" : last.payload());
        return o;
    }

    JSONObject messageJson(Msg m, String base) {
        JSONObject o = obj();
        o.put("id", m.id());
        o.put("created_at", m.at().format(STAMP));
        o.put("type", "0");
        o.put("payload", m.payload());
        o.put("random_id", m.randomId());
        o.put("seats", m.seats());
        o.put("user", accountJson(accounts.get(m.account()), "", base));
        o.put("chatroom_id", m.room());
        return o;
    }

    private JSONArray messagesJson(List<Msg> ms, String base) {
        JSONArray a = new JSONArray();
        ms.forEach(m -> a.add(messageJson(m, base)));
        return a;
    }

    private JSONObject ticketJson(Ticket t) {
        Screening s = screenings.get(t.room);
        LocalDateTime at = showTime(s);
        JSONObject o = obj();
        o.put("id", t.id);
        o.put("time", at.format(HM));
        o.put("hall", s.hall());
        o.put("price", t.price);
        o.put("fee", t.fee);
        o.put("date", at.toLocalDate().toString());
        o.put("sms", t.sms);
        o.put("seats", t.seats);
        o.put("chatroom_id", s.id());
        o.put("movie_id", s.movie());
        o.put("show_id", s.id());
        o.put("cinema_id", s.cinema());
        o.put("cinema", cinemas.get(s.cinema()).name());
        o.put("retailer", t.retailer);
        o.put("movie", movies.get(s.movie()).getString("name"));
        return o;
    }

    /** Screenings of a cinema on {@code date}, grouped by movie (data order), each group in time order. */
    private JSONObject scheduleJson(Cinema c, LocalDate date, Integer caller, String base) {
        int day = (int) ChronoUnit.DAYS.between(LocalDate.now(), date);
        List<Screening> shows = screenings.values().stream()
                .filter(s -> s.cinema() == c.id() && s.day() == day).sorted(byShowTime()).toList();
        JSONArray groups = new JSONArray();
        for (JSONObject m : movies.values()) {
            JSONArray chats = new JSONArray();
            shows.stream().filter(s -> s.movie() == m.getIntValue("id")).forEach(s -> chats.add(chatroomJson(s, caller, base)));
            if (!chats.isEmpty()) {
                JSONObject g = obj();
                g.put("movie", movieJson(m, base));
                g.put("nchats", String.valueOf(chats.size()));
                g.put("chats", chats);
                groups.add(g);
            }
        }
        JSONObject o = obj();
        o.put("date", date.toString());
        o.put("addr", c.addr());
        o.put("fav", fav(c, caller));
        o.put("chats_count", String.valueOf(shows.size()));
        o.put("movies", groups);
        return o;
    }

    // ---- tokens ----

    /** The account id for an access token, or null. */
    Integer accountFor(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The account id when {@code user} is that account's id and {@code token} one of its tokens, else null. */
    Integer authenticate(String user, String token) {
        Integer id = accountFor(token);
        return id != null && String.valueOf(id).equals(user) ? id : null;
    }

    static int need(Integer caller) {
        if (caller == null) {
            throw new Fail(401, "请先登录");
        }
        return caller;
    }

    // ---- cinemas, movies, cities ----

    JSONObject firstScreen(String city, String lat, String lng, Integer caller, String base) {
        double la = coord(lat), lo = coord(lng);
        boolean near = !Double.isNaN(la) && !Double.isNaN(lo);
        List<Object[]> rows = new ArrayList<>(); // {distance km, entry}
        for (Cinema c : cinemas.values()) {
            if (!c.city().equals(cityName(city)) || screenings.values().stream().noneMatch(s -> s.cinema() == c.id() && s.day() == 0)) {
                continue;
            }
            double km = near ? distance(la, lo, c.lat(), c.lng()) : 0;
            JSONObject e = obj();
            e.put("cinema", cinemaJson(c, caller, near ? String.format(Locale.ROOT, "%.1fkm", km) : ""));
            e.put("schedule", scheduleJson(c, LocalDate.now(), caller, base));
            rows.add(new Object[] {km, e});
        }
        rows.sort(Comparator.comparingDouble(r -> (Double) r[0])); // stable: data order without lat/lng
        JSONArray list = new JSONArray();
        rows.forEach(r -> list.add(r[1]));
        JSONObject o = obj();
        o.put("city", city);
        o.put("cinemachatlist", list);
        return o;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    JSONObject cinemas(String city, Integer caller) {
        JSONArray a = new JSONArray();
        cinemas.values().stream().filter(c -> c.city().equals(cityName(city))).forEach(c -> a.add(cinemaJson(c, caller, "")));
        return listOf(a);
    }

    JSONObject cities() {
        JSONArray hot = new JSONArray();
        TreeMap<String, List<City>> sections = new TreeMap<>();
        for (City c : cities) {
            if (c.hot()) {
                hot.add(cityJson(c));
            }
            sections.computeIfAbsent(c.enName().substring(0, 1).toUpperCase(), k -> new ArrayList<>()).add(c);
        }
        JSONArray list = new JSONArray();
        sections.forEach((prefix, cs) -> {
            JSONArray a = new JSONArray();
            cs.stream().sorted(Comparator.comparing(City::enName)).forEach(c -> a.add(cityJson(c)));
            JSONObject s = obj();
            s.put("prefix", prefix);
            s.put("list", a);
            list.add(s);
        });
        JSONObject o = obj();
        o.put("hot", hot);
        o.put("list", list);
        o.put("city", cities.stream().filter(City::hot).findFirst().or(() -> cities.stream().findFirst())
                .map(City::name).orElse(""));
        return o;
    }

    private static JSONObject cityJson(City c) {
        JSONObject o = obj();
        o.put("id", c.id());
        o.put("name", c.name());
        o.put("en_name", c.enName());
        return o;
    }

    JSONObject schedules(String cinemaId, String date, Integer caller, String base) {
        Cinema c = cinema(cinemaId);
        LocalDate d;
        try {
            d = LocalDate.parse(date.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "日期格式错误");
        }
        return scheduleJson(c, d, caller, base);
    }

    JSONObject movie(String movieId, String base) {
        JSONObject m = movies.get(num(movieId));
        if (m == null) {
            throw new Fail(404, "电影不存在");
        }
        return movieJson(m, base);
    }

    JSONObject retailers() {
        JSONArray a = new JSONArray();
        retailers.forEach((id, name) -> {
            JSONObject o = obj();
            o.put("id", id);
            o.put("name", name);
            a.add(o);
        });
        return listOf(a);
    }

    void favourite(int caller, String cinemaId, boolean add) {
        Set<Integer> favs = accounts.get(caller).favourites;
        if (add) {
            favs.add(cinema(cinemaId).id());
        } else {
            favs.remove(num(cinemaId));
        }
    }

    JSONObject favourites(int caller) {
        JSONArray a = new JSONArray();
        accounts.get(caller).favourites.forEach(id -> a.add(cinemaJson(cinemas.get(id), caller, "")));
        return listOf(a);
    }

    // ---- chatrooms and tickets ----

    JSONObject chatroom(String id, Integer caller, String base) {
        Screening s = room(id);
        List<Msg> ms = msgs(s.id());
        JSONObject o = chatroomJson(s, caller, base);
        o.put("newest_messages", messagesJson(ms.subList(Math.max(0, ms.size() - 20), ms.size()), base));
        return o;
    }

    JSONObject history(String id, String lastMessageId, String perCount, String base) {
        List<Msg> ms = msgs(room(id).id());
        int before = num(lastMessageId), per = num(perCount);
        per = per > 0 ? per : 20;
        int end = 0;
        while (end < ms.size() && (before < 0 || ms.get(end).id() < before)) {
            end++;
        }
        return listOf(messagesJson(ms.subList(Math.max(0, end - per), end), base));
    }

    JSONObject chatroomsUpdate(String since, Integer caller, String base) {
        List<Screening> rooms;
        if (since.trim().isEmpty()) {
            rooms = screenings.values().stream().filter(s -> s.day() == 0).toList();
        } else {
            LocalDateTime t;
            try {
                t = LocalDateTime.parse(since.trim(), STAMP);
            } catch (RuntimeException e) {
                throw new Fail(400, "时间格式错误");
            }
            rooms = screenings.values().stream().filter(s -> msgs(s.id()).stream().anyMatch(m -> m.at().isAfter(t))).toList();
        }
        JSONArray a = new JSONArray();
        rooms.stream().sorted(byShowTime()).forEach(s -> a.add(chatroomJson(s, caller, base)));
        return listOf(a);
    }

    JSONObject join(int caller, String id) {
        Screening s = room(id);
        Ticket t = ticketOf(caller, s.id());
        return ticketJson(t != null ? t : newTicket(caller, s.id()));
    }

    JSONObject ticket(int caller, String id) {
        Ticket t = ticketOf(caller, room(id).id());
        if (t == null) {
            throw new Fail(404, "您还没有加入该聊天室");
        }
        return ticketJson(t);
    }

    private Ticket ownTicket(int caller, String ticketId) {
        for (Ticket t : tickets) {
            if (t.id == num(ticketId) && t.account == caller) {
                return t;
            }
        }
        throw new Fail(404, "票不存在");
    }

    JSONObject updateTicket(int caller, String ticketId, String seats, String price, String fee, String retailerId) {
        Ticket t = ownTicket(caller, ticketId);
        t.seats = seats;
        t.price = price;
        t.fee = fee;
        t.retailer = retailers.getOrDefault(num(retailerId), t.retailer);
        return ticketJson(t);
    }

    void deleteTicket(int caller, String ticketId) {
        tickets.remove(ownTicket(caller, ticketId));
    }

    JSONObject chaters(String id, String base) {
        int room = room(id).id();
        JSONArray a = new JSONArray();
        tickets.stream().filter(t -> t.room == room).forEach(t -> a.add(accountJson(accounts.get(t.account), t.seats, base)));
        return listOf(a);
    }

    JSONObject myChatrooms(int caller, String base) {
        JSONArray a = new JSONArray();
        tickets.stream().filter(t -> t.account == caller).map(t -> screenings.get(t.room)).sorted(byShowTime())
                .forEach(s -> a.add(chatroomJson(s, caller, base)));
        return listOf(a);
    }

    /** A chat message from the broker; the stored Message JSON, or null when it is dropped. */
    String post(int caller, String topic, String body, String base) {
        Screening s = topic.startsWith("chatroom_") ? screenings.get(num(topic.substring(9))) : null;
        Ticket t = s == null ? null : ticketOf(caller, s.id());
        JSONObject in;
        try {
            in = JSON.parseObject(body);
        } catch (RuntimeException e) {
            in = null;
        }
        if (t == null || in == null || in.getString("payload") == null) {
            return null;
        }
        String randomId = in.getString("random_id") == null ? "" : in.getString("random_id");
        Msg m = addMessage(caller, s.id(), LocalDateTime.now().withNano(0), in.getString("payload"), randomId, t.seats);
        System.out.println("[CHAT] " + topic + " " + accounts.get(caller).nickname + ": " + m.payload());
        return messageJson(m, base).toJSONString();
    }

    // ---- accounts ----

    private static void checkMobile(String mobile) {
        if (!mobile.matches("\\d{11}")) {
            throw new Fail(400, "请输入11位手机号");
        }
    }

    private static void checkPassword(String password) {
        if (password.length() < 6) {
            throw new Fail(400, "密码至少6位");
        }
    }

    void verifyCode(String mobile, String type) {
        checkMobile(mobile);
        if (type.equals("register") && byMobile(mobile) != null) {
            throw new Fail(409, "该手机号已注册");
        } else if (type.equals("resetpassword") && byMobile(mobile) == null) {
            throw new Fail(404, "该手机号未注册");
        } else if (!type.equals("register") && !type.equals("resetpassword")) {
            throw new Fail(400, "验证码类型错误");
        }
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        codes.put(mobile + " " + type, code);
        System.out.println("[SMS] " + mobile + " " + type + " " + code);
    }

    String sentCode(String mobile, String type) {
        return codes.get(mobile + " " + type);
    }

    private void useCode(String mobile, String type, String code) {
        if (code.isEmpty() || !code.equals(codes.get(mobile + " " + type))) {
            throw new Fail(400, "验证码错误");
        }
    }

    void register(String mobile, String password, String code) {
        useCode(mobile, "register", code);
        if (byMobile(mobile) != null) {
            throw new Fail(409, "该手机号已注册");
        }
        checkPassword(password);
        codes.remove(mobile + " register");
        newAccount(mobile, password, 0);
    }

    void resetPassword(String mobile, String password, String code) {
        useCode(mobile, "resetpassword", code);
        Account a = byMobile(mobile);
        if (a == null) {
            throw new Fail(404, "该手机号未注册");
        }
        checkPassword(password);
        codes.remove(mobile + " resetpassword");
        a.password = password;
    }

    /** The whole answer: token fields at the top level, the account as data. */
    JSONObject login(String mobile, String password, String base) {
        Account a = byMobile(mobile);
        if (a == null || !a.password.equals(password)) {
            throw new Fail(400, "手机号或密码错误");
        }
        String token = hex(16);
        tokens.put(token, a.id);
        JSONObject o = obj();
        o.put("code", 0);
        o.put("message", "登录成功");
        o.put("access_token", token);
        o.put("refresh_token", hex(16));
        o.put("token_type", "Bearer");
        o.put("expires_in", 30L * 24 * 3600);
        o.put("scope", "all");
        o.put("data", accountJson(a, "", base));
        return o;
    }

    void changePassword(int caller, String phone, String oldPassword, String newPassword) {
        Account a = accounts.get(caller);
        if (!a.mobile.equals(phone)) {
            throw new Fail(400, "手机号与当前账号不符");
        } else if (!a.password.equals(oldPassword)) {
            throw new Fail(400, "原密码错误");
        }
        checkPassword(newPassword);
        a.password = newPassword;
    }

    JSONObject profile(int caller, String nickname, String gender, String favloc, String base) {
        Account a = accounts.get(caller);
        if (nickname.trim().isEmpty()) {
            throw new Fail(400, "昵称不能为空");
        } else if (!gender.isEmpty() && !gender.matches("[MFU]")) {
            throw new Fail(400, "性别参数错误");
        }
        a.nickname = nickname.trim();
        a.gender = gender.isEmpty() ? a.gender : gender;
        a.favloc = favloc;
        return accountJson(a, "", base);
    }

    JSONObject avatar(int caller, byte[] image, String base) {
        if (image == null || image.length == 0) {
            throw new Fail(400, "请选择头像图片");
        }
        String name = caller + "-" + nextAvatar++ + ".jpg";
        avatarFiles.put(name, image);
        accounts.get(caller).avatar = "/avatars/" + name;
        JSONObject o = obj();
        o.put("uri", base + "/avatars/" + name);
        return o;
    }

    byte[] avatarFile(String name) {
        return avatarFiles.get(name);
    }

    void report(String content, Integer caller) {
        if (content.isEmpty()) {
            throw new Fail(400, "内容不能为空");
        }
        JSONObject r = obj();
        r.put("content", content);
        r.put("account", caller);
        r.put("time", LocalDateTime.now().format(STAMP));
        reports.add(r);
        System.out.println("[REPORT] " + JSON.toJSONString(r, SerializerFeature.WriteMapNullValue));
    }

    JSONObject settings(int caller, Map<String, String> changes) {
        Map<String, String> s = accounts.get(caller).settings;
        for (String k : SETTINGS) {
            String v = changes == null ? null : changes.get(k);
            if ("1".equals(v) || "0".equals(v)) {
                s.put(k, v);
            }
        }
        return new JSONObject(new LinkedHashMap<>(s));
    }
}
