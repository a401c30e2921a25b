package com.galroto.px;

import com.astrientlabs.android.util.Tuple;
import com.galreza.stumblr.net.Hosts;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client of the 500px API v1: photo streams by feature, category and user, the photo search, a
 * photo's details and comments, a user's profile and friends. The callers count pages from 0, the
 * API from 1. Replies are read with Jackson; unknown properties are ignored. A failed request
 * throws an IOException.
 */
public class Service500
{
	public static final String SERVER = "https://api.500px.com/v1";

	/** The key this app is registered with at 500px (a placeholder here). */
	private static final String CONSUMER_KEY = "YOUR_500PX_CONSUMER_KEY";

	/** The streams a search may name: id -> (id, label, API feature). */
	public static final Map<Integer, Tuple<Integer, String, String>> FEATURES = new LinkedHashMap<Integer, Tuple<Integer, String, String>>();

	/** The photo categories: API id -> name. */
	private static final Map<Integer, String> CATEGORIES = new LinkedHashMap<Integer, String>();

	/**
	 * Must stay below the declarations of FEATURES and CATEGORIES. Static initialisers run in text
	 * order, and feature() would find FEATURES still null.
	 */
	static
	{
		// LinkedHashMap keeps insertion order, so iterating FEATURES gives Popular first and Fresh
		// This Week last.
		feature(1, "Popular", "popular");
		feature(2, "Highest Rated", "highest_rated");
		feature(3, "Upcoming", "upcoming");
		feature(4, "Editors' Choice", "editors");
		feature(5, "Fresh Today", "fresh_today");
		feature(6, "Fresh Yesterday", "fresh_yesterday");
		feature(7, "Fresh This Week", "fresh_week");

		// Put in order of name, not id, so iteration lists the categories alphabetically. The ids
		// are the API's.
		CATEGORIES.put(10, "Abstract");
		CATEGORIES.put(11, "Animals");
		CATEGORIES.put(5, "Black and White");
		CATEGORIES.put(1, "Celebrities");
		CATEGORIES.put(9, "City and Architecture");
		CATEGORIES.put(15, "Commercial");
		CATEGORIES.put(16, "Concert");
		CATEGORIES.put(20, "Family");
		CATEGORIES.put(14, "Fashion");
		CATEGORIES.put(2, "Film");
		CATEGORIES.put(24, "Fine Art");
		CATEGORIES.put(23, "Food");
		CATEGORIES.put(3, "Journalism");
		CATEGORIES.put(8, "Landscapes");
		CATEGORIES.put(12, "Macro");
		CATEGORIES.put(18, "Nature");
		CATEGORIES.put(7, "People");
		CATEGORIES.put(19, "Performing Arts");
		CATEGORIES.put(17, "Sport");
		CATEGORIES.put(6, "Still Life");
		CATEGORIES.put(21, "Street");
		CATEGORIES.put(26, "Transportation");
		CATEGORIES.put(13, "Travel");
		CATEGORIES.put(22, "Underwater");
		CATEGORIES.put(27, "Urban Exploration");
		CATEGORIES.put(25, "Wedding");
	}

	/**
	 * Created after the static block, as the only instance, because the constructor is private.
	 */
	public static final Service500 instance = new Service500();

	private final ObjectMapper mapper;

	private Service500()
	{
		mapper = new ObjectMapper();
		// Unknown properties are ignored, so the beans need not map every field the API sends.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private static void feature(int id, String label, String name)
	{
		FEATURES.put(id, new Tuple<Integer, String, String>(id, label, name));
	}

	public static Map<Integer, String> getCategories()
	{
		// A read-only view over the live map, not a copy.
		return Collections.unmodifiableMap(CATEGORIES);
	}

	public ObjectMapper getObjectMapper()
	{
		return mapper;
	}

	public String toString(Object value) throws IOException
	{
		// Uses the same mapper as the reads, so @JsonIgnore members are left out here too.
		return mapper.writeValueAsString(value);
	}

	public <T> T parseString(String json, Class<T> type) throws IOException
	{
		return mapper.readValue(json, type);
	}

	/**
	 * The photos of one category, named as in getCategories().
	 */
	public StreamResponse getCategory(String category, int page, int rpp, int imageSize, String sort) throws IOException
	{
		// The popular feature limited to one category gives that category's photos. page 0 asks
		// for page=1.
		return get(url("/photos", "feature", "popular", "only", category, "page", page + 1, "rpp", rpp, "image_size", imageSize, "sort", sort), StreamResponse.class);
	}

	public SearchResponse find(String term, int page, int rpp, int imageSize, String sort) throws IOException
	{
		return get(url("/photos/search", "term", term, "page", page + 1, "rpp", rpp, "image_size", imageSize, "sort", sort), SearchResponse.class);
	}

	/**
	 * A stream of FEATURES.
	 */
	public StreamResponse getStream(int feature, int page, int rpp, int imageSize, String sort) throws IOException
	{
		return getStream(feature, null, null, page, rpp, imageSize, sort);
	}

	/**
	 * A stream of FEATURES with only the photos of one category and without those of another
	 * (null for no filter).
	 */
	public StreamResponse getStream(int feature, String only, String exclude, int page, int rpp, int imageSize, String sort) throws IOException
	{
		Tuple<Integer, String, String> f = FEATURES.get(feature);
		if (f == null)
		{
			// An unknown id fails with an IllegalArgumentException before any request is made, not
			// with an IOException.
			throw new IllegalArgumentException("no feature " + feature);
		}
		// f.third is the API's feature name, e.g. 5 gives fresh_today. Null only and exclude are
		// dropped by url().
		return get(url("/photos", "feature", f.third, "only", only, "exclude", exclude, "page", page + 1, "rpp", rpp, "image_size", imageSize, "sort", sort), StreamResponse.class);
	}

	/**
	 * A stream that belongs to a user, by its API name: user, user_friends or user_favorites.
	 */
	public StreamResponse getStream(String feature, int userId, int page, int rpp, int imageSize, String sort) throws IOException
	{
		return get(url("/photos", "feature", feature, "user_id", userId, "page", page + 1, "rpp", rpp, "image_size", imageSize, "sort", sort), StreamResponse.class);
	}

	public StreamResponse getUserStream(int userId, int page, int rpp, int imageSize, String sort) throws IOException
	{
		return getStream("user", userId, page, rpp, imageSize, sort);
	}

	public User getUser(int id) throws IOException
	{
		// users/show wraps the user under a "user" key.
		JsonNode reply = get(url("/users/show", "id", id), JsonNode.class);
		return mapper.treeToValue(reply.get("user"), User.class);
	}

	/**
	 * The users this user follows.
	 */
	public FriendsResponse getUserFriends(int id, int page, int rpp) throws IOException
	{
		// The id goes into the path unencoded; being an int, it needs no encoding.
		return get(url("/users/" + id + "/friends", "page", page + 1, "rpp", rpp), FriendsResponse.class);
	}

	/**
	 * The photo in full and, when comments is 1, that page of its comments.
	 */
	public PhotoDetailsResponse getPhotoDetails(int id, int commentsPage, int comments) throws IOException
	{
		// comments_page is sent even when comments is 0.
		return get(url("/photos/" + id, "comments", comments, "comments_page", commentsPage + 1), PhotoDetailsResponse.class);
	}

	/**
	 * One page of the photo's comments; nested 1 asks for the replies under their comments.
	 */
	public PhotoDetailsResponse getPhotoComments(int id, int page, int nested) throws IOException
	{
		return get(url("/photos/" + id + "/comments", "page", page + 1, "nested", nested), PhotoDetailsResponse.class);
	}

	/**
	 * The request URL with the consumer key and each named value that is not null, on the server
	 * the stumblr.server setting names at the time of the call.
	 */
	private String url(String path, Object... params) throws IOException
	{
		// The consumer key comes first and goes on every request.
		StringBuilder builder = new StringBuilder(SERVER).append(path).append("?consumer_key=").append(CONSUMER_KEY);
		// params must be name/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2)
		{
			// A null value drops its pair, so optional filters can be passed as null.
			if (params[i + 1] != null)
			{
				// String.valueOf lets ints pass too. Form encoding turns spaces into '+'.
				builder.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
		}
		return Hosts.url(builder.toString());
	}

	private <T> T get(String url, Class<T> type) throws IOException
	{
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK)
		{
			if (entity != null)
			{
				// The body of a failed reply is consumed so the connection is released before the
				// throw.
				entity.consumeContent();
			}
			throw new IOException("500px " + status + " " + url);
		}
		InputStream in = entity.getContent();
		try
		{
			return mapper.readValue(in, type);
		}
		finally
		{
			// The stream is closed even when parsing fails.
			in.close();
		}
	}
}
