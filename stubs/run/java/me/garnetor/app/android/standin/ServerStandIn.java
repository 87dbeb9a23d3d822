/*
 * Serves the app's HTTP calls from memory on a loopback port that the system picks, and the base
 * URL names that port. Each request passes through handle, which reads the body as JSON (an empty
 * body counts as an empty object) and computes the answer while holding the instance lock; the
 * public accessors hold the same lock. An answer of type Integer is sent as that status with no
 * body: 400 for a body that is not JSON, 404 for a call not in the table, 401 for a missing or
 * unknown "session" cookie. Any other answer is sent with status 200 as its JSON text.
 * Registration, login and engine_params need no session. Users, trips, challenges and invitations
 * are only ever added, so an id of n always names the item at position n - 1, and "success" is
 * sent as the text "true" or "false".
 */
package me.garnetor.app.android.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's own server at EcoURL's base, which can't be had (see API.md): a small
 * working replacement on a loopback port. Users, sessions (cookie "session"), car types, trips,
 * challenges and invitations are kept in memory, and every answer is computed from what was sent.
 */
public class ServerStandIn {

    private static final String[] TYPES = {"diesel", "gas", "petrol"};
    private static final String[] DISPLACEMENTS = {"< 1.0", "1.0 - 1.5", "1.6 - 2.0", "2.1 - 2.5", "2.6 - 3.0", "> 3.0"};
    /** gear_up_min, gear_up_max, gear_down by engine type id; row 0 is "no engine chosen". */
    private static final int[][] GEARS = {{0, 0, 0}, {1500, 2000, 1200}, {2000, 2500, 1500}, {2000, 2500, 1500}};
    /** Calls that need a session; challenge/path/{id}.json is matched as "GET challenge/path". */
    private static final List<String> SESSION_CALLS = Arrays.asList("DELETE android/logout", "GET whoami",
            "POST android/update_car_type", "POST android/get_gear_params", "GET dashboard", "POST save_trip",
            "GET mytrips", "POST challenge/create.json", "GET challenge/all.json", "GET challenge/path",
            "GET challenge/users.json", "POST challenge/invite.json", "GET challenge/invitations",
            "POST challenge/accept_invitation.json", "POST challenge/reject_invitation.json");

    private final HttpServer server;
    /** name -> {"id","password","email","engine_type_id","engine_displacement_id"}. */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** session cookie value -> user name. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Trips as sent, plus "id" and "user_id"; a trip's id is its position + 1, as for the lists below. */
    private final List<JSONObject> trips = new ArrayList<>();
    /** {"id","trip_id","finish_date","created_by","joined":[names]}. */
    private final List<JSONObject> challenges = new ArrayList<>();
    /** {"invitation_id","user","challenge_id","open"}. */
    private final List<JSONObject> invitations = new ArrayList<>();

    private ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static ServerStandIn start() throws IOException {
        ServerStandIn s = new ServerStandIn();
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:port/"; the app's paths follow. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> users() {
        return new ArrayList<>(users.keySet());
    }

    /** {engine_type_id, engine_displacement_id}, 0 before an engine is chosen; null for an unknown user. */
    public synchronized int[] carType(String user) {
        JSONObject u = users.get(user);
        return u == null ? null : new int[]{u.optInt("engine_type_id"), u.optInt("engine_displacement_id")};
    }

    public synchronized boolean loggedIn(String user) {
        return sessions.containsValue(user);
    }

    public synchronized List<JSONObject> trips(String user) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject u = users.get(user);
        for (JSONObject t : trips)
            if (u != null && t.optInt("user_id") == u.optInt("id"))
                list.add(t);
        return list;
    }

    public synchronized List<JSONObject> challenges() {
        return new ArrayList<>(challenges);
    }

    public synchronized List<JSONObject> invitations() {
        return new ArrayList<>(invitations);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String call = ex.getRequestMethod() + " " + path;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try {
            synchronized (this) {
                answer = answer(ex, call, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (JSONException e) {
            answer = 400;
        }
        // An Integer is a refusal status with no body; anything else is the answer's text.
        int status = answer instanceof Integer ? (Integer) answer : 200;
        byte[] out = status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(HttpExchange ex, String call, JSONObject in) throws JSONException {
        switch (call) {
            case "POST android/registration": {
                JSONObject u = in.getJSONObject("user");
                String name = u.optString("username"), password = u.optString("password");
                if (users.containsKey(name) || !password.equals(u.optString("password_confirmation")))
                    return success(false);
                users.put(name, new JSONObject().put("id", users.size() + 1).put("password", password)
                        .put("email", u.optString("email")).put("engine_type_id", 0).put("engine_displacement_id", 0));
                return newSession(ex, name);
            }
            case "POST android/login": {
                JSONObject u = in.getJSONObject("user");
                String name = u.optString("username");
                JSONObject known = users.get(name);
                if (known == null || !known.getString("password").equals(u.optString("password")))
                    return success(false);
                return newSession(ex, name);
            }
            case "GET android/engine_params": {
                JSONArray types = new JSONArray(), disps = new JSONArray();
                for (String t : TYPES)
                    types.put(new JSONObject().put("eng_type", t));
                for (String d : DISPLACEMENTS)
                    disps.put(new JSONObject().put("disp", d));
                return new JSONObject().put("types", types).put("displacements", disps);
            }
        }
        int pathId = -1;
        if (call.matches("GET challenge/path/\\d+\\.json")) {
            pathId = id(call.substring("GET challenge/path/".length(), call.length() - ".json".length()));
            call = "GET challenge/path";
        }
        if (!SESSION_CALLS.contains(call))
            return 404;
        String session = session(ex);
        String name = sessions.get(session);
        if (name == null)
            return 401;
        JSONObject me = users.get(name);

        switch (call) {
            case "DELETE android/logout":
                sessions.remove(session);
                return success(true);
            case "GET whoami":
                return new JSONObject().put("data", name);
            case "POST android/update_car_type": {
                int type = id(in.opt("engine_type_id")), disp = id(in.opt("engine_displacement_id"));
                if (type < 1 || type > TYPES.length || disp < 1 || disp > DISPLACEMENTS.length)
                    return success(false);
                me.put("engine_type_id", type).put("engine_displacement_id", disp);
                return success(true);
            }
            case "POST android/get_gear_params": {
                int[] g = GEARS[me.getInt("engine_type_id")];
                return new JSONObject().put("gear_up_min", g[0]).put("gear_up_max", g[1]).put("gear_down", g[2]);
            }
            case "GET dashboard": {
                List<JSONObject> mine = trips(name);
                double fuel = 0, speed = 0, distance = 0;
                for (JSONObject t : mine) {
                    fuel += t.optDouble("avg_fuel", 0);
                    speed += t.optDouble("avg_speed", 0);
                    distance += t.optDouble("distance", 0);
                }
                int n = mine.size(), type = me.getInt("engine_type_id"), disp = me.getInt("engine_displacement_id");
                return new JSONObject().put("engine", type == 0 ? "" : TYPES[type - 1])
                        .put("disp", disp == 0 ? "" : DISPLACEMENTS[disp - 1]).put("trips_number", String.valueOf(n))
                        .put("avg_fuel", number(n == 0 ? 0 : fuel / n)).put("avg_speed", number(n == 0 ? 0 : speed / n))
                        .put("mileage", number(distance));
            }
            case "POST save_trip": {
                JSONObject trip = in.getJSONObject("trip");
                trip.put("id", trips.size() + 1).put("user_id", me.getInt("id"));
                trips.add(trip);
                return success(true).put("data", new JSONObject().put("id", trip.getInt("id")));
            }
            case "GET mytrips":
                return new JSONArray(trips(name));
            case "POST challenge/create.json": {
                JSONObject c = in.has("challenge") ? in.getJSONObject("challenge") : in;
                JSONObject trip = byId(trips, id(c.opt("trip_id")));
                if (trip == null || trip.getInt("user_id") != me.getInt("id"))
                    return success(false);
                challenges.add(new JSONObject().put("id", challenges.size() + 1).put("trip_id", trip.getInt("id"))
                        .put("finish_date", c.optString("finish_date")).put("created_by", name).put("joined", new JSONArray()));
                return success(true);
            }
            case "GET challenge/all.json": {
                JSONArray all = new JSONArray();
                for (JSONObject c : challenges)
                    all.put(new JSONObject().put("finish_date", c.getString("finish_date"))
                            .put("created_by", c.getString("created_by"))
                            .put("is_joined", String.valueOf(joined(c, name))).put("route", route(c)));
                return all;
            }
            case "GET challenge/path": {
                JSONObject c = byId(challenges, pathId);
                if (c == null)
                    return 404;
                JSONArray path = byId(trips, c.getInt("trip_id")).optJSONArray("path");
                return path == null ? new JSONArray() : path;
            }
            case "GET challenge/users.json": {
                JSONArray others = new JSONArray();
                for (String u : users.keySet())
                    if (!u.equals(name))
                        others.put(new JSONObject().put("username", u));
                return others;
            }
            case "POST challenge/invite.json": {
                String user = in.optString("user");
                JSONObject c = byId(challenges, id(in.opt("challenge")));
                if (!users.containsKey(user) || c == null)
                    return false;
                invitations.add(new JSONObject().put("invitation_id", invitations.size() + 1).put("user", user)
                        .put("challenge_id", c.getInt("id")).put("open", true));
                return true;
            }
            case "GET challenge/invitations": {
                JSONArray open = new JSONArray();
                for (JSONObject i : invitations) {
                    if (!i.getBoolean("open") || !i.getString("user").equals(name))
                        continue;
                    JSONObject c = byId(challenges, i.getInt("challenge_id")), route = route(c);
                    open.put(new JSONObject().put("finish_date", c.getString("finish_date"))
                            .put("created_by", c.getString("created_by")).put("invitation_id", i.getInt("invitation_id"))
                            .put("route", new JSONObject().put("beginning", route.getString("beginning"))
                                    .put("finish", route.getString("finish"))));
                }
                return open;
            }
            default: { // accept_invitation.json or reject_invitation.json
                JSONObject i = byId(invitations, id(in.opt("invitation_id")));
                if (i == null || !i.getBoolean("open") || !i.getString("user").equals(name))
                    return success(false);
                i.put("open", false);
                if (call.endsWith("accept_invitation.json"))
                    byId(challenges, i.getInt("challenge_id")).getJSONArray("joined").put(name);
                return success(true);
            }
        }
    }

    /** The challenge's route as all.json gives it: the trip's values, its ends and the creator's car type. */
    private JSONObject route(JSONObject c) throws JSONException {
        JSONObject trip = byId(trips, c.getInt("trip_id")), creator = users.get(c.getString("created_by"));
        JSONArray path = trip.optJSONArray("path");
        JSONObject route = new JSONObject().put("id", trip.getInt("id")).put("user_id", trip.getInt("user_id"))
                .put("beginning", point(path, 0)).put("finish", point(path, path == null ? 0 : path.length() - 1))
                .put("challenge_id", c.getInt("id"))
                .put("engine_type_id", String.valueOf(creator.getInt("engine_type_id")))
                .put("engine_displacement_id", String.valueOf(creator.getInt("engine_displacement_id")));
        // A value the trip was saved without (an offline trip has no mark) is given as null.
        for (String key : new String[]{"distance", "avg_rpm", "avg_fuel", "date", "avg_speed", "mark"})
            route.put(key, trip.has(key) ? trip.get(key) : JSONObject.NULL);
        return route;
    }

    /** "lat, lng" of a path point, or "" when the path has none. */
    private static String point(JSONArray path, int index) {
        JSONObject p = path == null ? null : path.optJSONObject(index);
        return p == null ? "" : p.optString("latitude") + ", " + p.optString("longitude");
    }

    private static boolean joined(JSONObject c, String name) throws JSONException {
        JSONArray joined = c.getJSONArray("joined");
        for (int i = 0; i < joined.length(); i++)
            if (joined.getString(i).equals(name))
                return true;
        return false;
    }

    private JSONObject newSession(HttpExchange ex, String name) throws JSONException {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, name);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        return success(true);
    }

    /** The value of the "session" cookie sent with the request, or null. */
    private static String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split("[;,]")) {
                String c = cookie.trim();
                if (c.startsWith("session="))
                    return c.substring("session=".length()).replace("\"", "");
            }
        return null;
    }

    private static JSONObject success(boolean ok) throws JSONException {
        return new JSONObject().put("success", String.valueOf(ok));
    }

    /** An id sent as a number or as text; -1 when it is neither. */
    private static int id(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject byId(List<JSONObject> list, int id) {
        return id >= 1 && id <= list.size() ? list.get(id - 1) : null;
    }

    private static String number(double value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }
}
