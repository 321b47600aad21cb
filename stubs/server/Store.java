package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;

/**
 * In-memory state of the app server stand-in (see AppServer): users, sessions, social graph, media,
 * messages, chat rooms, barks, offers and the per-device push queues. Seeded from data.json.
 * Callers hold the Store's monitor while they use it.
 */
class Store {
	static class User {
		String id, email, password, name, gender, birthday, avatar = "", sipPassword, lastonline = "", deleteToken,
				lastBonusDay, battery;
		double lat, lon;
		int intention, mood, credits, state;
		long spStart, spDuration;
		boolean deleted;
		Map<String, String> profile = new LinkedHashMap<>();
		Map<String, String> privacy = new HashMap<>();
		Map<String, Map<String, String>> perFriend = new HashMap<>();
	}

	static class Msg {
		long id;
		String from, to, localId, body64, ts;
		int status; // 0 stored, 1 fetched by the recipient, 2 confirmed, 3 read
	}

	static class Room {
		String id, name, ownerid, city = "";
		int type;
		double lat, lon;
		boolean hot, global;
		Set<String> members = new LinkedHashSet<>();
		List<String[]> msgs = new ArrayList<>(); // id, userid, ts, msg64
	}

	static class Bark {
		String id, ownerid, type, pdesc64, address64 = "", pict = "", country = "", start, end;
		double lat, lon;
		Set<String> likes = new LinkedHashSet<>();
		List<String[]> comments = new ArrayList<>(); // userid, ts, comment64
		List<String> reports = new ArrayList<>();
	}

	static class Offer {
		String id, ownerid, desc64, price, phone, address64, pict, type;
		double lat, lon;
	}

	static class Photo {
		String userid, file, description;
	}

	static class Upload {
		String from, to, filename;
		TreeMap<Integer, byte[]> chunks = new TreeMap<>();
	}

	static class ChatFile {
		String id, from, to, name;
		byte[] data;
		boolean downloaded, cancelled;
	}

	static class PushRec {
		String user, type;
		JsonElement data;
		boolean confirmed;
	}

	static class Place {
		String city, country, code, street;
		double lat, lon;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	final Set<String> friends = new HashSet<>();
	final Map<String, LinkedHashMap<String, String>> requests = new HashMap<>(); // to -> from -> reason64
	final Set<String> blocks = new HashSet<>(); // blocker|blocked
	final Map<String, Map<String, Integer>> votes = new HashMap<>(); // voter -> target -> vote
	final Map<String, LinkedHashMap<String, String>> visitors = new HashMap<>(); // user -> visitor -> ts
	final List<Msg> msgs = new ArrayList<>();
	final Map<String, Room> rooms = new LinkedHashMap<>();
	final Map<String, Bark> barks = new LinkedHashMap<>();
	final Map<String, Offer> offers = new LinkedHashMap<>();
	final List<Photo> photos = new ArrayList<>();
	final Map<String, byte[]> files = new HashMap<>(); // "/avatars/x.jpg" -> bytes
	final Map<String, Upload> uploads = new HashMap<>();
	final Map<String, ChatFile> chatFiles = new HashMap<>();
	final Map<Long, PushRec> pushes = new HashMap<>();
	final Map<String, List<JsonObject>> queues = new HashMap<>(); // FCM token -> pending data maps
	final Map<String, List<JsonObject>> unsent = new HashMap<>(); // user without a token -> data maps
	final Map<String, String> tokens = new HashMap<>(); // user -> FCM token
	final Set<String> orders = new HashSet<>();
	final List<String> feedback = new ArrayList<>(), failedEmails = new ArrayList<>();
	final List<JsonObject> fields = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	final List<JsonObject> cells = new ArrayList<>();
	final Map<String, String> ips = new HashMap<>();
	private long seq = 1000;
	private final Random rnd = new Random();

	Store(String json) {
		JsonObject d = new JsonParser().parse(json).getAsJsonObject();
		for (JsonElement e : d.getAsJsonArray("places")) {
			JsonObject o = e.getAsJsonObject();
			Place p = new Place();
			p.city = o.get("city").getAsString();
			p.country = o.get("country").getAsString();
			p.code = o.get("code").getAsString();
			p.street = o.get("street").getAsString();
			p.lat = o.get("lat").getAsDouble();
			p.lon = o.get("lon").getAsDouble();
			places.add(p);
		}
		for (JsonElement e : d.getAsJsonArray("cells"))
			cells.add(e.getAsJsonObject());
		for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("ips").entrySet())
			ips.put(e.getKey(), e.getValue().getAsString());
		for (JsonElement e : d.getAsJsonArray("fields"))
			fields.add(e.getAsJsonObject());
		for (JsonElement e : d.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = newUser(s(o, "id"), s(o, "email"), s(o, "password"), s(o, "name"), s(o, "gender"), s(o, "birthday"));
			u.lat = o.get("lat").getAsDouble();
			u.lon = o.get("lon").getAsDouble();
			u.intention = o.get("intention").getAsInt();
			u.mood = o.get("mood").getAsInt();
			u.credits = o.get("credits").getAsInt();
			u.avatar = s(o, "avatar");
			for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("profile").entrySet())
				u.profile.put(p.getKey(), p.getValue().getAsString());
			if (!u.avatar.isEmpty())
				files.put("/avatars/" + u.avatar, image(s(o, "color")));
		}
		for (JsonElement e : d.getAsJsonArray("friends"))
			friends.add(pair(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()));
		for (JsonElement e : d.getAsJsonArray("requests")) {
			JsonObject o = e.getAsJsonObject();
			requestsTo(s(o, "to")).put(s(o, "from"), b64(s(o, "reason")));
		}
		for (JsonElement e : d.getAsJsonArray("votes")) {
			JsonObject o = e.getAsJsonObject();
			votesOf(s(o, "voter")).put(s(o, "target"), o.get("vote").getAsInt());
		}
		for (JsonElement e : d.getAsJsonArray("photos")) {
			JsonObject o = e.getAsJsonObject();
			Photo p = new Photo();
			p.userid = s(o, "userid");
			p.file = s(o, "file");
			p.description = s(o, "description");
			photos.add(p);
			files.put("/gallery/" + p.file, image(s(o, "color")));
		}
		for (JsonElement e : d.getAsJsonArray("rooms")) {
			JsonObject o = e.getAsJsonObject();
			Room r = new Room();
			r.id = s(o, "chatid");
			r.name = s(o, "name");
			r.ownerid = s(o, "ownerid");
			r.type = o.get("type").getAsInt();
			r.lat = o.get("lat").getAsDouble();
			r.lon = o.get("lon").getAsDouble();
			r.hot = o.get("hot").getAsBoolean();
			r.global = o.get("global").getAsBoolean();
			r.city = nearest(r.lat, r.lon).city;
			for (JsonElement m : o.getAsJsonArray("members"))
				r.members.add(m.getAsString());
			for (JsonElement m : o.getAsJsonArray("messages")) {
				JsonObject mo = m.getAsJsonObject();
				r.msgs.add(new String[]{nextId(), s(mo, "userid"), s(mo, "ts"), b64(s(mo, "msg"))});
			}
			rooms.put(r.id, r);
		}
		for (JsonElement e : d.getAsJsonArray("barks")) {
			JsonObject o = e.getAsJsonObject();
			Bark b = new Bark();
			b.id = s(o, "eventid");
			b.ownerid = s(o, "ownerid");
			b.type = s(o, "type");
			b.pdesc64 = b64(s(o, "pdesc"));
			b.lat = o.get("lat").getAsDouble();
			b.lon = o.get("lon").getAsDouble();
			b.country = nearest(b.lat, b.lon).country;
			b.start = o.has("start") ? s(o, "start") : now(); // without a start, the bark is posted as the server starts
			b.end = addDay(b.start);
			b.pict = s(o, "pict");
			if (!b.pict.isEmpty()) {
				files.put("/eventpicts/" + b.pict, image(s(o, "color")));
				files.put("/eventpicts/ava/" + b.pict, files.get("/eventpicts/" + b.pict));
			}
			for (JsonElement l : o.getAsJsonArray("likes"))
				b.likes.add(l.getAsString());
			for (JsonElement c : o.getAsJsonArray("comments")) {
				JsonObject co = c.getAsJsonObject();
				b.comments.add(new String[]{s(co, "userid"), s(co, "ts"), b64(s(co, "comment"))});
			}
			barks.put(b.id, b);
		}
	}

	// ---- helpers ----

	static String s(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	static String b64(String plain) {
		return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes Base64 of UTF-8; a '+' turned into a space by form decoding is put back. */
	static String unb64(String enc) {
		try {
			return new String(Base64.getMimeDecoder().decode(enc.trim().replace(' ', '+')), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return enc;
		}
	}

	static String now() {
		return fmt(new Date());
	}

	static String fmt(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	static String addDay(String ts) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return fmt(new Date(f.parse(ts).getTime() + 86400000L));
		} catch (Exception e) {
			return ts;
		}
	}

	static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	synchronized String nextId() {
		return String.valueOf(++seq);
	}

	String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", rnd.nextInt(256)));
		return sb.toString();
	}

	/** A small solid JPEG standing for a picture of the seed (colour "rrggbb"). */
	static byte[] image(String rgb) {
		try {
			BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			int c = Integer.parseInt(rgb.isEmpty() ? "9e9e9e" : rgb, 16);
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					im.setRGB(x, y, c);
			return jpeg(im);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	static byte[] jpeg(BufferedImage im) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return out.toByteArray();
	}

	/** Crops a stored picture to x,y,w,h (clamped); bytes that are no image are kept as they are. */
	static byte[] crop(byte[] src, int x, int y, int w, int h) {
		try {
			BufferedImage im = ImageIO.read(new java.io.ByteArrayInputStream(src));
			if (im == null)
				return src;
			x = Math.max(0, Math.min(x, im.getWidth() - 1));
			y = Math.max(0, Math.min(y, im.getHeight() - 1));
			w = Math.max(1, Math.min(w, im.getWidth() - x));
			h = Math.max(1, Math.min(h, im.getHeight() - y));
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			out.setRGB(0, 0, w, h, im.getRGB(x, y, w, h, null, 0, w), 0, w);
			return jpeg(out);
		} catch (Exception e) {
			return src;
		}
	}

	User newUser(String id, String email, String pass, String name, String gender, String birthday) {
		User u = new User();
		u.id = id;
		u.email = email;
		u.password = pass;
		u.name = name;
		u.gender = gender;
		u.birthday = birthday;
		u.sipPassword = randomHex(6);
		u.lastonline = now();
		users.put(id, u);
		return u;
	}

	String newUserId() {
		long max = 100000;
		for (String id : users.keySet())
			try {
				max = Math.max(max, Long.parseLong(id));
			} catch (NumberFormatException ignored) {
			}
		return String.valueOf(max + 1);
	}

	User user(String id) {
		User u = id == null ? null : users.get(id);
		return u == null || u.deleted ? null : u;
	}

	User byLogin(String login) {
		for (User u : users.values())
			if (!u.deleted && (u.id.equals(login) || u.email.equalsIgnoreCase(login)))
				return u;
		return null;
	}

	LinkedHashMap<String, String> requestsTo(String to) {
		return requests.computeIfAbsent(to, k -> new LinkedHashMap<>());
	}

	Map<String, Integer> votesOf(String voter) {
		return votes.computeIfAbsent(voter, k -> new HashMap<>());
	}

	boolean areFriends(String a, String b) {
		return friends.contains(pair(a, b));
	}

	boolean blocked(String a, String b) {
		return blocks.contains(a + "|" + b) || blocks.contains(b + "|" + a);
	}

	List<String> friendsOf(String id) {
		List<String> r = new ArrayList<>();
		for (User u : users.values())
			if (!u.deleted && areFriends(id, u.id))
				r.add(u.id);
		return r;
	}

	/** is_friend as the viewer sees other: 2 blocked by the viewer, 1 friend, 3 viewer's request pending, 0. */
	String relation(String viewer, String other) {
		if (viewer == null)
			return "0";
		if (blocks.contains(viewer + "|" + other))
			return "2";
		if (areFriends(viewer, other))
			return "1";
		if (requestsTo(other).containsKey(viewer))
			return "3";
		return "0";
	}

	Place nearest(double lat, double lon) {
		Place best = null;
		double bd = Double.MAX_VALUE;
		for (Place p : places) {
			double d = km(lat, lon, p.lat, p.lon);
			if (d < bd) {
				bd = d;
				best = p;
			}
		}
		return best;
	}

	static double km(double la1, double lo1, double la2, double lo2) {
		double r = 6371.0, dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
		double a = Math.sin(dla / 2) * Math.sin(dla / 2)
				+ Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static boolean hasPos(double lat, double lon) {
		return lat != 0 || lon != 0;
	}

	String distance(User viewer, double lat, double lon) {
		if (viewer == null || !hasPos(viewer.lat, viewer.lon) || !hasPos(lat, lon))
			return "";
		return String.format(Locale.US, "%.1f", km(viewer.lat, viewer.lon, lat, lon));
	}

	static int age(String birthday) {
		try {
			Calendar b = Calendar.getInstance();
			b.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
			Calendar n = Calendar.getInstance();
			int a = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
			if (n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR))
				a--;
			return a;
		} catch (Exception e) {
			return 0;
		}
	}

	int likesOf(String id) {
		int n = 0;
		for (Map<String, Integer> v : votes.values())
			if (Integer.valueOf(1).equals(v.get(id)))
				n++;
		return n;
	}

	int photoCount(String id) {
		int n = 0;
		for (Photo p : photos)
			if (p.userid.equals(id))
				n++;
		return n;
	}

	/** The Person JSON of u as viewer sees it. */
	JsonObject person(User u, String viewerId) {
		User viewer = user(viewerId);
		boolean self = u.id.equals(viewerId);
		Map<String, String> pf = u.perFriend.getOrDefault(viewerId, Collections.<String, String>emptyMap());
		boolean hideAll = "1".equals(pf.get("hideall"));
		boolean hideCity = hideAll || "1".equals(pf.get("hidecity"));
		boolean hideDist = hideAll || "1".equals(pf.get("hidedist"));
		boolean hideMap = hideAll || "1".equals(pf.get("hidemap")) || (!self && "0".equals(u.privacy.get("location")));
		Place pl = hasPos(u.lat, u.lon) ? nearest(u.lat, u.lon) : null;
		String city = pl == null || hideCity ? "" : pl.city, country = pl == null ? "" : pl.country;
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("name", u.name);
		o.addProperty("is_friend", self ? "0" : relation(viewerId, u.id));
		o.addProperty("avatar", u.avatar);
		o.addProperty("state", String.valueOf(u.state));
		o.addProperty("type", "0");
		o.addProperty("gender", u.gender);
		o.addProperty("age", String.valueOf(age(u.birthday)));
		o.addProperty("lastCity", city);
		o.addProperty("city", b64(city));
		o.addProperty("country", b64(country));
		o.addProperty("distance", self || hideDist ? "" : distance(viewer, u.lat, u.lon));
		o.addProperty("rate", "0");
		o.addProperty("likes", String.valueOf(likesOf(u.id)));
		o.addProperty("lat", hideMap ? 0 : u.lat);
		o.addProperty("lon", hideMap ? 0 : u.lon);
		o.addProperty("lastonline", u.lastonline);
		o.addProperty("photo_cnt", String.valueOf(photoCount(u.id)));
		int common = 0, interests = 0;
		if (!self && viewer != null) {
			for (String f : friendsOf(u.id))
				if (areFriends(viewerId, f))
					common++;
			for (Map.Entry<String, String> e : u.profile.entrySet())
				if (!e.getValue().isEmpty() && e.getValue().equals(viewer.profile.get(e.getKey())))
					interests++;
		}
		o.addProperty("commonFriends", common);
		o.addProperty("commonInterests", interests);
		o.addProperty("intention", u.intention);
		o.addProperty("mood", u.mood);
		o.addProperty("hideall", hideAll ? "1" : "0");
		o.addProperty("hidecity", hideCity ? "1" : "0");
		o.addProperty("hidedist", hideDist ? "1" : "0");
		o.addProperty("hidemap", hideMap ? "1" : "0");
		o.addProperty("sp_start", String.valueOf(u.spStart));
		o.addProperty("sp_duration", String.valueOf(u.spDuration));
		if (self)
			o.addProperty("credit", String.valueOf(u.credits));
		o.addProperty("chatwithme", parseInt(u.privacy.get("chatwithme"), 0));
		o.addProperty("admin", 0);
		o.addProperty("mute", 0);
		o.addProperty("banned", 0);
		return o;
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	JsonObject field(String name) {
		for (JsonObject f : fields)
			if (s(f, "field_name").equals(name))
				return f;
		return null;
	}

	String profileValue(User u, String field) {
		if ("name".equals(field))
			return u.name;
		if ("birthday".equals(field))
			return u.birthday;
		String v = u.profile.get(field);
		return v == null ? "" : v;
	}

	JsonObject roomJson(Room r, String me) {
		JsonObject o = new JsonObject();
		o.addProperty("chatid", r.id);
		o.addProperty("name", b64(r.name));
		o.addProperty("picture", "");
		o.addProperty("type", r.type);
		o.addProperty("messages", r.msgs.size());
		o.addProperty("users", r.members.size());
		o.addProperty("ts_lastmsg", r.msgs.isEmpty() ? "" : r.msgs.get(r.msgs.size() - 1)[2]);
		o.addProperty("ownerid", r.ownerid);
		o.addProperty("status", r.members.contains(me) ? 2 : 0);
		o.addProperty("invitor", "");
		o.addProperty("lat", r.lat);
		o.addProperty("lon", r.lon);
		o.addProperty("hot", r.hot);
		o.addProperty("global", r.global);
		o.addProperty("city", r.city);
		return o;
	}

	boolean canSee(Bark b, String me) {
		return !"private".equals(b.type) || b.ownerid.equals(me) || areFriends(me, b.ownerid);
	}

	JsonObject barkJson(Bark b, String me) {
		User owner = users.get(b.ownerid);
		JsonObject o = new JsonObject();
		o.addProperty("eventid", b.id);
		o.addProperty("ownerid", b.ownerid);
		o.addProperty("title", b64(""));
		o.addProperty("pdesc", b.pdesc64);
		o.addProperty("address", b.address64);
		o.addProperty("eventPict", b.pict);
		o.addProperty("lat", b.lat);
		o.addProperty("lon", b.lon);
		o.addProperty("startTime", b.start);
		o.addProperty("endTime", b.end);
		o.addProperty("distance", distance(user(me), b.lat, b.lon));
		o.addProperty("likes", b.likes.size());
		o.addProperty("isLiked", b.likes.contains(me));
		o.addProperty("feedbacks", b.comments.size());
		o.addProperty("theme", b.pict.isEmpty() ? 1 : 0); // 0: the bark has a picture
		o.addProperty("public", "private".equals(b.type) ? "0" : "3");
		o.addProperty("hot", false);
		o.addProperty("global", false);
		o.addProperty("country", b.country);
		o.addProperty("city", nearest(b.lat, b.lon).city);
		o.addProperty("is_friend", relation(me, b.ownerid));
		o.addProperty("ownerName", owner == null ? "" : owner.name);
		o.addProperty("ownerAvatar", owner == null ? "" : owner.avatar);
		return o;
	}

	JsonObject msgJson(Msg m) {
		User f = users.get(m.from);
		JsonObject o = new JsonObject();
		o.addProperty("idfrom", m.from);
		o.addProperty("namefrom", f == null ? "" : f.name);
		o.addProperty("msgid", String.valueOf(m.id));
		o.addProperty("ts", m.ts);
		o.addProperty("msgdata", m.body64);
		return o;
	}

	// ---- push channel ----

	/** Queues {"pushid","message":"{type,data}"} for the user's device (kept until a token is known). */
	long push(String userId, String type, JsonElement data) {
		long id = Long.parseLong(nextId());
		PushRec rec = new PushRec();
		rec.user = userId;
		rec.type = type;
		rec.data = data;
		pushes.put(id, rec);
		JsonObject msg = new JsonObject();
		msg.addProperty("type", type);
		msg.add("data", data);
		JsonObject map = new JsonObject();
		map.addProperty("pushid", String.valueOf(id));
		map.addProperty("message", msg.toString());
		JsonObject item = new JsonObject();
		item.add("data", map);
		String tok = tokens.get(userId);
		if (tok != null)
			queues.computeIfAbsent(tok, k -> new ArrayList<>()).add(item);
		else
			unsent.computeIfAbsent(userId, k -> new ArrayList<>()).add(item);
		return id;
	}

	static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			o.addProperty(kv[i], kv[i + 1]);
		return o;
	}

	/** Binds a device token to the user (a device serves one user) and hands it what waited for it. */
	void bindToken(String userId, String token) {
		if (token == null || token.isEmpty() || "null".equals(token))
			return;
		tokens.values().remove(token);
		tokens.put(userId, token);
		List<JsonObject> waiting = unsent.remove(userId);
		if (waiting != null)
			queues.computeIfAbsent(token, k -> new ArrayList<>()).addAll(waiting);
	}

	String userOfToken(String token) {
		for (Map.Entry<String, String> e : tokens.entrySet())
			if (e.getValue().equals(token))
				return e.getKey();
		return null;
	}

	JsonArray drain(String token) {
		JsonArray a = new JsonArray();
		List<JsonObject> q = queues.remove(token);
		if (q != null)
			for (JsonObject o : q)
				a.add(o);
		return a;
	}
}
