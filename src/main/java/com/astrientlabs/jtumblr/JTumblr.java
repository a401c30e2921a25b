package com.astrientlabs.jtumblr;

import android.content.Context;

import com.galreza.stumblr.net.Hosts;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * Client of the Tumblr API v2 (api.tumblr.com/v2) and its OAuth 1.0a endpoints
 * (www.tumblr.com/oauth), and the app's JSON reader and writer. Calls on a user's behalf are signed
 * with signpost with the user's access token; public calls carry the api_key. Every URL goes
 * through Hosts.url when the request is made.
 */
public class JTumblr
{
	/**
	 * One shared client; the web sign-in state lives in it, so only one web sign-in can be under
	 * way at a time.
	 */
	public static final JTumblr instance = new JTumblr();

	private static final String CONSUMER_KEY = "STUMBLR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "STUMBLR_CONSUMER_SECRET";
	private static final String API = "https://api.tumblr.com/v2/";
	private static final String OAUTH = "https://www.tumblr.com/oauth/";
	private static final String CALLBACK = "tumblr://oauth";

	/** The avatar sizes, in pixels, that /v2/blog/{blog}/avatar/{size} serves. */
	public enum AvatarSize
	{
		/**
		 * Only these sizes are served; the number goes into the path, e.g. MEDIUM gives avatar/48.
		 */
		SMALL(30), MEDIUM(48), DEFAULT(64), LARGE(96), HUGE(512);

		private final int pixels;

		AvatarSize(int pixels)
		{
			this.pixels = pixels;
		}
	}

	/** The post types asked for by type, as they appear in /v2/blog/{blog}/posts/{type}. */
	public enum PostType
	{
		/**
		 * Lower case because the names go into paths and queries exactly as written.
		 */
		text, photo
	}

	private final ObjectMapper mapper;

	/** The web sign-in's consumer and provider, kept from getAuthURL to parseToken and getUser. */
	private OAuthConsumer consumer;
	/**
	 * Both stay null until getAuthURL runs; parseToken or getUser() before that throws
	 * NullPointerException.
	 */
	private OAuthProvider provider;

	private JTumblr()
	{
		mapper = new ObjectMapper();
		// Replies carry more keys than the model classes; without this, any extra key would fail
		// the whole parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	// JSON

	public String toString(Object value) throws IOException
	{
		return mapper.writeValueAsString(value);
	}

	public String toPrettyString(Object value) throws IOException
	{
		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
	}

	public <T> T parseString(String json, Class<T> type) throws IOException
	{
		return mapper.readValue(json, type);
	}

	public <T> T parseFile(File file, Class<T> type) throws IOException
	{
		return mapper.readValue(file, type);
	}

	public <T> T parseFile(File file, JavaType type) throws IOException
	{
		return mapper.readValue(file, type);
	}

	public void toFile(File file, Object value) throws IOException
	{
		mapper.writeValue(file, value);
	}

	// sign-in

	/**
	 * xAuth: trades the user name (or email) and password for an access token. Wrong credentials
	 * throw IllegalArgumentException.
	 */
	public User login(String username, String password) throws IOException, OAuthException
	{
		List<NameValuePair> form = new ArrayList<NameValuePair>(3);
		form.add(new BasicNameValuePair("x_auth_username", username));
		form.add(new BasicNameValuePair("x_auth_password", password));
		form.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
		HttpPost post = new HttpPost(Hosts.url(OAUTH + "access_token"));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		// Signed with the consumer key alone, since there is no token yet. The entity is set first
		// because signpost signs the fields of a form-encoded body too.
		OAuthConsumer signer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		signer.sign(post);
		HttpResponse response = new DefaultHttpClient().execute(post);
		int status = response.getStatusLine().getStatusCode();
		// The body is read before the status checks so that a refusal can carry the server's
		// message.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// Callers tell bad credentials apart from network trouble by the exception type.
		if (status == 400 || status == 401 || status == 403)
		{
			throw new IllegalArgumentException("xAuth refused: " + body);
		}
		if (status != 200)
		{
			throw new IOException("xAuth: " + response.getStatusLine());
		}
		// The reply is form-encoded, with oauth_token and oauth_token_secret.
		HttpParameters values = OAuth.decodeForm(body);
		User user = new User();
		user.setToken(values.getFirst(OAuth.OAUTH_TOKEN));
		user.setSecret(values.getFirst(OAuth.OAUTH_TOKEN_SECRET));
		// A second call loads the user's info, so login returns a complete user with token and
		// secret.
		return getUser(user);
	}

	/** Web sign-in, step 1: a request token, and the authorize page to show. */
	public String getAuthURL() throws OAuthException
	{
		// A fresh consumer and provider each time, so an earlier sign-in that was never finished
		// is dropped.
		consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		provider = new CommonsHttpOAuthProvider(Hosts.url(OAUTH + "request_token"), Hosts.url(OAUTH + "access_token"),
				Hosts.url(OAUTH + "authorize"));
		// The authorize page later returns to CALLBACK with the oauth_verifier that parseToken
		// expects.
		return provider.retrieveRequestToken(consumer, CALLBACK);
	}

	/** Web sign-in, step 2: trades the verifier of the callback for the access token. */
	public void parseToken(String verifier) throws OAuthException
	{
		// Uses the pair from the last getAuthURL; afterwards the consumer holds the access token.
		provider.retrieveAccessToken(consumer, verifier);
	}

	/** Web sign-in, step 3: the user of the access token just obtained. */
	public User getUser() throws IOException, OAuthException
	{
		User user = new User();
		user.setToken(consumer.getToken());
		user.setSecret(consumer.getTokenSecret());
		return getUser(user);
	}

	/** The user's info afresh, keeping the user's token and secret. */
	public User getUser(User user) throws IOException, OAuthException
	{
		JsonNode response = read(signed(user, new HttpGet(Hosts.url(API + "user/info"))));
		// The reply has no token, so the caller's token and secret are copied onto it.
		User fresh = mapper.readValue(response.get("user"), User.class);
		fresh.setToken(user.getToken());
		fresh.setSecret(user.getSecret());
		return fresh;
	}

	// blogs

	public Blog getBlog(String name) throws IOException
	{
		JsonNode response = read(open(blog(name) + "/info", null));
		return mapper.readValue(response.get("blog"), Blog.class);
	}

	/** The blog from the cache file while it is younger than maxAge (ms), else fetched and stored. */
	public Blog getBlog(String name, File cacheFile, long maxAge) throws IOException
	{
		// The file counts only if it is newer than now minus maxAge, so a maxAge of 0 or less
		// always fetches. A file that cannot be parsed is deleted and the blog fetched again.
		if (cacheFile.exists() && cacheFile.lastModified() > System.currentTimeMillis() - maxAge)
		{
			try
			{
				return parseFile(cacheFile, Blog.class);
			}
			catch (IOException e)
			{
				cacheFile.delete();
			}
		}
		Blog blog = getBlog(name);
		// Written after every fetch, which renews the file's time; a failed write throws even
		// though the blog was fetched.
		toFile(cacheFile, blog);
		return blog;
	}

	/** The avatar's URL; the API answers it with a redirect to the picture. */
	public String getBlogAvatarURL(String name, AvatarSize size)
	{
		// A null name gives null rather than a URL.
		return name == null ? null : Hosts.url(API + blog(name) + "/avatar/" + size.pixels);
	}

	public Blog[] getFollowing(User user, int offset, int limit) throws IOException, OAuthException
	{
		// Signed, since these are the signed-in user's own follows.
		JsonNode response = read(signed(user, new HttpGet(Hosts.url(API + "user/following?" + query("offset", offset, "limit", limit)))));
		return mapper.readValue(response.get("blogs"), Blog[].class);
	}

	/** The blogs a blog follows (/v2/blog/{blog}/following). */
	public Blog[] getFollowing(String name, int offset, int limit) throws IOException
	{
		JsonNode response = read(open(blog(name) + "/following", query("offset", offset, "limit", limit)));
		return mapper.readValue(response.get("blogs"), Blog[].class);
	}

	/** The blogs that follow the user's blog, as blogs (name, url, updated). */
	public Blog[] getFollowers(User user, int offset, int limit) throws IOException, OAuthException
	{
		// The reply lists followers under "users"; they are read as Blogs, so only keys named like
		// Blog's properties are filled.
		JsonNode response = read(signed(user, new HttpGet(Hosts.url(API + blog(user.getName()) + "/followers?" + query("offset", offset, "limit", limit)))));
		return mapper.readValue(response.get("users"), Blog[].class);
	}

	public MetaResponse follow(User user, String url) throws IOException, OAuthException
	{
		return change(user, "user/follow", "url", url);
	}

	public MetaResponse unfollow(User user, String url) throws IOException, OAuthException
	{
		return change(user, "user/unfollow", "url", url);
	}

	// posts

	/** A page of the dashboard's photo posts (the grid pages by them: a text post would shorten a page). */
	public Post[] getDashboard(User user, int offset, int limit) throws IOException, OAuthException
	{
		// type=photo is sent too, so each page holds limit photo posts at most.
		JsonNode response = read(signed(user, new HttpGet(Hosts.url(API + "user/dashboard?" + query("offset", offset, "limit", limit, "type", PostType.photo)))));
		return mapper.readValue(response.get("posts"), Post[].class);
	}

	/** The dashboard's posts newer than the post sinceId (0: the newest). */
	public Post[] getDashboard(User user, long sinceId) throws IOException, OAuthException
	{
		// No limit is sent, so the API's default page size applies.
		JsonNode response = read(signed(user, new HttpGet(Hosts.url(API + "user/dashboard?" + query("since_id", sinceId)))));
		return mapper.readValue(response.get("posts"), Post[].class);
	}

	/** Posts with the tag published before the time "before" (seconds), newest first. */
	public Post[] getTaggedPosts(User user, String tag, long before, int limit, String filter) throws IOException, OAuthException
	{
		// The api_key is in the query even when the call is signed; a null filter is left out, as
		// form skips null values.
		String url = Hosts.url(API + "tagged?" + query("tag", tag, "before", before, "limit", limit, "filter", filter, "api_key", CONSUMER_KEY));
		// Without a user or token the request goes unsigned.
		JsonNode response = read(user == null || user.getToken() == null ? execute(new HttpGet(url)) : signed(user, new HttpGet(url)));
		// Here "response" is the array of posts itself, not an object holding "posts".
		return mapper.readValue(response, Post[].class);
	}

	public Post[] getImagePosts(String name, int offset, int limit) throws IOException
	{
		JsonNode response = read(open(blog(name) + "/posts/" + PostType.photo, query("offset", offset, "limit", limit)));
		return mapper.readValue(response.get("posts"), Post[].class);
	}

	/** A page of the blog's photo posts; the blog's title, counts and the rest are refreshed too. */
	public Post[] getImagePosts(Blog blog, int offset, int limit) throws IOException
	{
		JsonNode response = read(open(blog(blog.getName()) + "/posts/" + PostType.photo, query("offset", offset, "limit", limit)));
		// Only the blog part of the reply is read into info; the caller's blog keeps its name and
		// takes the rest.
		Blog info = mapper.readValue(response.get("blog"), Blog.class);
		blog.title = info.title;
		blog.url = info.url;
		blog.posts = info.posts;
		blog.updated = info.updated;
		blog.description = info.description;
		blog.ask = info.ask;
		blog.ask_anon = info.ask_anon;
		blog.likes = info.likes;
		blog.share_likes = info.share_likes;
		return mapper.readValue(response.get("posts"), Post[].class);
	}

	/**
	 * A page of the blog's posts of one type, whole reply; with fileCache it is kept in the cache
	 * directory and reused while younger than maxAge (ms).
	 */
	public PostsResponse getPosts(Context context, String name, PostType type, int offset, int limit, long maxAge, boolean fileCache)
			throws IOException
	{
		// The key's String.hashCode names the file, so the name may start with '-'. Each name,
		// type, offset and limit has its own file.
		File cacheFile = new File(context.getCacheDir(), ("posts." + blog(name) + "." + type + "." + offset + "." + limit).hashCode() + ".json");
		// Without fileCache the file is neither read nor written.
		if (fileCache && cacheFile.exists() && cacheFile.lastModified() > System.currentTimeMillis() - maxAge)
		{
			try
			{
				return parseFile(cacheFile, PostsResponse.class);
			}
			catch (IOException e)
			{
				cacheFile.delete();
			}
		}
		// root, not read: PostsResponse maps the whole reply, meta included.
		JsonNode root = root(open(blog(name) + "/posts/" + type, query("offset", offset, "limit", limit)));
		PostsResponse response = mapper.readValue(root, PostsResponse.class);
		if (fileCache)
		{
			toFile(cacheFile, response);
		}
		return response;
	}

	/** One post with its notes. */
	public Post getPost(String name, long id) throws IOException
	{
		// notes_info=true asks for the post's notes along with it.
		JsonNode response = read(open(blog(name) + "/posts", query("id", id, "notes_info", "true")));
		Post[] posts = mapper.readValue(response.get("posts"), Post[].class);
		// An empty list becomes an IOException, so callers handle a single kind of failure.
		if (posts.length == 0)
		{
			throw new IOException("no post " + id + " on " + name);
		}
		return posts[0];
	}

	public Post[] getLikes(User user, int offset, int limit) throws IOException, OAuthException
	{
		JsonNode response = read(signed(user, new HttpGet(Hosts.url(API + "user/likes?" + query("offset", offset, "limit", limit)))));
		return mapper.readValue(response.get("liked_posts"), Post[].class);
	}

	/** The posts a blog liked, when the blog shares its likes. */
	public Post[] getLikes(Blog blog, int offset, int limit) throws IOException
	{
		JsonNode response = read(open(blog(blog.getName()) + "/likes", query("offset", offset, "limit", limit)));
		return mapper.readValue(response.get("liked_posts"), Post[].class);
	}

	public MetaResponse like(User user, long id, String reblogKey) throws IOException, OAuthException
	{
		// The id goes as a string because change takes String pairs.
		return change(user, "user/like", "id", String.valueOf(id), "reblog_key", reblogKey);
	}

	/**
	 * Posts the picture at the URL source to the user's blog, published or queued; without
	 * tweeting when tweetOff. The reply is returned whatever its status ("201" when posted).
	 */
	public MetaResponse postPic(User user, String source, String caption, boolean tweetOff, boolean queue) throws IOException,
			OAuthException
	{
		// A null caption is left out of the form.
		List<NameValuePair> form = form("type", "photo", "source", source, "caption", caption, "state", queue ? "queue" : "published");
		if (tweetOff)
		{
			// Otherwise "tweet" is not sent at all.
			form.add(new BasicNameValuePair("tweet", "off"));
		}
		HttpPost post = new HttpPost(Hosts.url(API + blog(user.getName()) + "/post"));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		HttpResponse response = signed(user, post);
		// The status is not checked here: a failure's meta comes back to the caller, and only a
		// body that cannot be parsed throws.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		try
		{
			return mapper.readValue(body, MetaResponse.class);
		}
		catch (IOException e)
		{
			throw new IOException("post: " + response.getStatusLine(), e);
		}
	}

	/** Reblogs the post to the user's blog with the comment, published or queued. */
	public MetaResponse reblog(User user, String id, String reblogKey, String comment, boolean queue) throws IOException,
			OAuthException
	{
		// A null comment is sent as an empty one rather than left out.
		return change(user, blog(user.getName()) + "/post/reblog", "id", id, "reblog_key", reblogKey, "comment", comment == null ? "" : comment,
				"state", queue ? "queue" : "published");
	}

	// HTTP

	/** The blog's part of the path, blog/{name}.tumblr.com for a bare name. */
	private static String blog(String name)
	{
		try
		{
			// A name with a dot is taken as a full host. A bare name gets .tumblr.com, e.g. "foo"
			// becomes foo.tumblr.com.
			String host = name.indexOf('.') == -1 ? name + ".tumblr.com" : name;
			// URLEncoder uses form encoding, where a space is '+'; in a path it has to be %20.
			return "blog/" + URLEncoder.encode(host, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	private static List<NameValuePair> form(Object... pairs)
	{
		// pairs alternate key and value, so their count must be even. Keys and values pass through
		// String.valueOf, so numbers and enums work, and a pair with a null value is dropped.
		List<NameValuePair> list = new ArrayList<NameValuePair>(pairs.length / 2 + 1);
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null)
			{
				list.add(new BasicNameValuePair(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1])));
			}
		}
		return list;
	}

	private static String query(Object... pairs)
	{
		// E.g. query("offset", 20, "limit", 10) gives "offset=20&limit=10".
		return URLEncodedUtils.format(form(pairs), "UTF-8");
	}

	/** GET of a public call: api.tumblr.com/v2/path?api_key=...&query. */
	private HttpResponse open(String path, String query) throws IOException
	{
		// With a null query only the api_key is sent.
		return execute(new HttpGet(Hosts.url(API + path + "?api_key=" + CONSUMER_KEY + (query == null ? "" : "&" + query))));
	}

	private HttpResponse execute(HttpUriRequest request) throws IOException
	{
		// A new client for each request.
		return new DefaultHttpClient().execute(request);
	}

	/** Sends the request signed with the user's access token (unsigned without a user). */
	private HttpResponse signed(User user, HttpUriRequest request) throws IOException, OAuthException
	{
		if (user != null)
		{
			OAuthConsumer signer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			// A fresh signer on every call, so no token carries over from one user to another.
			signer.setTokenWithSecret(user.getToken(), user.getSecret());
			signer.sign(request);
		}
		return execute(request);
	}

	/** A signed POST whose reply is only its status; a failed one throws. */
	private MetaResponse change(User user, String path, String... pairs) throws IOException, OAuthException
	{
		HttpPost post = new HttpPost(Hosts.url(API + path));
		post.setEntity(new UrlEncodedFormEntity(form((Object[]) pairs), "UTF-8"));
		// root, not read: MetaResponse maps the whole reply. A status outside 2xx throws in root.
		return mapper.readValue(root(signed(user, post)), MetaResponse.class);
	}

	/** The "response" of a v2 reply. */
	private JsonNode read(HttpResponse response) throws IOException
	{
		// Null when the reply has no "response" key.
		return root(response).get("response");
	}

	/** A v2 reply whole; a reply that is not 2xx throws with its message. */
	private JsonNode root(HttpResponse response) throws IOException
	{
		int status = response.getStatusLine().getStatusCode();
		// The body is read even on failure so that its message can be reported.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		JsonNode root;
		try
		{
			root = mapper.readTree(body);
		}
		catch (IOException e)
		{
			// A body that is not JSON throws with the status line and the body, whatever the
			// status.
			throw new IOException("Tumblr: " + response.getStatusLine() + " " + body, e);
		}
		if (status < 200 || status > 299)
		{
			// path() gives a missing node instead of null, so a reply without meta.msg still
			// throws, with "null" as its message.
			JsonNode msg = root.path("meta").path("msg");
			throw new IOException("Tumblr: " + status + " " + msg.getTextValue());
		}
		return root;
	}
}
