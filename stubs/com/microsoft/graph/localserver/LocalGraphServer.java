/*
 * Stand-in for the Microsoft Graph server (graph.microsoft.com), which can't be reached here.
 * A small HTTP server on 127.0.0.1, on a free port, serving the signed-in user's mailbox from a
 * JSON document:
 *   GET   /v1.0/me                          the "me" object
 *   GET   /v1.0/me/calendars                every calendar, without its events
 *   GET   /v1.0/me/calendars/{id}/events    the events of one calendar
 *   GET   /v1.0/me/events/{id}              one event
 *   PATCH /v1.0/me/events/{id}              sets the given properties and a new changeKey
 * Lists come in pages of ten, as Graph sends them: a further page is named by "@odata.nextLink",
 * the same address with $skip. An unknown calendar or event answers 404 with the Graph error code
 * ErrorItemNotFound, a request without a bearer token 401. The document holds {"me": {...},
 * "calendars": [{..., "events": [...]}]}; PATCH changes the copy held in memory, not the file.
 * The start example and the tests start it and point the app's GraphClient at getRootUrl().
 */
package com.microsoft.graph.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class LocalGraphServer {

    private static final String VERSION = "/v1.0";
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final JsonObject mailbox;

    private LocalGraphServer(JsonObject mailbox) throws IOException {
        this.mailbox = mailbox;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(VERSION + "/", this::handle);
    }

    /**
     * Reads the mailbox document and starts serving it on a free port.
     */
    public static LocalGraphServer start(InputStream mailboxJson) throws IOException {
        JsonObject mailbox = JsonParser.parseReader(
                new InputStreamReader(mailboxJson, StandardCharsets.UTF_8)).getAsJsonObject();
        LocalGraphServer graphServer = new LocalGraphServer(mailbox);
        graphServer.server.start();
        return graphServer;
    }

    /**
     * The service root, e.g. http://127.0.0.1:40123/v1.0
     */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + VERSION;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                sendError(exchange, 401, "InvalidAuthenticationToken", "Access token is empty.");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(VERSION.length() + 1).split("/");
            String method = exchange.getRequestMethod();
            synchronized (mailbox) {
                if (!path[0].equals("me")) {
                    sendError(exchange, 400, "BadRequest", "Unsupported segment " + path[0]);
                } else if (path.length == 1 && method.equals("GET")) {
                    send(exchange, 200, mailbox.getAsJsonObject("me"));
                } else if (path.length == 2 && path[1].equals("calendars") && method.equals("GET")) {
                    JsonArray calendars = new JsonArray();
                    for (JsonElement c : mailbox.getAsJsonArray("calendars")) {
                        JsonObject calendar = c.getAsJsonObject().deepCopy();
                        calendar.remove("events");
                        calendars.add(calendar);
                    }
                    sendCollection(exchange, calendars);
                } else if (path.length == 4 && path[1].equals("calendars") && path[3].equals("events")
                        && method.equals("GET")) {
                    JsonObject calendar = findById(mailbox.getAsJsonArray("calendars"), path[2]);
                    if (calendar == null) sendNotFound(exchange);
                    else sendCollection(exchange, calendar.getAsJsonArray("events"));
                } else if (path.length == 3 && path[1].equals("events")) {
                    JsonObject event = findEvent(path[2]);
                    if (event == null) {
                        sendNotFound(exchange);
                    } else if (method.equals("GET")) {
                        send(exchange, 200, event);
                    } else if (method.equals("PATCH")) {
                        JsonObject changes = JsonParser.parseReader(new InputStreamReader(
                                exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> change : changes.entrySet())
                            event.add(change.getKey(), change.getValue());
                        event.addProperty("changeKey", UUID.randomUUID().toString());
                        send(exchange, 200, event);
                    } else {
                        sendError(exchange, 405, "MethodNotAllowed", method + " is not supported");
                    }
                } else {
                    sendError(exchange, 400, "BadRequest", "Unsupported request " + method + " "
                            + exchange.getRequestURI().getPath());
                }
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject findEvent(String id) {
        for (JsonElement c : mailbox.getAsJsonArray("calendars")) {
            JsonObject event = findById(c.getAsJsonObject().getAsJsonArray("events"), id);
            if (event != null) return event;
        }
        return null;
    }

    private static JsonObject findById(JsonArray items, String id) {
        for (JsonElement item : items)
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) return item.getAsJsonObject();
        return null;
    }

    private void sendCollection(HttpExchange exchange, JsonArray items) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int skip = query != null && query.startsWith("$skip=") ? Integer.parseInt(query.substring(6)) : 0;
        JsonArray value = new JsonArray();
        for (int i = skip; i < items.size() && i < skip + PAGE_SIZE; i++) value.add(items.get(i));
        JsonObject page = new JsonObject();
        page.add("value", value);
        if (skip + PAGE_SIZE < items.size())
            page.addProperty("@odata.nextLink", getRootUrl()
                    + exchange.getRequestURI().getPath().substring(VERSION.length()) + "?$skip=" + (skip + PAGE_SIZE));
        send(exchange, 200, page);
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        sendError(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
