// Stand-in for the app's server: serves the app's HTTP API on 127.0.0.1:8090 from the in-memory State (seed.json).
package stubs.server;

import cn.com.melrolix.qidian.utils.CustomPrivateKeyCipher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.State.Answer;
import stubs.server.State.ClassFile;
import stubs.server.State.Clazz;
import stubs.server.State.Feed;
import stubs.server.State.Forum;
import stubs.server.State.HomeWork;
import stubs.server.State.Message;
import stubs.server.State.Request;
import stubs.server.State.Resource;
import stubs.server.State.User;

/**
 * start first runs any stopper an earlier server left in the system properties, then loads a fresh
 * State and listens on loopback. handle holds the current State's lock while route runs, then maps
 * the result: null gives 404, a Resource gives its bytes and type, a String gives HTML or plain
 * text, an exception gives a 500 with success false, and anything else gives JSON. route tests
 * path patterns with Req.is. It serves files and pages at the root and the API under
 * services/lexin/, where several list replies are cut by page and limit.
 */
public class StandInServer implements HttpHandler {

	public static final int PORT = 8090;
	private static final String STOPPER = "stubs.server.stop";
	private static final Gson GSON = new Gson();
	private static final CustomPrivateKeyCipher CIPHER = new CustomPrivateKeyCipher("CIPHER_KEY_PLACEHOLDER");

	public volatile State state;
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("server stand-in on http://127.0.0.1:" + port + "/");
	}

	/** 启动服务；同一JVM中先前（别的类加载器）启动的实例先被停掉 */
	public static StandInServer start(int port) throws IOException {
		Object old = System.getProperties().get(STOPPER);
		if (old instanceof Runnable) ((Runnable) old).run();
		StandInServer s = new StandInServer();
		s.reset();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.start();
		System.getProperties().put(STOPPER, (Runnable) () -> s.http.stop(0));
		return s;
	}

	/** 状态回到种子 */
	public void reset() {
		state = State.load();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object out;
		State st = state;
		synchronized (st) {
			try {
				out = route(new Req(ex), st);
			} catch (Exception e) {
				if (e instanceof IllegalArgumentException) System.err.println("stand-in: " + e);
				else e.printStackTrace();
				code = 500;
				out = m("success", false, "message", String.valueOf(e));
			}
		}
		String type = "application/json;charset=utf-8";
		byte[] body;
		if (out == null) {
			code = 404;
			body = new byte[0];
		} else if (out instanceof Resource) {
			body = ((Resource) out).bytes();
			type = ((Resource) out).type;
		} else if (out instanceof String) {
			body = ((String) out).getBytes(StandardCharsets.UTF_8);
			type = ((String) out).startsWith("<") ? "text/html;charset=utf-8" : "text/plain;charset=utf-8";
		} else {
			body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Object route(Req r, State st) throws Exception {
		// 资源与网页
		if (r.is("account/*/avatar")) return resource(st, st.user(r.a(0)) == null ? null : st.user(r.a(0)).avatar);
		if (r.is("space/*/frontcover")) return resource(st, st.user(r.a(0)) == null ? null : st.user(r.a(0)).cover);
		if (r.is("resource/view/img_thumb/*") || r.is("resource/view/img_src/*")) return resource(st, r.a(0));
		if (r.is("resource/*/download")) { // 班级文件按文件id下载
			for (ClassFile f : st.classFiles) if (String.valueOf(f.id).equals(r.a(0))) return resource(st, f.resourceId);
			return resource(st, r.a(0));
		}
		if (r.is("download/miaomiao.apk")) return resource(st, "apk");
		if (r.is("login/classFeeRule")) return "<html><body><h3>班费使用规则</h3><p>班费由家委会管理，收支每月公示。</p></body></html>";
		if (r.is("advertController/*")) {
			Clazz c = st.clazz(r.a(0));
			return c == null ? null : "<html><body><h3>" + c.name + "</h3><p>应收 " + c.cost + "，已收 " + c.paid + "</p></body></html>";
		}
		if (r.is("app/courseSchedule")) { // 主人各班在所问日期(星期几)的课程
			User u = user(st, r.p("uid"));
			int day = LocalDate.parse(r.p("date")).getDayOfWeek().getValue();
			StringBuilder page = new StringBuilder("<html><body>");
			for (String cid : u.classIds) {
				Clazz c = st.clazz(cid);
				if (c == null) continue;
				String lessons = day <= c.timetable.size() ? c.timetable.get(day - 1) : "今天没有课";
				page.append("<h3>").append(c.name).append(" ").append(r.p("date")).append("</h3><p>").append(lessons).append("</p>");
			}
			return page.append("</body></html>").toString();
		}
		if (!r.path.startsWith("services/lexin/")) return null;
		r.path = r.path.substring("services/lexin/".length());

		// 登录与账号
		if (r.is("login/*")) {
			User u;
			try {
				JsonObject auth = GSON.fromJson(CIPHER.decrypt(r.a(0)), JsonObject.class);
				u = st.byUsername(auth.get("username").getAsString());
				if (u == null || u.password == null || !u.password.equals(auth.get("password").getAsString())) {
					return m("success", false, "message", "用户名或密码错误");
				}
			} catch (Exception e) {
				return m("success", false, "message", "认证信息无效");
			}
			return contact(st, u);
		}
		if (r.is("user/register")) {
			String name = r.p("username"), pwd = r.p("password");
			if (empty(name) || empty(pwd)) return result(false, "请填写用户名和密码");
			if (st.byUsername(name) != null) return result(false, "用户名已存在");
			User u = new User();
			u.id = st.nextId();
			u.username = name;
			u.password = pwd;
			u.name = empty(r.p("name")) ? name : r.p("name");
			String role = r.p("role") == null ? "" : r.p("role");
			int i = Arrays.asList("teacher", "parent", "student", "admin").indexOf(role);
			u.type = role.matches("[4-7]") ? Integer.parseInt(role) : i < 0 ? 6 : 4 + i;
			st.users.add(u);
			Map<String, Object> res = result(true, "注册成功");
			res.put("userId", String.valueOf(u.id));
			return res;
		}
		if (r.is("user/*/class/join")) {
			User u = user(st, r.a(0));
			for (Clazz c : st.classes) {
				if (c.code != null && c.code.equalsIgnoreCase(String.valueOf(r.p("code")).trim())) {
					if (!u.classIds.contains(c.id)) u.classIds.add(c.id);
					u.schoolId = c.schoolId;
					Map<String, Object> res = result(true, "已加入" + c.name);
					res.put("classId", c.id);
					res.put("schoolId", c.schoolId);
					return res;
				}
			}
			return result(false, "班级码无效");
		}
		if (r.is("user/*/avatar/upload")) {
			User u = user(st, r.a(0));
			if (r.files.isEmpty()) return m("success", false);
			u.avatar = store(st, r.files.get(0));
			return m("success", true);
		}
		if (r.is("space/*/frontcover/upload")) {
			User u = user(st, r.a(0));
			if (r.files.isEmpty()) return "0";
			u.cover = store(st, r.files.get(0));
			return u.cover;
		}
		if (r.is("user/*/signature")) {
			User u = user(st, r.a(0));
			return m("success", true, "name", u.name, "role", u.role(), "status", u.status, "creditGet", u.creditGet, "creditLast", u.creditLast, "creditLevel", u.creditLevel);
		}
		if (r.is("user/*/signature/update")) {
			user(st, r.a(0)).status = r.p("status") == null ? "" : r.p("status");
			return m("success", true);
		}
		if (r.is("user/*/privacy")) {
			Map<String, Object> res = m("success", true);
			res.putAll(user(st, r.a(0)).privacy);
			return res;
		}
		if (r.is("user/*/privacy/update")) {
			user(st, r.a(0)).privacy.putAll(r.params);
			return result(true, "保存成功");
		}
		if (r.is("user/*/new/count")) return count(st, user(st, r.a(0)), r.p("feedId") == null ? -1 : Long.parseLong(r.p("feedId")));

		// 通讯录与好友
		if (r.is("pm/*/receivers/group/classify")) {
			User me = user(st, r.a(0));
			List<Object> groups = new ArrayList<>();
			List<Object> friends = new ArrayList<>();
			for (User u : st.users) {
				if (st.friends(me.id, u.id)) friends.add(m("userId", u.id, "name", u.name, "role", u.role()));
			}
			groups.add(m("name", "我的好友", "list", friends));
			for (String cid : me.classIds) {
				List<Object> list = new ArrayList<>();
				for (User u : st.members(cid, 0)) {
					if (u.id != me.id) list.add(m("userId", u.id, "name", u.name, "role", u.role()));
				}
				groups.add(m("name", st.clazz(cid) == null ? cid : st.clazz(cid).name, "list", list));
			}
			return m("groups", groups);
		}
		if (r.is("pm/*/receivers/classify")) {
			User me = user(st, r.a(0));
			Set<User> clazz = new LinkedHashSet<>();
			for (String cid : me.classIds) clazz.addAll(st.members(cid, 0));
			clazz.remove(me);
			List<Object> c = new ArrayList<>(), f = new ArrayList<>();
			for (User u : clazz) c.add(contact(st, u));
			for (User u : st.users) {
				if (st.friends(me.id, u.id)) f.add(contact(st, u));
			}
			return m("clazz", c, "friend", f);
		}
		if (r.is("postMessage/essay/*/recipient")) {
			User me = user(st, r.a(0));
			Set<User> teachers = new LinkedHashSet<>();
			for (String cid : me.classIds) teachers.addAll(st.members(cid, 4));
			teachers.remove(me);
			List<Object> list = new ArrayList<>();
			for (User u : teachers) list.add(contact(st, u));
			return list;
		}
		if (r.is("*/search/users")) {
			User me = user(st, r.a(0));
			String key = r.p("search") == null ? "" : r.p("search").trim();
			List<Object> list = new ArrayList<>();
			for (User u : st.users) {
				if (u.type < 4 || key.isEmpty() || !(u.name.contains(key) || key.equals(u.username) || key.equals(String.valueOf(u.id)))) continue;
				Boolean status = st.friends(me.id, u.id) ? Boolean.TRUE : pending(st, me.id, u.id) != null ? Boolean.FALSE : null;
				list.add(m("uid", u.id, "name", u.name, "role", u.role(), "className", className(st, u), "friend_status", status));
			}
			return list;
		}
		if (r.is("*/friend/*/apply")) {
			User me = user(st, r.a(0)), other = user(st, r.a(1));
			if (me == other || st.friends(me.id, other.id)) return m("success", false, "message", "已经是好友");
			if (pending(st, me.id, other.id) == null) {
				Request q = new Request();
				q.id = st.nextId();
				q.from = me.id;
				q.to = other.id;
				q.script = r.p("script");
				st.requests.add(q);
			}
			return m("success", true, "message", "好友申请已发送");
		}
		if (r.is("friend/*/apply/list")) {
			User me = user(st, r.a(0));
			List<Object> list = new ArrayList<>();
			for (Request q : st.requests) {
				User u = st.user(String.valueOf(q.from));
				if (q.to == me.id && u != null) {
					list.add(m("friend_id", String.valueOf(q.id), "uid", String.valueOf(u.id), "name", u.name, "role", u.role(), "post_script", q.script));
				}
			}
			return list;
		}
		if (r.is("friend/*/apply/deel")) {
			User me = user(st, r.a(0));
			List<String> ids = Arrays.asList(String.valueOf(r.p("ids")).split(","));
			boolean agree = "true".equals(r.p("agree")), done = false;
			for (Request q : new ArrayList<>(st.requests)) {
				if (q.to != me.id || !ids.contains(String.valueOf(q.id))) continue;
				st.requests.remove(q);
				done = true;
				if (agree && !st.friends(q.from, q.to)) {
					st.friends.add(new long[] { q.from, q.to });
					st.send(me.id, q.from, 0, "我们已经是好友了，现在可以聊天了").sysflag = "friend-first-pm";
				}
			}
			return done ? "true" : "false";
		}

		// 会话与消息
		if (r.is("pm/*/classify") || r.is("pm/*/list")) {
			User me = user(st, r.a(0));
			List<Map<String, Object>> rows = rows(st, me.id);
			List<Map<String, Object>> exams = examMessages(st, me);
			if (r.path.endsWith("/classify") && !exams.isEmpty()) { // 互动列表另有一行课程消息
				Map<String, Object> row = new LinkedHashMap<>(exams.get(0));
				row.put("unreadCount", 0);
				row.put("hasNew", exams.stream().anyMatch(x -> (Boolean) x.get("hasNew")));
				rows.add(row);
				rows.sort(Comparator.comparingLong((Map<String, Object> x) -> (Long) x.get("id")).reversed());
			}
			long lastId = num(r.p("lastId"), 0);
			if (lastId > 0) rows.removeIf(row -> (Long) row.get("id") >= lastId);
			int limit = (int) num(r.p("limit"), 10);
			int offset = r.p("page") != null ? ((int) num(r.p("page"), 1) - 1) * limit : (int) num(r.p("offset"), 0);
			return page(rows, offset, limit);
		}
		if (r.is("pm/*/conversation/*")) {
			User me = user(st, r.a(0));
			List<Message> all = conversation(st, me.id, r.a(1));
			List<Message> list;
			int limit = (int) num(r.p("limit"), 10);
			if (r.p("minIdNotIncludeSelf") != null) {
				long min = num(r.p("minIdNotIncludeSelf"), 0);
				all.removeIf(x -> x.id <= min);
				list = page(all, 0, limit);
			} else {
				Collections.reverse(all);
				list = page(all, ((int) num(r.p("page"), 1) - 1) * limit, limit);
				Collections.reverse(list);
			}
			List<Object> out = new ArrayList<>();
			for (Message x : list) out.add(message(st, x));
			return out;
		}
		if (r.is("pm/*/conversation/*/readed")) {
			User me = user(st, r.a(0));
			for (Message x : conversation(st, me.id, r.a(1))) x.readBy.add(me.id);
			return m("success", true);
		}
		if (r.is("pm/*/send/*")) {
			User me = user(st, r.a(0));
			Forum f = st.forum(r.a(1));
			Message x = st.send(me.id, f == null ? num(r.a(1), 0) : 0, f == null ? 0 : f.id, r.p("msg"));
			if (!r.files.isEmpty()) {
				Part p = r.files.get(0);
				x.resourceId = store(st, p);
				x.classify = r.p("duration") != null || p.name.endsWith(".amr") ? 2 : 3;
				x.duration = (int) num(r.p("duration"), 0);
			}
			return message(st, x);
		}
		if (r.is("pm/*/remove/*")) {
			User me = user(st, r.a(0));
			for (Message x : st.messages) {
				if (String.valueOf(x.id).equals(r.a(1))) x.hiddenFor.add(me.id);
			}
			return m("success", true);
		}
		if (r.is("course/*/messages")) return examMessages(st, user(st, r.a(0)));
		if (r.is("pm/*/removeSession/*")) {
			User me = user(st, r.a(0));
			for (Message x : conversation(st, me.id, r.a(1))) {
				x.offList.add(me.id);
				x.readBy.add(me.id);
			}
			return m("success", true);
		}

		// 讨论组
		if (r.is("forum/*/list")) {
			User me = user(st, r.a(0));
			List<Object> list = new ArrayList<>();
			for (Forum f : st.forums) {
				if (f.members.contains(me.id)) list.add(forum(f));
			}
			return list;
		}
		if (r.is("forum/*/create")) {
			User me = user(st, r.a(0));
			Forum f = new Forum();
			f.id = st.nextId();
			f.fieldId = st.nextId();
			f.ownerId = me.id;
			f.name = empty(r.p("name")) ? me.name + "的讨论组" : r.p("name");
			f.members.add(me.id);
			for (String id : String.valueOf(r.p("uids")).split(",")) {
				User u = st.user(id.trim());
				if (u != null && !f.members.contains(u.id)) f.members.add(u.id);
			}
			st.forums.add(f);
			return forum(f);
		}
		if (r.is("forum/*/*/members")) {
			Forum f = st.forum(r.a(1));
			List<Object> list = new ArrayList<>();
			for (long id : f == null ? Collections.<Long>emptyList() : f.members) list.add(contact(st, st.user(String.valueOf(id))));
			return list;
		}
		if (r.is("forum/*/*/quit")) {
			Forum f = st.forum(r.a(1));
			return m("success", f != null && f.members.remove(user(st, r.a(0)).id));
		}

		// 班级文件、班费、广告、版本
		if (r.is("user/*/class/lib/list")) {
			User me = user(st, r.a(0));
			List<String> cids = empty(r.p("classId")) ? me.classIds : Arrays.asList(r.p("classId").split(","));
			List<Object> list = new ArrayList<>();
			for (ClassFile f : st.classFiles) {
				if (cids.contains(f.classId)) {
					list.add(m("id", String.valueOf(f.id), "name", f.name, "resourceId", f.resourceId, "size", f.size, "uid", String.valueOf(f.uid),
							"userName", st.user(String.valueOf(f.uid)) == null ? "" : st.user(String.valueOf(f.uid)).name, "classId", f.classId, "dateline", f.dateline));
				}
			}
			return list;
		}
		if (r.is("user/*/class/lib/save")) {
			User me = user(st, r.a(0));
			long id = 0;
			for (Part p : r.files) {
				ClassFile f = new ClassFile();
				f.id = id = st.nextId();
				f.uid = me.id;
				f.classId = empty(r.p("classId")) ? (me.classIds.isEmpty() ? "" : me.classIds.get(0)) : r.p("classId").split(",")[0];
				f.name = p.name;
				f.size = p.data.length;
				f.resourceId = store(st, p);
				f.dateline = System.currentTimeMillis();
				st.classFiles.add(f);
			}
			return m("success", id != 0, "id", String.valueOf(id));
		}
		if (r.is("advert/*/*/getTotal")) {
			Clazz c = st.clazz(r.a(1).split(",")[0]);
			if (c == null) return m("success", false);
			return m("success", true, "school_name", st.school(c.schoolId) == null ? "" : st.school(c.schoolId).name, "class_name", c.name,
					"class_cost", c.cost, "yes_cost", c.paid, "total_cost", c.cost);
		}
		if (r.is("advert/*/list")) {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> ad : st.ads) {
				if (ad.get("schoolId") == null || r.a(0).equals(String.valueOf(ad.get("schoolId")))) list.add(ad);
			}
			return list;
		}
		if (r.is("config/android-version")) return m("version", st.version);

		// 动态
		if (r.is("feed/*/list")) {
			User me = user(st, r.a(0));
			List<Object> list = new ArrayList<>();
			List<Feed> feeds = new ArrayList<>(st.feeds);
			feeds.sort(Comparator.comparingLong((Feed f) -> f.id).reversed());
			for (Feed f : feeds) {
				if (!visible(f, me) || !empty(r.p("type")) && !r.p("type").equals(f.type)
						|| !empty(r.p("classId")) && !Arrays.asList(r.p("classId").split(",")).contains(f.classId)
						|| !empty(r.p("authorId")) && !r.p("authorId").equals(String.valueOf(f.uid))) continue;
				User u = st.user(String.valueOf(f.uid));
				// 图片(及其原图)为FoxBitmap列表、语音为FoxAudio，各以JSON串给出(TweetItem的picturesJson、pictureOriginJson、voiceJson)
				List<Object> pictures = new ArrayList<>();
				String voice = null;
				for (Object o : attachments(st, f.resources)) {
					Map<?, ?> a = (Map<?, ?>) o;
					if ("picture".equals(a.get("type"))) pictures.add(m("id", a.get("id")));
					if ("voice".equals(a.get("type"))) voice = GSON.toJson(m("id", a.get("id"), "obj", a.get("id"), "fileName", a.get("id")));
				}
				String picturesJson = pictures.isEmpty() ? null : GSON.toJson(pictures);
				list.add(m("id", String.valueOf(f.id), "uid", String.valueOf(f.uid), "name", u == null ? "" : u.name, "role", u == null ? "" : u.role(),
						"editorWords", f.content, "type", f.type, "classId", f.classId, "dateline", f.dateline,
						"picturesJson", picturesJson, "pictureOriginJson", picturesJson, "voiceJson", voice));
			}
			int limit = (int) num(r.p("limit"), 15);
			return page(list, ((int) num(r.p("page"), 1) - 1) * limit, limit);
		}
		if (r.is("feed/*/publish")) {
			Feed f = new Feed();
			f.id = st.nextId();
			f.uid = user(st, r.a(0)).id;
			f.content = r.p("content");
			f.type = r.p("type");
			f.classId = r.p("classId");
			f.dateline = System.currentTimeMillis();
			f.duration = (int) num(r.p("duration"), 0);
			for (Part p : r.files) f.resources.add(store(st, p));
			st.feeds.add(f);
			return m("success", true, "id", String.valueOf(f.id));
		}
		if (r.is("feed/*/space/*")) { // 个人空间(UserLive)：他发的动态，别人看第一页时浏览数加一
			User me = user(st, r.a(0)), owner = st.user(r.a(1));
			if (owner == null) return m("feedError", true);
			List<Object> list = new ArrayList<>();
			for (Feed f : st.feeds) {
				if (f.uid == owner.id && visible(f, me)) list.add(0, m("id", String.valueOf(f.id), "content", f.content, "dateline", f.dateline));
			}
			int p = (int) num(r.p("page"), 1), limit = (int) num(r.p("limit"), 15);
			if (p == 1 && me != owner) owner.views++;
			return m("feedError", false, "list", page(list, (p - 1) * limit, limit), "spaceInfo", m("name", owner.name, "viewCount", owner.views, "essayCount", list.size()));
		}

		// 作业
		if (r.is("homework/list/*")) {
			User me = user(st, r.a(0));
			List<Object> list = new ArrayList<>();
			List<HomeWork> hws = new ArrayList<>(st.homeworks);
			hws.sort(Comparator.comparingLong((HomeWork h) -> h.id).reversed());
			for (HomeWork h : hws) {
				if (!visible(h, me) || "1".equals(r.p("flag")) && !h.starredBy.contains(me.id)
						|| r.p("teacherId") != null && !r.p("teacherId").equals(String.valueOf(h.teacherId))) continue;
				list.add(homework(st, h, me.id));
			}
			int limit = (int) num(r.p("limit"), 15);
			return page(list, ((int) num(r.p("page"), 1) - 1) * limit, limit);
		}
		if (r.is("homework/*/content/*")) {
			User me = user(st, r.a(0));
			HomeWork h = homework(st, r.a(1));
			if (h == null || !visible(h, me)) return m("success", false, "message", "作业不存在");
			h.readBy.add(me.id);
			return homework(st, h, me.id);
		}
		if (r.is("homework/*/teacher/list")) {
			User me = user(st, r.a(0));
			Set<Long> ids = new LinkedHashSet<>();
			for (HomeWork h : st.homeworks) {
				if (visible(h, me)) ids.add(h.teacherId);
			}
			List<Object> list = new ArrayList<>();
			for (long id : ids) list.add(m("id", String.valueOf(id), "name", user(st, String.valueOf(id)).name));
			return list;
		}
		if (r.is("homework/*/answers/*/get")) {
			HomeWork h = homework(st, r.a(1));
			List<Object> list = new ArrayList<>();
			for (long id : h == null ? Collections.<Long>emptyList() : h.receivers) {
				User u = user(st, String.valueOf(id));
				Answer a = h.answers.get(id);
				list.add(m("uid", String.valueOf(id), "name", u.name, "className", className(st, u), "count", a == null ? "" : String.valueOf(a.resources.size()),
						"dateline", a == null ? 0 : a.dateline, "answers", a == null ? new ArrayList<>() : attachments(st, a.resources)));
			}
			int limit = (int) num(r.p("limit"), 15);
			return page(list, ((int) num(r.p("page"), 1) - 1) * limit, limit);
		}
		if (r.is("homework/*/clazz/list")) {
			List<Object> list = new ArrayList<>();
			for (String cid : user(st, r.a(0)).classIds) {
				Clazz c = st.clazz(cid);
				if (c != null) list.add(m("id", c.id, "name", c.name, "count", 0)); // count：已选的接收者数
			}
			return list;
		}
		if (r.is("homework/clazz/*/stds")) {
			List<Object> list = new ArrayList<>();
			for (User u : st.members(r.a(0), 6)) list.add(receiver(st, u, r.a(0)));
			return list;
		}
		if (r.is("homework/publish/*")) {
			User me = user(st, r.a(0));
			HomeWork h = new HomeWork();
			h.id = st.nextId();
			h.teacherId = me.id;
			h.content = r.p("content");
			h.dateline = System.currentTimeMillis();
			h.duration = (int) num(r.p("duration"), 0);
			for (String id : String.valueOf(r.p("students")).split(",")) {
				User u = st.user(id.trim());
				if (u != null && !h.receivers.contains(u.id)) h.receivers.add(u.id);
			}
			for (String cid : String.valueOf(r.p("classes")).split(",")) {
				if (st.clazz(cid.trim()) == null) continue;
				h.classes.add(cid.trim());
				for (User u : st.members(cid.trim(), 6)) {
					if (!h.receivers.contains(u.id)) h.receivers.add(u.id);
				}
			}
			for (Part p : r.files) h.resources.add(store(st, p));
			st.homeworks.add(h);
			return m("success", true, "id", String.valueOf(h.id));
		}
		if (r.is("homework/*/fav/*/star")) {
			User me = user(st, r.a(0));
			HomeWork h = homework(st, r.a(1));
			if (h == null) return m("success", false);
			if ("1".equals(r.p("flag"))) h.starredBy.add(me.id);
			else h.starredBy.remove(me.id);
			return m("success", true);
		}
		if (r.is("homework/*/student/search")) {
			User me = user(st, r.a(0));
			String key = r.p("name") == null ? "" : r.p("name").trim();
			List<Object> list = new ArrayList<>();
			for (String cid : me.classIds) {
				for (User u : st.members(cid, 6)) {
					if (u.name.contains(key) && list.size() < num(r.p("limit"), 100)) list.add(receiver(st, u, cid));
				}
			}
			return list;
		}
		return null;
	}

	// ---- 应答的组成 ----

	private static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	private static Map<String, Object> result(boolean success, String msg) {
		return m("success", success, "msg", msg, "message", msg);
	}

	private static Map<String, Object> contact(State st, User u) {
		return m("success", true, "userId", String.valueOf(u.id), "name", u.name, "role", u.role(), "schoolId", u.schoolId,
				"classId", String.join(",", u.classIds), "status", u.status, "apps", u.apps, "director", u.director, "ecampus", u.ecampus,
				"configs", m("createForum", u.createForum, "newStructCourse", u.newStructCourse, "publishEssay", u.publishEssay),
				"creditGet", u.creditGet, "creditLast", u.creditLast, "creditLevel", u.creditLevel, "vfsUrl", "");
	}

	private static Map<String, Object> forum(Forum f) {
		return m("id", f.id, "fieldId", f.fieldId, "name", f.name, "ownerId", String.valueOf(f.ownerId), "count", f.members.size());
	}

	private static Map<String, Object> receiver(State st, User u, String classId) {
		return m("uid", String.valueOf(u.id), "name", u.name, "className", st.clazz(classId) == null ? "" : st.clazz(classId).name, "classId", classId);
	}

	private static Map<String, Object> message(State st, Message x) {
		User s = who(st, x.from);
		String json = null;
		if (x.classify == 2) {
			json = GSON.toJson(m("id", x.resourceId, "obj", x.resourceId, "fileName", x.resourceId, "length", x.duration));
		} else if (x.classify == 3) {
			json = GSON.toJson(Collections.singletonList(m("id", x.resourceId, "fileName", st.resources.get(x.resourceId).name)));
		}
		boolean read = false;
		for (long id : x.readBy) read |= id != x.from;
		return m("id", String.valueOf(x.id), "uid", String.valueOf(x.from), "name", s.name, "role", s.role(), "sysflag", x.sysflag, "words", x.words,
				"messageClassify", x.classify, "attachmentJson", json, "isRead", read, "sendTime", x.sendTime * 1000);
	}

	private static Map<String, Object> homework(State st, HomeWork h, long uid) {
		List<String> names = new ArrayList<>();
		for (String cid : h.classes) names.add(st.clazz(cid) == null ? cid : st.clazz(cid).name);
		return m("id", String.valueOf(h.id), "uid", String.valueOf(h.teacherId), "name", who(st, h.teacherId).name, "content", h.content,
				"dateline", h.dateline, "classId", String.join(",", h.classes), "className", String.join(",", names), "receiverCount", h.receivers.size(),
				"answerCount", h.answers.size(), "star", h.starredBy.contains(uid), "read", h.teacherId == uid || h.readBy.contains(uid),
				"attachments", attachments(st, h.resources), "duration", h.duration);
	}

	/** 附件列表：资源id、名字、类型（picture、voice、file） */
	private static List<Object> attachments(State st, List<String> ids) {
		List<Object> list = new ArrayList<>();
		for (String id : ids) {
			Resource res = st.resources.get(id);
			String type = res == null || res.type == null ? "" : res.type;
			list.add(m("id", id, "name", res == null ? id : res.name, "type", type.startsWith("image/") ? "picture" : type.startsWith("audio/") ? "voice" : "file"));
		}
		return list;
	}

	/** 新消息数：私信数与会话列表的未读数之和一致；新动态、新通知与“与我相关”数只计feedId(应用看过的最新动态)之后的 */
	private static Map<String, Object> count(State st, User me, long feedId) {
		int chat = 0;
		for (Map<String, Object> row : rows(st, me.id)) chat += (Integer) row.get("unreadCount");
		long pmid = 0, feedid = 0;
		for (Message x : st.messages) {
			if (x.from != me.id && key(st, x, me.id) != null) pmid = Math.max(pmid, x.id);
		}
		int tweets = 0, related = 0;
		boolean notice = false;
		for (Feed f : st.feeds) {
			if (!visible(f, me)) continue;
			feedid = Math.max(feedid, f.id);
			if (feedId < 0 || f.id <= feedId || f.uid == me.id) continue;
			tweets++;
			notice |= "notice".equals(f.type);
			if (f.content != null && f.content.contains(me.name)) related++; // 与我相关：正文提到我
		}
		boolean homework = false, apply = false;
		for (HomeWork h : st.homeworks) homework |= visible(h, me) && h.teacherId != me.id && !h.readBy.contains(me.id);
		for (Request q : st.requests) apply |= q.to == me.id;
		boolean exam = examMessages(st, me).stream().anyMatch(x -> (Boolean) x.get("hasNew"));
		// 微课与评论不在State中，newMicro、newCommentCount不答
		return m("tweetCount", tweets, "feedid", feedid, "chatMessageCount", chat, "pmid", pmid, "hasNewHomeWork", homework, "hasNewNotice", notice,
				"newExam", exam, "newApply", apply, "count", related, "users", new ArrayList<>());
	}

	/** 会话列表（互动列表）：每个私聊对象、每个讨论组一行，最新在前 */
	private static List<Map<String, Object>> rows(State st, long uid) {
		Map<String, Message> last = new HashMap<>();
		Map<String, Integer> unread = new HashMap<>();
		for (Message x : st.messages) {
			String k = key(st, x, uid);
			if (k == null) continue;
			unread.merge(k, x.unreadFor(uid) ? 1 : 0, Integer::sum);
			if (!last.containsKey(k) || last.get(k).id < x.id) last.put(k, x);
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<String, Message> e : last.entrySet()) {
			Message x = e.getValue();
			if (x.offList.contains(uid)) continue;
			int n = unread.get(e.getKey());
			User s = who(st, x.from);
			String type = x.classify == 2 ? "VIDEO" : x.classify == 3 ? "PNG" : null;
			Map<String, Object> row;
			if (x.forumId != 0) {
				Forum f = st.forum(String.valueOf(x.forumId));
				row = m("id", x.id, "type", "forum", "uid", String.valueOf(x.from), "name", f.name, "role", s.role(), "forumId", f.id, "fieldId", f.fieldId);
			} else {
				User o = who(st, x.from == uid ? x.to : x.from);
				row = m("id", x.id, "type", "person", "uid", String.valueOf(o.id), "name", o.name, "role", o.role());
			}
			row.putAll(m("msg", x.words, "attachmentType", type, "sysflag", x.sysflag, "sendTime", x.sendTime, "unreadCount", n, "hasNew", n > 0));
			rows.add(row);
		}
		rows.sort(Comparator.comparingLong((Map<String, Object> row) -> (Long) row.get("id")).reversed());
		return rows;
	}

	/** 课程消息：老师收到学生交的作业，其余人收到布置给自己的作业；最新在前 */
	private static List<Map<String, Object>> examMessages(State st, User me) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (HomeWork h : st.homeworks) {
			if (h.teacherId == me.id) {
				for (Map.Entry<Long, Answer> e : h.answers.entrySet()) list.add(examMessage(h, who(st, e.getKey()), e.getValue().dateline, false));
			} else if (visible(h, me)) {
				list.add(examMessage(h, who(st, h.teacherId), h.dateline, !h.readBy.contains(me.id)));
			}
		}
		list.sort(Comparator.comparingLong((Map<String, Object> x) -> (Long) x.get("sendTime")).reversed());
		return list;
	}

	private static Map<String, Object> examMessage(HomeWork h, User from, long time, boolean hasNew) {
		return m("id", h.id, "type", "message", "uid", String.valueOf(from.id), "name", from.name, "role", from.role(), "ntype", "course_homework",
				"sendTime", time, "classId", h.classes.isEmpty() ? "" : h.classes.get(0), "hasNew", hasNew);
	}

	/** 消息对uid所属的会话："p"+对方id或"f"+讨论组id；看不到时为null */
	private static String key(State st, Message x, long uid) {
		if (x.hiddenFor.contains(uid)) return null;
		if (x.forumId != 0) {
			Forum f = st.forum(String.valueOf(x.forumId));
			return f != null && f.members.contains(uid) ? "f" + x.forumId : null;
		}
		return x.from == uid ? "p" + x.to : x.to == uid ? "p" + x.from : null;
	}

	/** uid与cid（用户或讨论组）之间的消息，按id升序 */
	private static List<Message> conversation(State st, long uid, String cid) {
		String k = (st.forum(cid) != null ? "f" : "p") + cid;
		List<Message> list = new ArrayList<>();
		for (Message x : st.messages) {
			if (k.equals(key(st, x, uid))) list.add(x);
		}
		list.sort(Comparator.comparingLong(x -> x.id));
		return list;
	}

	private static boolean visible(HomeWork h, User u) {
		return h.teacherId == u.id || h.receivers.contains(u.id) || u.type == 5 && !Collections.disjoint(h.classes, u.classIds);
	}

	private static boolean visible(Feed f, User u) {
		return f.uid == u.id || empty(f.classId) || u.classIds.contains(f.classId);
	}

	private static HomeWork homework(State st, String id) {
		for (HomeWork h : st.homeworks) {
			if (String.valueOf(h.id).equals(id)) return h;
		}
		return null;
	}

	private static Request pending(State st, long from, long to) {
		for (Request q : st.requests) {
			if (q.from == from && q.to == to) return q;
		}
		return null;
	}

	private static String className(State st, User u) {
		return u.classIds.isEmpty() || st.clazz(u.classIds.get(0)) == null ? "" : st.clazz(u.classIds.get(0)).name;
	}

	private static User user(State st, String id) {
		User u = st.user(id);
		if (u == null) throw new IllegalArgumentException("no user " + id);
		return u;
	}

	/** 发送者/对方：未知id（如系统联系人未入种子）以id为名 */
	private static User who(State st, long id) {
		User u = st.user(String.valueOf(id));
		if (u == null) {
			u = new User();
			u.id = id;
			u.name = String.valueOf(id);
		}
		return u;
	}

	private static Resource resource(State st, String id) {
		return id == null ? null : st.resources.get(id);
	}

	private static String store(State st, Part p) {
		String type = URLConnection.guessContentTypeFromName(p.name);
		if (type == null) type = p.name.toLowerCase().endsWith(".amr") ? "audio/amr" : "application/octet-stream";
		return st.store(p.name, type, p.data);
	}

	private static <T> List<T> page(List<T> list, int from, int limit) {
		from = Math.max(0, Math.min(from, list.size()));
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(0, limit))));
	}

	private static long num(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	// ---- 请求的解析 ----

	static class Part {
		String name;
		byte[] data;
	}

	/** 一个请求：路径段、查询与表单参数（urlencoded或multipart）、上传的文件 */
	static class Req {
		String path;
		final Map<String, String> params = new LinkedHashMap<>();
		final List<Part> files = new ArrayList<>();
		private final List<String> args = new ArrayList<>();

		Req(HttpExchange ex) throws IOException {
			path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(ct);
			if (ct.toLowerCase().startsWith("multipart/") && b.find()) {
				multipart(body, b.group(1));
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.UTF_8));
			}
		}

		String p(String key) {
			return params.get(key);
		}

		String a(int i) {
			return args.get(i);
		}

		/** 路径与模式（"*"为任一段）相符时记下各"*"的值 */
		boolean is(String pattern) {
			String[] p = pattern.split("/"), s = path.split("/");
			if (p.length != s.length) return false;
			List<String> found = new ArrayList<>();
			for (int i = 0; i < p.length; i++) {
				if (p[i].equals("*")) found.add(decode(s[i].replace("+", "%2B")));
				else if (!p[i].equals(s[i])) return false;
			}
			args.clear();
			args.addAll(found);
			return true;
		}

		private void form(String q) {
			if (q == null) return;
			for (String kv : q.split("&")) {
				if (kv.isEmpty()) continue;
				int i = kv.indexOf('=');
				params.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int i = indexOf(body, delim, 0);
			while (i >= 0) {
				int start = i + delim.length;
				if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
				int next = indexOf(body, delim, start), head = indexOf(body, blank, start);
				if (next < 0 || head < 0 || head > next) break;
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, head + blank.length, Math.max(head + blank.length, next - 2));
				Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
				Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
				boolean typed = headers.toLowerCase().contains("content-type:") && !headers.toLowerCase().contains("text/plain");
				if (file.find() || typed) {
					Part p = new Part();
					String n = file.find(0) ? file.group(1) : name.find() ? name.group(1) : "file";
					p.name = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
					p.data = data;
					files.add(p);
				} else if (name.find()) {
					params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
				i = next;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer: for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) {
					if (a[i + j] != b[j]) continue outer;
				}
				return i;
			}
			return -1;
		}
	}
}
