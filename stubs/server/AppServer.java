package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own web server, which can't be had: one small HTTP program on 127.0.0.1
 * that keeps its state in memory (Store, seeded from data.json) and answers the paths the app
 * builds (accounts, friends, profiles, search, faceplay, barks, offers, chat, chat rooms, chunked
 * file transfer), the push channel of the FCM stand-in (/fcm/send, /fcm/poll) and the outside
 * lookups (/geo/reverse, /geo/cell, /geo/ip) from a small table of places.
 * Run: java -cp ... server.AppServer [port [dataFile]] (port 8080 by default; also starts the SIP
 * stand-in on 5060).
 */
public class AppServer {
	private final Store st;
	private HttpServer http;
	private ExecutorService pool;

	private AppServer(Store st) {
		this.st = st;
	}

	public static AppServer start(int port, String dataFile) throws IOException {
		String json;
		if (dataFile != null) {
			json = new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8);
		} else if (new File("stubs/server/data.json").exists()) {
			json = new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8);
		} else {
			InputStream in = AppServer.class.getResourceAsStream("/server/data.json");
			if (in == null)
				throw new IOException("seed data.json not found");
			json = new String(readAll(in), StandardCharsets.UTF_8);
		}
		AppServer s = new AppServer(new Store(json));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String sipPasswordOf(String userId) {
		synchronized (st) {
			Store.User u = st.user(userId);
			return u == null ? null : u.sipPassword;
		}
	}

	public static void main(String[] args) throws Exception {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		new sip.SipServer(5060, s::sipPasswordOf).start();
		System.out.println("App server stand-in on 127.0.0.1:" + s.getPort());
	}

	// ---- HTTP plumbing ----

	static class Req {
		String method, path, me, host;
		Headers headers;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> fileNames = new HashMap<>();

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		/** The first uploaded file part, whatever its field name. */
		byte[] file() {
			return files.isEmpty() ? null : files.values().iterator().next();
		}
	}

	static class Resp {
		int code = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		final Map<String, String> headers = new HashMap<>();

		Resp(String text) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp out;
		try {
			Req r = parse(ex);
			synchronized (st) {
				out = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = new Resp("{\"error\":\"" + e + "\"}");
			out.code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		for (Map.Entry<String, String> h : out.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out.body);
		}
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		r.headers = ex.getRequestHeaders();
		r.host = r.headers.getFirst("Host") != null ? r.headers.getFirst("Host") : "127.0.0.1:" + getPort();
		parseForm(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = readAll(ex.getRequestBody());
		String ct = r.headers.getFirst("Content-Type");
		if (body.length > 0) {
			if (ct != null && ct.toLowerCase(Locale.US).startsWith("multipart/form-data"))
				parseMultipart(body, ct, r);
			else
				parseForm(new String(body, StandardCharsets.UTF_8), r.p);
		}
		String cookies = r.headers.getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("PHPSESSID"))
					r.me = st.sessions.get(kv[1]);
			}
		return r;
	}

	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			if (!k.isEmpty())
				into.put(dec(k), dec(v));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void parseMultipart(byte[] body, String ct, Req r) {
		String b = null;
		for (String part : ct.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary="))
				b = part.substring(9).replace("\"", "");
		}
		if (b == null)
			return;
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next - 2; // CRLF before the next boundary
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd < 0 || hdrEnd > end)
				break;
			String hdrs = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, end));
			String name = attr(hdrs, "name"), filename = attr(hdrs, "filename");
			if (name != null) {
				if (filename != null) {
					r.files.put(name, data);
					r.fileNames.put(name, filename);
				} else
					r.p.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static String attr(String headers, String key) {
		for (String line : headers.split("\r\n"))
			if (line.toLowerCase(Locale.US).startsWith("content-disposition"))
				for (String part : line.split(";")) {
					part = part.trim();
					if (part.startsWith(key + "="))
						return part.substring(key.length() + 1).replace("\"", "");
				}
		return null;
	}

	static int indexOf(byte[] a, byte[] pat, int from) {
		outer:
		for (int i = from; i <= a.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (a[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static Resp json(JsonElement e) {
		return new Resp(e.toString());
	}

	static Resp ok() {
		return json(Store.obj("response", "OK"));
	}

	static Resp response(JsonElement e) {
		JsonObject o = new JsonObject();
		o.add("response", e);
		return json(o);
	}

	static Resp response(String s) {
		return json(Store.obj("response", s));
	}

	static Resp err(String msg) {
		return json(Store.obj("error", msg));
	}

	static Resp text(String s) {
		Resp r = new Resp(s);
		r.type = "text/plain; charset=utf-8";
		return r;
	}

	static Resp notFound() {
		Resp r = text("not found");
		r.code = 404;
		return r;
	}

	// ---- routing ----

	private Resp route(Req r) throws Exception {
		String path = r.path;
		if (path.startsWith("/avatars/") || path.startsWith("/eventpicts/") || path.startsWith("/offerpicts/")
				|| path.startsWith("/gallery/"))
			return picture(path);
		if (path.startsWith("/chatfiles/"))
			return chatFile(r, path.substring("/chatfiles/".length()));
		if (path.startsWith("/modules/jsons/profileForm.json_"))
			return profileForm();
		switch (path) {
			case "/login.php": return login(r);
			case "/signup.php": return signup(r);
			case "/failedEmail.php": st.failedEmails.add(r.get("email")); return ok();
			case "/fcm/send": return fcmSend(r);
			case "/fcm/poll": return json(st.drain(r.get("token")));
			case "/geo/reverse": return geocode(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")));
			case "/maps/api/geocode/json": {
				String[] ll = r.get("latlng").split(",");
				return geocode(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
			}
			case "/geo/cell": return cell(r);
			case "/geo/ip": return ipLocation(r);
		}
		Store.User me = st.user(r.me);
		if (me == null)
			return err("not logged in");
		switch (path) {
			case "/changePassword.php": return changePassword(r, me);
			case "/deleteMyAccount.php": return deleteAccount(r, me);
			case "/updatePrivacySettings.php":
				for (String k : new String[]{"location", "chatwithme", "search"})
					if (r.p.containsKey(k))
						me.privacy.put(k, r.get(k));
				return ok();
			case "/perFriendPrivacySettings.php": {
				Map<String, String> pf = me.perFriend.computeIfAbsent(r.get("friendid"), k -> new HashMap<>());
				for (String k : new String[]{"hidecity", "hidedist", "hidemap", "hideall", "blockbarks", "pushbarks"})
					pf.put(k, r.get(k));
				return ok();
			}
			case "/appFeedback.php":
				st.feedback.add(me.id + " [" + r.get("type") + "] " + Store.unb64(r.get("message")));
				return ok();
			case "/getUserByID.php": return usersById(r, me);
			case "/getUserByName.php": return usersByName(r, me);
			case "/getfriends.php": return friendList(me);
			case "/addFriend.php": return addFriend(r, me);
			case "/addFriendConfirmation.php": return confirmFriend(r, me);
			case "/unfriend.php": return unfriend(r, me);
			case "/blacklist.php": return blacklist(r, me);
			case "/profile/showProfile.php": return profile(r, me, st.user(r.get("userid")));
			case "/profile/editProfile.php": return profile(r, me, me);
			case "/profile/saveProfile.php": return saveProfile(r, me);
			case "/changeIntention.php": me.intention = Store.parseInt(r.get("intention"), me.intention); return ok();
			case "/PM/avatarNew.php": return avatarNew(r, me);
			case "/PM/multiUpload.php": return galleryUpload(r, me);
			case "/PM/getPhotos.php": return photos(r, me);
			case "/facePlay.php": return facePlay(r, me);
			case "/facePlayVote.php": return vote(r, me);
			case "/likeUserConfirmation.php": confirmPushes(me.id, "likematch", "userid", r.get("id")); return ok();
			case "/getLikes.php": return likes(me);
			case "/updateVisitors.php": return updateVisitors(r, me);
			case "/search/mobileAdvSearchNew.php":
			case "/search/superSearch.php": return search(r, me);
			case "/search/getCountries.php": return countries();
			case "/getEventsList.php": return events(me);
			case "/getEventByID.php":
			case "/getEventDetails.php": return event(r, me, path.equals("/getEventDetails.php"));
			case "/createBark.php": return createBark(r, me);
			case "/likeBark.php": return likeBark(r, me);
			case "/postBark.php": return postBark(r, me);
			case "/reportBarksAbuse.php": {
				Store.Bark b = st.barks.get(r.get("barkid"));
				if (b == null)
					return err("no such bark");
				b.reports.add(me.id + ":" + r.get("type"));
				return ok();
			}
			case "/uploadEventPict.php": return uploadEventPict(r, me);
			case "/newbarkConfirmation.php": confirmPushes(me.id, "newbark", "eventid", r.get("eventid")); return ok();
			case "/newOffer.php": return newOffer(r, me);
			case "/getMyOffers.php": return myOffers(me);
			case "/uploadOfferPict.php": {
				if (r.file() == null)
					return err("no file");
				String name = "o" + st.nextId() + ".jpg";
				st.files.put("/offerpicts/" + name, r.file());
				JsonObject o = Store.obj("success", "true", "file", name);
				return json(o);
			}
			case "/delOfferByID.php": {
				Store.Offer o = st.offers.get(r.get("offerid"));
				if (o == null || !o.ownerid.equals(me.id))
					return err("no such offer");
				st.offers.remove(o.id);
				return ok();
			}
			case "/getPremium.php": return premium(r, me);
			case "/creditsDailyBonus.php": return dailyBonus(me);
			case "/creditsPurchased.php": return purchased(r, me);
			case "/updateLatLon.php": return updateLatLon(r, me);
			case "/autoLocalChat.php": return autoLocalChat(me);
			case "/battStat.php": me.battery = r.get("level"); return ok();
			// chat, files, rooms, push acknowledgements
			case "/showmsg.php": return json(fetchNew(me));
			case "/showmsgHistory.php": return history(r, me);
			case "/sendMsgConfirmation.php": return confirmMsgs(r, me);
			case "/v2/readed.php": return readed(r, me);
			case "/v2/writing.php":
				if (st.user(r.get("to")) == null)
					return err("no such user");
				st.push(r.get("to"), "writing", Store.obj("from_user_id", me.id));
				return ok();
			case "/v2/pushed.php": {
				Store.PushRec p = st.pushes.get((long) Store.parseInt(r.get("pushid"), -1));
				if (p != null && p.user.equals(me.id))
					p.confirmed = true;
				return ok();
			}
			case "/v2/ping.php": return ok();
			case "/v2/call.php":
			case "/v2/call_ready.php":
				if (st.user(r.get("to")) == null)
					return err("no such user");
				st.push(r.get("to"), path.equals("/v2/call.php") ? "call" : "call_ready", Store.obj("user_id", me.id));
				return ok();
			case "/checksAtStartup.php": return checks(me);
			case "/uploadFileChunked.php": return chunked(r, me);
			case "/newfileConfirmation.php": return newfileConfirmation(r, me);
			case "/newfileDownloaded.php": {
				Store.ChatFile f = st.chatFiles.get(r.get("fileid"));
				if (f == null || !f.to.equals(me.id))
					return err("no such file");
				f.downloaded = true;
				f.cancelled = "1".equals(r.get("cancel")) || "true".equals(r.get("cancel"));
				confirmPushes(me.id, "newfile", "fileid", f.id);
				return ok();
			}
			case "/getLocalChatsList.php": return rooms(me, false, false, 0);
			case "/getHotChatsList.php": return rooms(me, true, false, Store.parseInt(r.get("count"), 20));
			case "/getMyLocalChats.php": return rooms(me, false, true, 0);
			case "/getLocalChatByID.php": {
				Store.Room room = st.rooms.get(r.get("chatid"));
				return room == null ? err("no such chat") : response(st.roomJson(room, me.id));
			}
			case "/getLocalChatMessages.php": return roomMessages(r, me);
			case "/sendMsgLocalChat.php": return roomSend(r, me);
			case "/joinLocalChat.php":
			case "/leaveLocalChat.php": {
				Store.Room room = st.rooms.get(r.get("chatid"));
				if (room == null)
					return err("no such chat");
				if (path.startsWith("/join"))
					room.members.add(me.id);
				else
					room.members.remove(me.id);
				return ok();
			}
			case "/getLocalChatUsers.php": {
				Store.Room room = st.rooms.get(r.get("chatid"));
				if (room == null)
					return err("no such chat");
				JsonArray a = new JsonArray();
				for (String id : room.members)
					if (st.user(id) != null)
						a.add(st.person(st.user(id), me.id));
				return response(a);
			}
		}
		return notFound();
	}

	// ---- accounts ----

	private Resp login(Req r) {
		Store.User u = st.byLogin(r.get("login"));
		if (u == null || !u.password.equals(r.get("pass")))
			return err("bad credentials");
		String token = st.randomHex(13);
		st.sessions.put(token, u.id);
		u.state = 1;
		u.lastonline = Store.now();
		st.bindToken(u.id, r.get("regid"));
		for (String f : st.friendsOf(u.id))
			st.push(f, "state", Store.obj("userid", u.id, "newstate", "1"));
		JsonObject o = st.person(u, u.id);
		o.addProperty("sessionid", token);
		o.addProperty("sip_password", u.sipPassword);
		o.addProperty("credits", u.credits);
		o.addProperty("www_login", u.email);
		Resp res = response(o);
		res.headers.put("Set-Cookie", "PHPSESSID=" + token + "; path=/");
		return res;
	}

	private Resp signup(Req r) {
		String email = r.get("email").trim(), pass = r.get("pass"), social = r.get("token");
		Store.User existing = st.byLogin(email);
		if (!social.isEmpty()) {
			if (existing != null)
				return text("pwd:" + existing.password);
			if (r.get("gender").isEmpty())
				return text("nogender");
		} else if (existing != null)
			return text("Email already registered");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return text("Invalid email");
		if (pass.isEmpty())
			return text("Empty password");
		if (r.get("username").trim().isEmpty())
			return text("Empty name");
		if (!r.get("birthday").matches("\\d{4}-\\d{2}-\\d{2}"))
			return text("Invalid birthday");
		if (!r.get("gender").equals("male") && !r.get("gender").equals("female"))
			return text("Invalid gender");
		st.newUser(st.newUserId(), email, pass, r.get("username").trim(), r.get("gender"), r.get("birthday"));
		return text("");
	}

	private Resp changePassword(Req r, Store.User me) {
		if (r.get("pass").isEmpty())
			return err("empty password");
		if (!me.password.equals(r.get("oldpass")))
			return err("wrong old password");
		me.password = r.get("pass");
		return ok();
	}

	private Resp deleteAccount(Req r, Store.User me) {
		if (!r.p.containsKey("token")) {
			me.deleteToken = st.randomHex(8);
			return response(me.deleteToken);
		}
		if (me.deleteToken == null || !me.deleteToken.equals(r.get("token")))
			return err("bad token");
		me.deleted = true;
		st.sessions.values().removeAll(Collections.singleton(me.id));
		st.friends.removeIf(p -> p.startsWith(me.id + "|") || p.endsWith("|" + me.id));
		st.requests.remove(me.id);
		for (Map<String, String> q : st.requests.values())
			q.remove(me.id);
		for (Store.Room room : st.rooms.values())
			room.members.remove(me.id);
		st.tokens.remove(me.id);
		return ok();
	}

	// ---- users and friends ----

	private JsonArray persons(Collection<Store.User> list, String viewer) {
		JsonArray a = new JsonArray();
		for (Store.User u : list)
			a.add(st.person(u, viewer));
		return a;
	}

	private Resp usersById(Req r, Store.User me) {
		List<Store.User> list = new ArrayList<>();
		for (String id : r.get("id").split(","))
			if (st.user(id.trim()) != null)
				list.add(st.user(id.trim()));
		return json(persons(list, me.id));
	}

	private Resp usersByName(Req r, Store.User me) {
		String q = r.get("name").trim().toLowerCase(Locale.ROOT);
		List<Store.User> list = new ArrayList<>();
		for (Store.User u : st.users.values())
			if (!u.deleted && !q.isEmpty() && !u.id.equals(me.id) && u.name.toLowerCase(Locale.ROOT).contains(q))
				list.add(u);
		return json(persons(list, me.id));
	}

	private Resp friendList(Store.User me) {
		List<Store.User> list = new ArrayList<>();
		for (Store.User u : st.users.values())
			if (!u.deleted && !u.id.equals(me.id) && !"0".equals(st.relation(me.id, u.id)))
				list.add(u);
		return json(persons(list, me.id));
	}

	private Resp addFriend(Req r, Store.User me) {
		String id = r.get("friendid");
		if (st.user(id) == null || id.equals(me.id))
			return err("no such user");
		if (st.areFriends(me.id, id))
			return err("already friends");
		if (st.blocked(me.id, id))
			return err("blocked");
		String reason = r.get("message").replace(' ', '+');
		st.requestsTo(id).put(me.id, reason);
		st.push(id, "frequest", Store.obj("idfrom", me.id, "reason", reason));
		return ok();
	}

	private Resp confirmFriend(Req r, Store.User me) {
		String id = r.get("friendid");
		if (st.requestsTo(me.id).remove(id) == null)
			return err("no such request");
		confirmPushes(me.id, "frequest", "idfrom", id);
		if ("approve".equals(r.get("type"))) {
			st.friends.add(Store.pair(me.id, id));
			st.requestsTo(id).remove(me.id);
			st.push(id, "freplay", Store.obj("idfrom", me.id, "type", "approve"));
		}
		return ok();
	}

	private Resp unfriend(Req r, Store.User me) {
		String id = r.get("friendid");
		boolean wasFriend = st.friends.remove(Store.pair(me.id, id));
		boolean changed = wasFriend | st.blocks.remove(me.id + "|" + id)
				| st.requestsTo(id).remove(me.id) != null | st.requestsTo(me.id).remove(id) != null;
		if (!changed)
			return err("not a friend");
		if (wasFriend)
			st.push(id, "unfriend", new com.google.gson.JsonPrimitive(me.id));
		return ok();
	}

	private Resp blacklist(Req r, Store.User me) {
		String id = r.get("blockid");
		if (st.user(id) == null)
			return err("no such user");
		st.blocks.add(me.id + "|" + id);
		if (st.friends.remove(Store.pair(me.id, id)))
			st.push(id, "unfriend", new com.google.gson.JsonPrimitive(me.id));
		st.requestsTo(me.id).remove(id);
		st.requestsTo(id).remove(me.id);
		return ok();
	}

	// ---- profiles and pictures ----

	private Resp profile(Req r, Store.User me, Store.User u) {
		if (u == null)
			return err("no such user");
		if (!u.id.equals(me.id)) { // a profile view makes me a visitor
			String ts = Store.now();
			st.visitors.computeIfAbsent(u.id, k -> new LinkedHashMap<>()).put(me.id, ts);
			st.push(u.id, "visitor", Store.obj("userid", me.id, "ts", ts));
		}
		boolean options = "1".equals(r.get("options"));
		JsonArray a = new JsonArray();
		for (JsonObject f : st.fields) {
			JsonObject o = f.deepCopy();
			if (!options)
				o.remove("field_options");
			o.addProperty("dbvalue", st.profileValue(u, Store.s(f, "field_name")));
			a.add(o);
		}
		return json(a);
	}

	private Resp profileForm() {
		JsonArray a = new JsonArray();
		for (JsonObject f : st.fields) {
			JsonObject o = new JsonObject();
			o.add("field_name", f.get("field_name"));
			o.add("field_caption", f.get("field_caption"));
			if (f.has("field_options"))
				o.add("field_options", f.get("field_options"));
			a.add(o);
		}
		return json(a);
	}

	private Resp saveProfile(Req r, Store.User me) {
		int n = 0;
		for (Map.Entry<String, String> e : r.p.entrySet()) {
			if (st.field(e.getKey()) == null)
				continue;
			n++;
			// the app sends a cleared field as " " or "NULL", a checkbox as "1,2" and reads it back as "[1,2]"
			String v = e.getValue().trim().equals("NULL") ? "" : e.getValue().trim();
			if (Store.s(st.field(e.getKey()), "field_type").equals("checkbox") && !v.startsWith("["))
				v = "[" + v + "]";
			e.setValue(v);
			if (e.getKey().equals("name"))
				me.name = e.getValue();
			else if (e.getKey().equals("birthday"))
				me.birthday = e.getValue();
			else
				me.profile.put(e.getKey(), e.getValue());
		}
		return n == 0 ? err("nothing to save") : ok();
	}

	private Resp avatarNew(Req r, Store.User me) {
		if (r.file() == null)
			return err("no file");
		String name = me.id + "_" + st.nextId() + ".jpg";
		st.files.put("/avatars/" + name, r.file());
		me.avatar = name;
		for (String f : st.friendsOf(me.id))
			st.push(f, "avchange", Store.obj("userid", me.id, "avatar", name));
		return json(Store.obj("success", "true", "file", "/avatars/" + name));
	}

	private Resp galleryUpload(Req r, Store.User me) {
		if (r.file() == null)
			return err("no file");
		Store.Photo p = new Store.Photo();
		p.userid = me.id;
		p.file = "g" + me.id + "_" + st.nextId() + ".jpg";
		p.description = r.get("description");
		st.photos.add(p);
		st.files.put("/gallery/" + p.file, r.file());
		return json(Store.obj("success", "true", "file", p.file));
	}

	private Resp photos(Req r, Store.User me) {
		if (r.p.containsKey("photos")) { // delete my photos by file name
			int n = 0;
			for (JsonElement e : new JsonParser().parse(r.get("photos")).getAsJsonArray()) {
				String file = e.getAsString();
				Iterator<Store.Photo> it = st.photos.iterator();
				while (it.hasNext()) {
					Store.Photo p = it.next();
					if (p.userid.equals(me.id) && p.file.equals(file)) {
						it.remove();
						st.files.remove("/gallery/" + file);
						n++;
					}
				}
			}
			return n == 0 ? err("no such photo") : ok();
		}
		String uid = r.p.containsKey("userid") ? r.get("userid") : me.id;
		JsonArray a = new JsonArray();
		for (Store.Photo p : st.photos)
			if (p.userid.equals(uid)) {
				JsonObject o = Store.obj("userid", p.userid, "url", "/gallery/" + p.file, "description", p.description,
						"votesum", "0", "dir", "/gallery/", "file", p.file, "votecount", "0", "gallery", "1");
				a.add(o);
			}
		return json(a);
	}

	/** Serves a stored picture; a size prefix (600px_, big_, circle_big_ ...) falls back to the original. */
	private Resp picture(String path) {
		int slash = path.lastIndexOf('/');
		String dir = path.substring(0, slash + 1), name = path.substring(slash + 1);
		byte[] data = st.files.get(path);
		while (data == null && name.indexOf('_') > 0) {
			name = name.substring(name.indexOf('_') + 1);
			data = st.files.get(dir + name);
		}
		if (data == null)
			return notFound();
		Resp res = new Resp("");
		res.body = data;
		res.type = "image/jpeg";
		return res;
	}

	// ---- faceplay, likes, visitors ----

	private Resp facePlay(Req r, Store.User me) {
		if (me.avatar.isEmpty())
			return text("no avatar");
		String type = r.get("type");
		String gender = type.isEmpty() ? ("female".equals(me.gender) ? "male" : "female") : type;
		Map<String, Integer> mine = st.votesOf(me.id);
		List<Store.User> list = new ArrayList<>();
		for (Store.User u : st.users.values())
			if (!u.deleted && !u.id.equals(me.id) && !u.avatar.isEmpty() && !mine.containsKey(u.id)
					&& !st.blocked(me.id, u.id) && ("all".equals(gender) || gender.equals(u.gender)))
				list.add(u);
		sortByDistance(list, me);
		return response(persons(list.subList(0, Math.min(20, list.size())), me.id));
	}

	private void sortByDistance(List<Store.User> list, Store.User me) {
		list.sort(Comparator.comparingDouble(u -> Store.hasPos(u.lat, u.lon) && Store.hasPos(me.lat, me.lon)
				? Store.km(me.lat, me.lon, u.lat, u.lon) : Double.MAX_VALUE));
	}

	private Resp vote(Req r, Store.User me) {
		String id = r.get("userid");
		int v = Store.parseInt(r.get("vote"), 0);
		if (st.user(id) == null || id.equals(me.id))
			return err("no such user");
		if (v < 1 || v > 3)
			return err("bad vote");
		st.votesOf(me.id).put(id, v);
		if (v != 1)
			return ok();
		if (Integer.valueOf(1).equals(st.votesOf(id).get(me.id))) {
			st.push(id, "likematch", Store.obj("userid", me.id));
			return response("MATCH");
		}
		st.push(id, "newlike", new JsonObject());
		return ok();
	}

	private Resp likes(Store.User me) {
		List<Store.User> list = new ArrayList<>();
		for (Map.Entry<String, Map<String, Integer>> e : st.votes.entrySet())
			if (Integer.valueOf(1).equals(e.getValue().get(me.id)) && st.user(e.getKey()) != null)
				list.add(st.user(e.getKey()));
		JsonObject o = new JsonObject();
		o.add("likedus", persons(list, me.id));
		return response(o);
	}

	private Resp updateVisitors(Req r, Store.User me) {
		Map<String, String> mine = st.visitors.getOrDefault(me.id, new LinkedHashMap<>());
		for (JsonElement e : new JsonParser().parse(r.get("visitors")).getAsJsonArray()) {
			mine.remove(e.getAsString());
			confirmPushes(me.id, "visitor", "userid", e.getAsString());
		}
		return ok();
	}

	/** Marks the user's pushes of a type whose data[key] equals value as delivered. */
	private void confirmPushes(String user, String type, String key, String value) {
		for (Store.PushRec p : st.pushes.values())
			if (p.user.equals(user) && p.type.equals(type) && p.data.isJsonObject()
					&& value.equals(Store.s(p.data.getAsJsonObject(), key)))
				p.confirmed = true;
	}

	// ---- search ----

	private Resp search(Req r, Store.User me) {
		int limit = Math.max(1, Store.parseInt(r.get("limit"), 24)), page = Math.max(1, Store.parseInt(r.get("page"), 1));
		List<Store.User> list = new ArrayList<>();
		for (Store.User u : st.users.values())
			if (!u.deleted && !u.id.equals(me.id) && !st.blocked(me.id, u.id) && !"1".equals(u.privacy.get("search"))
					&& matches(r, u))
				list.add(u);
		sortByDistance(list, me);
		// the app asks page 1 with limit 48 (two pages of 24), then pages 3, 4, ... with limit 24
		int from = (page - 1) * limit;
		List<Store.User> slice = from >= list.size() ? Collections.<Store.User>emptyList()
				: list.subList(from, Math.min(list.size(), from + limit));
		return json(persons(slice, me.id));
	}

	private boolean matches(Req r, Store.User u) {
		String g = r.get("gender");
		if ((g.equals("male") || g.equals("female")) && !g.equals(u.gender))
			return false;
		int age = Store.age(u.birthday);
		if (age < Store.parseInt(r.get("ageMin"), 0) || age > Store.parseInt(r.get("ageMax"), 200))
			return false;
		if (!r.get("country").isEmpty() && (!Store.hasPos(u.lat, u.lon)
				|| !st.nearest(u.lat, u.lon).country.equalsIgnoreCase(r.get("country"))))
			return false;
		if (!r.get("lang").isEmpty() && !indexes(u.profile.get("languages")).contains(Store.parseInt(r.get("lang"), -1)))
			return false;
		if (!r.get("intention").isEmpty() && u.intention != Store.parseInt(r.get("intention"), -1))
			return false;
		if ("true".equals(r.get("online")) && u.state != 1)
			return false;
		for (JsonObject f : st.fields) { // "super" rows: a field's value, or fieldMin/fieldMax for sliders
			String name = Store.s(f, "field_name"), type = Store.s(f, "field_type"), val = st.profileValue(u, name);
			if (type.equals("slider")) {
				if (r.p.containsKey(name + "Min") || r.p.containsKey(name + "Max")) {
					double v;
					try {
						v = Double.parseDouble(val);
					} catch (NumberFormatException e) {
						return false;
					}
					if (v < Store.parseInt(r.get(name + "Min"), Integer.MIN_VALUE)
							|| v > Store.parseInt(r.get(name + "Max"), Integer.MAX_VALUE))
						return false;
				}
			} else if (r.p.containsKey(name) && !name.equals("gender")) {
				if (type.equals("checkbox")) {
					if (!indexes(val).containsAll(indexes(r.get(name))))
						return false;
				} else if (!r.get(name).equals(val))
					return false;
			}
		}
		return true;
	}

	static List<Integer> indexes(String jsonArray) {
		List<Integer> r = new ArrayList<>();
		try {
			for (JsonElement e : new JsonParser().parse(jsonArray).getAsJsonArray())
				r.add(e.getAsInt());
		} catch (Exception ignored) {
		}
		return r;
	}

	private Resp countries() {
		TreeSet<String> set = new TreeSet<>();
		for (Store.Place p : st.places)
			set.add(p.country);
		JsonArray a = new JsonArray();
		for (String c : set)
			a.add(c);
		return json(a);
	}

	// ---- barks and offers ----

	private Resp events(Store.User me) {
		List<Store.Bark> list = new ArrayList<>();
		for (Store.Bark b : st.barks.values())
			if (st.canSee(b, me.id) && !st.blocked(me.id, b.ownerid))
				list.add(b);
		list.sort((a, b) -> b.start.compareTo(a.start));
		JsonArray a = new JsonArray();
		for (Store.Bark b : list)
			a.add(st.barkJson(b, me.id));
		return response(a);
	}

	private Resp event(Req r, Store.User me, boolean details) {
		Store.Bark b = st.barks.get(r.get("eventid"));
		if (b == null || !st.canSee(b, me.id))
			return err("no such event");
		JsonObject o = st.barkJson(b, me.id);
		if (details) {
			JsonArray fb = new JsonArray();
			for (String[] c : b.comments)
				fb.add(Store.obj("userid", c[0], "ts", c[1], "comment", c[2]));
			o.add("feedbacks", fb);
		}
		return response(o);
	}

	private Resp createBark(Req r, Store.User me) {
		if (r.get("desc").isEmpty() && r.get("barkPict").isEmpty())
			return err("empty bark");
		Store.Bark b = new Store.Bark();
		b.id = st.nextId();
		b.ownerid = me.id;
		b.type = r.get("type");
		b.pdesc64 = r.get("desc").replace(' ', '+');
		b.lat = Double.parseDouble(r.get("lat").isEmpty() ? "0" : r.get("lat"));
		b.lon = Double.parseDouble(r.get("lon").isEmpty() ? "0" : r.get("lon"));
		b.country = r.p.containsKey("country") ? Store.unb64(r.get("country")) : st.nearest(b.lat, b.lon).country;
		b.pict = r.get("barkPict");
		b.start = Store.now();
		b.end = Store.addDay(b.start);
		st.barks.put(b.id, b);
		for (String f : st.friendsOf(me.id)) // friends see it in their offline notifications
			st.push(f, "newbark", Store.obj("friendid", me.id, "eventid", b.id));
		return response(b.id);
	}

	private Resp likeBark(Req r, Store.User me) {
		Store.Bark b = st.barks.get(r.get("barkid"));
		if (b == null || !st.canSee(b, me.id))
			return err("no such bark");
		b.likes.add(me.id);
		return ok();
	}

	private Resp postBark(Req r, Store.User me) {
		Store.Bark b = st.barks.get(r.get("barkid"));
		if (b == null || !st.canSee(b, me.id))
			return err("no such bark");
		if (Store.unb64(r.get("comment")).trim().isEmpty())
			return err("empty comment");
		String ts = Store.now();
		b.comments.add(new String[]{me.id, ts, r.get("comment").replace(' ', '+')});
		return response(ts);
	}

	private Resp uploadEventPict(Req r, Store.User me) {
		if (r.p.containsKey("crop")) {
			JsonObject c = new JsonParser().parse(r.get("crop")).getAsJsonObject();
			byte[] src = st.files.get("/eventpicts/" + Store.s(c, "file"));
			if (src == null)
				return err("no such picture");
			byte[] out = Store.crop(src, Store.parseInt(Store.s(c, "x"), 0), Store.parseInt(Store.s(c, "y"), 0),
					Store.parseInt(Store.s(c, "w"), Integer.MAX_VALUE), Store.parseInt(Store.s(c, "h"), Integer.MAX_VALUE));
			String name = "e" + st.nextId() + ".jpg";
			st.files.remove("/eventpicts/" + Store.s(c, "file"));
			st.files.put("/eventpicts/" + name, out);
			st.files.put("/eventpicts/ava/" + name, out);
			return json(Store.obj("file", name));
		}
		if (r.file() == null)
			return err("no file");
		String name = "u" + st.nextId() + ".jpg";
		st.files.put("/eventpicts/" + name, r.file());
		return json(Store.obj("success", "true", "file", name));
	}

	private Resp newOffer(Req r, Store.User me) {
		Store.Offer o;
		if (!r.get("offerid").isEmpty()) {
			o = st.offers.get(r.get("offerid"));
			if (o == null || !o.ownerid.equals(me.id))
				return err("no such offer");
		} else {
			o = new Store.Offer();
			o.id = st.nextId();
			o.ownerid = me.id;
			o.pict = "";
		}
		if (r.get("desc").isEmpty())
			return err("empty description");
		o.desc64 = r.get("desc").replace(' ', '+');
		o.price = r.get("price");
		o.phone = r.get("phone");
		o.type = r.get("type");
		o.address64 = r.get("address").replace(' ', '+');
		if (!r.get("pict").isEmpty()) // an edit without a new picture keeps the old one
			o.pict = r.get("pict");
		o.lat = Double.parseDouble(r.get("lat").isEmpty() ? "0" : r.get("lat"));
		o.lon = Double.parseDouble(r.get("lon").isEmpty() ? "0" : r.get("lon"));
		st.offers.put(o.id, o);
		return response(o.id);
	}

	/** The user's own offers, with desc and address as plain text (the form they are edited in). */
	private Resp myOffers(Store.User me) {
		JsonArray a = new JsonArray();
		for (Store.Offer o : st.offers.values())
			if (o.ownerid.equals(me.id))
				a.add(Store.obj("offerid", o.id, "userId", o.ownerid, "desc", Store.unb64(o.desc64), "price", o.price,
						"phone", o.phone, "address", Store.unb64(o.address64), "pict", o.pict,
						"lat", String.valueOf(o.lat), "lon", String.valueOf(o.lon)));
		return response(a);
	}

	// ---- credits, location, misc ----

	private Resp premium(Req r, Store.User me) {
		int interval = Store.parseInt(r.get("interval"), 0);
		if (interval < 1 || interval > 3)
			return err("bad interval");
		int cost = interval; // the app's button tag is both the interval and its credit cost
		if (me.credits < cost)
			return err("not enough credits");
		me.credits -= cost;
		long nowS = System.currentTimeMillis() / 1000;
		long minutes = interval == 1 ? 10 : interval == 2 ? 30 : 60;
		if (me.spStart + me.spDuration > nowS) // still super: extend
			me.spDuration += minutes * 60;
		else {
			me.spStart = nowS;
			me.spDuration = minutes * 60;
		}
		JsonObject o = new JsonObject();
		o.addProperty("credits", me.credits);
		o.addProperty("sp_start", String.valueOf(me.spStart));
		o.addProperty("sp_duration", String.valueOf(me.spDuration));
		return response(o);
	}

	private Resp dailyBonus(Store.User me) {
		String today = Store.now().substring(0, 10);
		if (today.equals(me.lastBonusDay))
			return err("bonus already taken today");
		me.lastBonusDay = today;
		me.credits += 5;
		return ok();
	}

	private Resp purchased(Req r, Store.User me) {
		int amount = Store.parseInt(r.get("sku").replace("credit_", ""), 0);
		if (amount <= 0)
			return err("unknown product");
		if (r.get("order").isEmpty() || !st.orders.add(r.get("order")))
			return err("order already counted");
		me.credits += amount;
		JsonObject o = new JsonObject();
		o.addProperty("credits", me.credits);
		return response(o);
	}

	private Resp updateLatLon(Req r, Store.User me) {
		if (!r.get("error").isEmpty())
			return ok(); // the app reports a failed cell lookup; nothing to store
		String lon = r.p.containsKey("lon") ? r.get("lon") : r.get("lng");
		try {
			me.lat = Double.parseDouble(r.get("lat"));
			me.lon = Double.parseDouble(lon);
		} catch (NumberFormatException e) {
			return err("bad position");
		}
		for (String f : st.friendsOf(me.id))
			st.push(f, "locup", Store.obj("userid", me.id, "lat", r.get("lat"), "lon", lon));
		return ok();
	}

	private Resp autoLocalChat(Store.User me) {
		if (!Store.hasPos(me.lat, me.lon))
			return err("no position");
		Store.Place p = st.nearest(me.lat, me.lon);
		Store.Room room = null;
		for (Store.Room x : st.rooms.values())
			if (x.type == 2 && x.city.equals(p.city))
				room = x;
		if (room == null) {
			room = new Store.Room();
			room.id = st.nextId();
			room.name = p.city;
			room.city = p.city;
			room.ownerid = me.id;
			room.type = 2;
			room.lat = p.lat;
			room.lon = p.lon;
			st.rooms.put(room.id, room);
		}
		room.members.add(me.id);
		return response(st.roomJson(room, me.id));
	}

	private Resp geocode(double lat, double lon) {
		JsonObject o = new JsonObject();
		JsonArray results = new JsonArray();
		Store.Place p = st.nearest(lat, lon);
		if (p != null) {
			JsonArray comps = new JsonArray();
			comps.add(component(p.street, p.street, "route"));
			comps.add(component(p.city, p.city, "locality"));
			comps.add(component(p.country, p.code, "country"));
			JsonObject res = new JsonObject();
			res.add("address_components", comps);
			res.addProperty("formatted_address", p.street + ", " + p.city + ", " + p.country);
			JsonObject loc = new JsonObject();
			loc.addProperty("lat", p.lat);
			loc.addProperty("lng", p.lon);
			JsonObject geo = new JsonObject();
			geo.add("location", loc);
			res.add("geometry", geo);
			results.add(res);
		}
		o.add("results", results);
		o.addProperty("status", p == null ? "ZERO_RESULTS" : "OK");
		return json(o);
	}

	private static JsonObject component(String longName, String shortName, String type) {
		JsonObject c = Store.obj("long_name", longName, "short_name", shortName);
		JsonArray t = new JsonArray();
		t.add(type);
		if (!type.equals("route"))
			t.add("political");
		c.add("types", t);
		return c;
	}

	private Resp cell(Req r) {
		for (JsonObject c : st.cells)
			if (Store.s(c, "cid").equals(r.get("cid")) && Store.s(c, "lac").equals(r.get("lac"))
					&& (r.get("mcc").isEmpty() || Store.s(c, "mcc").equals(r.get("mcc")))
					&& (r.get("mnc").isEmpty() || Store.s(c, "mnc").equals(r.get("mnc")))) {
				JsonObject o = new JsonObject();
				o.add("lat", c.get("lat"));
				o.add("lon", c.get("lon"));
				o.add("accuracy", c.get("accuracy"));
				return json(o);
			}
		return err("cell not found");
	}

	private Resp ipLocation(Req r) {
		String ip = r.headers.getFirst("X-Forwarded-For") != null ? r.headers.getFirst("X-Forwarded-For") : "127.0.0.1";
		String city = st.ips.get(ip);
		for (Store.Place p : st.places)
			if (p.city.equals(city)) {
				JsonObject o = new JsonObject();
				o.addProperty("lat", p.lat);
				o.addProperty("lon", p.lon);
				return json(o);
			}
		return err("unknown address");
	}

	// ---- chat ----

	private Resp fcmSend(Req r) {
		JsonObject data = new JsonParser().parse(r.get("data")).getAsJsonObject();
		String from = st.userOfToken(r.get("token"));
		if (from == null) {
			from = Store.s(data, "sender");
			if (st.user(from) == null)
				return err("unknown device");
			st.bindToken(from, r.get("token"));
		}
		if (!"p2p-chat".equals(Store.s(data, "type")))
			return ok();
		String to = Store.s(data, "recepient");
		if (st.user(to) == null)
			return err("no such user");
		Store.Msg m = new Store.Msg();
		m.id = Long.parseLong(st.nextId());
		m.from = from;
		m.to = to;
		m.localId = Store.s(data, "local_msg_id");
		m.body64 = data.has("message_encoded") ? Store.s(data, "message_encoded") : Store.b64(Store.s(data, "message"));
		m.ts = Store.now();
		st.push(from, "msg_sended", Store.obj("local_msg_id", m.localId, "msgid", String.valueOf(m.id)));
		String chat = st.user(to).privacy.get("chatwithme"); // 1 everybody, 2 only friends, 0 nobody
		if (st.blocks.contains(to + "|" + from) || "0".equals(chat) || "2".equals(chat) && !st.areFriends(to, from))
			return ok(); // the recipient does not take messages from this sender
		st.msgs.add(m);
		st.push(to, "msg", Store.obj("msgfrom", from));
		return ok();
	}

	/** The user's messages not fetched yet; they become delivered and each sender gets msgconf. */
	private JsonArray fetchNew(Store.User me) {
		JsonArray a = new JsonArray();
		for (Store.Msg m : st.msgs)
			if (m.to.equals(me.id) && m.status == 0) {
				m.status = 1;
				a.add(st.msgJson(m));
				JsonObject conf = Store.obj("local_msg_id", m.localId, "msgid", String.valueOf(m.id));
				conf.addProperty("time", System.currentTimeMillis() / 1000);
				st.push(m.from, "msgconf", conf);
			}
		return a;
	}

	private Resp history(Req r, Store.User me) {
		String other = r.get("userid");
		long before = Long.MAX_VALUE;
		if (!r.get("msgid").isEmpty()) {
			try {
				before = Long.parseLong(r.get("msgid"));
			} catch (NumberFormatException e) {
				for (Store.Msg m : st.msgs)
					if (r.get("msgid").equals(m.localId))
						before = m.id;
			}
		}
		List<Store.Msg> list = new ArrayList<>();
		for (Store.Msg m : st.msgs)
			if (m.id < before && (m.from.equals(me.id) && m.to.equals(other) || m.from.equals(other) && m.to.equals(me.id)))
				list.add(m);
		JsonArray a = new JsonArray();
		for (Store.Msg m : list.subList(Math.max(0, list.size() - 20), list.size()))
			a.add(st.msgJson(m));
		return response(a);
	}

	private Resp confirmMsgs(Req r, Store.User me) {
		Set<String> ids = new HashSet<>();
		for (JsonElement e : new JsonParser().parse(r.get("msgid")).getAsJsonArray())
			ids.add(e.getAsString());
		for (Store.Msg m : st.msgs)
			if (m.to.equals(me.id) && ids.contains(String.valueOf(m.id)) && m.status < 2)
				m.status = 2;
		return ok();
	}

	private Resp readed(Req r, Store.User me) {
		for (Store.Msg m : st.msgs)
			if (m.to.equals(me.id) && String.valueOf(m.id).equals(r.get("msgid"))) {
				if (m.status < 3) {
					m.status = 3;
					st.push(m.from, "readed", Store.obj("msgid", String.valueOf(m.id)));
				}
				return ok();
			}
		return err("no such message");
	}

	private Resp checks(Store.User me) {
		JsonObject o = new JsonObject();
		o.add("msgs", fetchNew(me));
		JsonArray notifys = new JsonArray();
		for (Map.Entry<Long, Store.PushRec> e : new TreeMap<>(st.pushes).entrySet()) {
			Store.PushRec p = e.getValue();
			if (p.user.equals(me.id) && !p.confirmed && Arrays.asList("frequest", "likematch", "newfile", "newbark",
					"lcinvite").contains(p.type)) {
				JsonObject n = new JsonObject();
				n.addProperty("type", p.type);
				n.add("data", p.data);
				notifys.add(n);
				p.confirmed = true;
			}
		}
		o.add("notifys", notifys);
		JsonArray vis = new JsonArray();
		for (Map.Entry<String, String> v : st.visitors.getOrDefault(me.id, new LinkedHashMap<>()).entrySet()) {
			JsonObject n = new JsonObject();
			n.addProperty("type", "visitor");
			n.add("data", Store.obj("userid", v.getKey(), "ts", v.getValue()));
			vis.add(n);
		}
		o.add("visitors", vis);
		return json(o);
	}

	// ---- chunked file transfer ----

	private Resp chunked(Req r, Store.User me) throws Exception {
		if (r.p.containsKey("filename")) { // handshake: the file goes to userid
			if (st.user(r.get("userid")) == null)
				return err("no such user");
			Store.Upload u = new Store.Upload();
			u.from = me.id;
			u.to = r.get("userid");
			u.filename = r.get("filename");
			String tag = st.randomHex(16);
			st.uploads.put(tag, u);
			return response(tag);
		}
		Store.Upload u = st.uploads.get(r.get("hashtag"));
		if (u == null || !u.from.equals(me.id))
			return err("unknown hashtag");
		if ("1".equals(r.get("EoC"))) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			int i = 0;
			for (Map.Entry<Integer, byte[]> c : u.chunks.entrySet()) {
				if (c.getKey() != i++)
					return err("missing chunk " + (i - 1));
				all.write(c.getValue());
			}
			st.uploads.remove(r.get("hashtag"));
			Store.ChatFile f = new Store.ChatFile();
			f.id = st.nextId();
			f.from = u.from;
			f.to = u.to;
			f.name = u.filename;
			f.data = all.toByteArray();
			st.chatFiles.put(f.id, f);
			st.push(f.to, "newfile", Store.obj("from", f.from, "fileid", f.id, "size", String.valueOf(f.data.length)));
			return json(Store.obj("success", "true"));
		}
		byte[] data = r.file();
		if (data == null)
			return err("no chunk");
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			md5.append(String.format("%02x", b));
		if (!md5.toString().equalsIgnoreCase(r.get("md5").trim()))
			return err("md5 mismatch");
		u.chunks.put(Store.parseInt(r.get("chunk"), 0), data);
		return ok();
	}

	private Resp newfileConfirmation(Req r, Store.User me) {
		Store.ChatFile f = st.chatFiles.get(r.get("fileid"));
		if (f == null || !f.to.equals(me.id) || !f.from.equals(r.get("userid")))
			return err("no such file");
		JsonObject o = Store.obj("filename", Store.b64(f.name), "url", "http://" + r.host + "/chatfiles/" + f.id);
		return response(o);
	}

	/** The file body from a Range "bytes=N-" or ?offset=N on. */
	private Resp chatFile(Req r, String id) {
		Store.ChatFile f = st.chatFiles.get(id);
		if (f == null)
			return notFound();
		int offset = Store.parseInt(r.get("offset"), 0);
		String range = r.headers.getFirst("Range");
		if (range != null && range.startsWith("bytes="))
			offset = Store.parseInt(range.substring(6).split("-")[0], 0);
		offset = Math.max(0, Math.min(offset, f.data.length));
		Resp res = new Resp("");
		res.body = Arrays.copyOfRange(f.data, offset, f.data.length);
		res.type = "application/octet-stream";
		res.headers.put("Accept-Ranges", "bytes");
		if (offset > 0) {
			res.code = 206;
			res.headers.put("Content-Range", "bytes " + offset + "-" + (f.data.length - 1) + "/" + f.data.length);
		}
		return res;
	}

	// ---- chat rooms ----

	private Resp rooms(Store.User me, boolean hot, boolean mine, int count) {
		List<Store.Room> list = new ArrayList<>();
		for (Store.Room room : st.rooms.values())
			if ((!mine || room.members.contains(me.id)) && (!hot || room.hot))
				list.add(room);
		if (hot)
			list.sort((a, b) -> b.msgs.size() - a.msgs.size());
		else
			list.sort(Comparator.comparingDouble(x -> x.global || !Store.hasPos(me.lat, me.lon) ? 0
					: Store.km(me.lat, me.lon, x.lat, x.lon)));
		if (count > 0 && list.size() > count)
			list = list.subList(0, count);
		JsonArray a = new JsonArray();
		for (Store.Room room : list)
			a.add(st.roomJson(room, me.id));
		return response(a);
	}

	private Resp roomMessages(Req r, Store.User me) throws Exception {
		Store.Room room = st.rooms.get(r.get("chatid"));
		if (room == null)
			return err("no such chat");
		JsonArray a = new JsonArray();
		for (String[] m : room.msgs)
			if (!st.blocks.contains(me.id + "|" + m[1]))
				a.add(Store.obj("userid", m[1], "ts", m[2], "id", m[0], "msg", m[3]));
		JsonObject o = new JsonObject();
		o.add("response", a);
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(a.toString().getBytes(StandardCharsets.UTF_8)))
			hash.append(String.format("%02x", b));
		o.addProperty("hash", hash.substring(0, 6));
		return json(o);
	}

	private Resp roomSend(Req r, Store.User me) {
		Store.Room room = st.rooms.get(r.get("chatid"));
		if (room == null)
			return err("no such chat");
		String msg = r.get("message").replace(' ', '+');
		if (Store.unb64(msg).trim().isEmpty())
			return err("empty message");
		String id = st.nextId(), ts = Store.now();
		room.msgs.add(new String[]{id, me.id, ts, msg});
		room.members.add(me.id);
		for (String member : room.members)
			if (!member.equals(me.id) && !st.blocks.contains(member + "|" + me.id))
				st.push(member, "localchat", Store.obj("userid", me.id, "ts", ts, "msg", msg, "chatid", room.id));
		if ("1".equals(r.get("needid")))
			return response(Store.obj("needid", "ok", "id", id));
		return ok();
	}
}
