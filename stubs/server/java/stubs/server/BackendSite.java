package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, media.service.example (DataProxy in the app): answers every
 * DataProxy call from the catalogue in stubs/server/data/backend (catalogue.json in the shape of
 * the app's Movie, plus subjects, categories and versions). Featured, schedules, the season list,
 * subjects and details are built from the catalogue; search, suggestions, episode counts, channel
 * pages and version checks are computed per request. Replies are {apiVersion:"1.0", data}, except
 * details, which are a bare Movie.
 */
final class BackendSite implements HttpHandler {

    static final String API_VERSION = "1.0";
    static final int PAGE_SIZE = 10;
    static final int SUGGESTION_COUNT = 10;
    /** The years the app lists in its year filter (this one and 3 before); "other" is earlier. */
    static final int LISTED_YEARS = 4;
    /** Tests only: while true every request answers 500, as a backend that is down. */
    static volatile boolean down;
    /** Titles per channel page; a test may lower it to page through the small catalogue. */
    static volatile int pageSize = PAGE_SIZE;
    /** Tests only: while true a channel page with no titles at all leaves out its items. */
    static volatile boolean bareEmptyPage;
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    private static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final Pattern DETAIL = Pattern.compile("/data/details/(\\d+)\\.json");
    private static final Pattern SUBJECT = Pattern.compile("/data/subjects/(\\d+)\\.json");
    private static final Pattern CHANNEL = Pattern.compile("/movies/channel/([^/]+)");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(exchange);
        long now = System.currentTimeMillis();
        Matcher m;
        JsonElement data;
        if (down) {
            StubServer.send(exchange, 500, "text/plain", "down");
            return;
        }
        if (path.equals("/data/featured.json")) {
            data = featured(now);
        } else if (path.equals("/data/new.json")) {
            data = seasonList(now);
        } else if (path.equals("/data/schedules.json")) {
            data = schedules(now);
        } else if (path.equals("/data/categories.json")) {
            data = read("categories.json");
        } else if ((m = DETAIL.matcher(path)).matches()) {
            JsonObject movie = movie(catalogue(now), Integer.parseInt(m.group(1)));
            if (movie == null) {
                StubServer.send(exchange, 404, "text/plain", "no such movie");
            } else {
                StubServer.send(exchange, 200, "application/json", json(movie));
            }
            return;
        } else if ((m = SUBJECT.matcher(path)).matches()) {
            data = subject(Integer.parseInt(m.group(1)), now);
        } else if (path.equals("/movies/search")) {
            data = search(q.get("keyword"), now, false);
        } else if (path.equals("/movies/suggestions")) {
            data = search(q.get("keyword"), now, true);
        } else if (path.equals("/movies/episodes")) {
            data = episodes(q.get("ids"), now);
        } else if ((m = CHANNEL.matcher(path)).matches()) {
            data = channelPage(m.group(1), q, now);
        } else if (path.equals("/upgrade/check_version")) {
            data = checkAppVersion(q.get("ver"));
        } else if (path.equals("/modules/check_version")) {
            data = checkModule(q);
        } else {
            data = null;
        }
        if (data == null) {
            StubServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("apiVersion", API_VERSION);
        response.add("data", data);
        StubServer.send(exchange, 200, "application/json", json(response));
    }

    /**
     * JSON text with every non-ASCII character as a \\u escape, as PHP's json_encode writes it, so
     * the reply reads the same whatever charset the client decodes it with.
     */
    static String json(JsonElement element) {
        // PHP's json_encode also writes each "/" as "\/", which this leaves as it is; a JSON
        // parser reads both forms alike.
        StringBuilder out = new StringBuilder();
        for (char c : element.toString().toCharArray()) {
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    private static JsonElement read(String name) {
        return JsonParser.parseString(StubServer.data("backend/" + name));
    }

    /** The catalogue as the app sees it, in catalogue order. */
    private static List<JsonObject> catalogue(long now) {
        List<JsonObject> movies = new ArrayList<JsonObject>();
        for (JsonElement e : read("catalogue.json").getAsJsonArray()) {
            movies.add(present(e.getAsJsonObject(), now));
        }
        return movies;
    }

    /**
     * A catalogue entry in the shape of the app's Movie: the episode count is the released
     * (genre 0) episodes of the fullest source; a running serial was last updated at its latest
     * weekly airing (its weekday and time of day) before now. The popularity count stays private.
     */
    private static JsonObject present(JsonObject entry, long now) {
        JsonObject movie = entry.deepCopy();
        movie.remove("plays");
        int released = 0;
        for (JsonElement s : movie.getAsJsonArray("sources")) {
            int count = 0;
            for (JsonElement e : s.getAsJsonObject().getAsJsonArray("episodes")) {
                if (e.getAsJsonObject().get("genre").getAsInt() == 0) {
                    count++;
                }
            }
            released = Math.max(released, count);
        }
        movie.addProperty("episodeCount", released);
        if (isSerial(movie)) {
            long publishAt = movie.get("publishAt").getAsLong();
            if (now > publishAt) {
                movie.addProperty("updatedAt", publishAt + (now - publishAt) / WEEK * WEEK);
            }
        }
        return movie;
    }

    /** The popularity (play count) of each title, by id. */
    private static Map<Integer, Integer> plays() {
        Map<Integer, Integer> plays = new TreeMap<Integer, Integer>();
        for (JsonElement e : read("catalogue.json").getAsJsonArray()) {
            plays.put(id(e.getAsJsonObject()), e.getAsJsonObject().get("plays").getAsInt());
        }
        return plays;
    }

    /** As Movie.isSerial in the app: no known total, or not all episodes out yet. */
    private static boolean isSerial(JsonObject movie) {
        int total = movie.get("totalEpisodeCount").getAsInt();
        return total <= 0 || movie.get("episodeCount").getAsInt() != total;
    }

    private static int id(JsonObject movie) {
        return movie.get("id").getAsInt();
    }

    private static long publishAt(JsonObject movie) {
        return movie.get("publishAt").getAsLong();
    }

    private static ZonedDateTime local(long time) {
        return Instant.ofEpochMilli(time).atZone(ZONE);
    }

    private static JsonObject movie(List<JsonObject> movies, int id) {
        for (JsonObject movie : movies) {
            if (id(movie) == id) {
                return movie;
            }
        }
        return null;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    /** A new object with the named fields of from, in that order. */
    private static JsonObject pick(JsonObject from, String... names) {
        JsonObject picked = new JsonObject();
        for (String name : names) {
            picked.add(name, from.get(name));
        }
        return picked;
    }

    /** Featured: template 1 (posters mixed with subjects), freshest updates first. */
    private static JsonElement featured(long now) {
        List<JsonObject> movies = catalogue(now);
        movies.sort(Comparator.comparingLong((JsonObject m) -> m.get("updatedAt").getAsLong()).reversed());
        JsonArray subjects = new JsonArray();
        for (JsonElement e : read("subjects.json").getAsJsonArray()) {
            subjects.add(pick(e.getAsJsonObject(), "id", "title", "poster"));
        }
        JsonObject featured = new JsonObject();
        featured.addProperty("template", 1);
        featured.add("items", array(movies));
        featured.add("subjects", subjects);
        return featured;
    }

    /** The running serials over the week (the app groups them by the weekday of publishAt). */
    private static JsonElement schedules(long now) {
        List<JsonObject> serials = new ArrayList<JsonObject>();
        for (JsonObject movie : catalogue(now)) {
            if (isSerial(movie)) {
                serials.add(movie);
            }
        }
        JsonObject schedules = new JsonObject();
        schedules.addProperty("curDayOfWeek", local(now).getDayOfWeek().getValue());
        schedules.addProperty("date", now);
        schedules.add("items", array(serials));
        return schedules;
    }

    /** The newest season's titles (the quarter of the latest premiere), one channel per weekday. */
    private static JsonElement seasonList(long now) {
        List<JsonObject> movies = catalogue(now);
        int newest = 0;
        for (JsonObject movie : movies) {
            newest = Math.max(newest, season(publishAt(movie)));
        }
        Map<DayOfWeek, List<JsonObject>> days = new TreeMap<DayOfWeek, List<JsonObject>>();
        for (JsonObject movie : movies) {
            if (season(publishAt(movie)) == newest) {
                DayOfWeek day = local(publishAt(movie)).getDayOfWeek();
                if (!days.containsKey(day)) {
                    days.put(day, new ArrayList<JsonObject>());
                }
                days.get(day).add(movie);
            }
        }
        JsonArray channels = new JsonArray();
        for (Map.Entry<DayOfWeek, List<JsonObject>> day : days.entrySet()) {
            JsonObject channel = new JsonObject();
            channel.addProperty("title", WEEKDAYS[day.getKey().getValue() - 1]);
            channel.add("items", array(day.getValue()));
            channel.addProperty("dayOfWeek", day.getKey().getValue());
            channels.add(channel);
        }
        JsonObject xinfan = new JsonObject();
        xinfan.addProperty("date", now);
        xinfan.add("items", channels);
        return xinfan;
    }

    /** A season as year * 4 + quarter. */
    private static int season(long time) {
        ZonedDateTime t = local(time);
        return t.getYear() * 4 + (t.getMonthValue() - 1) / 3;
    }

    private static JsonElement subject(int id, long now) {
        for (JsonElement e : read("subjects.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("id").getAsInt() == id) {
                List<JsonObject> movies = catalogue(now);
                List<JsonObject> items = new ArrayList<JsonObject>();
                for (JsonElement movieId : s.getAsJsonArray("items")) {
                    JsonObject movie = movie(movies, movieId.getAsInt());
                    if (movie != null) {
                        items.add(movie);
                    }
                }
                JsonObject detail = pick(s, "id", "poster", "intro");
                detail.add("items", array(items));
                return detail;
            }
        }
        return null;
    }

    /**
     * Titles containing the keyword (ignoring case). Suggestions carry only id and title, at most
     * SUGGESTION_COUNT, titles that start with the keyword first.
     */
    private static JsonElement search(String keyword, long now, boolean suggest) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (!key.isEmpty()) {
            for (JsonObject movie : catalogue(now)) {
                if (movie.get("title").getAsString().toLowerCase(Locale.ROOT).contains(key)) {
                    found.add(movie);
                }
            }
        }
        if (suggest) {
            found.sort(Comparator.comparing(
                    (JsonObject m) -> !m.get("title").getAsString().toLowerCase(Locale.ROOT).startsWith(key)));
            List<JsonObject> suggestions = new ArrayList<JsonObject>();
            for (JsonObject movie : found.subList(0, Math.min(SUGGESTION_COUNT, found.size()))) {
                suggestions.add(pick(movie, "id", "title"));
            }
            found = suggestions;
        }
        JsonObject list = new JsonObject();
        list.add("items", array(found));
        return list;
    }

    /** Episode counts for the comma-separated ids asked; unknown ids are left out. */
    private static JsonElement episodes(String ids, long now) {
        List<JsonObject> movies = catalogue(now);
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (!id.trim().matches("-?\\d+")) {
                continue;
            }
            JsonObject movie = movie(movies, Integer.parseInt(id.trim()));
            if (movie != null) {
                items.add(pick(movie, "id", "episodeCount", "totalEpisodeCount"));
            }
        }
        JsonObject update = new JsonObject();
        update.add("items", array(items));
        return update;
    }

    /**
     * One page of a category channel: the titles tagged with the category's label, filtered by
     * type ("serial", "finished") and year ("yyyy", or "other": before the listed years), ordered
     * by "new" (premiere), "hot" (plays) or "score" (ratings), pageSize a page, pages from 1.
     */
    private static JsonElement channelPage(String name, Map<String, String> q, long now) {
        String label = null;
        for (JsonElement e : read("categories.json").getAsJsonObject().getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                label = e.getAsJsonObject().get("label").getAsString();
            }
        }
        if (label == null) {
            return null;
        }
        String type = q.containsKey("type") ? q.get("type") : "";
        String year = q.containsKey("year") ? q.get("year") : "";
        String order = q.containsKey("order") ? q.get("order") : "new";
        int firstListedYear = local(now).getYear() - LISTED_YEARS + 1;
        List<JsonObject> movies = new ArrayList<JsonObject>();
        for (JsonObject movie : catalogue(now)) {
            int published = local(publishAt(movie)).getYear();
            if (!hasTag(movie, label)
                    || (type.equals("serial") && !isSerial(movie))
                    || (type.equals("finished") && isSerial(movie))
                    || (year.equals("other") && published >= firstListedYear)
                    || (year.matches("\\d{4}") && published != Integer.parseInt(year))) {
                continue;
            }
            movies.add(movie);
        }
        Comparator<JsonObject> by;
        if (order.equals("hot")) {
            Map<Integer, Integer> plays = plays();
            by = Comparator.comparingInt((JsonObject m) -> plays.get(id(m)));
        } else if (order.equals("score")) {
            by = Comparator.comparingDouble((JsonObject m) -> m.get("ratings").getAsDouble());
        } else {
            by = Comparator.comparingLong(BackendSite::publishAt);
        }
        movies.sort(by.reversed());
        int page = q.containsKey("page") && q.get("page").matches("\\d+") ? Integer.parseInt(q.get("page")) : 1;
        int size = pageSize;
        int from = Math.min(movies.size(), Math.max(0, (page - 1) * size));
        int to = Math.min(movies.size(), from + size);
        JsonObject list = new JsonObject();
        list.addProperty("itemsPerPage", size);
        list.addProperty("pageIndex", page);
        list.addProperty("totalItems", movies.size());
        list.addProperty("totalPages", (movies.size() + size - 1) / size);
        if (!(bareEmptyPage && movies.isEmpty())) {
            list.add("items", array(movies.subList(from, to)));
        }
        return list;
    }

    private static boolean hasTag(JsonObject movie, String tag) {
        for (JsonElement t : movie.getAsJsonArray("tags")) {
            if (t.getAsString().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's version against the latest: 0 when up to date, 3 (forced) below forceBelow,
     * otherwise the type in the data.
     */
    private static JsonElement checkAppVersion(String ver) {
        JsonObject app = read("versions.json").getAsJsonObject().getAsJsonObject("app");
        String latest = app.get("latestVersion").getAsString();
        int type;
        if (compareVersions(ver, latest) >= 0) {
            type = 0;
        } else if (compareVersions(ver, app.get("forceBelow").getAsString()) < 0) {
            type = 3;
        } else {
            type = app.get("type").getAsInt();
        }
        JsonObject info = new JsonObject();
        info.addProperty("latestVersion", latest);
        info.add("featured", app.get("featured"));
        info.addProperty("type", type);
        info.add("latestUrl", app.get("latestUrl"));
        return info;
    }

    /**
     * The latest build of a module for the client: update is true when the client version is at
     * least the module's minClient and the installed version (ver, when sent) is older.
     */
    private static JsonElement checkModule(Map<String, String> q) {
        JsonObject modules = read("versions.json").getAsJsonObject().getAsJsonObject("modules");
        JsonObject info = new JsonObject();
        JsonObject module = modules.getAsJsonObject(String.valueOf(q.get("module")));
        if (module == null) {
            info.addProperty("update", false);
            return info;
        }
        String version = module.get("version").getAsString();
        boolean update = compareVersions(q.get("client"), module.get("minClient").getAsString()) >= 0
                && (q.get("ver") == null || compareVersions(q.get("ver"), version) < 0);
        info.addProperty("update", update);
        info.add("url", module.get("url"));
        info.addProperty("version", version);
        info.add("md5", module.get("md5"));
        return info;
    }

    /** Dotted numeric versions, part by part; a missing or unreadable version is the lowest. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
