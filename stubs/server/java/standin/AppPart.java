package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for the app's own servers (all form POSTs to /r/&lt;app key&gt;/&lt;endpoint&gt;, answered
 * from the state loaded from data/app.json and changed in memory):
 * <ul>
 * <li>sync-host.example: the cloud sync of DataClass. History, Bookmarks and Favorites records are
 * kept per account; every call carries the device id and key (did, dpk) of a device registered to
 * that account, else 403. &lt;Name&gt;-add (luid, object) stores the record and answers its new guid as
 * text; &lt;Name&gt;-update (id, object) replaces it; &lt;Name&gt;-delete (id) marks it deleted; &lt;Name&gt;
 * (moda) answers the JSON array of the records other devices changed since moda, with guid and
 * syncState (2 = deleted). The search proxy on this host (primesearch, blogsearch) is SearchPart's.</li>
 * <li>registry.example: create (u, p, e) makes an account, register (u, p) checks it; both link a new
 * device and answer it as JSON {id, password, username}; a taken name is 409, wrong credentials 401.</li>
 * <li>app-host.example: /u takes a POST whose body is the picture, either raw (as UploadService
 * sends it, with n = file name and u = user in the query, which are not needed) or as the file part
 * of a multipart/form-data body; it keeps the bytes and answers 200 with the picture's URL as plain
 * text (a GET of that URL gives the bytes back, as Tumblr fetches a photo post's source); an empty
 * upload is 400.
 * /searchseeds.txt is the seed blog names, one a line after a # comment line.</li>
 * <li>checkins.example and comments.example (one lounge and comment service): stumblrs-checkin and
 * -checkout (object = the user name, StringEncryptor-encoded), stumblrs (pn, ps: the checked-in
 * users, latest first); tags-count (oid, oyc: a bare integer), tags-list (oid, oyc, pn, ps: the
 * comments, newest first), tags-add (object = the encoded comment JSON; the server sets created),
 * tags-delete (object = the encoded comment, id = the encoded user name, who must be the blog's
 * owner or the comment's author).</li>
 * <li>seeds-api.example seeds (pn, ps, isadult: pages of seed lists, newest first, each with the
 * size in bytes of the blogs it holds) and seeds.example
 * seed (id: one seed's blogs, counting the view in its accessed number); seeds-api.example publish
 * (did, dpk of a registered device; name, description, data = the JSON array of the bookmarks)
 * adds a seed of those blogs under the device's user name and answers its guid.</li>
 * <li>the image proxies (imageproxy.example, proxy.example), the flag images
 * (vendor-site.example/images/flags/) and the default avatar (500px.com/graphics/userpic.png):
 * generated images.</li>
 * </ul>
 */
public class AppPart implements Part
{
	private static final List<String> SYNC_CLASSES = Arrays.asList("history", "bookmarks", "favorites");
	private static final String LOUNGE_KEY = Integer.toHexString("SECRET_PASSPHRASE".hashCode());
	private static final String DELETE_KEY = Integer.toHexString("SECRET_PLACEHOLDER".hashCode());

	/** A device linked to an account by the registry. */
	static class Device
	{
		long id;
		String password;
		String username;
	}

	/** A synced record as the server keeps it: who changed it last, when, and whether it is deleted. */
	static class Entry
	{
		Map<String, Object> object;
		long changed;
		long device;
		boolean deleted;
	}

	private final Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();
	private final Map<Long, Device> devices = new HashMap<Long, Device>();
	private final Map<String, Map<String, Entry>> records = new HashMap<String, Map<String, Entry>>();
	private final Map<String, String> addedGuids = new HashMap<String, String>();
	private final LinkedList<String> checkins = new LinkedList<String>();
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> seeds;
	private final List<String> searchSeeds;
	private final List<byte[]> uploads = new ArrayList<byte[]>();
	private final Random random = new Random();
	private long nextDevice = 100;

	@SuppressWarnings("unchecked")
	public AppPart() throws IOException
	{
		Map<String, Object> data = Exchange.MAPPER.readValue(StandInServer.data("app.json"), Map.class);
		for ( Map<String, Object> account : (List<Map<String, Object>>) data.get("accounts") )
		{
			accounts.put((String) account.get("username"), account);
		}
		checkins.addAll((List<String>) data.get("checkins"));
		comments.addAll((List<Map<String, Object>>) data.get("comments"));
		seeds = (List<Map<String, Object>>) data.get("seeds");
		searchSeeds = (List<String>) data.get("searchseeds");
	}

	public boolean handle(Exchange x) throws IOException
	{
		String end = x.path.substring(x.path.lastIndexOf('/') + 1);
		if ( x.host.equals("sync-host.example") ) return sync(x, end);
		if ( x.host.equals("registry.example") ) return registry(x, end);
		if ( x.host.equals("app-host.example") ) return appHost(x);
		if ( x.host.equals("checkins.example") || x.host.equals("comments.example") ) return lounge(x, end);
		if ( x.host.equals("seeds-api.example") || x.host.equals("seeds.example") ) return seeds(x, end);
		if ( (x.host.equals("imageproxy.example") || x.host.equals("proxy.example")) && end.equals("imageproxy") )
		{
			x.image(x.param("u", "proxy") + ".png");
			return true;
		}
		if ( (x.host.equals("www.vendor-site.example") || x.host.equals("vendor-site.example")) && x.path.startsWith("/images/flags/") )
		{
			x.image(x.path);
			return true;
		}
		if ( x.host.equals("500px.com") && x.path.equals("/graphics/userpic.png") )
		{
			x.image("userpic.png");
			return true;
		}
		return false;
	}

	// ---- sync-host

	private boolean sync(Exchange x, String end) throws IOException
	{
		int dash = end.indexOf('-');
		String kind = (dash == -1 ? end : end.substring(0, dash)).toLowerCase(Locale.US);
		String op = dash == -1 ? "" : end.substring(dash + 1);
		if ( !SYNC_CLASSES.contains(kind) ) return false;

		Map<String, String> f = form(x);
		Device device = null;
		try
		{
			device = devices.get(Long.valueOf(f.get("did")));
		}
		catch (NumberFormatException e)
		{
			// no device
		}
		if ( device == null || !device.password.equals(f.get("dpk")) )
		{
			x.text(403, "unknown device");
			return true;
		}
		String store = device.username + "/" + kind;
		Map<String, Entry> stored = records.get(store);
		if ( stored == null )
		{
			stored = new LinkedHashMap<String, Entry>();
			records.put(store, stored);
		}

		if ( op.equals("") )
		{
			long since = toLong(f.get("moda"));
			List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();
			for ( Map.Entry<String, Entry> e : stored.entrySet() )
			{
				Entry entry = e.getValue();
				if ( entry.changed >= since && entry.device != device.id )
				{
					Map<String, Object> record = new LinkedHashMap<String, Object>(entry.object);
					record.put("guid", e.getKey());
					record.put("syncState", entry.deleted ? 2 : 0);
					changes.add(record);
				}
			}
			x.json(changes);
			return true;
		}

		if ( op.equals("delete") )
		{
			// deleting a guid that is gone or unknown changes nothing, so the device can drop its tombstone
			Entry entry = stored.get(f.get("id"));
			if ( entry != null && !entry.deleted )
			{
				entry.deleted = true;
				entry.changed = System.currentTimeMillis();
				entry.device = device.id;
			}
			x.text("OK");
			return true;
		}

		Map<String, Object> object = json(f.get("object"));
		if ( object == null )
		{
			x.text(400, "no record");
			return true;
		}
		String guid;
		if ( op.equals("add") )
		{
			// the same local record sent again (its guid not saved) keeps its first guid
			String key = store + ":" + device.id + ":" + f.get("luid");
			guid = addedGuids.get(key);
			if ( guid == null )
			{
				guid = UUID.randomUUID().toString();
				addedGuids.put(key, guid);
			}
		}
		else if ( op.equals("update") )
		{
			guid = f.get("id");
			if ( guid == null || !stored.containsKey(guid) )
			{
				x.text(404, "no record " + guid);
				return true;
			}
		}
		else
		{
			return false;
		}
		Entry entry = new Entry();
		entry.object = object;
		entry.changed = System.currentTimeMillis();
		entry.device = device.id;
		stored.put(guid, entry);
		x.text(op.equals("add") ? guid : "OK");
		return true;
	}

	// ---- registry.example

	private boolean registry(Exchange x, String end) throws IOException
	{
		if ( !end.equals("create") && !end.equals("register") ) return false;
		Map<String, String> f = form(x);
		String username = f.get("u");
		String password = f.get("p");
		if ( isEmpty(username) || isEmpty(password) )
		{
			x.text(400, "username and password needed");
			return true;
		}
		Map<String, Object> account = accounts.get(username);
		if ( end.equals("create") )
		{
			if ( account != null )
			{
				x.text(409, "username taken");
				return true;
			}
			account = new LinkedHashMap<String, Object>();
			account.put("username", username);
			account.put("password", password);
			account.put("email", f.get("e"));
			accounts.put(username, account);
		}
		else if ( account == null || !password.equals(account.get("password")) )
		{
			x.text(401, "wrong username or password");
			return true;
		}

		Device device = new Device();
		device.id = nextDevice++;
		device.password = Long.toHexString(random.nextLong());
		device.username = username;
		devices.put(device.id, device);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("id", device.id);
		reply.put("password", device.password);
		reply.put("username", device.username);
		x.json(reply);
		return true;
	}

	// ---- app-host.example

	private boolean appHost(Exchange x) throws IOException
	{
		if ( x.path.equals("/searchseeds.txt") )
		{
			StringBuilder text = new StringBuilder("# seed blogs\n");
			for ( String name : searchSeeds )
			{
				text.append(name).append('\n');
			}
			x.text(text.toString());
			return true;
		}
		if ( x.path.equals("/u") && x.method.equals("POST") )
		{
			byte[] picture = upload(x);
			if ( picture.length == 0 )
			{
				x.text(400, "no picture");
				return true;
			}
			uploads.add(picture);
			x.text(StandInServer.current().base() + "/app-host.example/u/" + (uploads.size() - 1) + extension(picture));
			return true;
		}
		if ( x.path.startsWith("/u/") )
		{
			String name = x.path.substring(3);
			int dot = name.indexOf('.');
			try
			{
				byte[] picture = uploads.get(Integer.parseInt(dot == -1 ? name : name.substring(0, dot)));
				String ext = extension(picture);
				x.send(200, ext.equals(".jpg") ? "image/jpeg" : "image/" + ext.substring(1), picture);
			}
			catch (RuntimeException e)
			{
				x.text(404, "no upload " + name);
			}
			return true;
		}
		return false;
	}

	/** The picture of an upload: the file part of a multipart body, or else the whole body. */
	private static byte[] upload(Exchange x) throws IOException
	{
		String type = x.header("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if ( at == -1 || !type.startsWith("multipart/") ) return x.body;
		String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
		String all = new String(x.body, "ISO-8859-1");
		int start = all.indexOf(boundary);
		while ( start != -1 )
		{
			int next = all.indexOf(boundary, start + boundary.length());
			if ( next == -1 ) break;
			String part = all.substring(start + boundary.length(), next);
			int head = part.indexOf("\r\n\r\n");
			if ( head != -1 && part.substring(0, head).contains("filename=") )
			{
				String content = part.substring(head + 4);
				if ( content.endsWith("\r\n") ) content = content.substring(0, content.length() - 2);
				return content.getBytes("ISO-8859-1");
			}
			start = next;
		}
		return new byte[0];
	}

	private static String extension(byte[] picture)
	{
		if ( picture.length > 3 && picture[0] == (byte) 0x89 && picture[1] == 'P' ) return ".png";
		if ( picture.length > 3 && picture[0] == 'G' && picture[1] == 'I' && picture[2] == 'F' ) return ".gif";
		if ( picture.length > 3 && picture[0] == 'B' && picture[1] == 'M' ) return ".bmp";
		return ".jpg";
	}

	// ---- checkins.example, comments.example

	private boolean lounge(Exchange x, String end) throws IOException
	{
		Map<String, String> f = form(x);
		if ( end.equals("stumblrs-checkin") || end.equals("stumblrs-checkout") )
		{
			String username = decrypt(LOUNGE_KEY, f.get("object"));
			if ( isEmpty(username) )
			{
				x.text(400, "bad object");
				return true;
			}
			checkins.remove(username);
			if ( end.equals("stumblrs-checkin") ) checkins.addFirst(username);
			x.text("OK");
		}
		else if ( end.equals("stumblrs") )
		{
			List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
			for ( String username : page(checkins, f) )
			{
				Map<String, Object> user = new LinkedHashMap<String, Object>();
				user.put("username", username);
				users.add(user);
			}
			x.json(users);
		}
		else if ( end.equals("tags-count") )
		{
			x.json(commentsOn(f.get("oid"), f.get("oyc")).size());
		}
		else if ( end.equals("tags-list") )
		{
			x.json(page(commentsOn(f.get("oid"), f.get("oyc")), f));
		}
		else if ( end.equals("tags-add") )
		{
			Map<String, Object> comment = json(decrypt(LOUNGE_KEY, f.get("object")));
			if ( comment == null || isEmpty((String) comment.get("name")) || isEmpty((String) comment.get("comment")) || isEmpty((String) comment.get("objectId")) )
			{
				x.text(400, "bad object");
				return true;
			}
			if ( isEmpty((String) comment.get("objectType")) ) comment.put("objectType", "tag");
			comment.put("created", System.currentTimeMillis());
			comment.put("status", 1);
			comments.add(0, comment);
			x.text("OK");
		}
		else if ( end.equals("tags-delete") )
		{
			Map<String, Object> comment = json(decrypt(DELETE_KEY, f.get("object")));
			String username = decrypt(DELETE_KEY, f.get("id"));
			if ( comment == null || isEmpty(username) )
			{
				x.text(400, "bad object");
				return true;
			}
			Map<String, Object> found = null;
			long created = toLong(String.valueOf(comment.get("created")));
			for ( Map<String, Object> c : comments )
			{
				if ( blogKey(c.get("objectId")).equals(blogKey(comment.get("objectId"))) && String.valueOf(c.get("name")).equals(comment.get("name"))
						&& String.valueOf(c.get("comment")).equals(comment.get("comment")) && (created == 0 || created == toLong(String.valueOf(c.get("created")))) )
				{
					found = c;
					break;
				}
			}
			if ( found == null )
			{
				x.text(404, "no such comment");
			}
			else if ( !username.equals(found.get("name")) && !blogKey(username).equals(blogKey(found.get("objectId"))) )
			{
				x.text(403, "not yours to delete");
			}
			else
			{
				comments.remove(found);
				x.text("OK");
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/** The comments on one blog (as alice or alice.tumblr.com), newest first. */
	private List<Map<String, Object>> commentsOn(String objectId, String objectType)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> c : comments )
		{
			if ( blogKey(c.get("objectId")).equals(blogKey(objectId)) && (objectType == null || objectType.equals(c.get("objectType"))) )
			{
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Map<String, Object>>()
		{
			public int compare(Map<String, Object> a, Map<String, Object> b)
			{
				return Long.compare(toLong(String.valueOf(b.get("created"))), toLong(String.valueOf(a.get("created"))));
			}
		});
		return list;
	}

	private static String blogKey(Object name)
	{
		String s = String.valueOf(name).toLowerCase(Locale.US);
		return s.endsWith(".tumblr.com") ? s.substring(0, s.length() - ".tumblr.com".length()) : s;
	}

	// ---- seeds-api.example, seeds.example

	@SuppressWarnings("unchecked")
	private boolean seeds(Exchange x, String end) throws IOException
	{
		Map<String, String> f = form(x);
		if ( end.equals("seeds") )
		{
			boolean adult = "true".equals(f.get("isadult"));
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			for ( Map<String, Object> seed : seeds )
			{
				if ( adult || !Boolean.TRUE.equals(seed.get("adult")) )
				{
					Map<String, Object> file = new LinkedHashMap<String, Object>();
					file.put("guid", seed.get("guid"));
					file.put("name", seed.get("name"));
					file.put("description", seed.get("description"));
					file.put("username", seed.get("username"));
					file.put("size", Exchange.MAPPER.writeValueAsBytes(seed.get("blogs")).length);
					file.put("accessed", seed.get("accessed"));
					files.add(file);
				}
			}
			x.json(page(files, f));
			return true;
		}
		if ( end.equals("publish") )
		{
			Device device = devices.get(toLong(f.get("did")));
			if ( device == null || !device.password.equals(f.get("dpk")) )
			{
				x.text(403, "unknown device");
				return true;
			}
			List<Map<String, Object>> blogs = new ArrayList<Map<String, Object>>();
			try
			{
				for ( Map<String, Object> bookmark : (List<Map<String, Object>>) Exchange.MAPPER.readValue(f.get("data"), List.class) )
				{
					Map<String, Object> blog = new LinkedHashMap<String, Object>();
					blog.put("name", bookmark.get("name"));
					blog.put("title", bookmark.get("title"));
					blogs.add(blog);
				}
			}
			catch (Exception e)
			{
				blogs.clear();
			}
			if ( isEmpty(f.get("name")) || blogs.isEmpty() )
			{
				x.text(400, "a name and bookmarks needed");
				return true;
			}
			Map<String, Object> seed = new LinkedHashMap<String, Object>();
			seed.put("guid", UUID.randomUUID().toString());
			seed.put("name", f.get("name"));
			seed.put("description", f.get("description"));
			seed.put("username", device.username);
			seed.put("adult", false);
			seed.put("accessed", 0);
			seed.put("blogs", blogs);
			seeds.add(0, seed);
			x.text((String) seed.get("guid"));
			return true;
		}
		if ( end.equals("seed") )
		{
			for ( Map<String, Object> seed : seeds )
			{
				if ( seed.get("guid").equals(f.get("id")) )
				{
					seed.put("accessed", toLong(String.valueOf(seed.get("accessed"))) + 1);
					x.json(seed.get("blogs"));
					return true;
				}
			}
			x.text(404, "no seed " + f.get("id"));
			return true;
		}
		return false;
	}

	// ---- helpers

	/**
	 * The form of a POST, decoded in the charset it declares: the app's forms without a charset
	 * are ISO-8859-1, so a title such as "Café" must not be read as UTF-8.
	 */
	private static Map<String, String> form(Exchange x) throws IOException
	{
		String type = x.header("Content-Type");
		if ( type == null || !type.startsWith("application/x-www-form-urlencoded") ) return x.params;
		String charset = "UTF-8";
		int at = type.toLowerCase(Locale.US).indexOf("charset=");
		if ( at != -1 ) charset = type.substring(at + 8).split(";")[0].replace("\"", "").trim();
		Map<String, String> f = new HashMap<String, String>(x.params);
		for ( String pair : new String(x.body, "ISO-8859-1").split("&") )
		{
			int eq = pair.indexOf('=');
			if ( eq > 0 ) f.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return f;
	}

	/** Pages of ps items (pn from 0). */
	private static <T> List<T> page(List<T> list, Map<String, String> f)
	{
		int size = (int) toLong(f.get("ps"));
		if ( size <= 0 ) size = 20;
		int from = (int) Math.min(list.size(), Math.max(0, toLong(f.get("pn"))) * size);
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String s)
	{
		try
		{
			return s == null ? null : Exchange.MAPPER.readValue(s, Map.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** What StringEncryptor encoded with that passphrase, or null if it was not. */
	private static String decrypt(String passphrase, String text)
	{
		try
		{
			return text == null ? null : Crypt.decrypt(passphrase, text);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long toLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
