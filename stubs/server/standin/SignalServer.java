// Stand-in for the lesson-call SDK's signalling server (REST init, rooms, calls; WebSocket channels) and
// for its log host, on 127.0.0.1. For casts it stands in for the media server too: it answers a caster's
// offer and offers each viewer the simulcast layer the viewer asked for. SDP stays text; no media flows.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SignalServer extends Dispatcher {
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] LEVELS = {"HIGH", "MEDIUM", "LOW"};

    /** What the server saw that no reply shows: log uploads, and reconnects and simulcast requests. */
    public final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int counter;

    static class Peer {
        final String token;
        final String serviceId;
        WebSocket socket;
        Room room;
        String level = "HIGH";

        Peer(String token, String serviceId) {
            this.token = token;
            this.serviceId = serviceId;
        }
    }

    static class Room {
        final String id;
        final String type;
        final String serviceId;
        final List<Peer> peers = new ArrayList<>();
        Room cast;
        String status = "WAIT";
        String offer;

        Room(String id, String type, String serviceId) {
            this.id = id;
            this.type = type;
            this.serviceId = serviceId;
        }
    }

    /** Starts on a free port of 127.0.0.1 and points the SDK's server settings at it. */
    public static SignalServer start() throws IOException {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        SignalServer signal = new SignalServer();
        signal.server.setDispatcher(signal);
        signal.server.start(InetAddress.getByName("127.0.0.1"), 0);
        String host = "127.0.0.1:" + signal.server.getPort();
        System.setProperty("remon.rest.url", "http://" + host + "/rest/");
        System.setProperty("remon.wss.url", "ws://" + host + "/ws");
        System.setProperty("remoncast.rest.url", "http://" + host + "/rest/");
        System.setProperty("remoncast.wss.url", "ws://" + host + "/ws");
        System.setProperty("remon.log.url", "http://" + host + "/");
        return signal;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        SignalServer signal = start();
        System.out.println("signalling stand-in on " + System.getProperty("remon.rest.url") + " and " + System.getProperty("remon.wss.url"));
        Thread.currentThread().join();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Connection());
        if (path.equals("/log")) {
            String body = request.getBody().readUtf8();
            logs.add(JsonParser.parseString(body).getAsJsonObject());
            return json(body);
        }
        if (path.equals("/rest/init") && request.getMethod().equals("POST")) {
            JsonObject init = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            JsonObject reply = new JsonObject();
            if (init.has("key") && init.has("serviceId")) {
                Peer peer = new Peer("peer" + (++counter), init.get("serviceId").getAsString());
                peers.put(peer.token, peer);
                reply.addProperty("token", peer.token);
                JsonObject ice = new JsonObject();
                ice.addProperty("urls", "stun:127.0.0.1:" + server.getPort());
                JsonArray iceServers = new JsonArray();
                iceServers.add(ice);
                reply.add("iceServers", iceServers);
            }
            return json(reply.toString());
        }
        Matcher list = Pattern.compile("/rest/(rooms|calls)/(.+)").matcher(path);
        if (list.matches()) {
            JsonArray array = new JsonArray();
            for (Room room : rooms.values()) {
                if (!room.serviceId.equals(list.group(2)) || !room.type.equals(list.group(1).equals("rooms") ? "BROADCAST" : "P2P")) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", room.id);
                item.addProperty("name", room.id);
                item.addProperty("serviceId", room.serviceId);
                item.addProperty("status", room.status);
                array.add(item);
            }
            return json(array.toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Closes a peer's socket from this side, as a lost link would end it; the peer stays in its channel. */
    public synchronized void dropSocket(String token) {
        peers.get(token).socket.close(1001, "dropped");
    }

    private class Connection extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (SignalServer.this) {
                handle(socket, JsonParser.parseString(text).getAsJsonObject());
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        }
    }

    private void handle(WebSocket socket, JsonObject message) {
        Peer peer = peers.get(string(message, "token"));
        if (peer == null) {
            socket.send(envelope("error", "server", "initError", "unknown peer", null).toString());
            return;
        }
        String code = string(message, "code");
        String body = string(message, "body");
        JsonObject channel = message.has("channel") ? message.getAsJsonObject("channel") : null;
        String channelId = channel == null ? null : string(channel, "id");
        Room room = peer.room;
        switch (string(message, "command")) {
            case "connect":
                peer.socket = socket;
                if ("RECONNECT".equals(code)) events.add("reconnect " + peer.token);
                break;
            case "connectChannel":
                Room call = channelId == null ? null : rooms.get(channelId);
                if (call == null) {
                    enter(peer, newRoom(channelId == null ? "call" + (++counter) : channelId, "P2P", peer), "created");
                } else if (!call.type.equals("P2P") || call.peers.size() >= 2) {
                    send(peer, "error", peer.token, "connectError", "channel is not open: " + channelId, null);
                } else {
                    enter(peer, call, "joined");
                    for (Peer member : call.peers) send(member, "start", member.token, null, null, null);
                }
                break;
            case "createBroadcastChannel":
                if (rooms.containsKey(channelId)) {
                    send(peer, "error", peer.token, "connectError", "channel exists: " + channelId, null);
                } else {
                    enter(peer, newRoom(channelId, "BROADCAST", peer), "created");
                    send(peer, "start", peer.token, null, null, null);
                }
                break;
            case "createBroadcastChannelView":
                Room cast = rooms.get(channelId);
                if (cast == null || !cast.type.equals("BROADCAST")) {
                    send(peer, "error", peer.token, "connectError", "no cast: " + channelId, null);
                } else {
                    Room view = newRoom(channelId + ":" + peer.token, "VIEWER", peer);
                    view.cast = cast;
                    enter(peer, view, "joined");
                    send(peer, "start", peer.token, null, null, null);
                    if (cast.offer != null) offerTo(peer);
                }
                break;
            case "simulcastChannelView":
                peer.level = code;
                events.add("simulcast " + code);
                if (room != null && room.cast != null && room.cast.offer != null) offerTo(peer);
                break;
            case "searchChannels":
                JsonArray found = new JsonArray();
                for (Room each : rooms.values()) {
                    if (each.serviceId.equals(peer.serviceId) && each.id.contains(body == null ? "" : body)) found.add(channelJson(each));
                }
                send(peer, "onSearchChannels", peer.token, null, found.toString(), null);
                break;
            case "message":
                for (Peer target : targets(peer, string(message, "receiver"))) send(target, "onMessage", peer.token, null, body, null);
                break;
            case "sdp":
                if (room == null) break;
                if (room.type.equals("P2P")) {
                    for (Peer other : room.peers) if (other != peer) send(other, "sdp", peer.token, code, body, null);
                } else if (room.type.equals("BROADCAST")) {
                    room.offer = JsonParser.parseString(body).getAsJsonObject().get("sdp").getAsString();
                    send(peer, "sdp", "server", null, sdpJson("answer", describe(room.offer, "recvonly", null)), null);
                    send(peer, "candidate", "server", null, candidate(), null);
                    for (Room each : rooms.values()) if (each.cast == room) for (Peer viewer : each.peers) offerTo(viewer);
                }
                break;
            case "candidate":
                if (room != null && room.type.equals("P2P")) {
                    for (Peer other : room.peers) if (other != peer) send(other, "candidate", peer.token, null, body, null);
                }
                break;
            case "state":
                if (room != null) room.status = code;
                break;
            case "disconnectChannel":
                leave(peer);
                break;
            default:
                send(peer, "error", peer.token, "wsError", "unknown command", null);
        }
    }

    private Room newRoom(String id, String type, Peer owner) {
        Room room = new Room(id, type, owner.serviceId);
        rooms.put(id, room);
        return room;
    }

    private void enter(Peer peer, Room room, String code) {
        leave(peer);
        peer.room = room;
        room.peers.add(peer);
        send(peer, "onCreateChannel", peer.token, code, null, room);
    }

    /** The peer leaves its channel; the others there, or every viewer of a cast, are told. */
    private void leave(Peer peer) {
        Room room = peer.room;
        if (room == null) return;
        peer.room = null;
        room.peers.remove(peer);
        List<Peer> told = new ArrayList<>(room.peers);
        if (room.type.equals("BROADCAST")) {
            for (Room each : new ArrayList<>(rooms.values())) {
                if (each.cast != room) continue;
                told.addAll(each.peers);
                rooms.remove(each.id);
            }
        }
        for (Peer other : told) send(other, "onDisconnectChannel", peer.token, null, null, other.room == null ? room : other.room);
        if (room.peers.isEmpty() || !room.type.equals("P2P")) rooms.remove(room.id);
    }

    /** A message goes to the named peer or channel, else to the rest of the channel; a viewer's to its caster. */
    private List<Peer> targets(Peer sender, String receiver) {
        List<Peer> targets = new ArrayList<>();
        if (receiver != null) {
            if (peers.containsKey(receiver)) targets.add(peers.get(receiver));
            else if (rooms.containsKey(receiver)) targets.addAll(rooms.get(receiver).peers);
        } else if (sender.room != null) {
            for (Peer other : sender.room.peers) if (other != sender) targets.add(other);
            if (sender.room.cast != null) targets.addAll(sender.room.cast.peers);
            for (Room each : rooms.values()) if (each.cast == sender.room) targets.addAll(each.peers);
        }
        return targets;
    }

    private void offerTo(Peer viewer) {
        send(viewer, "sdp", "server", null, sdpJson("offer", describe(viewer.room.cast.offer, "sendonly", viewer.level)), null);
        send(viewer, "candidate", "server", null, candidate(), null);
    }

    /**
     * The server's side of a cast's SDP: the offer's sections and codecs with this server's ICE values
     * and the given direction; to a viewer, of the video's simulcast group only the layer of its level.
     */
    private String describe(String offer, String direction, String level) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (++counter) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : offer.split("\r\n(?=m=)")) {
            if (!section.startsWith("m=")) continue;
            List<String> lines = List.of(section.split("\r\n"));
            String simulcast = null;
            for (String line : lines) if (line.startsWith("a=ssrc-group:SIM ")) simulcast = line;
            String layer = simulcast == null || level == null ? null
                    : simulcast.split(" ")[1 + List.of(LEVELS).indexOf(level)];
            sdp.append(lines.get(0)).append("\r\nc=IN IP4 0.0.0.0\r\n").append("a=ice-ufrag:srv").append(counter)
                    .append("\r\na=ice-pwd:srvstandinpassword\r\na=").append(direction).append("\r\n");
            for (String line : lines) {
                boolean codec = line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:");
                boolean media = level != null && (line.startsWith("a=framerate:") || line.startsWith("a=framesize:")
                        || (line.startsWith("a=ssrc:") && (layer == null || line.startsWith("a=ssrc:" + layer + " "))));
                if (codec || media) sdp.append(line).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static String sdpJson(String type, String sdp) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("sdp", sdp);
        return gson.toJson(json);
    }

    private String candidate() {
        JsonObject json = new JsonObject();
        json.addProperty("sdpMid", "audio");
        json.addProperty("sdpMLineIndex", 0);
        json.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + server.getPort() + " typ host generation 0");
        return json.toString();
    }

    private static JsonObject channelJson(Room room) {
        JsonObject json = new JsonObject();
        json.addProperty("id", room.id);
        json.addProperty("type", room.type);
        if (!room.type.equals("P2P")) json.addProperty("msType", "Ms");
        return json;
    }

    private static JsonObject envelope(String command, String token, String code, String body, Room room) {
        JsonObject json = new JsonObject();
        json.addProperty("command", command);
        json.addProperty("token", token);
        if (code != null) json.addProperty("code", code);
        if (body != null) json.addProperty("body", body);
        if (room != null) json.add("channel", channelJson(room));
        return json;
    }

    private void send(Peer peer, String command, String token, String code, String body, Room room) {
        if (peer.socket != null) peer.socket.send(gson.toJson(envelope(command, token, code, body, room)));
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }
}
