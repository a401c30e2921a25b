/*
 * Loads tumblr.json once into the Data lists and adds the notes that each post's reblogged_by and
 * each user's likes imply. It then dispatches each request by host and path segments and changes
 * those same lists in memory, so a follow, like, post or reblog is seen by every later request
 * until the process ends.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Tumblr API v2 (https://api.tumblr.com/v2) and its OAuth 1.0a endpoints
 * (https://www.tumblr.com/oauth/request_token, authorize, access_token, with xAuth), as
 * com.astrientlabs.jtumblr.JTumblr calls them:
 * - user/info, user/dashboard (offset, limit, since_id), user/likes, user/following, and the POSTs
 *   user/follow, user/unfollow (url) and user/like (id, reblog_key), for the user of the OAuth token;
 * - blog/{blog}/info, /avatar/{size} (a redirect to a generated picture), /posts[/type] (offset,
 *   limit, id, notes_info), /likes (when the blog shares them), /following, with the api_key; and
 *   with the owner's token /posts/queue, /followers, and the POSTs /post (a photo from a source URL,
 *   or text; published or queued) and /post/reblog (id, reblog_key, comment, state);
 * - tagged (tag, before in seconds, limit), newest first.
 * It answers from the users (password, token, whom they follow, what they liked), blogs and posts
 * of data/tumblr.json, and keeps what the calls change: a like joins the likes and the post's notes,
 * a follow the following list and the dashboard, a post or reblog the blog and the dashboard unless
 * queued, a reblog the notes of the reblogged post. Signatures are not checked: the oauth_token of
 * the Authorization header names the user. xAuth takes a user's name or email with the password and
 * refuses a wrong one with 401. Photos and avatars point back at this server; "image:NAME" in a
 * stored text body becomes such a URL.
 */
public class TumblrPart implements Part
{
	private static final String API = "api.tumblr.com";
	private static final String WWW = "www.tumblr.com";
	private static final int[] SIZES = { 1280, 500, 400, 250, 100, 75 };
	private static final int MAX_LIMIT = 20;

	public static class UserData
	{
		public String name;
		public String email;
		public String password;
		public String token;
		public String secret;
		public List<String> following;
		public List<Long> likes;
	}

	public static class BlogData
	{
		public String name;
		public String title;
		public String description;
		public boolean ask;
		public boolean ask_anon;
		public boolean share_likes;
	}

	public static class PostData
	{
		public long id;
		public String blog;
		public String type;
		public long timestamp;
		public List<String> tags;
		public String caption;
		public List<String> images;
		public String title;
		public String body;
		public List<String> reblogged_by;
		// set by the calls
		public String source;
		public String state = "published";
		public Long reblogged_from_id;
		public String reblogged_from_name;
		public List<Map<String, Object>> notes = new ArrayList<Map<String, Object>>();
	}

	public static class Data
	{
		public List<UserData> users;
		public List<BlogData> blogs;
		public List<PostData> posts;
	}

	/** A request token of the web sign-in, and the user who allowed it. */
	private static class RequestToken
	{
		String secret;
		String callback;
		String verifier;
		UserData user;
	}

	private final Data data;
	private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
	private long nextId;
	private int issued;

	public TumblrPart() throws IOException
	{
		data = Exchange.MAPPER.readValue(StandInServer.data("tumblr.json"), Data.class);
		for ( PostData post : data.posts )
		{
			nextId = Math.max(nextId, post.id + 1);
			int n = 0;
			for ( String blog : post.reblogged_by ) post.notes.add(note("reblog", blog, post.timestamp + 1200 * ++n));
		}
		for ( UserData user : data.users )
		{
			for ( Long id : user.likes )
			{
				PostData post = post(id);
				if ( post != null ) post.notes.add(note("like", user.name, post.timestamp + 600));
			}
		}
	}

	public boolean handle(Exchange x) throws IOException
	{
		if ( WWW.equals(x.host) && x.path.startsWith("/oauth/") )
		{
			oauth(x, x.path.substring("/oauth/".length()));
			return true;
		}
		if ( !API.equals(x.host) || !x.path.startsWith("/v2/") ) return false;
		String[] p = x.path.substring(4).split("/");
		UserData viewer = viewer(x);
		if ( p[0].equals("user") && p.length == 2 )
		{
			if ( viewer == null ) error(x, 401, "Not Authorized");
			else if ( p[1].equals("info") ) userInfo(x, viewer);
			else if ( p[1].equals("dashboard") ) dashboard(x, viewer);
			else if ( p[1].equals("likes") ) likes(x, viewer);
			else if ( p[1].equals("following") ) ok(x, 200, following(x, viewer));
			else if ( p[1].equals("follow") && isPost(x) ) follow(x, viewer, true);
			else if ( p[1].equals("unfollow") && isPost(x) ) follow(x, viewer, false);
			else if ( p[1].equals("like") && isPost(x) ) like(x, viewer);
			else error(x, 404, "Not Found");
		}
		else if ( p[0].equals("tagged") && p.length == 1 )
		{
			if ( viewer == null && !keyed(x) ) error(x, 401, "Not Authorized");
			else tagged(x);
		}
		else if ( p[0].equals("blog") && p.length >= 3 )
		{
			BlogData blog = blog(p[1]);
			String what = p[2] + (p.length > 3 ? "/" + p[3] : "");
			boolean owner = viewer != null && blog != null && viewer.name.equals(blog.name);
			// every blog has an avatar, also the ones the app names that are not in the data
			if ( p[2].equals("avatar") ) avatar(x, p[1], p.length > 3 ? p[3] : "64");
			else if ( blog == null ) error(x, 404, "Not Found");
			else if ( what.equals("posts/queue") || what.equals("followers") || p[2].equals("post") )
			{
				if ( !owner ) error(x, viewer == null ? 401 : 403, viewer == null ? "Not Authorized" : "Forbidden");
				else if ( what.equals("posts/queue") ) queue(x, blog);
				else if ( what.equals("followers") ) followers(x, blog, viewer);
				else if ( what.equals("post") && isPost(x) ) newPost(x, blog);
				else if ( what.equals("post/reblog") && isPost(x) ) reblog(x, blog);
				else error(x, 404, "Not Found");
			}
			else if ( !keyed(x) && viewer == null ) error(x, 401, "Not Authorized");
			else if ( what.equals("info") ) blogInfo(x, blog);
			else if ( p[2].equals("posts") ) blogPosts(x, blog, p.length > 3 ? p[3] : null);
			else if ( what.equals("likes") ) blogLikes(x, blog);
			else if ( what.equals("following") ) ok(x, 200, following(x, user(blog.name)));
			else error(x, 404, "Not Found");
		}
		else
		{
			error(x, 404, "Not Found");
		}
		return true;
	}

	// ---- OAuth

	private void oauth(Exchange x, String step) throws IOException
	{
		Map<String, String> oauth = oauthParams(x);
		if ( step.equals("request_token") )
		{
			// Only the presence of a consumer key is checked here, while Tumblr also requires the
			// key to be a registered one.
			if ( oauth.get("oauth_consumer_key") == null )
			{
				x.text(401, "oauth_problem=consumer_key_rejected");
				return;
			}
			RequestToken rt = new RequestToken();
			String token = "rt-" + ++issued;
			rt.secret = "rts-" + issued;
			rt.callback = oauth.get("oauth_callback");
			requestTokens.put(token, rt);
			form(x, "oauth_token=" + token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
		}
		else if ( step.equals("authorize") )
		{
			authorize(x);
		}
		else if ( step.equals("access_token") )
		{
			if ( oauth.get("oauth_consumer_key") == null )
			{
				x.text(401, "oauth_problem=consumer_key_rejected");
				return;
			}
			UserData user;
			if ( "client_auth".equals(x.param("x_auth_mode")) )
			{
				user = login(x.param("x_auth_username"), x.param("x_auth_password"));
				if ( user == null )
				{
					x.text(401, "Invalid xAuth credentials.");
					return;
				}
			}
			else
			{
				RequestToken rt = requestTokens.get(oauth.get("oauth_token"));
				if ( rt == null || rt.user == null || !rt.verifier.equals(oauth.get("oauth_verifier")) )
				{
					x.text(401, "oauth_problem=token_rejected");
					return;
				}
				requestTokens.remove(oauth.get("oauth_token"));
				user = rt.user;
			}
			form(x, "oauth_token=" + user.token + "&oauth_token_secret=" + user.secret);
		}
		else
		{
			x.text(404, "Not Found");
		}
	}

	/** The sign-in page: GET shows the form, POST checks it and sends the browser to the callback. */
	private void authorize(Exchange x) throws IOException
	{
		String token = x.param("oauth_token", "");
		RequestToken rt = requestTokens.get(token);
		if ( rt == null )
		{
			x.text(400, "Unknown request token");
			return;
		}
		String failed = "";
		if ( isPost(x) )
		{
			UserData user = login(x.param("name"), x.param("password"));
			if ( user != null )
			{
				rt.user = user;
				rt.verifier = "v-" + ++issued;
				String callback = rt.callback == null || rt.callback.equals("oob") ? "tumblr://oauth" : rt.callback;
				x.http.getResponseHeaders().set("Location", callback + (callback.indexOf('?') == -1 ? "?" : "&") + "oauth_token=" + token + "&oauth_verifier=" + rt.verifier);
				x.send(302, "text/plain", new byte[0]);
				return;
			}
			failed = "<p>Wrong name or password.</p>";
		}
		String page = "<html><body><h1>Allow this app to use your account?</h1>" + failed
				+ "<form method=\"post\" action=\"" + StandInServer.current().base() + "/" + WWW + "/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/>"
				+ "<p>Name or email <input name=\"name\"/></p><p>Password <input type=\"password\" name=\"password\"/></p>"
				+ "<p><input type=\"submit\" value=\"Allow\"/></p></form></body></html>";
		x.send(failed.length() > 0 ? 401 : 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	private UserData login(String name, String password)
	{
		if ( name == null || password == null ) return null;
		for ( UserData user : data.users )
		{
			if ( (user.name.equalsIgnoreCase(name) || user.email.equalsIgnoreCase(name)) && user.password.equals(password) ) return user;
		}
		return null;
	}

	/** The oauth_* parameters, from the Authorization header and from the query or form. */
	private static Map<String, String> oauthParams(Exchange x)
	{
		Map<String, String> oauth = new HashMap<String, String>();
		for ( Map.Entry<String, String> e : x.params.entrySet() )
		{
			if ( e.getKey().startsWith("oauth_") ) oauth.put(e.getKey(), e.getValue());
		}
		String header = x.header("Authorization");
		if ( header != null && header.startsWith("OAuth ") )
		{
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while ( m.find() ) oauth.put(m.group(1), Exchange.decode(m.group(2)));
		}
		return oauth;
	}

	/** The user whose access token signed the request, or null. */
	private UserData viewer(Exchange x)
	{
		String token = oauthParams(x).get("oauth_token");
		if ( token == null ) return null;
		for ( UserData user : data.users )
		{
			if ( token.equals(user.token) ) return user;
		}
		return null;
	}

	private static boolean keyed(Exchange x)
	{
		return x.param("api_key", "").length() > 0;
	}

	private static boolean isPost(Exchange x)
	{
		return "POST".equals(x.method);
	}

	// ---- user calls

	private void userInfo(Exchange x, UserData viewer) throws IOException
	{
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("name", viewer.name);
		user.put("likes", viewer.likes.size());
		user.put("following", viewer.following.size());
		user.put("default_post_format", "html");
		List<Object> blogs = new ArrayList<Object>();
		BlogData own = blog(viewer.name);
		if ( own != null )
		{
			Map<String, Object> info = blogJson(own);
			info.put("primary", true);
			info.put("followers", followersOf(own).size());
			blogs.add(info);
		}
		user.put("blogs", blogs);
		ok(x, 200, map("user", user));
	}

	private void dashboard(Exchange x, UserData viewer) throws IOException
	{
		long sinceId = longParam(x, "since_id", 0);
		String type = x.param("type");
		List<PostData> found = new ArrayList<PostData>();
		for ( PostData post : data.posts )
		{
			if ( !published(post) || post.id <= sinceId ) continue;
			if ( !post.blog.equals(viewer.name) && !viewer.following.contains(post.blog) ) continue;
			if ( type != null && !type.equals(post.type) ) continue;
			found.add(post);
		}
		ok(x, 200, map("posts", postsJson(page(x, newestFirst(found)), bool(x, "notes_info"))));
	}

	private void likes(Exchange x, UserData user) throws IOException
	{
		List<PostData> liked = new ArrayList<PostData>();
		for ( Long id : user.likes )
		{
			PostData post = post(id);
			if ( post != null ) liked.add(post);
		}
		ok(x, 200, map("liked_posts", postsJson(page(x, liked), false), "liked_count", liked.size()));
	}

	/** The blogs the user follows, most recent follow first (none without a user). */
	private Map<String, Object> following(Exchange x, UserData user)
	{
		List<BlogData> blogs = new ArrayList<BlogData>();
		if ( user != null )
		{
			for ( String name : user.following )
			{
				BlogData blog = blog(name);
				if ( blog != null ) blogs.add(blog);
			}
		}
		List<Object> list = new ArrayList<Object>();
		for ( BlogData blog : page(x, blogs) ) list.add(blogJson(blog));
		return map("total_blogs", blogs.size(), "blogs", list);
	}

	private void follow(Exchange x, UserData viewer, boolean follow) throws IOException
	{
		BlogData blog = blog(x.param("url", ""));
		if ( blog == null )
		{
			error(x, 404, "Not Found");
			return;
		}
		viewer.following.remove(blog.name);
		if ( follow ) viewer.following.add(0, blog.name);
		ok(x, 200, new ArrayList<Object>());
	}

	private void like(Exchange x, UserData viewer) throws IOException
	{
		PostData post = post(longParam(x, "id", -1));
		if ( post == null || !published(post) )
		{
			error(x, 404, "Not Found");
			return;
		}
		if ( !reblogKey(post).equals(x.param("reblog_key")) )
		{
			error(x, 400, "Bad Request");
			return;
		}
		if ( !viewer.likes.contains(post.id) )
		{
			viewer.likes.add(0, post.id);
			post.notes.add(note("like", viewer.name, now()));
		}
		ok(x, 200, new ArrayList<Object>());
	}

	private void tagged(Exchange x) throws IOException
	{
		String tag = x.param("tag", "").trim();
		if ( tag.length() == 0 )
		{
			error(x, 400, "Bad Request");
			return;
		}
		long before = longParam(x, "before", Long.MAX_VALUE);
		List<PostData> found = new ArrayList<PostData>();
		for ( PostData post : data.posts )
		{
			if ( published(post) && post.timestamp < before && hasTag(post, tag) ) found.add(post);
		}
		Collections.sort(found, new Comparator<PostData>()
		{
			public int compare(PostData a, PostData b)
			{
				return Long.compare(b.timestamp, a.timestamp);
			}
		});
		int limit = Math.max(1, Math.min(MAX_LIMIT, x.intParam("limit", MAX_LIMIT)));
		ok(x, 200, postsJson(found.subList(0, Math.min(limit, found.size())), false));
	}

	// ---- blog calls

	private void blogInfo(Exchange x, BlogData blog) throws IOException
	{
		ok(x, 200, map("blog", blogJson(blog)));
	}

	private void avatar(Exchange x, String blog, String size) throws IOException
	{
		x.http.getResponseHeaders().set("Location", StandInServer.image("avatar-" + blog.replace(".tumblr.com", "") + "-" + size + ".png"));
		x.send(301, "text/plain", new byte[0]);
	}

	private void blogPosts(Exchange x, BlogData blog, String type) throws IOException
	{
		long id = longParam(x, "id", -1);
		List<PostData> found = new ArrayList<PostData>();
		for ( PostData post : data.posts )
		{
			if ( !published(post) || !post.blog.equals(blog.name) ) continue;
			if ( type != null && !type.equals(post.type) ) continue;
			if ( id != -1 && post.id != id ) continue;
			found.add(post);
		}
		ok(x, 200, map("blog", blogJson(blog), "posts", postsJson(page(x, newestFirst(found)), bool(x, "notes_info")), "total_posts", found.size()));
	}

	private void queue(Exchange x, BlogData blog) throws IOException
	{
		List<PostData> queued = new ArrayList<PostData>();
		for ( PostData post : data.posts )
		{
			if ( post.blog.equals(blog.name) && "queue".equals(post.state) ) queued.add(post);
		}
		ok(x, 200, map("posts", postsJson(page(x, queued), false)));
	}

	private void blogLikes(Exchange x, BlogData blog) throws IOException
	{
		UserData owner = user(blog.name);
		if ( !blog.share_likes || owner == null )
		{
			error(x, 403, "Forbidden");
			return;
		}
		likes(x, owner);
	}

	private void followers(Exchange x, BlogData blog, UserData viewer) throws IOException
	{
		List<UserData> followers = followersOf(blog);
		List<Object> users = new ArrayList<Object>();
		for ( UserData user : page(x, followers) )
		{
			BlogData own = blog(user.name);
			users.add(map("name", user.name, "following", viewer.following.contains(user.name), "url", url(user.name),
					"updated", own == null ? 0 : updated(own)));
		}
		ok(x, 200, map("total_users", followers.size(), "users", users));
	}

	private void newPost(Exchange x, BlogData blog) throws IOException
	{
		PostData post = new PostData();
		post.type = x.param("type", "text");
		if ( post.type.equals("photo") )
		{
			post.source = x.param("source");
			if ( post.source == null || post.source.length() == 0 )
			{
				error(x, 400, "Bad Request");
				return;
			}
			post.caption = x.param("caption", "");
		}
		else if ( post.type.equals("text") )
		{
			post.title = x.param("title");
			post.body = x.param("body");
			if ( post.body == null )
			{
				error(x, 400, "Bad Request");
				return;
			}
		}
		else
		{
			error(x, 400, "Bad Request");
			return;
		}
		post.tags = new ArrayList<String>();
		for ( String tag : x.param("tags", "").split(",") )
		{
			if ( tag.trim().length() > 0 ) post.tags.add(tag.trim());
		}
		add(x, blog, post);
	}

	private void reblog(Exchange x, BlogData blog) throws IOException
	{
		PostData original = post(longParam(x, "id", -1));
		if ( original == null || !published(original) )
		{
			error(x, 404, "Not Found");
			return;
		}
		if ( !reblogKey(original).equals(x.param("reblog_key")) )
		{
			error(x, 400, "Bad Request");
			return;
		}
		PostData post = new PostData();
		String comment = x.param("comment", "").trim();
		post.type = original.type;
		post.images = original.images;
		post.source = original.source;
		post.title = original.title;
		post.body = original.type.equals("text") && comment.length() > 0 ? "<p>" + comment + "</p>" + original.body : original.body;
		post.caption = original.type.equals("photo") && comment.length() > 0 ? "<p>" + comment + "</p>" + original.caption : original.caption;
		post.tags = new ArrayList<String>(original.tags);
		post.reblogged_from_id = original.id;
		post.reblogged_from_name = original.blog;
		add(x, blog, post);
		if ( published(post) ) original.notes.add(note("reblog", blog.name, post.timestamp));
	}

	/** Stores a new post of the blog, published, queued, draft or private as the state asks. */
	private void add(Exchange x, BlogData blog, PostData post) throws IOException
	{
		String state = x.param("state", "published");
		if ( !state.equals("published") && !state.equals("queue") && !state.equals("draft") && !state.equals("private") )
		{
			error(x, 400, "Bad Request");
			return;
		}
		post.id = nextId++;
		post.blog = blog.name;
		post.timestamp = now();
		post.state = state;
		post.reblogged_by = new ArrayList<String>();
		data.posts.add(post);
		ok(x, 201, map("id", post.id));
	}

	// ---- JSON

	private Map<String, Object> blogJson(BlogData blog)
	{
		UserData owner = user(blog.name);
		int posts = 0;
		for ( PostData post : data.posts )
		{
			if ( published(post) && post.blog.equals(blog.name) ) posts++;
		}
		return map("title", blog.title, "name", blog.name, "posts", posts, "url", url(blog.name), "updated", updated(blog), "description",
				blog.description, "ask", blog.ask, "ask_anon", blog.ask_anon, "likes", owner == null ? 0 : owner.likes.size(), "share_likes",
				blog.share_likes);
	}

	private List<Object> postsJson(List<PostData> posts, boolean notes)
	{
		List<Object> list = new ArrayList<Object>();
		for ( PostData post : posts ) list.add(postJson(post, notes));
		return list;
	}

	private Map<String, Object> postJson(PostData post, boolean notes)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Map<String, Object> json = map("blog_name", post.blog, "id", post.id, "post_url", url(post.blog) + "post/" + post.id, "type", post.type,
				"date", format.format(new Date(post.timestamp * 1000L)), "timestamp", post.timestamp, "state", post.state, "format", "html",
				"reblog_key", reblogKey(post), "tags", post.tags, "note_count", post.notes.size());
		if ( post.reblogged_from_id != null )
		{
			json.put("reblogged_from_id", post.reblogged_from_id);
			json.put("reblogged_from_name", post.reblogged_from_name);
		}
		if ( notes ) json.put("notes", post.notes);
		if ( post.type.equals("photo") )
		{
			json.put("caption", post.caption);
			List<Object> photos = new ArrayList<Object>();
			if ( post.source != null )
			{
				photos.add(photoJson(post.source, null));
			}
			else
			{
				for ( String image : post.images ) photos.add(photoJson(null, image));
			}
			json.put("photos", photos);
		}
		else
		{
			json.put("title", post.title);
			json.put("body", post.body == null ? null : post.body.replace("image:", StandInServer.current().base() + "/images.standin/"));
		}
		return json;
	}

	/** A photo in its sizes: each a generated picture of the stored name, or the posted source URL. */
	private static Map<String, Object> photoJson(String source, String image)
	{
		List<Object> sizes = new ArrayList<Object>();
		for ( int width : SIZES )
		{
			// Every size here has a 4:3 height, unlike Tumblr, where each size's height follows
			// the photo's own proportions.
			sizes.add(map("width", width, "height", width * 3 / 4, "url", source != null ? source : StandInServer.image(image + "_" + width + ".jpg")));
		}
		return map("caption", "", "alt_sizes", sizes, "original_size", sizes.get(0));
	}

	private static Map<String, Object> note(String type, String blog, long timestamp)
	{
		return map("type", type, "blog_name", blog, "blog_url", url(blog), "timestamp", timestamp);
	}

	private void ok(Exchange x, int status, Object response) throws IOException
	{
		x.json(status, map("meta", map("status", status, "msg", status == 201 ? "Created" : "OK"), "response", response));
	}

	private static void error(Exchange x, int status, String msg) throws IOException
	{
		x.json(status, map("meta", map("status", status, "msg", msg), "response", new ArrayList<Object>()));
	}

	private static void form(Exchange x, String body) throws IOException
	{
		x.send(200, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
	}

	// ---- lookups

	/** The blog of an identifier: "name", "name.tumblr.com" or a URL of it. */
	private BlogData blog(String identifier)
	{
		String name = identifier.toLowerCase(Locale.US).replaceFirst("^https?://", "").replaceFirst("/.*$", "").replaceFirst("^www\\.", "")
				.replaceFirst("\\.tumblr\\.com$", "");
		for ( BlogData blog : data.blogs )
		{
			if ( blog.name.equals(name) ) return blog;
		}
		return null;
	}

	private UserData user(String name)
	{
		for ( UserData user : data.users )
		{
			if ( user.name.equals(name) ) return user;
		}
		return null;
	}

	private PostData post(long id)
	{
		for ( PostData post : data.posts )
		{
			if ( post.id == id ) return post;
		}
		return null;
	}

	private List<UserData> followersOf(BlogData blog)
	{
		List<UserData> followers = new ArrayList<UserData>();
		for ( UserData user : data.users )
		{
			if ( user.following.contains(blog.name) ) followers.add(user);
		}
		return followers;
	}

	private long updated(BlogData blog)
	{
		long updated = 0;
		for ( PostData post : data.posts )
		{
			if ( published(post) && post.blog.equals(blog.name) ) updated = Math.max(updated, post.timestamp);
		}
		return updated;
	}

	private static boolean published(PostData post)
	{
		return "published".equals(post.state);
	}

	private static boolean hasTag(PostData post, String tag)
	{
		for ( String t : post.tags )
		{
			if ( t.equalsIgnoreCase(tag) ) return true;
		}
		return false;
	}

	private static String reblogKey(PostData post)
	{
		// The reblog key is derived from the post id, so it is the same on every run, unlike
		// Tumblr's, which the service issues.
		return Integer.toHexString(("reblog" + post.id).hashCode());
	}

	private static String url(String blog)
	{
		return "http://" + blog + ".tumblr.com/";
	}

	private static List<PostData> newestFirst(List<PostData> posts)
	{
		Collections.sort(posts, new Comparator<PostData>()
		{
			public int compare(PostData a, PostData b)
			{
				return Long.compare(b.id, a.id);
			}
		});
		return posts;
	}

	/** The offset and limit (at most 20) of a list. */
	private static <T> List<T> page(Exchange x, List<T> list)
	{
		int offset = Math.max(0, x.intParam("offset", 0));
		int limit = Math.max(1, Math.min(MAX_LIMIT, x.intParam("limit", MAX_LIMIT)));
		int from = Math.min(offset, list.size());
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + limit)));
	}

	private static long longParam(Exchange x, String name, long fallback)
	{
		try
		{
			return Long.parseLong(x.param(name));
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	private static boolean bool(Exchange x, String name)
	{
		String value = x.param(name, "false");
		return value.equals("true") || value.equals("1");
	}

	private static long now()
	{
		return System.currentTimeMillis() / 1000L;
	}

	private static Map<String, Object> map(Object... pairs)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for ( int i = 0; i < pairs.length; i += 2 ) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}
}
