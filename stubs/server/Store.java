// Stand-in replacement server for the app's API: what the server keeps in memory, and the data file it starts from.
package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	public static class Member {
		public int key, townKey, cityKey, profilePhotoKey, paymentsEnabled = 1, fbConnected, fbShareTq, curTownKey;
		public String sitename = "", email = "", password = "", token = "", forename = "", surname = "", sex = "M",
				nationality = "", countryCode = "", countryName = "", townName = "", keyword = "", fbKey = "", fbToken = "";
		public LocalDate dob;
		public long upgradeDate, lastLogin, registered, fbExpire;
		public boolean dontShowMe, notifyMessages = true, notifyMeets = true, notifyFriend = true;
		// where HomeGetTown last found the member (0,0 = never)
		public double curLat, curLon;
	}

	public static class Device { public int member; public String deviceId, type, pushId; }
	public static class Folder { public int key, owner; public String name, type = "U"; public long lastMod; }
	public static class Photo {
		public int key, owner, folder, townKey, placeKey, views;
		public String note = "", countryCode = "", sourceUrl = "", fileName = "";
		public byte[] bytes;
		public boolean allowComments = true, allowRates = true;
		public long date;
		public Set<Integer> reportedBy = new HashSet<>();
	}
	// a photo comment (type PHOTO) or an explore comment (type TQ, PLACE, TOWN, COUNTRY)
	public static class Comment {
		public int key, item, member;
		public String type, countryCode = "", text;
		public long date;
		public Set<Integer> reportedBy = new HashSet<>();
	}
	public static class Rate { public int photo, member, value; public long date; }
	// status P pending, A accepted, I ignored
	public static class FriendRequest { public int key, from, to; public String status = "P"; public long date; }
	public static class Friendship { public int key, a, b; public long date; }
	public static class ImportedContact { public int key, owner, member; public String name, email, service; public boolean invited; }
	// answer Y, M or N; fresh until the target has listed it
	public static class Vote { public int from, to; public String answer; public boolean fresh = true; public long date; }
	public static class ProfileView { public int viewer, owner; public long date; }
	// one copy per owner: folder I (inbox), S (sent) or D (drafts)
	public static class Message {
		public int key, thread, owner, from, to;
		public String folder, subject, body;
		public boolean read, priority, deleted, system;
		public long date;
	}
	public static class Feedback { public int member; public String body; public long date; }
	public static class Country { public int key; public String code, name, nationality; }
	public static class Town { public int key; public String name, country; public double lat, lon; }
	public static class Place { public int key, town, cat; public String name, label; public double lat, lon; }
	// action BEEN or WANT, on a town (placeKey 0) or a place (townKey 0), or a country (both 0)
	public static class BeenWant { public int member, townKey, placeKey; public String countryCode, action; public long date; }
	// a tip (type T) or a question (type Q)
	public static class Entry {
		public int key, member, townKey, placeKey;
		public String type, text, countryCode, fbShare = "";
		public long date;
		public Set<Integer> likers = new LinkedHashSet<>(), reportedBy = new HashSet<>();
	}
	public static class MemberEntry { public int key, member, photoKey; public String text, countryCode, townName; public long date; }
	public static class News {
		public int key, actor, albumKey, entryKey, townKey, placeKey;
		public String type, subtype, info = "", text = "", countryCode = "";
		public long date;
		public List<Integer> photos = new ArrayList<>(), members = new ArrayList<>();
	}
	public static class Subscription { public String id, title, price; public int months; }
	public static class Transaction {
		public int key, member, value;
		public String service, type, amount, currency, quantity, desc, status = "0", purchaseToken = "", orderId = "", productId = "";
		public long date;
		public boolean applied;
	}
	public static class Reading { public double lat, lon, temp; public String icon, name = ""; }
	public static class GContact { public String name = ""; public List<String> emails = new ArrayList<>(); }
	public static class Report { public String kind; public int item, member; public long date; }
	public static class Push { public int member; public String pushId, payload; public long date; }

	public final Map<Integer, Member> members = new LinkedHashMap<>();
	public final List<Device> devices = new ArrayList<>();
	public final Map<Integer, Folder> folders = new LinkedHashMap<>();
	public final Map<Integer, Photo> photos = new LinkedHashMap<>();
	public final List<Comment> photoComments = new ArrayList<>();
	public final List<Rate> rates = new ArrayList<>();
	public final List<FriendRequest> requests = new ArrayList<>();
	public final List<Friendship> friendships = new ArrayList<>();
	public final List<ImportedContact> imported = new ArrayList<>();
	public final List<Vote> votes = new ArrayList<>();
	public final List<ProfileView> profileViews = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<Feedback> feedback = new ArrayList<>();
	public final Map<String, Country> countries = new LinkedHashMap<>();
	public final Map<Integer, Town> towns = new LinkedHashMap<>();
	public final Map<Integer, Place> places = new LinkedHashMap<>();
	public final List<BeenWant> beenWant = new ArrayList<>();
	public final Map<Integer, Entry> entries = new LinkedHashMap<>();
	public final List<Comment> exploreComments = new ArrayList<>();
	public final List<MemberEntry> memberEntries = new ArrayList<>();
	public final List<News> news = new ArrayList<>();
	public final List<Subscription> subscriptions = new ArrayList<>();
	public final Map<Integer, Transaction> transactions = new LinkedHashMap<>();
	public final List<Reading> weather = new ArrayList<>();
	public final Map<String, List<GContact>> googleContacts = new LinkedHashMap<>();
	public final List<Report> abuse = new ArrayList<>();
	public final List<Push> pushes = new ArrayList<>();

	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"), DOB = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private final Map<String, Integer> seq = new HashMap<>();
	private long clock;

	public int next(String kind) { return seq.merge(kind, 1, Integer::sum); }

	/** Milliseconds, strictly increasing, so "newest first" is always one order. */
	public long now() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }

	static String ts(long ms) {
		return ms <= 0 ? "01/01/1970 00:00:00" : TS.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- look-ups

	public Member member(int key) { return members.get(key); }
	public Member memberByEmail(String email) {
		for (Member m : members.values()) if (!email.isEmpty() && m.email.equalsIgnoreCase(email)) return m;
		return null;
	}
	public Member memberBySitename(String name) {
		for (Member m : members.values()) if (!name.isEmpty() && m.sitename.equalsIgnoreCase(name)) return m;
		return null;
	}
	public Member memberByFb(String fbKey) {
		for (Member m : members.values()) if (!fbKey.isEmpty() && m.fbKey.equals(fbKey)) return m;
		return null;
	}
	public Town town(int key) { return towns.get(key); }
	public Place place(int key) { return places.get(key); }
	public Country country(String code) { return code == null ? null : countries.get(code.toUpperCase()); }
	public Country countryByName(String name) {
		for (Country c : countries.values()) if (c.name.equalsIgnoreCase(name.trim()) || c.code.equalsIgnoreCase(name.trim())) return c;
		return null;
	}
	public Country countryByKey(int key) {
		for (Country c : countries.values()) if (c.key == key) return c;
		return null;
	}
	public Town townByName(String name, String countryCode) {
		for (Town t : towns.values())
			if (t.name.equalsIgnoreCase(name.trim()) && (countryCode == null || countryCode.isEmpty() || t.country.equalsIgnoreCase(countryCode))) return t;
		return null;
	}
	/** The first town, for callers that know no place at all. */
	public Town defaultTown() { return towns.isEmpty() ? null : towns.values().iterator().next(); }

	public static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
	public Town nearestTown(double lat, double lon, double maxKm) {
		Town best = null;
		for (Town t : towns.values())
			if (km(lat, lon, t.lat, t.lon) <= maxKm && (best == null || km(lat, lon, t.lat, t.lon) < km(lat, lon, best.lat, best.lon))) best = t;
		return best;
	}
	/** Where a member is: the last position seen, else the home town; null if unknown. */
	public double[] position(Member m) {
		if (m.curLat != 0 || m.curLon != 0) return new double[] { m.curLat, m.curLon };
		Town t = town(m.townKey);
		return t == null ? null : new double[] { t.lat, t.lon };
	}
	public int age(Member m) { return m.dob == null ? 0 : Period.between(m.dob, LocalDate.now()).getYears(); }

	// ---- members

	public Member addMember(String email, String plainPassword, String forename, String surname, String sex, LocalDate dob, String countryCode, String townName) {
		Member m = new Member();
		m.key = next("member");
		m.email = email;
		m.password = md5(plainPassword);
		m.token = UUID.randomUUID().toString().replace("-", "");
		m.forename = forename;
		m.surname = surname;
		m.sex = sex.equalsIgnoreCase("F") ? "F" : "M";
		m.dob = dob;
		String base = (forename + surname).toLowerCase().replaceAll("[^a-z0-9]", "");
		m.sitename = base.isEmpty() ? "member" + m.key : base;
		for (int i = 2; memberBySitename(m.sitename) != null; i++) m.sitename = base + i;
		setHome(m, townName, countryCode);
		m.registered = m.lastLogin = now();
		members.put(m.key, m);
		return m;
	}

	/** Sets the home town by name (a known town gives its key and country) and the country by code or name. */
	public void setHome(Member m, String townName, String country) {
		Country c = country(country);
		if (c == null && !country.isEmpty()) c = countryByName(country);
		Town t = townByName(townName, c == null ? null : c.code);
		m.townKey = t == null ? 0 : t.key;
		m.townName = t == null ? townName : t.name;
		if (t != null) c = country(t.country);
		m.countryCode = c == null ? (country.length() == 2 ? country.toUpperCase() : "") : c.code;
		m.countryName = c == null ? (country.length() == 2 ? "" : country) : c.name;
		Country n = country(m.countryCode);
		if (m.nationality.isEmpty() && n != null && n.nationality != null) m.nationality = n.nationality;
	}

	public void push(Member to, String payload) {
		for (Device d : devices) if (d.member == to.key && d.pushId != null && !d.pushId.isEmpty()) {
			Push p = new Push();
			p.member = to.key;
			p.pushId = d.pushId;
			p.payload = payload;
			p.date = now();
			pushes.add(p);
		}
	}

	// ---- friends

	public Friendship friendship(int a, int b) {
		for (Friendship f : friendships) if ((f.a == a && f.b == b) || (f.a == b && f.b == a)) return f;
		return null;
	}
	/** Friends of a member, the newest friendship first. */
	public List<Friendship> friendshipsOf(int m) {
		List<Friendship> l = new ArrayList<>();
		for (int i = friendships.size() - 1; i >= 0; i--) if (friendships.get(i).a == m || friendships.get(i).b == m) l.add(friendships.get(i));
		return l;
	}
	public static int other(Friendship f, int m) { return f.a == m ? f.b : f.a; }

	public Friendship befriend(int a, int b) {
		Friendship f = friendship(a, b);
		if (f != null || a == b) return f;
		f = new Friendship();
		f.key = next("friendship");
		f.a = a;
		f.b = b;
		f.date = now();
		friendships.add(f);
		for (FriendRequest r : requests)
			if (r.status.equals("P") && ((r.from == a && r.to == b) || (r.from == b && r.to == a))) r.status = "A";
		groupedNews(a, "FRIENDS", "linked", 0).members.add(b);
		groupedNews(b, "FRIENDS", "linked", 0).members.add(a);
		return f;
	}

	public FriendRequest request(int from, int to) {
		for (FriendRequest r : requests) if (r.status.equals("P") && r.from == from && r.to == to) return r;
		return null;
	}

	// ---- news

	public News addNews(int actor, String type, String subtype) {
		News n = new News();
		n.key = next("news");
		n.actor = actor;
		n.type = type;
		n.subtype = subtype;
		n.date = now();
		news.add(n);
		return n;
	}
	/** The actor's latest news of this kind when it is under an hour old and is the actor's latest; else a new one. */
	public News groupedNews(int actor, String type, String subtype, int albumKey) {
		for (int i = news.size() - 1; i >= 0; i--) {
			News n = news.get(i);
			if (n.actor != actor) continue;
			if (n.type.equals(type) && n.subtype.equals(subtype) && n.albumKey == albumKey && now() - n.date < 3600000L) {
				n.date = now();
				news.remove(i);
				news.add(n);
				return n;
			}
			break;
		}
		News n = addNews(actor, type, subtype);
		n.albumKey = albumKey;
		return n;
	}

	// ---- photos

	public Folder addFolder(Member owner, String name) {
		Folder f = new Folder();
		f.key = next("folder");
		f.owner = owner.key;
		f.name = name;
		f.lastMod = now();
		folders.put(f.key, f);
		News n = addNews(owner.key, "PHOTOS", "new album");
		n.albumKey = f.key;
		n.info = name;
		return f;
	}

	public Photo addPhoto(Member owner, int folder, String note, byte[] bytes, boolean profile, int townKey, int placeKey, String countryCode) {
		Photo p = new Photo();
		p.key = next("photo");
		p.owner = owner.key;
		Folder f = folders.get(folder);
		p.folder = f != null && f.owner == owner.key ? folder : 0;
		p.note = note;
		p.bytes = bytes;
		Place pl = place(placeKey);
		p.placeKey = pl == null ? 0 : pl.key;
		p.townKey = pl != null ? pl.town : town(townKey) != null ? townKey : owner.townKey;
		Town t = town(p.townKey);
		p.countryCode = t != null ? t.country : !countryCode.isEmpty() ? countryCode : owner.countryCode;
		p.date = now();
		photos.put(p.key, p);
		if (f != null && p.folder > 0) f.lastMod = p.date;
		if (profile) owner.profilePhotoKey = p.key;
		groupedNews(owner.key, "PHOTOS", "general photo", p.folder).photos.add(p.key);
		return p;
	}

	public void deletePhoto(Photo p) {
		photos.remove(p.key);
		photoComments.removeIf(c -> c.item == p.key);
		rates.removeIf(r -> r.photo == p.key);
		Member o = member(p.owner);
		if (o != null && o.profilePhotoKey == p.key) o.profilePhotoKey = 0;
		for (News n : news) n.photos.remove(Integer.valueOf(p.key));
	}

	/** The member's photos, newest first. */
	public List<Photo> photosOf(int owner) {
		List<Photo> l = new ArrayList<>();
		for (Photo p : photos.values()) if (p.owner == owner) l.add(0, p);
		return l;
	}
	public Rate rate(int photo, int member) {
		for (Rate r : rates) if (r.photo == photo && r.member == member) return r;
		return null;
	}
	/** Rates of 4 and 5 count as likes. */
	public int likes(int photo) {
		int n = 0;
		for (Rate r : rates) if (r.photo == photo && r.value >= 4) n++;
		return n;
	}
	public int commentCount(int photo) {
		int n = 0;
		for (Comment c : photoComments) if (c.item == photo) n++;
		return n;
	}
	public int exploreCommentCount(String type, int item) {
		int n = 0;
		for (Comment c : exploreComments) if (c.type.equals(type) && c.item == item) n++;
		return n;
	}

	// ---- explore

	public Entry addEntry(Member m, String type, String text, int townKey, int placeKey, String countryCode, String fbShare) {
		Entry e = new Entry();
		e.key = next("entry");
		e.member = m.key;
		e.type = type;
		e.text = text;
		Place pl = place(placeKey);
		e.placeKey = pl == null ? 0 : pl.key;
		e.townKey = pl != null ? pl.town : town(townKey) == null ? 0 : townKey;
		Town t = town(e.townKey);
		e.countryCode = t != null ? t.country : countryCode.toUpperCase();
		e.fbShare = fbShare;
		e.date = now();
		entries.put(e.key, e);
		News n = addNews(m.key, "MEMBER_ENTRIES", type);
		n.entryKey = e.key;
		n.text = text;
		n.townKey = e.townKey;
		n.placeKey = e.placeKey;
		n.countryCode = e.countryCode;
		return e;
	}

	public BeenWant beenWant(int member, String action, int townKey, int placeKey, String countryCode) {
		for (BeenWant b : beenWant)
			if (b.member == member && b.action.equals(action) && b.townKey == townKey && b.placeKey == placeKey
					&& (townKey != 0 || placeKey != 0 || b.countryCode.equalsIgnoreCase(countryCode))) return b;
		return null;
	}

	/** Adds or removes a BEEN/WANT mark; adding makes TRIPS news, removing takes it back. */
	public void setBeenWant(Member m, String action, int townKey, int placeKey, String countryCode, boolean add) {
		if (place(placeKey) != null) townKey = 0;
		BeenWant b = beenWant(m.key, action, townKey, placeKey, countryCode);
		String subtype = action.equals("BEEN") ? "been there" : "want go there";
		if (add && b == null) {
			b = new BeenWant();
			b.member = m.key;
			b.action = action;
			b.townKey = townKey;
			b.placeKey = placeKey;
			Town t = town(townKey);
			Place pl = place(placeKey);
			b.countryCode = pl != null ? town(pl.town).country : t != null ? t.country : countryCode.toUpperCase();
			b.date = now();
			beenWant.add(b);
			News n = addNews(m.key, "TRIPS", subtype);
			n.townKey = townKey;
			n.placeKey = placeKey;
			n.countryCode = b.countryCode;
		} else if (!add && b != null) {
			beenWant.remove(b);
			final int tk = townKey;
			news.removeIf(n -> n.actor == m.key && n.type.equals("TRIPS") && n.subtype.equals(subtype) && n.townKey == tk && n.placeKey == placeKey);
		}
	}

	// ---- data file

	/**
	 * Loads a data file: countries, towns, places (by town name), members (with photos, albums, tips and questions,
	 * been/want towns), friendships, weather readings, subscriptions and Google contacts per account. Members,
	 * photos and entries go through the same paths as the API calls, so they make news the same way.
	 */
	public void load(String file) throws Exception {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		JSONArray a = d.optJSONArray("countries");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Country c = new Country();
			c.key = next("country");
			c.code = o.getString("code").toUpperCase();
			c.name = o.getString("name");
			c.nationality = o.optString("nationality", "");
			countries.put(c.code, c);
		}
		a = d.optJSONArray("towns");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Town t = new Town();
			t.key = next("town");
			t.name = o.getString("name");
			t.country = o.getString("country").toUpperCase();
			t.lat = o.getDouble("lat");
			t.lon = o.getDouble("lon");
			towns.put(t.key, t);
		}
		a = d.optJSONArray("places");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Place p = new Place();
			p.key = next("place");
			p.name = o.getString("name");
			p.town = townByName(o.getString("town"), null).key;
			p.lat = o.getDouble("lat");
			p.lon = o.getDouble("lon");
			p.cat = o.optInt("cat", 0);
			p.label = o.optString("label", "");
			places.put(p.key, p);
		}
		a = d.optJSONArray("members");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Town home = townByName(o.optString("town", ""), null);
			Member m = addMember(o.getString("email"), o.getString("password"), o.getString("forename"), o.getString("surname"),
					o.optString("sex", "M"), o.has("dob") ? LocalDate.parse(o.getString("dob")) : null,
					home == null ? o.optString("country", "") : home.country, o.optString("town", ""));
			if (o.has("sitename")) m.sitename = o.getString("sitename");
			if (o.has("nationality")) m.nationality = o.getString("nationality");
			JSONArray ph = o.optJSONArray("photos");
			for (int j = 0; ph != null && j < ph.length(); j++) {
				JSONObject p = ph.getJSONObject(j);
				int folder = 0;
				if (!p.optString("album", "").isEmpty()) {
					for (Folder f : folders.values()) if (f.owner == m.key && f.name.equals(p.getString("album"))) folder = f.key;
					if (folder == 0) folder = addFolder(m, p.getString("album")).key;
				}
				Town t = townByName(p.optString("town", ""), null);
				addPhoto(m, folder, p.optString("note", ""), null, p.optBoolean("profile", false), t == null ? 0 : t.key, 0, "");
			}
			JSONArray en = o.optJSONArray("entries");
			for (int j = 0; en != null && j < en.length(); j++) {
				JSONObject e = en.getJSONObject(j);
				Town t = townByName(e.optString("town", ""), null);
				int place = 0;
				for (Place p : places.values()) if (p.name.equals(e.optString("place", ""))) place = p.key;
				addEntry(m, e.optString("type", "T"), e.getString("text"), t == null ? 0 : t.key, place, "", "");
			}
			for (String action : new String[] { "been", "want" }) {
				JSONArray bw = o.optJSONArray(action);
				for (int j = 0; bw != null && j < bw.length(); j++) {
					Town t = townByName(bw.getString(j), null);
					if (t != null) setBeenWant(m, action.toUpperCase(), t.key, 0, t.country, true);
				}
			}
		}
		a = d.optJSONArray("friends");
		for (int i = 0; a != null && i < a.length(); i++)
			befriend(memberBySitename(a.getJSONArray(i).getString(0)).key, memberBySitename(a.getJSONArray(i).getString(1)).key);
		a = d.optJSONArray("weather");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Reading r = new Reading();
			Town t = townByName(o.optString("town", ""), null);
			r.lat = t != null ? t.lat : o.getDouble("lat");
			r.lon = t != null ? t.lon : o.getDouble("lon");
			r.name = t != null ? t.name : o.optString("name", "");
			r.temp = o.getDouble("temp");
			r.icon = o.getString("icon");
			weather.add(r);
		}
		a = d.optJSONArray("subscriptions");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Subscription s = new Subscription();
			s.id = o.getString("id");
			s.title = o.getString("title");
			s.price = o.getString("price");
			s.months = o.getInt("months");
			subscriptions.add(s);
		}
		JSONObject gc = d.optJSONObject("contacts");
		for (Iterator<String> it = gc == null ? Collections.<String>emptyIterator() : gc.keys(); it.hasNext();) {
			String account = it.next();
			List<GContact> l = new ArrayList<>();
			JSONArray ca = gc.getJSONArray(account);
			for (int i = 0; i < ca.length(); i++) {
				GContact c = new GContact();
				c.name = ca.getJSONObject(i).optString("name", "");
				JSONArray em = ca.getJSONObject(i).getJSONArray("emails");
				for (int j = 0; j < em.length(); j++) c.emails.add(em.getString(j));
				l.add(c);
			}
			googleContacts.put(account, l);
		}
	}
}
