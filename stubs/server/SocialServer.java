/*
 * Stand-in for the social network's server, which can't be had. It speaks the app's binary
 * protocol over HTTP (see ServerRequest and the screens that read the replies) on a loopback port;
 * the app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so the request line
 * carries the absolute URL of the real host. Everything it answers is computed from what the app
 * sent it while it runs: accounts, profiles, photos and other contents, contacts, requests.
 *
 * Run: java -cp <classes> server.SocialServer [--port N] [--current-version V]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SocialServer {

    /** The host the app names; only the path of a request matters here. */
    static final String HOST = "http://mobile.social.example/MobileSupport/";
    /** Content and photo id of the picture every new account gets. */
    static final int DEFAULT_PHOTO = 4;

    // Error codes: the app shows text (14, |code|).
    static final int WRONG_PASSWORD = -1, NAME_TAKEN = -2, NO_SUCH_USER = -3, NOT_ALLOWED = -4,
            NO_SUCH_ITEM = -5, ALREADY_CONTACTS = -6, ALREADY_ASKED = -7, NOT_A_CONTACT = -8,
            INVALID = -9, BAD_NAME = -11, EMPTY_TEXT = -12;

    private final HttpServer http;
    private final String currentVersion;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<String> notices = new ArrayList<>();
    final int[] bannerViews = new int[Images.BANNERS];
    private int nextUserId = DEFAULT_PHOTO + 1;
    private int nextItemId = DEFAULT_PHOTO + 1;
    private int nextCommentId = 1;
    private int nextMessageId = 1;

    static class User {
        int id;
        String name, password;
        String first = "", last = "", phone = "", gender = "", birth = "", nickname = " ";
        String city = "", country = "", occupation = "", email = "", website = "";
        int weight, level, score, photoId = DEFAULT_PHOTO;
        final List<Integer> contacts = new ArrayList<>();
        /** Who asked this user to be a contact, with their message. */
        final Map<Integer, String> requests = new LinkedHashMap<>();
    }

    static class Item {
        int id, owner, kind, privacy, opened;
        String format, title, description, date;
        byte[] data;
        final List<Comment> comments = new ArrayList<>();
    }

    static class Message {
        int id, from, to, attached;
        String text, date;
        boolean read, deletedByFrom, deletedByTo;
    }

    static class Comment {
        int id, author;
        String text, date;
    }

    public SocialServer(int port, String currentVersion) throws IOException {
        this.currentVersion = currentVersion;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String version = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--current-version")) version = args[i + 1];
        }
        SocialServer server = new SocialServer(port, version);
        System.out.println("Social server stand-in on 127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            byte[] body;
            if (exchange.getRequestMethod().equals("POST")) {
                String path = uri.getPath();
                String section = path.substring(path.lastIndexOf('/') + 1);
                body = post(section, readAll(exchange.getRequestBody()));
            } else {
                body = get(uri);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) bytes.write(chunk, 0, n);
        return bytes.toByteArray();
    }

    /** The reply to a POST: int status (2 forces an update), then the payload. */
    private byte[] post(String section, byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
        String version = in.readUTF();
        in.readUTF(); // language code
        in.readUTF(); // language extra
        int userId = in.readInt();
        String password = in.readUTF();
        int op = in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(older(version, currentVersion) ? 2 : 0);
        synchronized (this) {
            User me = users.get(userId);
            if (me != null && !me.password.equals(password)) me = null;
            Request r = new Request(in, out, me, password);
            switch (section) {
                case "Servidor": servidor(op, r); break;
                case "Usuarios": usuarios(op, r); break;
                case "Contenidos": contenidos(op, r); break;
                case "Contactos": contactos(op, r); break;
                case "Mensajes": mensajes(op, r); break;
                default: return null;
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    static final class Request {
        final DataInputStream in;
        final DataOutputStream out;
        final User me;
        final String password;

        Request(DataInputStream in, DataOutputStream out, User me, String password) {
            this.in = in;
            this.out = out;
            this.me = me;
            this.password = password;
        }
    }

    /** "1.0.0-Nokia" against "1.2": true when the first is the older one. */
    static boolean older(String sent, String current) {
        if (current == null) return false;
        String[] a = sent.replaceAll("-.*$", "").split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void servidor(int op, Request r) throws IOException {
        if (op == 31) {
            r.out.writeInt(notices.size());
            for (String notice : notices) r.out.writeUTF(notice);
        } else if (op == 29) {
            int size = r.in.readInt();
            r.in.readInt();
            r.out.writeInt(Images.BANNERS);
            for (int i = 0; i < Images.BANNERS; i++) {
                r.out.writeInt(i + 1);
                r.out.writeUTF(HOST + "banner?id=" + (i + 1) + "&size=" + size);
                r.out.writeUTF(HOST + "stats?id=" + (i + 1));
                r.out.writeUTF(HOST + "link?id=" + (i + 1));
                r.out.writeInt(800);
                r.out.writeUTF(Images.BANNER_TEXTS[i]);
            }
        }
    }

    private void usuarios(int op, Request r) throws IOException {
        DataInputStream in = r.in;
        DataOutputStream out = r.out;
        switch (op) {
            case 4: { // register
                String name = in.readUTF().trim();
                if (name.isEmpty() || r.password.trim().isEmpty()) { out.writeInt(BAD_NAME); return; }
                if (byName(name) != null) { out.writeInt(NAME_TAKEN); return; }
                User user = new User();
                user.id = nextUserId++;
                user.name = name;
                user.password = r.password;
                users.put(user.id, user);
                out.writeInt(user.id);
                return;
            }
            case 35: { // sign in
                User user = byName(in.readUTF().trim());
                if (user == null) { out.writeInt(NO_SUCH_USER); return; }
                if (!user.password.equals(r.password)) { out.writeInt(WRONG_PASSWORD); return; }
                out.writeInt(user.id);
                profile(user, out);
                return;
            }
            case 34: { // another user's profile
                User user = users.get(in.readInt());
                if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
                if (user == null) { out.writeInt(0); return; }
                out.writeInt(user.id);
                profile(user, out);
                return;
            }
            case 33: { // save profile: "" and -1 leave a field as it is
                if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
                User me = r.me;
                String first = in.readUTF(), last = in.readUTF(), phone = in.readUTF();
                int weight = in.readInt();
                String gender = in.readUTF();
                int day = in.readInt(), month = in.readInt(), year = in.readInt(), photo = in.readInt();
                String nickname = in.readUTF(), city = in.readUTF(), country = in.readUTF();
                String occupation = in.readUTF(), email = in.readUTF(), website = in.readUTF();
                int level = in.readInt();
                if (photo != -1 && photo != DEFAULT_PHOTO) {
                    Item item = items.get(photo);
                    if (item == null || item.owner != me.id || item.kind != 4) { out.writeInt(NO_SUCH_ITEM); return; }
                }
                if (day != -1 && month != -1 && year != -1) {
                    try {
                        LocalDate.of(year, month, day);
                    } catch (RuntimeException e) {
                        out.writeInt(INVALID);
                        return;
                    }
                    me.birth = String.format("%02d-%02d-%04d", day, month, year);
                }
                if (!first.isEmpty()) me.first = first;
                if (!last.isEmpty()) me.last = last;
                if (!phone.isEmpty()) me.phone = phone;
                if (weight > 0) me.weight = weight;
                if (!gender.isEmpty()) me.gender = gender;
                if (photo != -1) me.photoId = photo;
                if (!nickname.isEmpty()) me.nickname = nickname;
                if (!city.isEmpty()) me.city = city;
                if (!country.isEmpty()) me.country = country;
                if (!occupation.isEmpty()) me.occupation = occupation;
                if (!email.isEmpty()) me.email = email;
                if (!website.isEmpty()) me.website = website;
                if (level != -1) me.level = level;
                out.writeInt(1);
                return;
            }
            case 8: { // my contacts
                int pageSize = in.readInt(), offset = in.readInt();
                if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
                List<User> found = new ArrayList<>();
                for (int id : r.me.contacts) found.add(users.get(id));
                userPage(found, pageSize, offset, out);
                return;
            }
            case 6: { // search users by the form's fields and an age range (0 = open)
                String[] fields = new String[6];
                for (int i = 0; i < fields.length; i++) fields[i] = in.readUTF().trim().toLowerCase();
                int from = in.readInt(), to = in.readInt(), pageSize = in.readInt(), offset = in.readInt();
                if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    String[] values = {u.first + " " + u.name, u.last, u.phone, u.nickname, u.email, u.city};
                    boolean match = u != r.me;
                    for (int i = 0; i < fields.length; i++) {
                        match &= fields[i].isEmpty() || values[i].toLowerCase().contains(fields[i]);
                    }
                    int age = age(u.birth);
                    if (from > 0 || to > 0) match &= age > 0 && age >= from && (to == 0 || age <= to);
                    if (match) found.add(u);
                }
                userPage(found, pageSize, offset, out);
                return;
            }
            case 30: { // list contents: 0 is the public catalogue of every user
                int owner = in.readInt(), category = in.readInt(), pageSize = in.readInt(), offset = in.readInt();
                if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
                if (owner != 0 && !users.containsKey(owner)) { out.writeInt(NO_SUCH_USER); return; }
                List<Item> found = new ArrayList<>();
                for (Item item : items.values()) {
                    boolean kind = category <= 1 || item.kind == category;
                    boolean listed = owner == 0 ? item.privacy == 0 : item.owner == owner && visible(item, r.me);
                    if (kind && listed) found.add(0, item);
                }
                List<Item> page = page(found, pageSize, offset);
                out.writeInt(found.size());
                out.writeInt(page.size());
                for (Item item : page) row(item, out);
                return;
            }
            default:
                out.writeInt(INVALID);
        }
    }

    /** The part of a list that a page of pageSize rows from offset shows; empty past the end. */
    static <T> List<T> page(List<T> all, int pageSize, int offset) {
        return all.subList(Math.min(offset, all.size()), Math.min(offset + pageSize, all.size()));
    }

    /** A page of user rows: id, name, 1 (the profile opens), info, photo id. */
    private static void userPage(List<User> found, int pageSize, int offset, DataOutputStream out) throws IOException {
        List<User> page = page(found, pageSize, offset);
        out.writeInt(page.size());
        for (User u : page) {
            out.writeInt(u.id);
            out.writeUTF(u.name);
            out.writeInt(1);
            out.writeUTF((u.city + " " + u.country).trim());
            out.writeInt(u.photoId);
        }
    }

    /** Privacy chosen at upload: 0 everyone, 1 the owner's contacts, 2 the owner alone. */
    boolean visible(Item item, User viewer) {
        if (viewer != null && item.owner == viewer.id) return true;
        if (item.privacy == 0) return true;
        return item.privacy == 1 && viewer != null && users.get(item.owner).contacts.contains(viewer.id);
    }

    /** Content row R, as ContentBrowser reads it. */
    private void row(Item item, DataOutputStream out) throws IOException {
        out.writeInt(item.id);
        out.writeUTF(item.title);
        out.writeInt(item.kind);
        out.writeUTF(users.get(item.owner).name + " " + item.date);
        out.writeUTF(item.description);
        out.writeUTF(HOST + "media?id=" + item.id);
        out.writeUTF("");
        out.writeUTF(HOST + "item?id=" + item.id);
        out.writeUTF("");
    }

    /** The profile block P, in the order ProfileScreen.readProfile reads it. */
    private static void profile(User u, DataOutputStream out) throws IOException {
        out.writeUTF(u.first);
        out.writeUTF(u.last);
        out.writeUTF(u.phone);
        out.writeInt(u.weight);
        out.writeUTF(u.gender);
        out.writeInt(age(u.birth));
        out.writeUTF(u.birth);
        out.writeInt(u.photoId);
        out.writeUTF(u.nickname);
        out.writeUTF(u.city);
        out.writeUTF(u.country);
        out.writeUTF(u.occupation);
        out.writeUTF(u.email);
        out.writeUTF(u.website);
        out.writeInt(u.level);
        out.writeInt(u.score);
    }

    /** Whole years from a "dd-mm-yyyy" birth date to today; 0 when unset. */
    static int age(String birth) {
        if (birth.length() != 10) return 0;
        LocalDate born = LocalDate.of(Integer.parseInt(birth.substring(6)),
                Integer.parseInt(birth.substring(3, 5)), Integer.parseInt(birth.substring(0, 2)));
        return Period.between(born, LocalDate.now()).getYears();
    }

    User byName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    private void contenidos(int op, Request r) throws IOException {
        DataInputStream in = r.in;
        DataOutputStream out = r.out;
        if (op == 5) { // an image, scaled to fit
            int id = in.readInt();
            in.readInt(); // variant
            int width = in.readInt(), height = in.readInt();
            Item item = items.get(id);
            if (id == DEFAULT_PHOTO) out.write(Images.defaultPhoto(width, height));
            else if (item != null) out.write(Images.thumbnail(item, width, height));
            return;
        }
        if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
        User me = r.me;
        if (op == 1) { // upload: the media bytes run to the end of the body
            Item item = new Item();
            item.kind = in.readInt();
            item.format = in.readUTF();
            item.title = in.readUTF();
            item.description = in.readUTF();
            item.privacy = in.readInt();
            item.data = readAll(in);
            if (item.kind < 2 || item.kind > 5 || item.privacy < 0 || item.privacy > 2) { out.writeInt(INVALID); return; }
            item.id = nextItemId++;
            item.owner = me.id;
            item.date = LocalDate.now().toString();
            items.put(item.id, item);
            out.writeInt(item.id);
            return;
        }
        if (op == 16) { // delete a comment: its author or the item's owner
            int id = in.readInt();
            for (Item item : items.values()) {
                for (Comment c : item.comments) {
                    if (c.id != id) continue;
                    if (c.author != me.id && item.owner != me.id) { out.writeInt(NOT_ALLOWED); return; }
                    item.comments.remove(c);
                    out.writeInt(1);
                    return;
                }
            }
            out.writeInt(NO_SUCH_ITEM);
            return;
        }
        Item item = items.get(in.readInt());
        if (item == null || !visible(item, me)) { out.writeInt(NO_SUCH_ITEM); return; }
        switch (op) {
            case 28: // one item
                out.writeInt(0);
                row(item, out);
                return;
            case 32: { // comments, newest first
                int pageSize = in.readInt(), offset = in.readInt();
                List<Comment> all = new ArrayList<>(item.comments);
                java.util.Collections.reverse(all);
                List<Comment> page = page(all, pageSize, offset);
                out.writeInt(page.size());
                for (Comment c : page) {
                    out.writeInt(c.id);
                    out.writeInt(c.author);
                    out.writeInt(item.id);
                    out.writeUTF(users.get(c.author).name);
                    out.writeUTF(c.text);
                    out.writeUTF(c.date);
                }
                return;
            }
            case 15: { // add a comment
                String text = in.readUTF();
                if (text.trim().isEmpty()) { out.writeInt(EMPTY_TEXT); return; }
                Comment c = new Comment();
                c.id = nextCommentId++;
                c.author = me.id;
                c.text = text;
                c.date = LocalDate.now().toString();
                item.comments.add(c);
                out.writeInt(1);
                return;
            }
            case 17: // delete an own item
                if (item.owner != me.id) { out.writeInt(NOT_ALLOWED); return; }
                items.remove(item.id);
                if (me.photoId == item.id) me.photoId = DEFAULT_PHOTO;
                out.writeInt(1);
                return;
            case 36: // before its link is opened
                in.readInt();
                item.opened++;
                out.writeInt(1);
                return;
            default:
                out.writeInt(INVALID);
        }
    }

    private void contactos(int op, Request r) throws IOException {
        DataInputStream in = r.in;
        DataOutputStream out = r.out;
        if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
        User me = r.me;
        switch (op) {
            case 10: { // ask a user to be a contact
                User other = users.get(in.readInt());
                String text = in.readUTF();
                if (other == null) { out.writeInt(NO_SUCH_USER); return; }
                if (other == me) { out.writeInt(INVALID); return; }
                if (me.contacts.contains(other.id)) { out.writeInt(ALREADY_CONTACTS); return; }
                if (other.requests.containsKey(me.id)) { out.writeInt(ALREADY_ASKED); return; }
                other.requests.put(me.id, text);
                out.writeInt(1);
                return;
            }
            case 11: { // answer a request: 1 accepts, 0 rejects
                int asker = in.readInt(), accept = in.readInt();
                if (me.requests.remove(asker) == null) { out.writeInt(NO_SUCH_USER); return; }
                if (accept == 1) {
                    me.contacts.add(asker);
                    users.get(asker).contacts.add(me.id);
                }
                out.writeInt(1);
                return;
            }
            case 13: { // requests waiting for me
                in.readInt();
                int pageSize = in.readInt(), offset = in.readInt();
                List<Integer> askers = new ArrayList<>(me.requests.keySet());
                List<Integer> page = page(askers, pageSize, offset);
                out.writeInt(page.size());
                for (int id : page) {
                    out.writeInt(id);
                    out.writeUTF(users.get(id).name);
                    out.writeUTF(me.requests.get(id));
                    out.writeUTF("");
                }
                return;
            }
            case 27: // counters: requests waiting (2) when there are any, else contacts (3)
                in.readInt();
                out.writeInt(me.requests.isEmpty() ? 3 : 2);
                out.writeInt(me.requests.isEmpty() ? me.contacts.size() : me.requests.size());
                return;
            case 12: { // remove a contact
                User other = users.get(in.readInt());
                if (other == null || !me.contacts.contains(other.id)) { out.writeInt(NOT_A_CONTACT); return; }
                me.contacts.remove(Integer.valueOf(other.id));
                other.contacts.remove(Integer.valueOf(me.id));
                out.writeInt(1);
                return;
            }
            default:
                out.writeInt(INVALID);
        }
    }

    private void mensajes(int op, Request r) throws IOException {
        DataInputStream in = r.in;
        DataOutputStream out = r.out;
        if (r.me == null) { out.writeInt(NOT_ALLOWED); return; }
        User me = r.me;
        switch (op) {
            case 26: { // counters: unread received, and sent
                int unread = 0, sent = 0;
                for (Message m : messages) {
                    if (m.to == me.id && !m.deletedByTo && !m.read) unread++;
                    if (m.from == me.id && !m.deletedByFrom) sent++;
                }
                out.writeInt(unread);
                out.writeInt(sent);
                return;
            }
            case 22: { // received (2) or sent (1), newest first
                int role = in.readInt(), pageSize = in.readInt(), offset = in.readInt();
                List<Message> found = new ArrayList<>();
                for (Message m : messages) {
                    if (role == 2 ? m.to == me.id && !m.deletedByTo : m.from == me.id && !m.deletedByFrom) found.add(0, m);
                }
                List<Message> page = page(found, pageSize, offset);
                out.writeInt(page.size());
                for (Message m : page) {
                    User other = users.get(role == 2 ? m.from : m.to);
                    out.writeInt(m.id);
                    out.writeInt(other.id);
                    out.writeUTF(other.name);
                    out.writeUTF("");
                    out.writeUTF(m.text);
                    out.writeUTF(m.date);
                    out.writeUTF("");
                    out.writeInt(m.attached);
                    out.writeInt(m.read ? 1 : 0);
                }
                return;
            }
            case 23: case 21: { // mark read, delete
                int id = in.readInt();
                for (Message m : messages) {
                    if (m.id != id) continue;
                    if (op == 23 && m.to == me.id) m.read = true;
                    else if (op == 21 && m.to == me.id) m.deletedByTo = true;
                    else if (op == 21 && m.from == me.id) m.deletedByFrom = true;
                    else break;
                    out.writeInt(1);
                    return;
                }
                out.writeInt(NO_SUCH_ITEM);
                return;
            }
            case 18: { // to one contact, with an attached content id (0 none)
                User to = users.get(in.readInt());
                in.readUTF();
                String text = in.readUTF();
                in.readUTF();
                int attached = in.readInt();
                if (to == null) { out.writeInt(NO_SUCH_USER); return; }
                if (!me.contacts.contains(to.id)) { out.writeInt(NOT_A_CONTACT); return; }
                if (text.trim().isEmpty()) { out.writeInt(EMPTY_TEXT); return; }
                if (attached != 0 && !items.containsKey(attached)) { out.writeInt(NO_SUCH_ITEM); return; }
                send(me, to, text, attached);
                out.writeInt(1);
                return;
            }
            case 19: { // to all my contacts; the names it could not reach follow their count
                in.readInt();
                in.readUTF();
                String text = in.readUTF();
                in.readUTF();
                in.readInt();
                if (text.trim().isEmpty()) { out.writeInt(EMPTY_TEXT); return; }
                for (int id : me.contacts) send(me, users.get(id), text, 0);
                out.writeInt(0);
                return;
            }
            case 20: // to a name: the request carries none
                out.writeInt(NO_SUCH_USER);
                return;
            default:
                out.writeInt(INVALID);
        }
    }

    private void send(User from, User to, String text, int attached) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from.id;
        m.to = to.id;
        m.text = text;
        m.attached = attached;
        m.date = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        messages.add(m);
    }

    /** GET of the URLs this server hands out: banners, their statistics and links, item media and pages. */
    private byte[] get(URI uri) throws IOException {
        String path = uri.getPath();
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int id = number(query.getOrDefault("id", "0"));
        synchronized (this) {
            if (path.endsWith("/banner") && id >= 1 && id <= Images.BANNERS) {
                return Images.bannerSprite(id, number(query.getOrDefault("size", "0")));
            }
            if (path.endsWith("/stats") && id >= 1 && id <= Images.BANNERS) {
                bannerViews[id - 1]++;
                return ("views " + bannerViews[id - 1]).getBytes(StandardCharsets.UTF_8);
            }
            if (path.endsWith("/link") && id >= 1 && id <= Images.BANNERS) {
                return ("<html><body>" + Images.BANNER_TEXTS[id - 1] + "</body></html>").getBytes(StandardCharsets.UTF_8);
            }
            Item item = items.get(id);
            if (path.endsWith("/media") && item != null) {
                return item.data;
            }
            if (path.endsWith("/item") && item != null) {
                return ("<html><body><h1>" + item.title + "</h1><p>" + item.description + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
