/*
 * Stand-in for Google's Calendar API v3 server (www.googleapis.com/calendar/v3), which can't be
 * reached here. It holds all-day holiday events per public calendar id and answers events.list
 * (GET calendar/v3/calendars/{calendarId}/events) over HTTP on 127.0.0.1 with the events that
 * overlap timeMin..timeMax, in the order asked. The served google-api-services-calendar client
 * talks to it when system property decodiary.calendar.rootUrl is set to getRootUrl().
 */
package com.google.calendar.standin;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HolidayCalendarServer {

    private static final String PREFIX = "/calendar/v3/calendars/";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Map<String, List<Event>> calendars = new HashMap<>();
    private HttpServer server;

    /** Adds an all-day event on date ("yyyy-MM-dd") to the calendar with this id. */
    public synchronized HolidayCalendarServer addHoliday(String calendarId, String date, String summary) {
        DateTime start = DateTime.parseRfc3339(date);
        DateTime end = new DateTime(true, start.getValue() + DAY, 0);
        Event event = new Event().setSummary(summary)
                .setStart(new EventDateTime().setDate(start))
                .setEnd(new EventDateTime().setDate(end));
        calendars.computeIfAbsent(calendarId, k -> new ArrayList<>()).add(event);
        return this;
    }

    public HolidayCalendarServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give the Calendar client (it appends "calendar/v3/"). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PREFIX) || !path.endsWith("/events")) {
            error(exchange, 404, "Not Found");
            return;
        }
        String calendarId = path.substring(PREFIX.length(), path.length() - "/events".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        List<Event> items;
        synchronized (this) {
            if (!calendars.containsKey(calendarId)) {
                error(exchange, 404, "Not Found");
                return;
            }
            items = new ArrayList<>(calendars.get(calendarId));
        }
        String orderBy = query.get("orderBy");
        if (orderBy != null && !orderBy.equals("startTime") && !orderBy.equals("updated")) {
            error(exchange, 400, "Invalid value for orderBy");
            return;
        }
        if ("startTime".equals(orderBy) && !"true".equals(query.get("singleEvents"))) {
            error(exchange, 400, "The requested ordering is not available for the particular query.");
            return;
        }
        // An event is listed when it ends after timeMin and starts before timeMax.
        long timeMin = query.containsKey("timeMin") ? DateTime.parseRfc3339(query.get("timeMin")).getValue() : Long.MIN_VALUE;
        long timeMax = query.containsKey("timeMax") ? DateTime.parseRfc3339(query.get("timeMax")).getValue() : Long.MAX_VALUE;
        items.removeIf(e -> e.getEnd().getDate().getValue() <= timeMin || e.getStart().getDate().getValue() >= timeMax);
        // Without startTime ordering the events come in the order they were added (their update order).
        if ("startTime".equals(orderBy)) {
            items.sort(Comparator.comparingLong(e -> e.getStart().getDate().getValue()));
        }
        Events events = new Events().setKind("calendar#events").setSummary(calendarId).setItems(items);
        send(exchange, 200, JacksonFactory.getDefaultInstance().toString(events));
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
