// Stand-in of the app's REST server (the paths of ApiInterface), serving seed.json and files/ on 127.0.0.1:8089.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.MultipartReader;
import okio.Buffer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    static final String BASE = "http://localhost:8089/", KEY = "stubserver.instance";
    static final String[] USER = {"id", "first_name", "last_name", "email", "profile_pic", "user_type", "facebook_id",
            "google_id", "apple_id", "autoplay_video", "push_status", "status", "verify_link", "device_id", "device_type",
            "device_token", "login_type", "social_type"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static JsonObject seed;
    static Path files;
    static String created;
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final List<JsonObject> users = new ArrayList<>(), programs = new ArrayList<>();
    static final List<String[]> completions = new ArrayList<>(), reports = new ArrayList<>();
    static int programSeq;
    static final JsonArray mixpanel = new JsonArray();

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on " + BASE);
        Thread.currentThread().join();
    }

    /** Starts once per JVM (the instance is kept in the system properties, shared by all class loaders). */
    public static synchronized void start() {
        if (System.getProperties().get(KEY) != null) return;
        try {
            Path path = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")).toAbsolutePath();
            seed = GSON.fromJson(Files.readString(path), JsonObject.class);
            files = path.getParent().resolve("files");
            created = LocalDateTime.now().format(TS);
            uploads.clear(); users.clear(); programs.clear(); completions.clear(); reports.clear();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            server.createContext("/", StubServer::handle);
            server.start();
            System.getProperties().put(KEY, server);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        Object server = System.getProperties().remove(KEY);
        if (server != null) ((HttpServer) server).stop(0);
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1), type = "application/json; charset=utf-8";
        byte[] out;
        int code = 200;
        try {
            if (path.startsWith("files/")) {
                String name = Paths.get(path).getFileName().toString();
                out = uploads.containsKey(name) ? uploads.get(name) : Files.readAllBytes(files.resolve(name));
                type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            } else if (path.startsWith("mixpanel")) {
                // mixpanel/received has no Mixpanel counterpart: it returns every event posted to
                // any other mixpanel path since start, so a test can read what the app sent.
                if (path.equals("mixpanel/received")) out = GSON.toJson(mixpanel).getBytes(UTF_8);
                else {
                    Map<String, String> p = new HashMap<>();
                    read(x, p, null);
                    // Takes the base64 data field as Mixpanel's track call does; a missing field
                    // makes the decode throw, which the catch turns into a 500.
                    mixpanel.add(GSON.fromJson(new String(java.util.Base64.getMimeDecoder().decode(p.get("data")), UTF_8), JsonElement.class));
                    out = "1".getBytes(UTF_8);
                }
            } else {
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> f = new HashMap<>();
                read(x, p, f);
                JsonObject r = route(path, p, f);
                if (r == null) { code = 404; r = fail("Not found"); }
                out = GSON.toJson(r).getBytes(UTF_8);
            }
        } catch (Exception e) {
            code = e instanceof java.nio.file.NoSuchFileException ? 404 : 500;
            out = GSON.toJson(fail(String.valueOf(e))).getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** Query string, form-encoded and multipart fields into p; a multipart file goes to f, its file name to p. */
    static void read(HttpExchange x, Map<String, String> p, Map<String, byte[]> f) throws IOException {
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        byte[] body = x.getRequestBody().readAllBytes();
        form(x.getRequestURI().getRawQuery(), p);
        if (ct == null) return;
        if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8), p);
        if (!ct.startsWith("multipart/")) return;
        try (MultipartReader r = new MultipartReader(new Buffer().write(body), match(ct, "boundary=\"?([^\";]+)"))) {
            for (MultipartReader.Part part; (part = r.nextPart()) != null; ) {
                String cd = part.headers().get("Content-Disposition");
                String name = match(cd, "(?:^|;)\\s*name=\"([^\"]*)\""), fileName = match(cd, "filename=\"([^\"]*)\"");
                byte[] b = part.body().readByteArray();
                if (fileName != null) f.put(name, b);
                p.put(name, fileName != null ? fileName : new String(b, UTF_8));
            }
        }
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    static String match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s == null ? "" : s);
        return m.find() ? m.group(1) : null;
    }

    static JsonObject route(String path, Map<String, String> p, Map<String, byte[]> f) {
        JsonObject u = users.stream().filter(v -> s(v, "id").equals(s(p, "user_id"))).findFirst().orElse(null);
        JsonObject prod = find("products", s(p, "product_id"));
        JsonObject plan = programs.stream().filter(v -> s(v, "id").equals(s(p, "program_id")) && s(v, "user_id").equals(s(p, "user_id"))).findFirst().orElse(null);
        switch (path) {
            case "User/register": {
                if (byEmail(s(p, "email")) != null) return failUser("This e-mail is already registered");
                u = newUser(p, "normal");
                u.addProperty("password", s(p, "password"));
                if (f.containsKey("profile_pic")) u.addProperty("profile_pic", store(u, p.get("profile_pic"), f.get("profile_pic")));
                return user(u, "Registered successfully");
            }
            case "User/login": {
                if (s(p, "logintype").equals("social") || s(p, "login_type").equals("social")) {
                    String social = s(p, "socialtype"), field = social.equals("facebook") ? "facebook_id" : social.equals("apple") ? "apple_id" : "google_id";
                    u = s(p, "socialid").isEmpty() ? null : users.stream().filter(v -> s(v, field).equals(s(p, "socialid"))).findFirst().orElse(null);
                    if (u == null) u = byEmail(s(p, "email"));
                    if (u == null) u = newUser(p, "social");
                    if (s(u, "profile_pic").isEmpty()) u.addProperty("profile_pic", s(p, "profile_pic"));
                    u.addProperty(field, s(p, "socialid"));
                    u.addProperty("social_type", social);
                    u.addProperty("login_type", "social");
                } else {
                    u = byEmail(s(p, "email"));
                    if (u == null || s(u, "password").isEmpty() || !s(u, "password").equals(s(p, "password")))
                        return failUser("Invalid e-mail or password");
                    u.addProperty("social_type", "");
                    u.addProperty("login_type", "normal");
                }
                for (String k : new String[]{"device_id", "device_type", "device_token"}) u.addProperty(k, s(p, k));
                return user(u, "Logged in successfully");
            }
            case "User/forgot_password":
                // Unlike what the message says, nothing is sent; only the lookup of the e-mail is
                // done.
                return byEmail(s(p, "email")) == null ? fail("No account found for this e-mail")
                        : ok("A link to reset your password has been sent to " + s(p, "email"));
            case "User/change_password":
                if (u == null) return fail("User not found");
                if (!s(u, "password").equals(s(p, "old_password"))) return fail("Old password is incorrect");
                u.addProperty("password", s(p, "new_password"));
                return ok("Password changed successfully, please log in again");
            case "User/edit_profile":
                if (u == null) return failUser("User not found");
                u.addProperty("first_name", s(p, "first_name"));
                u.addProperty("last_name", s(p, "last_name"));
                return user(u, "Profile updated successfully");
            case "User/update_profile_pic":
                if (u == null || !f.containsKey("profile")) return failUser(u == null ? "User not found" : "No picture sent");
                u.addProperty("profile_pic", store(u, p.get("profile"), f.get("profile")));
                return user(u, "Profile picture updated");
            case "User/user_settings":
                if (u == null) return fail("User not found");
                u.addProperty("push_status", s(p, "push_status"));
                u.addProperty("autoplay_video", s(p, "autoplay_video"));
                return ok("Settings saved");
            case "Filter/filters_v2": {
                JsonObject d = new JsonObject();
                JsonArray products = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("products")) {
                    JsonObject o = e.getAsJsonObject(), q = new JsonObject();
                    for (String k : new String[]{"id", "title", "cover_image", "description", "picture"})
                        q.addProperty(k, k.equals("cover_image") || k.equals("picture") ? url(s(o, k)) : s(o, k));
                    q.addProperty("is_deleted", "0");
                    q.addProperty("created", created);
                    q.addProperty("modified", created);
                    products.add(q);
                }
                d.add("products", products);
                for (String k : new String[]{"focus", "level"}) {
                    JsonArray a = new JsonArray();
                    for (JsonElement e : seed.getAsJsonArray(k.equals("level") ? "levels" : k)) {
                        JsonObject o = e.getAsJsonObject().deepCopy();
                        o.addProperty("isSelect", false);
                        a.add(o);
                    }
                    d.add(k, a);
                }
                d.add("duration", seed.get("duration"));
                return data(d);
            }
            case "Workout/workout_v2": {
                if (prod == null) return fail("Product not found");
                List<String> levels = ids(s(p, "level")), focus = ids(s(p, "focus"));
                JsonArray a = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("workouts")) {
                    JsonObject w = e.getAsJsonObject();
                    int sec = Integer.parseInt(s(w, "duration"));
                    if (s(w, "product_id").equals(s(prod, "id"))
                            && (s(p, "min").isEmpty() || sec >= Integer.parseInt(s(p, "min")))
                            && (s(p, "max").isEmpty() || sec <= Integer.parseInt(s(p, "max")))
                            && (levels.isEmpty() || levels.contains(s(w, "level")))
                            && (focus.isEmpty() || ids(s(w, "focus")).stream().anyMatch(focus::contains)))
                        a.add(workout(w, s(p, "user_id"), ""));
                }
                return data(dash(prod, s(prod, "cover_title"), a));
            }
            case "Workout/howto": {
                if (prod == null) return fail("Product not found");
                JsonArray groups = new JsonArray();
                for (JsonElement fe : seed.getAsJsonArray("focus")) {
                    JsonArray a = new JsonArray();
                    for (JsonElement e : seed.getAsJsonArray("howto")) {
                        JsonObject w = e.getAsJsonObject();
                        if (s(w, "product_id").equals(s(prod, "id")) && ids(s(w, "focus")).get(0).equals(s(fe.getAsJsonObject(), "id")))
                            a.add(workout(w, s(p, "user_id"), ""));
                    }
                    if (a.size() > 0) groups.add(dash(prod, s(fe.getAsJsonObject(), "name"), a));
                }
                return data(groups);
            }
            case "Complete/add_complete_workout":
                if (u == null || find("workouts", s(p, "workout_id")) == null) return fail(u == null ? "User not found" : "Workout not found");
                completions.add(new String[]{s(u, "id"), s(p, "workout_id"), LocalDateTime.now().format(TS)});
                return ok("Workout completed, well done!");
            case "Complete/completed_workouts_user": {
                if (u == null) return fail("User not found");
                JsonArray a = new JsonArray();
                for (int i = completions.size() - 1; i >= 0; i--) {
                    String[] c = completions.get(i);
                    if (c[0].equals(s(u, "id"))) a.add(workout(find("workouts", c[1]), c[0], c[2]));
                }
                return data(a);
            }
            case "Complete/progress": {
                if (u == null || !s(p, "type").matches("[1-4]")) return fail(u == null ? "User not found" : "Unknown period type");
                LocalDate today = LocalDate.now();
                JsonArray a = new JsonArray();
                for (String[] c : completions) {
                    LocalDate d = LocalDateTime.parse(c[2], TS).toLocalDate();
                    boolean in = s(p, "type").equals("4")
                            || s(p, "type").equals("3") && d.withDayOfMonth(1).equals(today.withDayOfMonth(1))
                            || s(p, "type").equals("2") && d.with(DayOfWeek.MONDAY).equals(today.with(DayOfWeek.MONDAY))
                            || s(p, "type").equals("1") && d.equals(today);
                    if (!c[0].equals(s(u, "id")) || !in) continue;
                    JsonObject w = find("workouts", c[1]), g = new JsonObject();
                    g.addProperty("calorie", s(w, "calorie"));
                    g.addProperty("duration", s(w, "duration"));
                    a.add(g);
                }
                return data(a);
            }
            case "Report/add_report": {
                boolean howTo = s(p, "howTo").equals("1");
                if (u == null || find(howTo ? "howto" : "workouts", s(p, "workout_id")) == null) return fail(u == null ? "User not found" : "Workout not found");
                reports.add(new String[]{s(u, "id"), s(p, "workout_id"), s(p, "report_feedback"), howTo ? "1" : "0"});
                return ok("Thank you, your report has been sent");
            }
            case "Workout/programs": {
                if (u == null) return fail("User not found");
                JsonArray a = new JsonArray();
                for (JsonObject pr : programs) {
                    if (!s(pr, "user_id").equals(s(u, "id"))) continue;
                    List<String> ex = ids(s(pr, "exercise_id"));
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"id", "name", "description"}) o.addProperty(k, s(pr, k));
                    o.addProperty("duration", String.valueOf(ex.stream().mapToInt(id -> Integer.parseInt(s(find("workouts", id), "duration"))).sum()));
                    o.addProperty("exercises", String.valueOf(ex.size()));
                    a.add(o);
                }
                return data(a);
            }
            case "Workout/programs_detail": {
                if (plan == null) return fail("Plan not found");
                JsonObject d = new JsonObject();
                JsonArray a = new JsonArray();
                for (String id : ids(s(plan, "exercise_id"))) a.add(workout(find("workouts", id), s(plan, "user_id"), ""));
                d.addProperty("name", s(plan, "name"));
                d.addProperty("description", s(plan, "description"));
                d.add("exercises", a);
                return data(d);
            }
            case "Workout/create_program":
            case "Workout/update_program": {
                boolean create = path.endsWith("create_program");
                if (create ? u == null : plan == null) return fail(create ? "User not found" : "Plan not found");
                for (String id : ids(s(p, "exercise_id"))) if (find("workouts", id) == null) return fail("Unknown exercise " + id);
                if (create) {
                    plan = new JsonObject();
                    plan.addProperty("id", String.valueOf(++programSeq));
                    plan.addProperty("user_id", s(u, "id"));
                    programs.add(plan);
                }
                for (String k : new String[]{"name", "description", "exercise_id"}) plan.addProperty(k, s(p, k));
                return ok(create ? "Plan created successfully" : "Plan updated successfully");
            }
            case "Workout/remove_program":
                if (plan == null) return fail("Plan not found");
                programs.remove(plan);
                return ok("Plan removed successfully");
            default:
                return null;
        }
    }

    static JsonObject newUser(Map<String, String> p, String loginType) {
        JsonObject u = new JsonObject();
        for (String k : USER) u.addProperty(k, "");
        u.addProperty("id", String.valueOf(users.size() + 1));
        for (String k : new String[]{"first_name", "last_name", "email", "device_id", "device_type", "device_token"}) u.addProperty(k, s(p, k).trim());
        u.addProperty("user_type", "user");
        u.addProperty("autoplay_video", "0");
        u.addProperty("push_status", "1");
        u.addProperty("status", "1");
        u.addProperty("login_type", loginType);
        users.add(u);
        return u;
    }

    static JsonObject byEmail(String email) {
        return email.isBlank() ? null : users.stream().filter(v -> s(v, "email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    static String store(JsonObject u, String fileName, byte[] b) {
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
        String name = "user" + s(u, "id") + "_" + (uploads.size() + 1) + ext;
        uploads.put(name, b);
        return url(name);
    }

    static JsonObject find(String list, String id) {
        for (JsonElement e : seed.getAsJsonArray(list)) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** A WorkoutData: thumbnail and media as the JSON texts the app's loadPic and decodeVideo parse. */
    static JsonObject workout(JsonObject w, String userId, String completedDate) {
        List<String> focus = ids(s(w, "focus"));
        JsonObject o = new JsonObject(), thumb = new JsonObject(), pic = new JsonObject(), media = new JsonObject(), video = new JsonObject();
        JsonArray videos = new JsonArray();
        pic.addProperty("uploadedUrl", url(s(w, "thumbnail")));
        thumb.add("thumbnail", pic);
        video.addProperty("uploadedUrl", url(s(w, "media")));
        videos.add(video);
        media.add("media", videos);
        o.addProperty("id", s(w, "id"));
        o.addProperty("user_id", userId);
        for (String k : new String[]{"product_id", "title", "description", "calorie"}) o.addProperty(k, s(w, k));
        o.addProperty("difficulty_level", s(w, "level"));
        o.addProperty("difficulty_name", s(find("levels", s(w, "level")), "name"));
        o.addProperty("media", GSON.toJson(media));
        o.addProperty("media_type", "video");
        o.addProperty("thumbnail", GSON.toJson(thumb));
        o.addProperty("duration", s(w, "duration"));
        o.addProperty("focus_id", focus.get(0));
        o.addProperty("is_deleted", "0");
        o.addProperty("created", created);
        o.addProperty("modified", created);
        o.addProperty("focus_name", String.join(", ", focus.stream().map(id -> s(find("focus", id), "name")).toArray(String[]::new)));
        o.addProperty("focuses_id", String.join(",", focus));
        o.addProperty("playlist", "");
        o.addProperty("completed_date", completedDate);
        o.addProperty("idAdded", false);
        o.addProperty("isHeader", false);
        o.addProperty("headerName", "");
        return o;
    }

    static JsonObject dash(JsonObject prod, String coverTitle, JsonArray workouts) {
        JsonObject d = new JsonObject();
        d.addProperty("product_title", s(prod, "title"));
        d.addProperty("cover_text", s(prod, "cover_text"));
        d.addProperty("cover", url(s(prod, "cover_image")));
        d.addProperty("cover_title", coverTitle);
        d.addProperty("cover_image", url(s(prod, "cover_image")));
        d.add("workout", workouts);
        return d;
    }

    static List<String> ids(String csv) {
        List<String> l = new ArrayList<>(Arrays.asList(csv.split(",")));
        l.replaceAll(String::trim);
        l.removeIf(String::isEmpty);
        return l;
    }

    static String url(String name) {
        return name.isEmpty() ? "" : BASE + "files/" + name;
    }

    static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    static String s(JsonObject o, String k) {
        return o == null || o.get(k) == null || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static JsonObject ok(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", message);
        return r;
    }

    static JsonObject fail(String message) {
        JsonObject r = ok(message);
        r.addProperty("success", false);
        return r;
    }

    static JsonObject data(JsonElement d) {
        JsonObject r = ok("Success");
        r.add("data", d);
        return r;
    }

    static JsonObject user(JsonObject u, String message) {
        JsonObject r = ok(message), d = u.deepCopy();
        d.remove("password");
        r.add("data", d);
        return r;
    }

    /** LoginActivity reads data even on failure, so failures of user calls carry an all-empty LoginUserData. */
    static JsonObject failUser(String message) {
        JsonObject r = fail(message), d = new JsonObject();
        for (String k : USER) d.addProperty(k, "");
        r.add("data", d);
        return r;
    }
}
