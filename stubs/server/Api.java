// Stand-in replacement server for the app's API: every API function, answered from the store.
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Store.*;

class Api {

	static class Fail extends Exception {
		final int code;

		Fail(int code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	static final int ERR_SIG = 101, ERR_SESSION = 102, ERR_PARAM = 103, ERR_FUNC = 104, ERR_LOGIN = 105, ERR_NOT_FOUND = 106, ERR_DENIED = 107;
	// registration codes the app switches on (err_msg)
	static final int EMAIL_IN_USE = -2147217294, EMAIL_INVALID = -2147217292, OTHER = -2147217290, OVER18 = -2147217289;

	/** Functions called without uid/utk (access level ALL); every other one needs a member session. */
	static final Set<String> ALL = new HashSet<>(Arrays.asList("partnermemberlogin", "memberregister", "membergetinfo", "generalgeturl",
			"generalgetlocationhint", "homegettown", "exploregetnearplaces", "exploregetlatestphotos", "exploregetbesttips",
			"exploregetfeaturedlocations", "exploregethint", "exploregetlocationdetails", "exploregetplaces", "photogetinfo",
			"photosgetlist", "photosgetrates", "paymentsgetandroidsubscriptions", "generalgetcountries", "generalgetnationalities",
			"generalgetcities"));

	static class Req {
		String func = "";
		final Map<String, String> p = new HashMap<>();
		byte[] file;
		String fileName = "";
		Member me;

		String s(String... keys) {
			for (String k : keys) if (p.containsKey(k)) return p.get(k);
			return "";
		}

		int i(String... keys) {
			try {
				String v = s(keys).trim();
				return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		double d(String key) {
			try {
				return Double.parseDouble(s(key).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}

		boolean on(String key) { return !s(key).equals("0"); }
	}

	final Store s;
	final String base;

	Api(Store s, String base) {
		this.s = s;
		this.base = base;
	}

	JSONArray call(Req r) throws Exception {
		Member me = r.me;
		switch (r.func) {
		// session, login, registration, devices
		case "partnermemberlogin": return login(r);
		case "memberregister": return register(r);
		case "generalcheckaccess": return new JSONArray();
		case "fblinkaccount": {
			Member o = s.memberByFb(r.s("facebook_key"));
			if (r.s("facebook_key").isEmpty() || (o != null && o != me)) throw new Fail(ERR_DENIED, "This Facebook account cannot be linked");
			me.fbKey = r.s("facebook_key");
			me.fbToken = r.s("facebook_token");
			me.fbExpire = r.i("expire_time");
			me.fbConnected = me.fbShareTq = 1;
			return arr(infoRow(me));
		}
		case "memberaddmobiledevice": {
			s.devices.removeIf(d -> d.member == me.key && d.deviceId.equals(r.s("device_id")));
			Device d = new Device();
			d.member = me.key;
			d.deviceId = r.s("device_id");
			d.type = r.s("device_type");
			d.pushId = r.s("push_id");
			s.devices.add(d);
			return new JSONArray();
		}
		case "memberdeletemobiledevice":
			s.devices.removeIf(d -> d.member == me.key && d.deviceId.equals(r.s("device_id")));
			return new JSONArray();

		// member data and profile
		case "membergetinfo": return arr(infoRow(need(s.member(r.i("member_key")))));
		case "membereditdetails": return editDetails(r);
		case "membergetprivacysettings": return arr(setting("dont_show_me", me.dontShowMe));
		case "membersetprivacysettings": {
			JSONObject o = new JSONObject(r.s("settings").isEmpty() ? "{}" : r.s("settings"));
			if (o.has("dont_show_me")) me.dontShowMe = o.getString("dont_show_me").equalsIgnoreCase("Y");
			return arr(setting("dont_show_me", me.dontShowMe));
		}
		case "membergetnotificationssettings": return notifications(me);
		case "membersetnotificationssettings": {
			JSONObject o = new JSONObject(r.s("settings").isEmpty() ? "{}" : r.s("settings"));
			for (String k : new String[] { "messages", "meets", "friend" }) if (r.p.containsKey(k)) o.put(k, r.s(k));
			if (o.has("messages")) me.notifyMessages = yes(o.getString("messages"));
			if (o.has("meets")) me.notifyMeets = yes(o.getString("meets"));
			if (o.has("friend")) me.notifyFriend = yes(o.getString("friend"));
			return notifications(me);
		}
		case "membernotificationscount": {
			int msgs = 0, sel = 0, req = 0;
			for (Message m : s.messages)
				if (m.owner == me.key && m.folder.equals("I") && !m.read && !m.deleted && (!m.system || r.i("with_wayn_messages") == 1)) msgs++;
			for (Vote v : s.votes) if (v.to == me.key && v.answer.equals("Y") && v.fresh) sel++;
			for (FriendRequest q : s.requests) if (q.to == me.key && q.status.equals("P")) req++;
			return arr(o().put("messages_count", msgs).put("selections_count", sel).put("friend_requests_count", req));
		}
		case "memberaddprofileview": {
			Member owner = need(s.member(r.i("owner_key")));
			if (owner != me) {
				ProfileView v = new ProfileView();
				v.viewer = me.key;
				v.owner = owner.key;
				v.date = s.now();
				s.profileViews.add(v);
			}
			return new JSONArray();
		}
		case "membergetprofileviews": {
			List<JSONObject> l = new ArrayList<>();
			Set<Integer> seen = new HashSet<>();
			for (int i = s.profileViews.size() - 1; i >= 0; i--) {
				ProfileView v = s.profileViews.get(i);
				Member m = s.member(v.viewer);
				if (v.owner == me.key && !m.dontShowMe && seen.add(v.viewer)) l.add(personRow(m, 0, Store.ts(v.date)));
			}
			return rows(page(l, r));
		}
		case "membergetbestphotos": {
			List<Photo> l = s.photosOf(r.i("member_key") > 0 ? r.i("member_key") : me.key);
			l.sort((a, b) -> s.likes(b.key) - s.likes(a.key));
			return photoRows(page(l, r), me, thumbToken(r));
		}
		case "memberaddentry": {
			MemberEntry e = new MemberEntry();
			e.key = s.next("memberentry");
			e.member = me.key;
			e.text = r.s("entry_text");
			e.photoKey = r.i("photo_key");
			e.countryCode = r.s("country_code");
			e.townName = r.s("town_name");
			e.date = s.now();
			s.memberEntries.add(e);
			return arr(o().put("entry_key", e.key));
		}

		// home
		case "homegettown": return homeGetTown(r);
		case "exploregetnearplaces": {
			double lat = r.d("lat"), lon = r.d("lon");
			if (Double.isNaN(lat) || Double.isNaN(lon)) throw new Fail(ERR_PARAM, "lat and lon are needed");
			List<Place> l = new ArrayList<>(s.places.values());
			l.sort(Comparator.comparingDouble(p -> Store.km(lat, lon, p.lat, p.lon)));
			JSONArray rs = new JSONArray();
			for (Place p : limit(l, r.i("pageSize")))
				rs.put(o().put("location", o().put("place_key", p.key).put("place_name", p.name).put("place_lat", p.lat).put("place_lon", p.lon).put("town_key", p.town))
						.put("distance_meters", (int) Math.round(1000 * Store.km(lat, lon, p.lat, p.lon))).put("cat", p.cat).put("label", p.label));
			return rs;
		}
		case "exploregetbesttips": {
			Member viewer = viewer(r);
			List<Entry> l = new ArrayList<>();
			for (Entry e : s.entries.values())
				if (e.type.equals("T") && (r.i("town_key") > 0 ? e.townKey == r.i("town_key") : r.s("country_code").isEmpty() || e.countryCode.equalsIgnoreCase(r.s("country_code"))))
					l.add(0, e);
			l.sort((a, b) -> b.likers.size() - a.likers.size());
			JSONArray rs = new JSONArray();
			for (Entry e : limit(l, r.i("pageSize")))
				rs.put(o().put("tip", memberRow(s.member(e.member)).put("entry_key", e.key).put("entry_text", e.text).put("likes_number", e.likers.size())
						.put("comments_number", s.exploreCommentCount("TQ", e.key)).put("is_liked", viewer != null && e.likers.contains(viewer.key))));
			return rs;
		}
		case "exploregetlatestphotos": {
			List<Photo> l = new ArrayList<>();
			for (Photo p : s.photos.values()) if (p.townKey == r.i("town_key")) l.add(0, p);
			return photoRows(limit(l, r.i("pageSize")), viewer(r), "90c90");
		}

		// explore
		case "exploregetlocationdetails": return locationDetails(r);
		case "exploregetlist": return exploreList(r);
		case "exploregetfeaturedlocations": {
			List<Town> l = new ArrayList<>(s.towns.values());
			l.removeIf(t -> t.key == r.i("town_key"));
			l.sort((a, b) -> activity(b) - activity(a));
			JSONArray rs = new JSONArray();
			for (Town t : limit(l, r.i("pageSize"))) rs.put(loc(t.key, 0, t.country, null));
			return rs;
		}
		case "exploregethint": {
			String name = r.s("name").trim().toLowerCase();
			List<JSONObject> l = new ArrayList<>(), later = new ArrayList<>();
			for (Town t : s.towns.values()) {
				String n = t.name.toLowerCase();
				if (n.startsWith(name)) l.add(loc(t.key, 0, t.country, r.me));
				else if (n.contains(name)) later.add(loc(t.key, 0, t.country, r.me));
			}
			if (r.i("only_towns") != 1)
				for (Country c : s.countries.values()) if (c.name.toLowerCase().startsWith(name)) later.add(loc(0, 0, c.code, r.me));
			l.addAll(later);
			return rows(limit(l, r.i("pageSize")));
		}
		case "exploregetplaces": {
			JSONArray rs = new JSONArray();
			for (Place p : s.places.values())
				if (p.lat >= r.d("lat_min") && p.lat <= r.d("lat_max") && p.lon >= r.d("lon_min") && p.lon <= r.d("lon_max"))
					rs.put(o().put("name", p.name).put("key", p.key).put("lat", p.lat).put("lon", p.lon).put("label", p.label).put("cat", p.cat).put("town_key", p.town));
			return rs;
		}
		case "explorebeenorwanttogoadd":
		case "explorebeenorwanttogoremove": {
			String action = r.s("action").toUpperCase();
			if (!action.equals("BEEN") && !action.equals("WANT")) throw new Fail(ERR_PARAM, "action must be BEEN or WANT");
			s.setBeenWant(me, action, r.i("town_key"), r.i("place_key"), r.s("country_code"), r.func.endsWith("add"));
			return new JSONArray();
		}
		case "exploreliketipquestion":
		case "exploreunliketipquestion": {
			Entry e = entry(r.i("item_key"));
			if (r.func.contains("unlike")) e.likers.remove(me.key);
			else e.likers.add(me.key);
			return arr(o().put("likes_number", e.likers.size()).put("is_liked", yn(e.likers.contains(me.key))));
		}
		case "exploretipquestionadd": {
			String type = r.s("type").toUpperCase(), text = r.s("entry_text").trim();
			if (!type.equals("T") && !type.equals("Q")) throw new Fail(ERR_PARAM, "type must be T or Q");
			if (text.isEmpty()) throw new Fail(ERR_PARAM, "The text is empty");
			if (s.place(r.i("place_key")) == null && s.town(r.i("town_key")) == null && s.country(r.s("country_code")) == null)
				throw new Fail(ERR_NOT_FOUND, "Unknown destination");
			Entry e = s.addEntry(me, type, text, r.i("town_key"), r.i("place_key"), r.s("country_code"), r.s("fb_share"));
			return arr(tipItem(e, me).getJSONArray("params").getJSONObject(0));
		}
		case "exploretipquestionreportabuse":
			entry(r.i("item_key")).reportedBy.add(me.key);
			report("TQ", r.i("item_key"), me);
			return new JSONArray();
		case "exploregetcomments": return exploreComments(r.s("type"), r.i("item_key"));
		case "explorecommentadd": {
			String type = r.s("type");
			if (r.s("comment").trim().isEmpty()) throw new Fail(ERR_PARAM, "The comment is empty");
			if (type.equals("TQ")) entry(r.i("item_key"));
			Comment c = new Comment();
			c.key = s.next("explorecomment");
			c.type = type;
			c.item = r.i("item_key");
			c.countryCode = r.s("country_code");
			c.member = me.key;
			c.text = r.s("comment");
			c.date = s.now();
			s.exploreComments.add(c);
			return exploreComments(type, c.item);
		}
		case "generalgetlocationhint": {
			String name = r.s("name").trim().toLowerCase();
			List<JSONObject> l = new ArrayList<>(), later = new ArrayList<>();
			for (Town t : s.towns.values()) {
				Country c = s.country(t.country);
				JSONObject h = o().put("town_key", t.key).put("hint", t.name + (c == null ? "" : ", " + c.name)).put("town_name", t.name).put("country_code", t.country);
				if (t.name.toLowerCase().startsWith(name)) l.add(h);
				else if (t.name.toLowerCase().contains(name)) later.add(h);
			}
			l.addAll(later);
			return rows(limit(l, 12));
		}

		// photos, albums, comments, rates
		case "photoupload":
		case "photouploadfromurl": return upload(r);
		case "photosgetfolders": return folders(r);
		case "photosgetlistbyfolder": {
			Member owner = r.i("user_key") > 0 ? need(s.member(r.i("user_key"))) : me;
			int fk = r.i("folder_key");
			List<Photo> l = new ArrayList<>();
			for (Photo p : s.photos.values())
				if (fk > 0 ? p.folder == fk : p.owner == owner.key && (p.folder == 0 || r.s("folder_type").equalsIgnoreCase("A"))) l.add(0, p);
			return photoRows(page(l, r), me, thumbToken(r));
		}
		case "photosbrowse": {
			List<Photo> l = new ArrayList<>(s.photos.values());
			Collections.reverse(l);
			if (r.i("sort_order") == 1) l.sort((a, b) -> s.likes(b.key) - s.likes(a.key));
			return photoRows(page(l, r), me, thumbToken(r));
		}
		case "photosgetlist": return photoRows(page(s.photosOf(r.i("user_key")), r), viewer(r), thumbToken(r));
		case "photogetinfo": {
			List<Photo> l = new ArrayList<>();
			for (String k : r.s("file_key").split(",")) {
				Photo p = k.trim().matches("\\d+") ? s.photos.get(Integer.parseInt(k.trim())) : null;
				if (p != null) l.add(p);
			}
			return photoRows(l, viewer(r), thumbToken(r));
		}
		case "photoscreatefolder": {
			if (r.s("folder_name").trim().isEmpty()) throw new Fail(ERR_PARAM, "The album name is empty");
			Folder f = s.addFolder(me, r.s("folder_name").trim());
			return arr(folderRow(f, me));
		}
		case "photosrenamefolder": {
			Folder f = folder(r.i("folder_key"), me);
			if (r.s("folder_name").trim().isEmpty()) throw new Fail(ERR_PARAM, "The album name is empty");
			f.name = r.s("folder_name").trim();
			f.lastMod = s.now();
			return arr(folderRow(f, me));
		}
		case "photosdeletefolder": {
			Folder f = folder(r.i("folder_key"), me);
			for (Photo p : s.photos.values()) if (p.folder == f.key) p.folder = 0;
			s.folders.remove(f.key);
			s.news.removeIf(n -> n.type.equals("PHOTOS") && n.albumKey == f.key);
			return new JSONArray();
		}
		case "photodelete": {
			Photo p = ownPhoto(r, me);
			s.deletePhoto(p);
			return new JSONArray();
		}
		case "photoseditphotonote": {
			Photo p = ownPhoto(r, me);
			p.note = r.s("note");
			s.groupedNews(me.key, "PHOTOS", "edit notes", 0).photos.add(p.key);
			return arr(photoRow(p, me, "90c90"));
		}
		case "photosreportabuse":
			photo(r.i("photo_key")).reportedBy.add(me.key);
			report("PHOTO", r.i("photo_key"), me);
			return new JSONArray();
		case "photosgetcomments": {
			photo(r.i("photo_key"));
			JSONArray rs = new JSONArray();
			for (int i = s.photoComments.size() - 1; i >= 0; i--) {
				Comment c = s.photoComments.get(i);
				if (c.item == r.i("photo_key") && !c.reportedBy.contains(me.key)) rs.put(commentRow(c));
			}
			return rs;
		}
		case "photosaddcomment": {
			Photo p = photo(r.i("photo_key"));
			if (!p.allowComments) throw new Fail(ERR_DENIED, "Comments are off for this photo");
			if (r.s("comment_text").trim().isEmpty()) throw new Fail(ERR_PARAM, "The comment is empty");
			Comment c = new Comment();
			c.key = s.next("photocomment");
			c.type = "PHOTO";
			c.item = p.key;
			c.member = me.key;
			c.text = r.s("comment_text");
			c.date = s.now();
			s.photoComments.add(c);
			if (r.i("rate") >= 3 && p.owner != me.key) rate(p, me, r.i("rate"));
			else photoNews(p, me);
			return arr(commentRow(c));
		}
		case "photoscommentdelete": {
			Comment c = photoComment(r.i("comment_key"));
			Photo p = s.photos.get(c.item);
			if (c.member != me.key && (p == null || p.owner != me.key)) throw new Fail(ERR_DENIED, "Not your comment or photo");
			s.photoComments.remove(c);
			return new JSONArray();
		}
		case "photoscommentreportabuse":
			photoComment(r.i("comment_key")).reportedBy.add(me.key);
			report("COMMENT", r.i("comment_key"), me);
			return new JSONArray();
		case "photosgetrates": {
			photo(r.i("photo_key"));
			JSONArray rs = new JSONArray();
			for (int i = s.rates.size() - 1; i >= 0; i--) {
				Rate t = s.rates.get(i);
				if (t.photo == r.i("photo_key")) rs.put(memberRow(s.member(t.member)).put("rate_value", t.value).put("rate_date", Store.ts(t.date)));
			}
			return rs;
		}
		case "photosratephoto": {
			Photo p = photo(r.i("photo_key"));
			if (p.owner == me.key) throw new Fail(ERR_DENIED, "You cannot rate your own photo");
			if (!p.allowRates) throw new Fail(ERR_DENIED, "Rates are off for this photo");
			if (r.i("rate") < 3 || r.i("rate") > 5) throw new Fail(ERR_PARAM, "rate must be 3, 4 or 5");
			rate(p, me, r.i("rate"));
			return arr(photoRow(p, me, "90c90"));
		}
		case "photosratedelete": {
			Photo p = photo(r.i("photo_key"));
			int rater = r.i("member_key") > 0 ? r.i("member_key") : me.key;
			if (rater != me.key && p.owner != me.key) throw new Fail(ERR_DENIED, "Not your rate or photo");
			s.rates.removeIf(t -> t.photo == p.key && t.member == rater);
			return new JSONArray();
		}
		case "photosgetphototorate": {
			List<Photo> l = new ArrayList<>(s.photos.values());
			Collections.reverse(l);
			for (Photo p : l)
				if (p.owner != me.key && p.allowRates && s.rate(p.key, me.key) == null && !p.reportedBy.contains(me.key)) {
					JSONArray ph = new JSONArray().put(photoRow(p, me, "90c90"));
					return arr(memberRow(s.member(p.owner)).put("photos", ph));
				}
			return new JSONArray();
		}

		// meet people and selections
		case "meetingsgetmembers": return meet(r);
		case "meetingsmyselection":
		case "meetingswanttomeetme":
		case "meetingsgetmatches": return selections(r);

		// friends, contacts, people lists
		case "friendscheckconnection": {
			int other = r.i("contact_member_key");
			String f = s.friendship(me.key, other) != null ? "Y" : s.request(me.key, other) != null || s.request(other, me.key) != null ? "P" : "N";
			Vote v = vote(me.key, other);
			return arr(o().put("isfriend", f).put("meetStatus", v == null ? "N" : v.answer));
		}
		case "friendsaddcontact": return addContact(r);
		case "friendsdeletefriends": {
			Set<Integer> keys = new HashSet<>();
			keys.add(r.i("contact_member_key"));
			for (String k : r.s("contact_keys").split(",")) if (k.trim().matches("\\d+")) keys.add(Integer.parseInt(k.trim()));
			s.friendships.removeIf(f -> (f.a == me.key && keys.contains(f.b)) || (f.b == me.key && keys.contains(f.a)));
			return new JSONArray();
		}
		case "friendsacceptallrequests":
			for (FriendRequest q : new ArrayList<>(s.requests)) if (q.to == me.key && q.status.equals("P")) s.befriend(q.from, q.to);
			return new JSONArray();
		case "friendssearch": {
			String name = r.s("name").trim().toLowerCase();
			List<JSONObject> l = new ArrayList<>();
			for (Friendship f : s.friendshipsOf(me.key)) {
				Member m = s.member(Store.other(f, me.key));
				String full = (m.forename + " " + m.surname).toLowerCase();
				if (full.startsWith(name) || full.contains(" " + name) || m.surname.toLowerCase().startsWith(name)) l.add(personRow(m, f.key, ""));
			}
			return rows(l);
		}
		case "friendsgetlist": {
			Member owner = r.i("member_key") > 0 ? need(s.member(r.i("member_key"))) : me;
			List<JSONObject> l = new ArrayList<>();
			for (Friendship f : s.friendshipsOf(owner.key)) l.add(personRow(s.member(Store.other(f, owner.key)), f.key, Store.ts(f.date)));
			return rows(page(l, r));
		}
		case "friendsgetrequests": {
			List<JSONObject> l = new ArrayList<>();
			for (int i = s.requests.size() - 1; i >= 0; i--) {
				FriendRequest q = s.requests.get(i);
				if (q.to == me.key && q.status.equals("P")) l.add(personRow(s.member(q.from), q.key, Store.ts(q.date)).put("notification_key", q.key));
			}
			return rows(page(l, r));
		}
		case "membersgetwhosaround": return whosAround(r);
		case "friendsimportaddcontactsfromdevice": {
			JSONArray a = new JSONArray(r.s("contacts_json").isEmpty() ? "[]" : r.s("contacts_json"));
			JSONArray rs = new JSONArray();
			for (int i = 0; i < a.length(); i++) {
				JSONObject c = a.getJSONObject(i);
				if (c.optString("email", "").trim().isEmpty()) continue;
				ImportedContact ic = imported(me, c.optString("display_name", ""), c.getString("email").trim(), r.s("service"));
				invite(me, ic, r.i("send_reminders") == 1);
				rs.put(importRow(ic));
			}
			return rs;
		}
		case "friendsimportaddcontacts": {
			JSONArray rs = new JSONArray();
			Set<String> keys = new HashSet<>(Arrays.asList(r.s("contacts").split(",")));
			for (ImportedContact ic : s.imported)
				if (ic.owner == me.key && keys.contains(String.valueOf(ic.key))) {
					invite(me, ic, r.i("sendReminders", "send_reminders") == 1);
					rs.put(importRow(ic));
				}
			return rs;
		}
		case "friendsimportgetservices": return arr(o().put("service_name", "gmail").put("service_title", "Gmail"));
		case "friendsimportfromservice": {
			if (!r.s("service_name").equalsIgnoreCase("gmail")) throw new Fail(ERR_PARAM, "Unknown service");
			if (r.s("password").isEmpty()) throw new Fail(ERR_LOGIN, "Wrong user name or password");
			return importAccount(me, r.s("UserName"));
		}
		case "friendsimportfromgmail": {
			if (!r.s("token").startsWith("token-for-")) throw new Fail(ERR_LOGIN, "Invalid token");
			return importAccount(me, r.s("token").substring("token-for-".length()));
		}

		// messages and feedback
		case "messagesgetinbox": {
			String folder = r.s("folder_type").isEmpty() ? "I" : r.s("folder_type").toUpperCase();
			List<JSONObject> l = new ArrayList<>();
			for (int i = s.messages.size() - 1; i >= 0; i--) {
				Message m = s.messages.get(i);
				if (m.owner == me.key && !m.deleted && (folder.equals("U") ? m.folder.equals("I") && !m.read : m.folder.equals(folder))) l.add(messageRow(m));
			}
			if (r.s("sort").equalsIgnoreCase("asc")) Collections.reverse(l);
			return rows(page(l, r));
		}
		case "messagesgetmessage": {
			Message m = message(r.i("message_key"), me);
			m.read = true;
			return arr(messageRow(m));
		}
		case "messagessendnew": return sendMessage(r);
		case "messagesdeletemessage":
			message(r.i("message_key"), me).deleted = true;
			return new JSONArray();
		case "messageschangemessagestatus":
			message(r.i("message_key"), me).read = r.i("status") == 1;
			return new JSONArray();
		case "generalfeedbacktosupport": {
			if (r.s("msgbody").trim().isEmpty()) throw new Fail(ERR_PARAM, "The message is empty");
			Feedback f = new Feedback();
			f.member = me.key;
			f.body = r.s("msgbody");
			f.date = s.now();
			s.feedback.add(f);
			return new JSONArray();
		}

		// news
		case "membergetnews": {
			Set<Integer> who = new HashSet<>();
			who.add(me.key);
			for (Friendship f : s.friendshipsOf(me.key)) who.add(Store.other(f, me.key));
			List<JSONObject> l = new ArrayList<>();
			List<News> ns = new ArrayList<>(s.news);
			ns.sort((a, b) -> Long.compare(b.date, a.date));
			for (News n : ns) {
				JSONObject row = who.contains(n.actor) ? newsRow(n, me) : null;
				if (row != null && (r.i("with_tq") == 1 || !n.type.equals("MEMBER_ENTRIES"))) l.add(row);
			}
			return rows(page(l, r));
		}

		// payments
		case "paymentsgetandroidsubscriptions": {
			JSONArray rs = new JSONArray();
			for (Subscription b : s.subscriptions)
				rs.put(o().put("store_subscription_id", b.id).put("title", b.title).put("price", b.price).put("months", b.months));
			return rs;
		}
		case "paymentscreatetransaction": {
			Transaction t = new Transaction();
			t.key = s.next("transaction");
			t.member = me.key;
			t.service = r.s("trans_service");
			t.type = r.s("trans_type");
			t.amount = r.s("trans_amount");
			t.currency = r.s("trans_currency");
			t.value = r.i("trans_value");
			t.quantity = r.s("trans_quantity");
			t.desc = r.s("trans_desc");
			t.date = s.now();
			if (t.value <= 0) throw new Fail(ERR_PARAM, "trans_value is needed");
			s.transactions.put(t.key, t);
			return arr(transRow(t));
		}
		case "paymentsupdatetransstatus": {
			Transaction t = s.transactions.get(r.i("trans_key"));
			if (t == null || t.member != me.key) throw new Fail(ERR_NOT_FOUND, "Unknown transaction");
			t.status = r.s("trans_status");
			t.purchaseToken = r.s("purchase_token");
			t.orderId = r.s("order_id");
			t.productId = r.s("product_id");
			if (t.status.equals("20") && !t.applied) {
				t.applied = true;
				int months = t.quantity.equalsIgnoreCase("Y") ? 12 * t.value : t.value;
				LocalDateTime from = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(Math.max(s.now(), me.upgradeDate)), ZoneId.systemDefault());
				me.upgradeDate = from.plusMonths(months).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			}
			return arr(transRow(t));
		}

		// general
		case "generalgeturl":
			if (r.s("urltype").isEmpty()) throw new Fail(ERR_PARAM, "urltype is needed");
			return arr(o().put("url", base + "page/" + java.net.URLEncoder.encode(r.s("urltype"), "UTF-8")).put("urltype", r.s("urltype")));
		case "generalgetcountries":
		case "generalgetnationalities": {
			JSONArray rs = new JSONArray();
			for (Country c : s.countries.values())
				rs.put(o().put("country_key", c.key).put("country_code", c.code).put("country_name", c.name).put("nationality", c.nationality.isEmpty() ? c.name : c.nationality));
			return rs;
		}
		case "generalgetcities": {
			JSONArray rs = new JSONArray();
			for (Town t : s.towns.values())
				if (r.s("country_code").isEmpty() || t.country.equalsIgnoreCase(r.s("country_code")))
					rs.put(o().put("city_key", t.key).put("town_key", t.key).put("town_name", t.name).put("country_code", t.country));
			return rs;
		}
		}
		throw new Fail(ERR_FUNC, "Unknown function " + r.func);
	}

	// ---- session and member functions

	JSONArray login(Req r) throws Exception {
		Member m;
		if (!r.s("facebook_key").isEmpty()) {
			m = s.memberByFb(r.s("facebook_key"));
			if (m == null) throw new Fail(ERR_LOGIN, "No member is linked to this Facebook account");
			m.fbToken = r.s("facebook_token");
		} else {
			m = !r.s("email").isEmpty() ? s.memberByEmail(r.s("email").trim()) : s.memberBySitename(r.s("sitename").trim());
			if (m == null || m.password.isEmpty() || !m.password.equalsIgnoreCase(r.s("password"))) throw new Fail(ERR_LOGIN, "Wrong e-mail, site name or password");
		}
		m.lastLogin = s.now();
		return arr(o().put("uid", m.key).put("token", m.token).put("member_key", m.key));
	}

	JSONArray register(Req r) throws Exception {
		String email = r.s("email").trim(), fb = r.s("facebook_key");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(EMAIL_INVALID, "Please enter a valid e-mail address");
		if (s.memberByEmail(email) != null) throw new Fail(EMAIL_IN_USE, "This e-mail address is already in use");
		if (!fb.isEmpty() && s.memberByFb(fb) != null) throw new Fail(OTHER, "This Facebook account already has a member");
		if (r.s("forename").trim().isEmpty() || r.s("surname").trim().isEmpty() || (fb.isEmpty() && r.s("password").isEmpty()))
			throw new Fail(OTHER, "Please fill in your name and a password");
		LocalDate dob;
		try {
			dob = LocalDate.parse(r.s("dob"));
		} catch (Exception e) {
			throw new Fail(OTHER, "Please enter your date of birth");
		}
		if (dob.plusYears(18).isAfter(LocalDate.now())) throw new Fail(OVER18, "You must be over 18 to join");
		Member m = s.addMember(email, r.s("password"), r.s("forename").trim(), r.s("surname").trim(), r.s("sex"), dob, r.s("country"), r.s("town"));
		if (r.s("password").isEmpty()) m.password = "";
		m.keyword = r.s("keyword");
		if (!r.s("nationality").isEmpty()) m.nationality = r.s("nationality");
		if (!fb.isEmpty()) {
			m.fbKey = fb;
			m.fbToken = r.s("facebook_token");
			m.fbExpire = r.i("expire_time");
			m.fbConnected = m.fbShareTq = 1;
		}
		return arr(o().put("member_key", m.key).put("uid", m.key).put("token", m.token));
	}

	JSONArray editDetails(Req r) throws Exception {
		Member me = r.me;
		if (!r.s("member_forename").trim().isEmpty()) me.forename = r.s("member_forename").trim();
		if (!r.s("member_surname").trim().isEmpty()) me.surname = r.s("member_surname").trim();
		if (!r.s("member_dob").isEmpty()) {
			try {
				me.dob = LocalDate.parse(r.s("member_dob"));
			} catch (Exception e) {
				throw new Fail(ERR_PARAM, "member_dob must be yyyy-MM-dd");
			}
		}
		if (r.s("member_sex").equalsIgnoreCase("M") || r.s("member_sex").equalsIgnoreCase("F")) me.sex = r.s("member_sex").toUpperCase();
		Town t = s.town(r.i("town_key"));
		if (t != null) s.setHome(me, t.name, t.country);
		else if (!r.s("member_town").isEmpty() || !r.s("member_country").isEmpty()) s.setHome(me, r.s("member_town").trim(), r.s("member_country").trim());
		return arr(infoRow(me));
	}

	JSONArray notifications(Member me) throws Exception {
		return new JSONArray().put(setting("messages", me.notifyMessages)).put(setting("meets", me.notifyMeets)).put(setting("friend", me.notifyFriend));
	}

	JSONObject setting(String name, boolean on) throws Exception { return o().put("name", name).put("value", yn(on)); }

	static boolean yes(String v) { return v.equalsIgnoreCase("Y") || v.equals("1") || v.equalsIgnoreCase("true"); }

	// ---- home and explore

	JSONArray homeGetTown(Req r) throws Exception {
		Member m = s.member(r.i("member_key"));
		double lat = r.d("lat"), lon = r.d("lon");
		Town t = Double.isNaN(lat) || Double.isNaN(lon) ? null : s.nearestTown(lat, lon, 50);
		if (t != null && m != null) {
			m.curLat = lat;
			m.curLon = lon;
			if (m.curTownKey != t.key) {
				m.curTownKey = t.key;
				if (t.key != m.townKey) {
					News n = s.addNews(m.key, "TRIPS", "is now");
					n.townKey = t.key;
					n.countryCode = t.country;
				}
			}
		}
		int fromLocation = t == null ? 0 : 1;
		if (t == null) t = homeTown(m);
		if (t == null) return new JSONArray();
		return arr(loc(t.key, 0, t.country, m).put("result_from_given_location", fromLocation));
	}

	Town homeTown(Member m) { return m != null && s.town(m.townKey) != null ? s.town(m.townKey) : s.defaultTown(); }

	JSONArray locationDetails(Req r) throws Exception {
		double lat = r.d("lat"), lon = r.d("lon");
		Town t = Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0 && lon == 0) ? null : s.nearestTown(lat, lon, 100);
		Country c = s.country(r.s("country_code"));
		if (c == null && !r.s("country_name").isEmpty()) c = s.countryByName(r.s("country_name"));
		if (t == null && !r.s("town_name").isEmpty()) t = s.townByName(r.s("town_name"), c == null ? null : c.code);
		if (t == null && c == null) t = s.defaultTown();
		if (t == null && c == null) return new JSONArray();
		return arr(t != null ? loc(t.key, 0, t.country, r.me) : loc(0, 0, c.code, r.me));
	}

	JSONArray exploreList(Req r) throws Exception {
		Member me = r.me;
		Town t = s.town(r.i("town_key"));
		String cc = t != null ? t.country : r.s("country_code").toUpperCase();
		if (t == null && s.country(cc) == null) {
			t = homeTown(me);
			cc = t == null ? "" : t.country;
		}
		List<JSONObject> items = new ArrayList<>();
		if (r.s("my").equals("1")) {
			List<Entry> l = new ArrayList<>(s.entries.values());
			Collections.reverse(l);
			for (Entry e : l)
				if (e.member == me.key && (e.type.equals("T") ? r.i("filter_tips") == 1 : r.i("filter_questions") == 1)) items.add(tipItem(e, me));
		} else
			items = wall(me, t, cc, r);
		JSONObject d = t != null || s.country(cc) != null ? loc(t == null ? 0 : t.key, 0, cc, me)
				: o().put("town_key", 0).put("town_name", "").put("country_code", "").put("country_name", "").put("flag_url", "").put("image_url", "");
		int size = r.i("pageSize") > 0 ? r.i("pageSize") : 15;
		return arr(d.put("list", rows(page(items, Math.max(1, r.i("page")), size))));
	}

	boolean inDest(Town t, String cc, int townKey, String itemCc) {
		if (t != null) return townKey == t.key;
		Town it = s.town(townKey);
		return (it != null ? it.country : itemCc == null ? "" : itemCc).equalsIgnoreCase(cc);
	}

	/** The wall of a town or country: one item of each kind in turn, each kind newest first. */
	List<JSONObject> wall(Member me, Town t, String cc, Req r) throws Exception {
		List<JSONObject> tips = new ArrayList<>(), qs = new ArrayList<>(), pics = new ArrayList<>(), people = new ArrayList<>(), places = new ArrayList<>(), dests = new ArrayList<>();
		List<Entry> es = new ArrayList<>(s.entries.values());
		Collections.reverse(es);
		for (Entry e : es) if (inDest(t, cc, e.townKey, e.countryCode)) (e.type.equals("Q") ? qs : tips).add(tipItem(e, me));
		List<Photo> ps = new ArrayList<>(s.photos.values());
		Collections.reverse(ps);
		Set<Integer> albums = new HashSet<>();
		for (Photo p : ps)
			if (inDest(t, cc, p.townKey, p.countryCode)) {
				if (p.folder == 0) pics.add(item("PHOTO", photoRow(p, me, "90c90")));
				else if (albums.add(p.folder)) pics.add(albumItem(s.folders.get(p.folder), me));
			}
		for (Member m : s.members.values()) {
			if (me != null && m.key == me.key) continue;
			String conn = inDest(t, cc, m.townKey, m.countryCode) ? "H" : t != null && m.curTownKey == t.key ? "C" : null;
			for (BeenWant b : s.beenWant)
				if (conn == null && b.member == m.key && b.placeKey == 0 && (t != null ? b.townKey == t.key : b.countryCode.equalsIgnoreCase(cc)))
					conn = b.action.equals("BEEN") ? "P" : "F";
			if (conn != null) people.add(item("PEOPLE", memberRow(m).put("location_connection", conn).put("home_location", arr(loc(m.townKey, 0, m.countryCode, me)))));
		}
		for (Place pl : s.places.values()) if (inDest(t, cc, pl.town, "")) places.add(placeItem(pl, t, me));
		List<Town> ts = new ArrayList<>();
		for (Town o : s.towns.values()) if (o != t && o.country.equalsIgnoreCase(cc)) ts.add(o);
		if (t != null) ts.sort(Comparator.comparingDouble(o -> Store.km(t.lat, t.lon, o.lat, o.lon)));
		for (Town o : ts) {
			JSONObject p = o().put("entry_key", o.key).put("location", arr(loc(o.key, 0, o.country, me)))
					.put("has_been", yn(marked(me, "BEEN", o.key, 0, o.country))).put("want_to_go", yn(marked(me, "WANT", o.key, 0, o.country)));
			if (t != null) p.put("distance", (int) Math.round(Store.km(t.lat, t.lon, o.lat, o.lon)));
			dests.add(item("DESTINATION", p));
		}
		List<List<JSONObject>> buckets = new ArrayList<>();
		if (r.on("filter_tips")) buckets.add(tips);
		if (r.on("filter_photos")) buckets.add(pics);
		if (r.on("filter_people")) buckets.add(people);
		if (r.on("filter_places")) buckets.add(places);
		if (r.on("filter_questions")) buckets.add(qs);
		if (r.on("filter_places")) buckets.add(dests);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; out.size() < tips.size() + qs.size() + pics.size() + people.size() + places.size() + dests.size(); i++) {
			boolean any = false;
			for (List<JSONObject> b : buckets)
				if (i < b.size()) {
					out.add(b.get(i));
					any = true;
				}
			if (!any) break;
		}
		return out;
	}

	JSONObject item(String type, JSONObject params) throws Exception {
		return o().put("type", type).put("params", new JSONArray().put(params));
	}

	JSONObject tipItem(Entry e, Member me) throws Exception {
		JSONObject p = memberRow(s.member(e.member)).put("entry_key", e.key).put("entry_text", e.text).put("entry_type", e.type).put("entry_date", Store.ts(e.date))
				.put("is_liked", yn(me != null && e.likers.contains(me.key))).put("likes_number", e.likers.size())
				.put("comments_number", s.exploreCommentCount("TQ", e.key)).put("location", arr(loc(e.townKey, e.placeKey, e.countryCode, me)));
		return item(e.type.equals("Q") ? "QUESTION" : "TIP", p);
	}

	JSONObject albumItem(Folder f, Member me) throws Exception {
		JSONArray ph = new JSONArray();
		String cover = "";
		for (Photo p : s.photosOf(f.owner))
			if (p.folder == f.key) {
				if (cover.isEmpty()) cover = img(String.valueOf(p.key), "640x");
				ph.put(photoRow(p, me, "90c90"));
			}
		return item("ALBUM", memberRow(s.member(f.owner)).put("album_key", f.key).put("album_name", f.name).put("cover_photo_url", cover).put("photos", ph));
	}

	JSONObject placeItem(Place pl, Town from, Member me) throws Exception {
		JSONObject p = o().put("place_key", pl.key).put("entry_key", pl.key).put("place_name", pl.name).put("place_lat", pl.lat).put("place_lon", pl.lon)
				.put("place_category", pl.label).put("cat", pl.cat).put("image_url", img("pl" + pl.key, "640x"))
				.put("has_been", yn(marked(me, "BEEN", 0, pl.key, ""))).put("want_to_go", yn(marked(me, "WANT", 0, pl.key, "")))
				.put("location", arr(loc(pl.town, 0, "", me)));
		if (from != null) p.put("distance", (int) Math.round(Store.km(from.lat, from.lon, pl.lat, pl.lon)));
		return item("PLACE", p);
	}

	boolean marked(Member me, String action, int townKey, int placeKey, String cc) {
		return me != null && s.beenWant(me.key, action, townKey, placeKey, cc) != null;
	}

	/** A destination or location object: a place, a town, or a whole country (town_key 0). */
	JSONObject loc(int townKey, int placeKey, String cc, Member me) throws Exception {
		Place pl = s.place(placeKey);
		Town t = s.town(pl != null ? pl.town : townKey);
		Country c = s.country(t != null ? t.country : cc);
		JSONObject o = o().put("town_key", t == null ? 0 : t.key).put("town_name", t == null ? "" : t.name).put("country_code", c == null ? cc : c.code)
				.put("country_name", c == null ? "" : c.name).put("country_key", c == null ? 0 : c.key)
				.put("place_key", pl == null ? 0 : pl.key).put("place_name", pl == null ? "" : pl.name);
		double lat = 0, lon = 0;
		int n = 0;
		if (pl != null || t != null) {
			lat = pl != null ? pl.lat : t.lat;
			lon = pl != null ? pl.lon : t.lon;
			n = 1;
		} else if (c != null)
			for (Town o2 : s.towns.values()) if (o2.country.equals(c.code)) {
				lat += o2.lat;
				lon += o2.lon;
				n++;
			}
		if (n > 0) o.put("lat", lat / n).put("lon", lon / n);
		int tk = pl != null ? 0 : t == null ? 0 : t.key;
		return o.put("image_url", pl != null ? img("pl" + pl.key, "640x") : t != null ? img("t" + t.key, "1024x") : "")
				.put("flag_url", c == null ? "" : img("f" + c.code.toLowerCase(), "32x"))
				.put("has_been", yn(marked(me, "BEEN", tk, pl == null ? 0 : pl.key, cc))).put("want_to_go", yn(marked(me, "WANT", tk, pl == null ? 0 : pl.key, cc)));
	}

	int activity(Town t) {
		int n = 0;
		for (Entry e : s.entries.values()) if (e.townKey == t.key) n++;
		for (Photo p : s.photos.values()) if (p.townKey == t.key) n++;
		for (BeenWant b : s.beenWant) if (b.townKey == t.key) n++;
		return n;
	}

	Entry entry(int key) throws Fail {
		Entry e = s.entries.get(key);
		if (e == null) throw new Fail(ERR_NOT_FOUND, "Unknown tip or question");
		return e;
	}

	JSONArray exploreComments(String type, int item) throws Exception {
		JSONArray rs = new JSONArray();
		for (Comment c : s.exploreComments) if (c.type.equals(type) && c.item == item) rs.put(commentRow(c));
		return rs;
	}

	JSONObject commentRow(Comment c) throws Exception {
		return memberRow(s.member(c.member)).put("comment_key", c.key).put("comment_date", Store.ts(c.date)).put("comment_text", c.text);
	}

	void report(String kind, int item, Member me) {
		Report p = new Report();
		p.kind = kind;
		p.item = item;
		p.member = me.key;
		p.date = s.now();
		s.abuse.add(p);
	}

	// ---- photos

	JSONArray upload(Req r) throws Exception {
		Member me = r.me;
		boolean fromUrl = r.func.equals("photouploadfromurl");
		if (!fromUrl && (r.file == null || r.file.length == 0)) throw new Fail(ERR_PARAM, "No file was sent");
		if (fromUrl && r.s("file_url").isEmpty()) throw new Fail(ERR_PARAM, "file_url is needed");
		int folder = r.i("folder_key");
		if (folder > 0) folder(folder, me);
		int townKey = r.i("town_key");
		if (s.town(townKey) == null && !r.s("town_name").isEmpty()) {
			Town t = s.townByName(r.s("town_name"), r.s("country_code"));
			townKey = t == null ? 0 : t.key;
		}
		Photo p = s.addPhoto(me, folder, r.s("notes"), r.file, r.i("isprofilephoto", "isProfilePhoto") == 1, townKey, r.i("place_key"), r.s("country_code"));
		p.fileName = fromUrl ? r.s("file_name") : r.fileName;
		p.sourceUrl = r.s("file_url");
		return arr(photoRow(p, me, "90c90"));
	}

	JSONArray folders(Req r) throws Exception {
		Member owner = r.i("user_key") > 0 ? need(s.member(r.i("user_key"))) : r.me;
		List<JSONObject> l = new ArrayList<>();
		if (r.i("with_general") == 1) {
			int size = 0;
			Photo last = null;
			for (Photo p : s.photos.values())
				if (p.owner == owner.key && p.folder == 0) {
					size++;
					last = p;
				}
			l.add(o().put("folder_key", 0).put("folder_size", size).put("folder_name", "General").put("folder_type", "G")
					.put("folder_last_photo_url", last == null ? "" : img(String.valueOf(last.key), "100c100"))
					.put("folder_last_mod", Store.ts(last == null ? owner.registered : last.date)));
		}
		List<Folder> fs = new ArrayList<>();
		for (Folder f : s.folders.values()) if (f.owner == owner.key) fs.add(f);
		fs.sort((a, b) -> Long.compare(b.lastMod, a.lastMod));
		for (Folder f : fs) l.add(folderRow(f, r.me));
		return rows(page(l, r));
	}

	JSONObject folderRow(Folder f, Member me) throws Exception {
		int size = 0;
		Photo last = null;
		for (Photo p : s.photos.values())
			if (p.folder == f.key) {
				size++;
				last = p;
			}
		return o().put("folder_key", f.key).put("folder_size", size).put("folder_name", f.name).put("folder_type", f.type)
				.put("folder_last_photo_url", last == null ? "" : img(String.valueOf(last.key), "100c100")).put("folder_last_mod", Store.ts(f.lastMod));
	}

	Folder folder(int key, Member me) throws Fail {
		Folder f = s.folders.get(key);
		if (f == null || f.owner != me.key) throw new Fail(ERR_NOT_FOUND, "Unknown album");
		return f;
	}

	Photo photo(int key) throws Fail {
		Photo p = s.photos.get(key);
		if (p == null) throw new Fail(ERR_NOT_FOUND, "Unknown photo");
		return p;
	}

	Photo ownPhoto(Req r, Member me) throws Fail {
		Photo p = photo(r.i("photo_key"));
		if (p.owner != me.key) throw new Fail(ERR_DENIED, "Not your photo");
		return p;
	}

	Comment photoComment(int key) throws Fail {
		for (Comment c : s.photoComments) if (c.key == key) return c;
		throw new Fail(ERR_NOT_FOUND, "Unknown comment");
	}

	void rate(Photo p, Member me, int value) {
		Rate t = s.rate(p.key, me.key);
		if (t == null) {
			t = new Rate();
			t.photo = p.key;
			t.member = me.key;
			s.rates.add(t);
		}
		t.value = value;
		t.date = s.now();
		photoNews(p, me);
	}

	/** News of a comment or rate: for the one who gave it and for the photo's owner. */
	void photoNews(Photo p, Member me) {
		List<Integer> l = s.groupedNews(me.key, "PHOTOS", "added comment & rating", 0).photos;
		if (!l.contains(p.key)) l.add(p.key);
		if (p.owner != me.key) {
			l = s.groupedNews(p.owner, "PHOTOS", "received comment & rating", 0).photos;
			if (!l.contains(p.key)) l.add(p.key);
		}
	}

	String thumbToken(Req r) { return r.i("thumb_size") > 0 ? r.i("thumb_size") + "c" + r.i("thumb_size") : "90c90"; }

	JSONArray photoRows(List<Photo> l, Member me, String thumb) throws Exception {
		JSONArray rs = new JSONArray();
		for (Photo p : l) rs.put(photoRow(p, me, thumb));
		return rs;
	}

	JSONObject photoRow(Photo p, Member me, String thumb) throws Exception {
		Member o = s.member(p.owner);
		Rate my = me == null ? null : s.rate(p.key, me.key);
		Folder f = s.folders.get(p.folder);
		String url = img(String.valueOf(p.key), "640x"), th = img(String.valueOf(p.key), thumb);
		return o().put("file_key", p.key).put("photo_key", p.key).put("photo_url", url).put("url", url).put("thumb_url", th).put("thumb", th)
				.put("owner_key", o.key).put("member_key", o.key).put("owner_forename", o.forename).put("owner_surname", o.surname)
				.put("member_forename", o.forename).put("member_surname", o.surname).put("member_profile_photo_url", thumb(o))
				.put("photo_note", p.note).put("allow_comments", yn(p.allowComments)).put("allow_rates", yn(p.allowRates))
				.put("comments_number", s.commentCount(p.key)).put("rates_number", s.likes(p.key)).put("is_rated", yn(my != null && my.value >= 4))
				.put("rate", my == null ? 0 : my.value).put("views_number", p.views).put("folder_key", p.folder).put("album_name", f == null ? "" : f.name)
				.put("is_profile", yn(o.profilePhotoKey == p.key)).put("photo_date", Store.ts(p.date));
	}

	// ---- meet people

	Vote vote(int from, int to) {
		for (Vote v : s.votes) if (v.from == from && v.to == to) return v;
		return null;
	}

	JSONArray meet(Req r) throws Exception {
		Member me = r.me;
		String answer = r.s("answer").toUpperCase();
		Member target = s.member(r.i("meet_member_key"));
		if (target != null && target != me && !answer.isEmpty()) {
			Vote v = vote(me.key, target.key);
			if (answer.equals("R")) s.votes.remove(v);
			else if (answer.equals("Y") || answer.equals("M") || answer.equals("N")) {
				if (v == null) {
					v = new Vote();
					v.from = me.key;
					v.to = target.key;
					s.votes.add(v);
				}
				v.fresh = !answer.equals(v.answer) || v.fresh;
				v.answer = answer;
				v.date = s.now();
				if (answer.equals("Y") && target.notifyMeets) s.push(target, me.forename + " wants to meet you");
			} else
				throw new Fail(ERR_PARAM, "answer must be Y, M, N or R");
		}
		if (r.i("onlyVote") == 1) return new JSONArray();
		String gender = r.s("gender").toUpperCase();
		int from = r.i("age_from"), to = r.i("age_to"), townKey = r.i("town_key");
		double[] here = s.position(me);
		List<Member> l = new ArrayList<>();
		for (Member m : s.members.values())
			if (m != me && m.profilePhotoKey != 0 && vote(me.key, m.key) == null && (!gender.equals("M") && !gender.equals("F") || m.sex.equals(gender))
					&& (from <= 0 || s.age(m) >= from) && (to <= 0 || s.age(m) <= to) && (townKey <= 0 || m.townKey == townKey || m.curTownKey == townKey))
				l.add(m);
		if (townKey <= 0 && here != null) l.sort(Comparator.comparingDouble(m -> s.position(m) == null ? 1e9 : Store.km(here[0], here[1], s.position(m)[0], s.position(m)[1])));
		if (l.isEmpty()) return new JSONArray();
		Member m = l.get(0);
		JSONArray ph = new JSONArray();
		Photo profile = s.photos.get(m.profilePhotoKey);
		if (profile != null) ph.put(photoRow(profile, me, "90c90"));
		for (Photo p : s.photosOf(m.key)) if (p != profile) ph.put(photoRow(p, me, "90c90"));
		return arr(memberRow(m).put("photos", ph));
	}

	JSONArray selections(Req r) throws Exception {
		Member me = r.me;
		List<Vote> l = new ArrayList<>();
		for (int i = s.votes.size() - 1; i >= 0; i--) {
			Vote v = s.votes.get(i);
			if (r.func.equals("meetingsmyselection") ? v.from == me.key && (v.answer.equals("Y") || v.answer.equals("M"))
					: r.func.equals("meetingswanttomeetme") ? v.to == me.key && v.answer.equals("Y")
					: v.from == me.key && v.answer.equals("Y") && vote(v.to, me.key) != null && vote(v.to, me.key).answer.equals("Y"))
				l.add(v);
		}
		JSONArray rs = new JSONArray();
		for (Vote v : page(l, r)) {
			boolean mine = r.func.equals("meetingswanttomeetme");
			rs.put(personRow(s.member(mine ? v.from : v.to), 0, Store.ts(v.date)).put("new", mine && v.fresh ? 1 : 0).put("answer", v.answer));
			if (mine) v.fresh = false;
		}
		return rs;
	}

	// ---- friends and contacts

	JSONArray addContact(Req r) throws Exception {
		Member me = r.me;
		int nk = r.i("notification_key");
		if (nk != 0) {
			FriendRequest q = null;
			for (FriendRequest x : s.requests) if (x.key == Math.abs(nk) && x.to == me.key) q = x;
			if (q == null) throw new Fail(ERR_NOT_FOUND, "Unknown friend request");
			if (nk > 0) s.befriend(q.from, q.to);
			else q.status = "I";
			return new JSONArray();
		}
		Member other = s.member(r.i("contact_member_key"));
		if (other == null && !r.s("contact_email").isEmpty()) {
			ImportedContact ic = imported(me, (r.s("contact_forename") + " " + r.s("contact_surname")).trim(), r.s("contact_email"), "manual");
			invite(me, ic, true);
			return arr(importRow(ic));
		}
		if (other == null || other == me) throw new Fail(ERR_NOT_FOUND, "Unknown member");
		request(me, other);
		return new JSONArray();
	}

	void request(Member me, Member other) {
		if (s.friendship(me.key, other.key) != null || s.request(me.key, other.key) != null) return;
		if (s.request(other.key, me.key) != null) {
			s.befriend(other.key, me.key);
			return;
		}
		FriendRequest q = new FriendRequest();
		q.key = s.next("request");
		q.from = me.key;
		q.to = other.key;
		q.date = s.now();
		s.requests.add(q);
		if (other.notifyFriend) s.push(other, me.forename + " wants to add you as a friend");
	}

	ImportedContact imported(Member me, String name, String email, String service) {
		for (ImportedContact ic : s.imported) if (ic.owner == me.key && ic.email.equalsIgnoreCase(email)) return ic;
		ImportedContact ic = new ImportedContact();
		ic.key = s.next("imported");
		ic.owner = me.key;
		ic.name = name.isEmpty() ? email : name;
		ic.email = email;
		ic.service = service;
		Member m = s.memberByEmail(email);
		ic.member = m == null ? 0 : m.key;
		s.imported.add(ic);
		return ic;
	}

	/** A contact who is a member gets a friend request; anyone else an invitation. */
	void invite(Member me, ImportedContact ic, boolean remind) {
		Member m = s.member(ic.member);
		if (m != null && m != me) request(me, m);
		else if (m == null && remind) ic.invited = true;
	}

	JSONObject importRow(ImportedContact ic) throws Exception {
		Member m = s.member(ic.member);
		return o().put("imported_contact_key", ic.key).put("contact_name", ic.name).put("contact_email", ic.email).put("member_key", ic.member)
				.put("profile_photo_url", m == null ? "" : thumb(m)).put("location", m == null ? "" : place(m)).put("invited", yn(ic.invited));
	}

	JSONArray importAccount(Member me, String account) throws Exception {
		List<GContact> l = null;
		for (Map.Entry<String, List<GContact>> e : s.googleContacts.entrySet()) if (e.getKey().equalsIgnoreCase(account)) l = e.getValue();
		if (l == null) throw new Fail(ERR_LOGIN, "No contacts for this account");
		JSONArray rs = new JSONArray();
		for (GContact c : l)
			for (String email : c.emails) rs.put(importRow(imported(me, c.name, email, "gmail")));
		return rs;
	}

	JSONArray whosAround(Req r) throws Exception {
		Member me = r.me;
		String gender = r.s("gender").toUpperCase();
		int from = r.i("age_from", "ageFrom"), to = r.i("age_to", "ageTo"), townKey = r.i("town_key", "townKey");
		double lat = r.d("lat"), lon = r.d("lon");
		double[] here = !Double.isNaN(lat) && !Double.isNaN(lon) && (lat != 0 || lon != 0) ? new double[] { lat, lon } : s.position(me);
		List<Member> l = new ArrayList<>();
		for (Member m : s.members.values()) {
			double[] at = s.position(m);
			if (m != me && (!gender.equals("M") && !gender.equals("F") || m.sex.equals(gender)) && (from <= 0 || s.age(m) >= from) && (to <= 0 || s.age(m) <= to)
					&& (townKey > 0 ? m.townKey == townKey || m.curTownKey == townKey : here == null || at != null && Store.km(here[0], here[1], at[0], at[1]) <= 100))
				l.add(m);
		}
		if (townKey <= 0 && here != null) l.sort(Comparator.comparingDouble(m -> Store.km(here[0], here[1], s.position(m)[0], s.position(m)[1])));
		List<JSONObject> rows = new ArrayList<>();
		for (Member m : l) {
			double[] at = s.position(m);
			JSONObject row = personRow(m, 0, "");
			if (here != null && at != null) row.put("distance", (int) Math.round(Store.km(here[0], here[1], at[0], at[1])));
			rows.add(row);
		}
		return rows(page(rows, r));
	}

	// ---- messages

	Message message(int key, Member me) throws Fail {
		for (Message m : s.messages) if (m.key == key && m.owner == me.key && !m.deleted) return m;
		throw new Fail(ERR_NOT_FOUND, "Unknown message");
	}

	JSONArray sendMessage(Req r) throws Exception {
		Member me = r.me;
		List<Member> to = new ArrayList<>();
		for (String k : r.s("recipients").split(","))
			if (k.trim().matches("\\d+") && s.member(Integer.parseInt(k.trim())) != null && !to.contains(s.member(Integer.parseInt(k.trim()))))
				to.add(s.member(Integer.parseInt(k.trim())));
		if (to.isEmpty()) throw new Fail(ERR_PARAM, "No known recipient");
		if (r.s("message").trim().isEmpty() && r.s("subject").trim().isEmpty()) throw new Fail(ERR_PARAM, "The message is empty");
		int thread = 0;
		String action = r.s("message_action").toUpperCase();
		if ((action.equals("R") || action.equals("F")) && r.i("message_key") > 0) thread = message(r.i("message_key"), me).thread;
		if (thread == 0) thread = s.next("thread");
		JSONArray rs = new JSONArray();
		for (Member m : to) {
			Message in = copy(thread, m.key, me.key, m.key, "I", r), out = copy(thread, me.key, me.key, m.key, "S", r);
			out.read = true;
			if (m.notifyMessages) s.push(m, me.forename + " sent you a message");
			rs.put(messageRow(out));
		}
		return rs;
	}

	Message copy(int thread, int owner, int from, int to, String folder, Req r) {
		Message m = new Message();
		m.key = s.next("message");
		m.thread = thread;
		m.owner = owner;
		m.from = from;
		m.to = to;
		m.folder = folder;
		m.subject = r.s("subject");
		m.body = r.s("message");
		m.priority = r.i("send_as_priority") == 1;
		m.date = s.now();
		s.messages.add(m);
		return m;
	}

	JSONObject messageRow(Message m) throws Exception {
		Member from = s.member(m.from), to = s.member(m.to), other = m.folder.equals("S") ? to : from;
		return o().put("message_key", m.key).put("thread_key", m.thread).put("folder_key", "ISD".indexOf(m.folder) + 1)
				.put("from_key", from.key).put("from_name", from.forename + " " + from.surname).put("to_key", to.key).put("to_name", to.forename + " " + to.surname)
				.put("to_forename", to.forename).put("to_surname", to.surname).put("to_member_town", to.townName)
				.put("subject", m.subject).put("message", m.body).put("date_sent", Store.ts(m.date)).put("message_read", m.read ? 1 : 0)
				.put("isWaynMessage", m.system ? 1 : 0).put("sent_as_priority", m.priority ? 1 : 0).put("profile_photo_key", other.profilePhotoKey)
				.put("profile_photo_url", thumb(other)).put("member_sex", other.sex).put("member_country", countryName(other)).put("member_town", other.townName);
	}

	// ---- news

	/** A news row built from the stored event and the current state of what it names; null when that is gone. */
	JSONObject newsRow(News n, Member me) throws Exception {
		JSONObject d = o().put("news_key", n.type.equals("MEMBER_ENTRIES") ? n.entryKey : n.key).put("news_type", n.type).put("news_subtype", n.subtype)
				.put("news_date", Store.ts(n.date)).put("news_info", n.info).put("news_custom_text", n.text).put("album_key", n.albumKey);
		if (n.type.equals("MEMBER_ENTRIES")) {
			Entry e = s.entries.get(n.entryKey);
			if (e == null) return null;
			d.put("news_custom_text", e.text).put("params", arr(o().put("likes_number", e.likers.size()).put("comments_number", s.exploreCommentCount("TQ", e.key))
					.put("is_liked", yn(e.likers.contains(me.key)))));
		}
		JSONArray ph = new JSONArray();
		List<Integer> keys = new ArrayList<>(n.photos);
		if (n.subtype.equals("new album")) {
			Folder f = s.folders.get(n.albumKey);
			if (f == null) return null;
			d.put("news_info", f.name);
			for (Photo p : s.photosOf(f.owner)) if (p.folder == f.key) keys.add(p.key);
		}
		for (int k : keys) if (s.photos.containsKey(k)) ph.put(photoRow(s.photos.get(k), me, "90c90"));
		if (n.type.equals("PHOTOS") && ph.length() == 0 && !n.subtype.equals("new album")) return null;
		if (ph.length() > 0) d.put("photos", ph);
		if (n.townKey > 0 || n.placeKey > 0 || !n.countryCode.isEmpty()) d.put("location", arr(loc(n.townKey, n.placeKey, n.countryCode, me)));
		JSONArray am = new JSONArray();
		for (int k : n.members) if (s.friendship(n.actor, k) != null) am.put(memberRow(s.member(k)));
		if (n.type.equals("FRIENDS") && am.length() == 0) return null;
		return o().put("news", arr(d)).put("member", arr(memberRow(s.member(n.actor)))).put("action_members", am);
	}

	JSONObject transRow(Transaction t) throws Exception {
		return o().put("trans_key", String.valueOf(t.key)).put("trans_status", t.status).put("trans_value", t.value).put("trans_quantity", t.quantity)
				.put("upgrade_date", Store.ts(s.member(t.member).upgradeDate));
	}

	// ---- rows

	Member viewer(Req r) { return r.me != null ? r.me : s.member(r.i("member_key")); }

	Member need(Member m) throws Fail {
		if (m == null) throw new Fail(ERR_NOT_FOUND, "Unknown member");
		return m;
	}

	String img(String key, String token) { return base + "img/" + key + "_" + token + ".jpg"; }

	String thumb(Member m) { return s.photos.containsKey(m.profilePhotoKey) ? img(String.valueOf(m.profilePhotoKey), "90c90") : ""; }

	String countryName(Member m) {
		Country c = s.country(m.countryCode);
		return c != null ? c.name : m.countryName;
	}

	String place(Member m) { return m.townName + (countryName(m).isEmpty() ? "" : (m.townName.isEmpty() ? "" : ", ") + countryName(m)); }

	/** Every member field the app's parsers read, under each name they read it by. */
	JSONObject memberRow(Member m) throws Exception {
		String thumb = thumb(m), cn = countryName(m), dob = m.dob == null ? "" : Store.DOB.format(m.dob);
		int age = s.age(m);
		return o().put("member_key", m.key).put("member_sitename", m.sitename).put("member_forename", m.forename).put("member_surname", m.surname)
				.put("forename", m.forename).put("surname", m.surname).put("member_sex", m.sex).put("sex", m.sex).put("age", age).put("member_age", age)
				.put("dob", dob).put("member_dob", dob).put("member_nationality", m.nationality).put("nationality", m.nationality)
				.put("member_country", m.countryCode).put("country_code", m.countryCode).put("member_country_name", cn).put("country_name", cn)
				.put("member_city", m.cityKey).put("member_town", m.townName).put("town", m.townName).put("town_key", m.townKey)
				.put("profile_photo_key", s.photos.containsKey(m.profilePhotoKey) ? m.profilePhotoKey : 0).put("profile_photo_thumb", thumb)
				.put("profile_photo_url", thumb).put("profile_photo", thumb).put("member_profile_photo", thumb).put("member_profile_photo_url", thumb);
	}

	JSONObject infoRow(Member m) throws Exception {
		int folders = 1;
		for (Folder f : s.folders.values()) if (f.owner == m.key) folders++;
		return memberRow(m).put("upgrade_date", Store.ts(m.upgradeDate)).put("lastlogin", Store.ts(m.lastLogin)).put("payments_enabled", m.paymentsEnabled)
				.put("fb_connected", m.fbConnected).put("fb_share_tq", m.fbShareTq).put("photos_number", s.photosOf(m.key).size()).put("folders_number", folders)
				.put("is_vip", yn(m.upgradeDate > System.currentTimeMillis()));
	}

	JSONObject personRow(Member m, int contactKey, String params) throws Exception {
		return memberRow(m).put("contact_key", contactKey).put("params", params);
	}

	// ---- small helpers

	static JSONObject o() { return new JSONObject(); }

	static String yn(boolean b) { return b ? "Y" : "N"; }

	static JSONArray arr(Object... os) {
		JSONArray a = new JSONArray();
		for (Object x : os) a.put(x);
		return a;
	}

	static JSONArray rows(List<JSONObject> l) {
		JSONArray a = new JSONArray();
		for (JSONObject x : l) a.put(x);
		return a;
	}

	static <T> List<T> limit(List<T> l, int n) { return n > 0 && l.size() > n ? l.subList(0, n) : l; }

	/** A page by the request's page number and size (page/page_num, pageSize/page_size); size 0 or none = everything. */
	static <T> List<T> page(List<T> l, Req r) { return page(l, Math.max(1, r.i("page", "page_num")), r.i("pageSize", "page_size")); }

	static <T> List<T> page(List<T> l, int page, int size) {
		if (size <= 0) return l;
		int from = (page - 1) * size;
		return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + size));
	}
}
