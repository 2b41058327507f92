/*
 * Stand-in for the app's backend (the server behind RestClient.BASE_URL): a small local HTTP server that answers
 * every call the app makes under /v1/. Accounts, tokens, favourites, completed surveys and person rewards live in
 * memory; venues, surveys and rewards come from the seed file (stubs/backend/seed.json) and the images beside it.
 * Settings (system properties): backend.port (8080), backend.seed, backend.app_version ("1.0"; sent as text if no number), backend.force_update (0),
 * backend.offline (0; 1 drops every /v1/ call unanswered, as a backend that can't be reached; read per request).
 * Beyond the app's calls, GET completed-surveys gives back the bodies of the user's completed surveys, for tests.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    static final double RANGE_KM = 0.1; // surveys and rewards are available within this distance of their venue
    static final double NEAR_KM = 500; // the survey list holds only venues within this distance of the device
    static final int PER_PAGE = 5;
    static final String[] USER_KEYS = {"email", "password", "name", "sex", "dob", "country_code", "postcode", "registration_method", "facebook_id", "google_id", "twitter_id"};
    static final String[] SOCIAL_KEYS = {"facebook_id", "google_id", "twitter_id"};

    static class User { int id; JSONObject data = new JSONObject(); Set<Integer> favourites = new LinkedHashSet<>(); Long deleteRequestedAt; }
    static class Completion { int id; User user; int appSurveyId; String timestamp; JSONObject body; }
    static class PersonReward { int id; User user; JSONObject reward, appSurvey; long availableFrom, expires; Long redeemedAt; int venueId; String redeemCode; }

    static class Fail extends RuntimeException {
        final int status, code;
        final JSONObject dataErrors;
        Fail(int status, int code, String error, JSONObject dataErrors) { super(error); this.status = status; this.code = code; this.dataErrors = dataErrors; }
        Fail(int status, int code, String error) { this(status, code, error, new JSONObject()); }
    }

    HttpServer server;
    File images;
    JSONObject seed;
    Map<Integer, JSONObject> venues = new LinkedHashMap<>(), rewards = new LinkedHashMap<>(), appSurveys = new LinkedHashMap<>(), surveys = new LinkedHashMap<>();
    List<User> users = new ArrayList<>();
    Map<String, User> tokens = new HashMap<>();
    List<Completion> completions = new ArrayList<>();
    List<PersonReward> personRewards = new ArrayList<>();
    List<JSONObject> suggestions = new ArrayList<>();
    String host; // Host header of the request being answered (one at a time): image URLs point back at it

    public static void main(String[] args) {
        System.out.println(start(Integer.getInteger("backend.port", 8080)).baseUrl());
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    BackendServer(int port) throws IOException, JSONException {
        File seedFile = new File(System.getProperty("backend.seed", "stubs/backend/seed.json")).getAbsoluteFile();
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        images = new File(seedFile.getParentFile(), "images");
        index(venues, "venues");
        index(rewards, "rewards");
        index(appSurveys, "app_surveys");
        index(surveys, "surveys");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::api);
        server.createContext("/images/", this::image);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    void index(Map<Integer, JSONObject> map, String key) throws JSONException {
        JSONArray list = seed.getJSONArray(key);
        for (int i = 0; i < list.length(); i++) map.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
    }

    // new Date(), not System.currentTimeMillis(): Robolectric rewrites the latter in the classes it loads
    static long now() {
        return new Date().getTime();
    }

    /* ---- HTTP ---- */

    void api(HttpExchange ex) throws IOException {
        if (Integer.getInteger("backend.offline", 0) == 1) {
            ex.close();
            return;
        }
        int status = 200;
        JSONObject out;
        try {
            host = ex.getRequestHeaders().containsKey("Host") ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + server.getAddress().getPort();
            String path = ex.getRequestURI().getPath().substring("/v1/".length());
            out = answer(ex.getRequestMethod() + " " + path.replaceAll("/\\d+$", "/{id}"), path, ex, read(ex));
        } catch (Fail f) {
            status = f.status;
            out = error(f.code, f.getMessage(), f.dataErrors);
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            out = error(9998, "Parameters invalid: " + e.getMessage(), new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = error(0, "Server error: " + e, new JSONObject());
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    void image(HttpExchange ex) throws IOException {
        File f = new File(images, new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            send(ex, 404, "application/json; charset=utf-8", error(0, "Image not found", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // Query string, form body or JSON body (both UTF-8), all in one object.
    static JSONObject read(HttpExchange ex) throws IOException, JSONException {
        JSONObject in = new JSONObject();
        form(in, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json") && body.length > 0) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String k : keys(json)) in.put(k, json.get(k));
        } else {
            form(in, new String(body, StandardCharsets.UTF_8));
        }
        return in;
    }

    static void form(JSONObject in, String s) throws IOException, JSONException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    static JSONObject error(int code, String message, JSONObject dataErrors) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", false);
        map.put("code", code);
        map.put("error", message);
        map.put("data_errors", dataErrors);
        return new JSONObject(map);
    }

    User auth(HttpExchange ex) {
        User u = tokens.get(ex.getRequestHeaders().getFirst("Auth-Token"));
        if (u == null || !String.valueOf(u.id).equals(ex.getRequestHeaders().getFirst("Auth-Id"))) throw new Fail(403, 0, "Invalid token, please login");
        return u;
    }

    JSONObject answer(String route, String path, HttpExchange ex, JSONObject in) throws Exception {
        switch (route) {
            case "GET app/android": return appAndroid();
            case "POST signin": return signin(in);
            case "POST email-available": return emailAvailable(in);
            case "POST signup": return signup(in);
            case "POST signin-social-media": return socialSignin(in);
            case "POST password-reset": return passwordReset(in);
            case "POST surveys": return surveys(auth(ex), in);
            case "POST surveys-map": return surveysMap(auth(ex), in);
            case "PUT favourite-venue/{id}":
            case "PUT unfavourite-venue/{id}": return favourite(auth(ex), path);
            case "GET favourite-venues": return favouriteVenues(auth(ex));
            case "POST survey": return survey(auth(ex), in);
            case "POST completed-survey": return completedSurvey(auth(ex), in);
            case "GET completed-surveys": return completedSurveys(auth(ex));
            case "POST reward-redeem": return redeem(auth(ex), in);
            case "GET rewards-grouped": return rewardsGrouped(auth(ex));
            case "POST reward": return reward(auth(ex), in);
            case "GET profile": return profile(auth(ex));
            case "PUT profile": return updateProfile(auth(ex), in);
            case "GET delete-account": return deleteAccount(auth(ex));
            case "POST suggest-venue": return suggestVenue(auth(ex), in);
            default: throw new Fail(404, 0, "Unknown call: " + route);
        }
    }

    /* ---- start-up and accounts ---- */

    JSONObject appAndroid() throws JSONException {
        return new JSONObject()
                .put("force_update", Integer.getInteger("backend.force_update", 0))
                .put("url", "http://" + host + "/")
                .put("survey_order", "distance")
                .put("version", new JSONTokener(System.getProperty("backend.app_version", "1.0")).nextValue())
                .put("msg_update_available", "A new version of the app is available.\\nWould you like to update now?")
                .put("msg_update_mandatory", "This version of the app is no longer supported.\\nPlease update to carry on.")
                .put("survey_timeout", 300)
                .put("msg_unknown_error", "Something went wrong, please try again")
                .put("msg_timeout_error", "The server took too long to answer, please try again")
                .put("msg_no_internet", "Please check your connection and try again")
                .put("msg_no_location", "We can't find your location")
                .put("msg_queued_received", "Your survey has now been received")
                .put("img_reward_redeemed", img("reward_redeemed.png"))
                .put("img_reward_saved", img("reward_saved.png"))
                .put("img_survey_queued", img("survey_queued.png"))
                .put("img_signed_up", img("signed_up.png"))
                .put("msg_survey_queued", "You're offline, so your survey will be sent when you're back online")
                .put("venue_types", seed.getJSONArray("venue_types"));
    }

    User byEmail(String email) {
        for (User u : users) if (!email.isEmpty() && u.data.optString("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    JSONObject login(User u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return new JSONObject().put("id", u.id).put("token", token);
    }

    JSONObject signin(JSONObject in) throws JSONException {
        User u = byEmail(in.optString("email"));
        if (u == null || !u.data.optString("password").equals(in.optString("password"))) throw new Fail(400, 1001, "No user found with that email and password");
        return login(u);
    }

    JSONObject emailAvailable(JSONObject in) throws JSONException {
        User u = byEmail(in.optString("email"));
        if (u != null && u.data.optString("password").equals(in.optString("password"))) return login(u).put("email_available", "false").put("user_logged_in", true);
        return new JSONObject().put("email_available", u == null ? "true" : "false").put("user_logged_in", false);
    }

    JSONObject signup(JSONObject in) throws JSONException {
        if (byEmail(in.optString("email")) != null) throw new Fail(422, 1002, "This email address is already taken", new JSONObject().put("email", "This email address is already taken"));
        User u = new User();
        u.id = users.size() + 1;
        for (String k : USER_KEYS) if (in.has(k)) u.data.put(k, in.getString(k));
        users.add(u);
        return login(u);
    }

    JSONObject socialSignin(JSONObject in) throws JSONException {
        for (String type : SOCIAL_KEYS) {
            if (in.optString(type).isEmpty()) continue;
            for (User u : users) if (u.data.optString(type).equals(in.getString(type))) return login(u).put("user_must_register", "false").put("user_logged_in", "true");
        }
        return new JSONObject().put("user_must_register", "true").put("user_logged_in", "false");
    }

    JSONObject passwordReset(JSONObject in) throws JSONException {
        if (byEmail(in.optString("email")) == null) throw new Fail(404, 1003, "Email address not found");
        return new JSONObject().put("success", true);
    }

    JSONObject profile(User u) throws JSONException {
        int redeemed = 0, completed = 0;
        for (PersonReward pr : personRewards) if (pr.user == u && pr.redeemedAt != null) redeemed++;
        for (Completion c : completions) if (c.user == u) completed++;
        JSONObject out = new JSONObject().put("num_rewards_redeemed", redeemed).put("num_surveys_complete", completed);
        for (String k : new String[]{"email", "name", "sex", "country_code", "postcode", "dob"}) out.put(k, u.data.optString(k));
        return out;
    }

    JSONObject updateProfile(User u, JSONObject in) throws JSONException {
        User other = byEmail(in.optString("email"));
        if (other != null && other != u) throw new Fail(422, 1002, "This email address is already taken", new JSONObject().put("email", "This email address is already taken"));
        for (String k : new String[]{"email", "password", "name", "dob", "country_code", "postcode", "sex"}) if (in.has(k)) u.data.put(k, in.getString(k));
        return new JSONObject().put("success", true);
    }

    JSONObject deleteAccount(User u) throws JSONException {
        u.deleteRequestedAt = now();
        return new JSONObject().put("success", true);
    }

    JSONObject suggestVenue(User u, JSONObject in) throws JSONException {
        suggestions.add(new JSONObject().put("user_id", u.id).put("name", in.optString("name")).put("address", in.optString("address"))
                .put("latitude", in.optString("latitude")).put("longitude", in.optString("longitude")).put("notes", in.optString("notes")).put("created_at", now()));
        return new JSONObject().put("success", true);
    }

    /* ---- venues and surveys ---- */

    String img(String name) {
        return "http://" + host + "/images/" + name;
    }

    JSONArray photos(JSONArray names) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length(); i++) out.put(new JSONObject().put("url", img(names.getString(i))));
        return out;
    }

    static List<Integer> ints(JSONArray a) throws JSONException {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getInt(i));
        return out;
    }

    static List<String> indexed(JSONObject in, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; in.has(key + "[" + i + "]"); i++) out.add(in.optString(key + "[" + i + "]"));
        return out;
    }

    // {lat, lng} from the two keys, or null when the request has no location
    static double[] at(JSONObject in, String lat, String lng) throws JSONException {
        return in.has(lat) && in.has(lng) ? new double[]{in.getDouble(lat), in.getDouble(lng)} : null;
    }

    static double km(double[] at, JSONObject venue) throws JSONException {
        double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(venue.getDouble("latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(venue.getDouble("longitude") - at[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String date(long ms) {
        return new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date(ms));
    }

    // null when now falls inside today's entry of times (weekday 0 = Sunday), else the reason it doesn't
    static String outsideTimes(JSONArray times, String what) throws JSONException {
        Calendar c = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm:ss").format(c.getTime());
        for (int i = 0; i < times.length(); i++) {
            JSONObject t = times.getJSONObject(i);
            if (t.getInt("weekday") != c.get(Calendar.DAY_OF_WEEK) - 1) continue;
            String start = t.getString("start_time"), end = t.getString("end_time");
            if (start.equals(end)) break;
            if (time.compareTo(start) >= 0 && time.compareTo(end) <= 0) return null;
            return what + " is available today from " + start.substring(0, 5) + " to " + end.substring(0, 5);
        }
        return what + " is not available today";
    }

    static JSONArray allDay() throws JSONException {
        JSONArray out = new JSONArray();
        for (int d = 0; d < 7; d++) out.put(new JSONObject().put("weekday", d).put("start_time", "00:00:00").put("end_time", "23:59:59"));
        return out;
    }

    JSONObject venue(JSONObject v) throws JSONException {
        String logo = img(v.getString("logo"));
        return new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")).put("venue_name", v.getString("name"))
                .put("logo", logo).put("venue_logo", logo).put("logo_50", logo).put("logo_100", logo)
                .put("address", v.getString("address")).put("description", v.getString("description")).put("venue_type_id", v.getInt("venue_type_id"))
                .put("latitude", v.getDouble("latitude")).put("longitude", v.getDouble("longitude"))
                .put("photos", photos(v.getJSONArray("photos"))).put("opening_times", v.getJSONArray("opening_times"));
    }

    JSONObject venueWithSurveys(JSONObject v, User u, double[] at) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject as : appSurveys.values()) if (as.getInt("venue_id") == v.getInt("id")) list.put(surveyMaster(as, u, at));
        return venue(v).put("app_surveys", list);
    }

    int popularity(JSONObject as) {
        int n = as.optInt("num_completions");
        for (Completion c : completions) if (c.appSurveyId == as.optInt("id")) n++;
        return n;
    }

    double value(int appSurveyId) {
        double sum = 0;
        JSONArray ids = appSurveys.get(appSurveyId).optJSONArray("reward_ids");
        for (int i = 0; i < ids.length(); i++) sum += rewards.get(ids.optInt(i)).optDouble("value");
        return sum;
    }

    JSONObject surveyMaster(JSONObject as, User u, double[] at) throws JSONException {
        JSONObject v = venues.get(as.getInt("venue_id"));
        String logo = img(v.getString("logo"));
        JSONArray surveyRewards = new JSONArray();
        List<String> names = new ArrayList<>();
        for (int id : ints(as.getJSONArray("reward_ids"))) {
            JSONObject r = rewards.get(id);
            surveyRewards.put(new JSONObject().put("id", id).put("reward", new JSONObject().put("id", id).put("name", r.getString("name")).put("description", r.getString("description"))));
            names.add(r.getString("name"));
        }
        JSONObject out = new JSONObject().put("id", as.getInt("id")).put("survey_id", as.getInt("survey_id")).put("venue_id", v.getInt("id"))
                .put("venue_name", v.getString("name")).put("venue_type_id", v.getString("venue_type_id"))
                .put("venue_logo", logo).put("venue_logo_50", logo).put("venue_logo_100", logo).put("photos", photos(v.getJSONArray("photos")))
                .put("app_survey_rewards", surveyRewards).put("concat_reward_name", String.join(" & ", names))
                .put("terms_conditions", as.getString("terms_conditions")).put("request_referral_initials", as.getInt("request_referral_initials"))
                .put("num_completions", popularity(as)).put("favourite_venue", u.favourites.contains(v.getInt("id"))).put("favourite_app_survey", false)
                .put("survey", surveys.get(as.getInt("survey_id"))).put("venue", venue(v));
        String why = "Waiting for your location";
        if (at != null) {
            out.put("distance", km(at, v));
            why = km(at, v) > RANGE_KM ? "Get within " + Math.round(RANGE_KM * 1000) + "m of " + v.getString("name") + " to take this survey"
                    : outsideTimes(as.has("survey_times") ? as.getJSONArray("survey_times") : v.getJSONArray("opening_times"), "This survey");
        }
        return out.put("allow_survey", why == null).put("message", why == null ? "Start survey" : why);
    }

    boolean inFilters(JSONObject v, double[] at, JSONObject in) throws JSONException {
        if (at != null && in.has("filter_max_dist") && (km(at, v) < in.optDouble("filter_min_dist", 0) || km(at, v) > in.getDouble("filter_max_dist"))) return false;
        List<String> types = indexed(in, "filter_venue_type_id");
        return types.isEmpty() || types.contains(v.getString("venue_type_id"));
    }

    JSONObject surveys(User u, JSONObject in) throws JSONException {
        double[] at = at(in, "lat", "lng");
        String search = in.optString("filter_str").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject as : appSurveys.values()) {
            JSONObject v = venues.get(as.getInt("venue_id"));
            JSONObject row = surveyMaster(as, u, at);
            String text = v.getString("name") + " " + v.getString("address") + " " + row.getString("concat_reward_name") + " " + row.getJSONObject("survey").getString("name");
            if (inFilters(v, at, in) && (at == null || km(at, v) <= NEAR_KM) && text.toLowerCase().contains(search)) rows.add(row);
        }
        Comparator<JSONObject> byDistance = Comparator.comparingDouble(r -> r.optDouble("distance", 0));
        if (in.optString("order").equals("popularity")) rows.sort(Comparator.<JSONObject>comparingInt(r -> -r.optInt("num_completions")).thenComparing(byDistance));
        else if (in.optString("order").equals("value")) rows.sort(Comparator.<JSONObject>comparingDouble(r -> -value(r.optInt("id"))).thenComparing(byDistance));
        else rows.sort(byDistance);
        if (rows.isEmpty()) {
            boolean filtered = !search.isEmpty() || in.has("filter_max_dist") || in.has("filter_venue_type_id[0]");
            return new JSONObject().put("data", new JSONObject().put("no_results_msg", filtered ? "No surveys match your search and filters" : "There are no surveys near you yet"));
        }
        int page = Math.max(1, in.optInt("page", in.optInt("current_page", 1)));
        int from = Math.min((page - 1) * PER_PAGE, rows.size());
        return new JSONObject().put("current_page", page).put("per_page", PER_PAGE).put("total", rows.size())
                .put("data", new JSONArray(rows.subList(from, Math.min(from + PER_PAGE, rows.size()))));
    }

    JSONObject surveysMap(User u, JSONObject in) throws JSONException {
        double[] at = at(in, "lat", "lng");
        List<String> excluded = indexed(in, "exclude_venue_ids");
        JSONArray out = new JSONArray();
        for (JSONObject v : venues.values()) {
            double lat = v.getDouble("latitude"), lng = v.getDouble("longitude");
            if (in.has("lat_sw") && (lat < in.getDouble("lat_sw") || lat > in.getDouble("lat_ne") || lng < in.getDouble("lng_sw") || lng > in.getDouble("lng_ne"))) continue;
            if (!excluded.contains(v.getString("id")) && inFilters(v, at, in)) out.put(venueWithSurveys(v, u, at));
        }
        return new JSONObject().put("venues", out);
    }

    JSONObject survey(User u, JSONObject in) throws JSONException {
        JSONObject as = appSurveys.get(in.getInt("id"));
        if (as == null) throw new Fail(404, 0, "Survey not found");
        return surveyMaster(as, u, at(in, "lat", "lng"));
    }

    JSONObject favourite(User u, String path) throws JSONException {
        int id = Integer.parseInt(path.substring(path.indexOf('/') + 1));
        if (!venues.containsKey(id)) throw new Fail(404, 0, "Venue not found");
        boolean favourite = path.startsWith("favourite");
        if (favourite) u.favourites.add(id); else u.favourites.remove(id);
        return new JSONObject().put("success", true).put("favourite_venue", favourite);
    }

    JSONObject favouriteVenues(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : u.favourites) out.put(venueWithSurveys(venues.get(id), u, null));
        return new JSONObject().put("venues", out).put("no_results_msg", "You have no favourite venues yet. Tap the star on a survey to add its venue.");
    }

    /* ---- completed surveys and rewards ---- */

    JSONObject messages(JSONObject as) throws JSONException {
        return new JSONObject().put("msg_survey_complete", "Thanks for completing the survey at " + venues.get(as.getInt("venue_id")).getString("name") + "!")
                .put("msg_reward_saved", "Your reward is saved in Rewards for when you want it")
                .put("msg_reward_extra", "You have earned this reward too. Find it in Rewards")
                .put("msg_reward_redeemed", "Enjoy your reward!");
    }

    JSONObject completedSurvey(User u, JSONObject in) throws JSONException {
        JSONObject as = appSurveys.get(in.optInt("app_survey_id"));
        if (as == null) throw new Fail(404, 2001, "Survey not found");
        String timestamp = in.optString("timestamp_completed");
        for (Completion c : completions) if (c.user == u && c.appSurveyId == as.getInt("id") && c.timestamp.equals(timestamp)) throw new Fail(409, 2001, "This survey has already been sent");
        Completion c = new Completion();
        c.id = completions.size() + 1;
        c.user = u;
        c.appSurveyId = as.getInt("id");
        c.timestamp = timestamp;
        c.body = in;
        completions.add(c);
        long when = in.optLong("timestamp_completed", now());
        JSONArray out = new JSONArray();
        for (int id : ints(as.getJSONArray("reward_ids"))) {
            PersonReward pr = new PersonReward();
            pr.id = personRewards.size() + 1;
            pr.user = u;
            pr.reward = rewards.get(id);
            pr.appSurvey = as;
            pr.availableFrom = when + pr.reward.optLong("available_after_minutes") * 60000;
            pr.expires = pr.availableFrom + pr.reward.getLong("valid_minutes") * 60000;
            personRewards.add(pr);
            out.put(personReward(pr, at(in, "latitude", "longitude")));
        }
        return messages(as).put("success", true).put("person_survey_complete_id", c.id).put("person_rewards", out);
    }

    JSONObject completedSurveys(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (Completion c : completions) if (c.user == u) out.put(c.body);
        return new JSONObject().put("completed_surveys", out);
    }

    // the reward's venue nearest to at (its first venue when there is no location)
    JSONObject nearest(JSONObject reward, double[] at) throws JSONException {
        JSONObject best = null;
        for (int id : ints(reward.getJSONArray("venue_ids"))) if (best == null || (at != null && km(at, venues.get(id)) < km(at, best))) best = venues.get(id);
        return best;
    }

    JSONObject personReward(PersonReward pr, double[] at) throws JSONException {
        JSONObject r = pr.reward, near = nearest(r, at);
        boolean atVenue = at != null && km(at, near) <= RANGE_KM;
        JSONArray redeemable = new JSONArray();
        for (int id : ints(r.getJSONArray("venue_ids"))) redeemable.put(venue(venues.get(id)));
        JSONArray times = r.has("redeemable_times") ? r.getJSONArray("redeemable_times") : allDay();
        JSONObject out = new JSONObject().put("id", pr.id).put("name", r.getString("name")).put("description", r.getString("description"))
                .put("terms_conditions", r.getString("terms_conditions")).put("logo", img(near.getString("logo"))).put("photos", photos(r.getJSONArray("photos")))
                .put("reward_type", "MANUAL").put("timestamp_available_from", pr.availableFrom).put("timestamp_expires", pr.expires)
                .put("request_reward_redeem_code", r.getInt("request_reward_redeem_code")).put("validate_reward_redeem_code", r.getInt("validate_reward_redeem_code"))
                .put("redeem_codes", r.getString("redeem_codes")).put("redeemable_venues", redeemable).put("redeemable_times", times)
                .put("current_venue_id", atVenue ? near.getInt("id") : 0);
        String why;
        if (pr.redeemedAt != null) {
            why = "Redeemed " + date(pr.redeemedAt);
            out.put("timestamp_redeemed", pr.redeemedAt).put("redeemed_at_venue", venue(venues.get(pr.venueId)));
        } else if (now() > pr.expires) {
            why = "Expired " + date(pr.expires);
            out.put("redeemed_at_venue", venue(venues.get(pr.appSurvey.getInt("venue_id"))));
        } else if (now() < pr.availableFrom) {
            why = "Available from " + date(pr.availableFrom);
        } else if (!atVenue) {
            why = "Go to " + near.getString("name") + " to redeem this reward";
        } else {
            why = outsideTimes(times, "This reward");
        }
        return out.put("allow_redemption", why == null).put("msg_redeemability", why == null ? "Redeem now at " + near.getString("name") : why);
    }

    PersonReward find(User u, int id) {
        for (PersonReward pr : personRewards) if (pr.user == u && pr.id == id) return pr;
        return null;
    }

    JSONObject redeem(User u, JSONObject in) throws JSONException {
        PersonReward pr = find(u, in.optInt("id"));
        if (pr == null || pr.redeemedAt != null) throw new Fail(409, 2001, "This reward is unknown or has already been redeemed");
        long when = in.optLong("timestamp_redeemed", now());
        if (when < pr.availableFrom || when > pr.expires) throw new Fail(409, 2001, "This reward can't be redeemed at this time");
        String code = in.optString("redeem_code");
        if (pr.reward.getInt("request_reward_redeem_code") == 1 && code.isEmpty()) throw new Fail(422, 2001, "Please enter the staff code");
        if (pr.reward.getInt("validate_reward_redeem_code") == 1 && !Arrays.asList(pr.reward.getString("redeem_codes").toUpperCase().split(";")).contains(code.toUpperCase())) {
            throw new Fail(422, 2001, "Please enter a valid staff code");
        }
        int venueId = in.optInt("redeemed_at_venue_id");
        pr.venueId = ints(pr.reward.getJSONArray("venue_ids")).contains(venueId) ? venueId : nearest(pr.reward, at(in, "latitude", "longitude")).getInt("id");
        pr.redeemedAt = when;
        pr.redeemCode = code;
        return new JSONObject().put("success", true);
    }

    JSONObject rewardsGrouped(User u) throws JSONException {
        JSONArray available = new JSONArray(), redeemed = new JSONArray(), expired = new JSONArray();
        List<PersonReward> newestFirst = new ArrayList<>(personRewards);
        Collections.reverse(newestFirst);
        for (PersonReward pr : newestFirst) {
            if (pr.user == u) (pr.redeemedAt != null ? redeemed : now() > pr.expires ? expired : available).put(personReward(pr, null));
        }
        return new JSONObject().put("available_rewards", available).put("redeemed_rewards", redeemed).put("expired_rewards", expired)
                .put("no_available_rewards_msg", "Complete a survey to earn rewards")
                .put("no_redeemed_rewards_msg", "Rewards you redeem will appear here")
                .put("no_expired_rewards_msg", "None of your rewards have expired");
    }

    JSONObject reward(User u, JSONObject in) throws JSONException {
        PersonReward pr = find(u, in.optInt("id"));
        if (pr == null) throw new Fail(404, 0, "Reward not found");
        return messages(pr.appSurvey).put("person_reward", personReward(pr, at(in, "lat", "lng")));
    }
}
