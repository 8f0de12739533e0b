// Stand-in for the app's server: its in-memory state, loaded from seed.json beside this file.
package stubs.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

	public static class User {
		public long id;
		public int type; // Contact.TYPE_*: 0 system, 4 teacher, 5 parent, 6 student, 7 admin
		public String username, password, name, schoolId = "", status = "", apps = "", avatar, cover;
		public String creditGet = "0", creditLast = "0", creditLevel = "1";
		public long views; // 个人空间被别人看过的次数
		public boolean director, ecampus, createForum, newStructCourse, publishEssay;
		public List<String> classIds = new ArrayList<>();
		public Map<String, String> privacy = new LinkedHashMap<>();

		public String role() {
			return type >= 4 && type <= 7 ? new String[] { "teacher", "parent", "student", "admin" }[type - 4] : "system";
		}
	}

	public static class Clazz {
		public String id, name, schoolId, code;
		public double cost, paid; // class fees: total and paid
		public List<String> timetable = new ArrayList<>(); // lessons of each weekday, Monday first
	}

	public static class School {
		public String id, name;
	}

	public static class Request {
		public long id, from, to;
		public String script;
	}

	public static class Forum {
		public long id, fieldId, ownerId;
		public String name;
		public List<Long> members = new ArrayList<>();
	}

	public static class Message {
		public long id, from, to, forumId, fieldId, sendTime; // to = 0 for forum messages; sendTime in ms
		public int classify, duration; // 0 text, 2 voice, 3 picture
		public String words, resourceId, sysflag;
		public Set<Long> readBy = new HashSet<>(), hiddenFor = new HashSet<>(), offList = new HashSet<>();

		public boolean unreadFor(long uid) {
			return from != uid && !readBy.contains(uid) && (forumId != 0 || to == uid);
		}
	}

	public static class Answer {
		public long dateline;
		public List<String> resources = new ArrayList<>();
	}

	public static class HomeWork {
		public long id, teacherId, dateline;
		public int duration;
		public String content;
		public List<String> classes = new ArrayList<>(), resources = new ArrayList<>();
		public List<Long> receivers = new ArrayList<>();
		public Set<Long> starredBy = new HashSet<>(), readBy = new HashSet<>();
		public Map<Long, Answer> answers = new LinkedHashMap<>();
	}

	public static class ClassFile {
		public long id, uid, size, dateline;
		public String classId, name, resourceId;
	}

	public static class Feed {
		public long id, uid, dateline;
		public int duration; // 语音的秒数
		public String content, type, classId;
		public List<String> resources = new ArrayList<>();
	}

	public static class Resource {
		public String name, type, text; // text: seed content when data is absent
		public byte[] data;

		public byte[] bytes() {
			return data != null ? data : text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		}
	}

	public long nextId;
	public String version;
	public List<School> schools = new ArrayList<>();
	public List<Clazz> classes = new ArrayList<>();
	public List<User> users = new ArrayList<>();
	public List<long[]> friends = new ArrayList<>();
	public List<Request> requests = new ArrayList<>();
	public List<Forum> forums = new ArrayList<>();
	public List<Message> messages = new ArrayList<>();
	public List<HomeWork> homeworks = new ArrayList<>();
	public List<ClassFile> classFiles = new ArrayList<>();
	public List<Feed> feeds = new ArrayList<>();
	public List<Map<String, Object>> ads = new ArrayList<>();
	public Map<String, Resource> resources = new HashMap<>();

	/** 读取种子：类路径上的stubs/server/seed.json，否则工程目录下的文件（系统属性server.seed可另指） */
	public static State load() {
		InputStream res = State.class.getResourceAsStream("seed.json");
		try (InputStream in = res != null ? res : new FileInputStream(new File(System.getProperty("server.seed", "stubs/server/stubs/server/seed.json")));
				Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new Gson().fromJson(r, State.class);
		} catch (IOException e) {
			throw new IllegalStateException("seed not readable", e);
		}
	}

	public synchronized long nextId() {
		return ++nextId;
	}

	public User user(String id) {
		for (User u : users) {
			if (String.valueOf(u.id).equals(id)) return u;
		}
		return null;
	}

	public User byUsername(String username) {
		for (User u : users) {
			if (u.username != null && u.username.equals(username)) return u;
		}
		return null;
	}

	public Clazz clazz(String id) {
		for (Clazz c : classes) {
			if (c.id.equals(id)) return c;
		}
		return null;
	}

	public School school(String id) {
		for (School s : schools) {
			if (s.id.equals(id)) return s;
		}
		return null;
	}

	public Forum forum(String id) {
		for (Forum f : forums) {
			if (String.valueOf(f.id).equals(id)) return f;
		}
		return null;
	}

	public List<User> members(String classId, int type) {
		List<User> list = new ArrayList<>();
		for (User u : users) {
			if (u.classIds.contains(classId) && (type == 0 || u.type == type)) list.add(u);
		}
		return list;
	}

	public boolean friends(long a, long b) {
		for (long[] p : friends) {
			if (p[0] == a && p[1] == b || p[0] == b && p[1] == a) return true;
		}
		return false;
	}

	/** 保存一个资源，返回新的资源id；资源也可按上传文件名取到 */
	public synchronized String store(String name, String type, byte[] data) {
		Resource r = new Resource();
		r.name = name;
		r.type = type;
		r.data = data;
		String id = String.valueOf(nextId());
		resources.put(id, r);
		if (name != null && !name.isEmpty()) resources.put(name, r);
		return id;
	}

	/** 记下一条消息（私聊时forumId为0，讨论组时to为0），如同from发出 */
	public synchronized Message send(long from, long to, long forumId, String words) {
		Message m = new Message();
		m.id = nextId();
		m.from = from;
		m.to = forumId == 0 ? to : 0;
		m.forumId = forumId;
		Forum f = forum(String.valueOf(forumId));
		m.fieldId = f == null ? 0 : f.fieldId;
		m.words = words;
		m.sendTime = System.currentTimeMillis();
		messages.add(m);
		return m;
	}
}
