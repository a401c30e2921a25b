package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the 500px API v1 (https://api.500px.com/v1), as com.galroto.px.Service500 calls
 * it: the photo streams (GET photos?feature=popular, highest_rated, upcoming, editors, fresh_today,
 * fresh_yesterday, fresh_week, and user, user_friends, user_favorites with user_id), with the
 * only/exclude category filters, sort and rpp/page paging; the search (GET photos/search?term=);
 * both give the photos' short form, without camera, exposure and location;
 * one photo in full with a page of its comments (GET photos/:id?comments=1&comments_page=); a
 * photo's comments (GET photos/:id/comments); a user's profile (GET users/show?id=) and the users
 * they follow (GET users/:id/friends). It answers from the users (with whom they follow and which
 * photos they favourited), photos and comments in data/px.json, counting followers, favourites,
 * comments and photos from them. Photo and avatar URLs point back at this server, ending in
 * /<size>.jpg like the 500px ones. As the API did, every call needs a consumer_key.
 */
public class PxPart implements Part
{
	private static final String HOST = "api.500px.com";
	private static final int COMMENTS_PER_PAGE = 20;
	/** The fields of the full photo (GET photos/:id) that the streams and the search leave out. */
	private static final String[] FULL_ONLY = { "camera", "lens", "focal_length", "iso", "shutter_speed", "aperture", "taken_at", "location", "latitude", "longitude" };

	private static final String[] CATEGORIES = { "Uncategorized", "Celebrities", "Film", "Journalism", "Nude", "Black and White", "Still Life", "People", "Landscapes", "City and Architecture", "Abstract", "Animals", "Macro", "Travel", "Fashion", "Commercial", "Concert", "Sport", "Nature", "Performing Arts", "Family", "Street", "Underwater", "Food", "Fine Art", "Wedding", "Transportation", "Urban Exploration" };

	private final List<Map<String, Object>> users;
	private final List<Map<String, Object>> photos;
	private final List<Map<String, Object>> comments;

	@SuppressWarnings("unchecked")
	public PxPart() throws IOException
	{
		Map<String, Object> data = Exchange.MAPPER.readValue(StandInServer.data("px.json"), Map.class);
		users = (List<Map<String, Object>>) data.get("users");
		photos = (List<Map<String, Object>>) data.get("photos");
		comments = (List<Map<String, Object>>) data.get("comments");
	}

	public boolean handle(Exchange x) throws IOException
	{
		if ( !HOST.equals(x.host) || !x.path.startsWith("/v1/") ) return false;
		if ( x.param("consumer_key", "").length() == 0 )
		{
			error(x, 401, "Unauthorized");
			return true;
		}
		String[] p = x.path.substring(4).split("/");
		if ( p.length == 1 && p[0].equals("photos") ) stream(x);
		else if ( p.length == 2 && p[0].equals("photos") && p[1].equals("search") ) search(x);
		else if ( p.length == 2 && p[0].equals("photos") ) photo(x, p[1]);
		else if ( p.length == 3 && p[0].equals("photos") && p[2].equals("comments") ) photoComments(x, p[1]);
		else if ( p.length == 2 && p[0].equals("users") && p[1].equals("show") ) user(x);
		else if ( p.length == 3 && p[0].equals("users") && p[2].equals("friends") ) friends(x, p[1]);
		else error(x, 404, "Not Found");
		return true;
	}

	// ---- requests

	private void stream(Exchange x) throws IOException
	{
		String feature = x.param("feature", "fresh_today");
		Map<String, Object> user = null;
		if ( feature.startsWith("user") )
		{
			user = x.param("user_id") != null ? userById(x.intParam("user_id", -1)) : userByName(x.param("username"));
			if ( user == null )
			{
				error(x, 404, "User not found");
				return;
			}
		}
		Integer only = category(x.param("only"));
		Integer exclude = category(x.param("exclude"));
		LocalDate newest = newestDay();
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> photo : photos )
		{
			int category = num(photo, "category");
			if ( only != null && category != only ) continue;
			if ( exclude != null && category == exclude ) continue;
			if ( inFeature(feature, photo, user, newest) ) found.add(photo);
		}
		Map<String, Object> reply = page(x, sorted(found, x.param("sort")), "photos", x.intParam("rpp", 20));
		reply.put("feature", feature);
		Map<String, Object> filters = new LinkedHashMap<String, Object>();
		filters.put("category", only == null ? Boolean.FALSE : (Object) only);
		filters.put("exclude", exclude == null ? Boolean.FALSE : (Object) exclude);
		reply.put("filters", filters);
		x.json(reply);
	}

	private boolean inFeature(String feature, Map<String, Object> photo, Map<String, Object> user, LocalDate newest)
	{
		double rating = ((Number) photo.get("rating")).doubleValue();
		long age = ChronoUnit.DAYS.between(day(photo), newest);
		if ( feature.equals("popular") ) return true;
		if ( feature.equals("highest_rated") ) return rating >= 90;
		if ( feature.equals("upcoming") ) return rating < 70;
		if ( feature.equals("editors") ) return Boolean.TRUE.equals(photo.get("editors"));
		// the stored photos have fixed dates: "today" is the day of the newest of them
		if ( feature.equals("fresh_today") ) return age == 0;
		if ( feature.equals("fresh_yesterday") ) return age == 1;
		if ( feature.equals("fresh_week") ) return age < 7;
		if ( feature.equals("user") ) return num(photo, "user_id") == num(user, "id");
		if ( feature.equals("user_friends") ) return ids(user, "friends").contains(num(photo, "user_id"));
		if ( feature.equals("user_favorites") ) return ids(user, "favorites").contains(num(photo, "id"));
		return false;
	}

	private void search(Exchange x) throws IOException
	{
		String term = x.param("term", "").toLowerCase(Locale.US).trim();
		String tag = x.param("tag", "").toLowerCase(Locale.US).trim();
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		if ( term.length() > 0 || tag.length() > 0 )
		{
			for ( Map<String, Object> photo : photos )
			{
				List<String> tags = tags(photo);
				if ( tag.length() > 0 && !tags.contains(tag) ) continue;
				String text = (photo.get("name") + " " + photo.get("description") + " " + String.join(" ", tags) + " " + categoryName(num(photo, "category"))).toLowerCase(Locale.US);
				boolean all = true;
				for ( String word : term.split("\\s+") )
				{
					if ( word.length() > 0 && !text.contains(word) ) all = false;
				}
				if ( all ) found.add(photo);
			}
		}
		x.json(page(x, sorted(found, x.param("sort")), "photos", x.intParam("rpp", 20)));
	}

	private void photo(Exchange x, String id) throws IOException
	{
		Map<String, Object> photo = photoById(id);
		if ( photo == null )
		{
			error(x, 404, "Photo not found");
			return;
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("photo", photoJson(photo, x.intParam("image_size", 4)));
		if ( x.intParam("comments", 0) != 0 )
		{
			List<Map<String, Object>> list = commentsOf(photo);
			int page = Math.max(1, x.intParam("comments_page", 1));
			int from = Math.min(list.size(), (page - 1) * COMMENTS_PER_PAGE);
			reply.put("comments", list.subList(from, Math.min(list.size(), from + COMMENTS_PER_PAGE)));
		}
		x.json(reply);
	}

	private void photoComments(Exchange x, String id) throws IOException
	{
		Map<String, Object> photo = photoById(id);
		if ( photo == null )
		{
			error(x, 404, "Photo not found");
			return;
		}
		Map<String, Object> reply = page(x, commentsOf(photo), "comments", COMMENTS_PER_PAGE);
		reply.put("media_type", "photo");
		x.json(reply);
	}

	private void user(Exchange x) throws IOException
	{
		Map<String, Object> user = x.param("id") != null ? userById(x.intParam("id", -1)) : userByName(x.param("username"));
		if ( user == null )
		{
			error(x, 404, "User not found");
			return;
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("user", userJson(user));
		x.json(reply);
	}

	private void friends(Exchange x, String id) throws IOException
	{
		Map<String, Object> user = userById(toInt(id));
		if ( user == null )
		{
			error(x, 404, "User not found");
			return;
		}
		List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
		for ( int friend : ids(user, "friends") )
		{
			Map<String, Object> u = userById(friend);
			if ( u != null ) friends.add(u);
		}
		int rpp = Math.max(1, Math.min(100, x.intParam("rpp", 100)));
		int page = Math.max(1, x.intParam("page", 1));
		int from = Math.min(friends.size(), (page - 1) * rpp);
		List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> u : friends.subList(from, Math.min(friends.size(), from + rpp)) ) shown.add(userJson(u));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("friends_count", friends.size());
		reply.put("friends_pages", (friends.size() + rpp - 1) / rpp);
		reply.put("page", page);
		reply.put("friends", shown);
		x.json(reply);
	}

	// ---- replies

	/** One page (1-based, rpp items, at most 100) of the items, in the API's paging envelope. */
	private Map<String, Object> page(Exchange x, List<Map<String, Object>> items, String key, int rpp)
	{
		rpp = Math.max(1, Math.min(100, rpp));
		int page = Math.max(1, x.intParam("page", 1));
		int from = Math.min(items.size(), (page - 1) * rpp);
		int imageSize = Math.max(1, Math.min(4, x.intParam("image_size", 1)));
		List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> item : items.subList(from, Math.min(items.size(), from + rpp)) )
		{
			shown.add(key.equals("photos") ? shortJson(photoJson(item, imageSize)) : item);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("current_page", page);
		reply.put("total_pages", (items.size() + rpp - 1) / rpp);
		reply.put("total_items", items.size());
		reply.put(key, shown);
		return reply;
	}

	private Map<String, Object> photoJson(Map<String, Object> photo, int imageSize)
	{
		Map<String, Object> json = new LinkedHashMap<String, Object>(photo);
		json.remove("editors");
		int id = num(photo, "id");
		json.put("image_url", StandInServer.image("px/" + id + "/" + imageSize + ".jpg"));
		json.put("status", 1);
		json.put("favorites_count", favoritesCount(id));
		json.put("comments_count", commentsOf(photo).size());
		json.put("voted", false);
		json.put("favorited", false);
		json.put("user", userJson(userById(num(photo, "user_id"))));
		return json;
	}

	/** A photo as the streams and the search give it: without what only the full photo has. */
	private static Map<String, Object> shortJson(Map<String, Object> json)
	{
		for ( String key : FULL_ONLY ) json.remove(key);
		return json;
	}

	private Map<String, Object> userJson(Map<String, Object> user)
	{
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if ( user == null ) return json;
		int id = num(user, "id");
		for ( String key : new String[] { "id", "username", "firstname", "lastname", "about", "city", "state", "country", "birthday", "affection" } )
		{
			if ( user.containsKey(key) ) json.put(key, user.get(key));
		}
		json.put("fullname", user.get("firstname") + " " + user.get("lastname"));
		json.put("domain", user.get("username") + ".500px.com");
		json.put("userpic_url", StandInServer.image("pxuser/" + id + "/1.jpg"));
		json.put("friends_count", ids(user, "friends").size());
		int followers = 0;
		for ( Map<String, Object> u : users ) if ( ids(u, "friends").contains(id) ) followers++;
		json.put("followers_count", followers);
		int count = 0;
		for ( Map<String, Object> photo : photos ) if ( num(photo, "user_id") == id ) count++;
		json.put("photos_count", count);
		json.put("in_favorites_count", ids(user, "favorites").size());
		return json;
	}

	/** The photo's comments, oldest first, each with its author. */
	private List<Map<String, Object>> commentsOf(Map<String, Object> photo)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> comment : comments )
		{
			if ( num(comment, "photo_id") != num(photo, "id") ) continue;
			Map<String, Object> json = new LinkedHashMap<String, Object>(comment);
			json.put("to_whom_user_id", photo.get("user_id"));
			json.put("user", userJson(userById(num(comment, "user_id"))));
			list.add(json);
		}
		Collections.sort(list, new Comparator<Map<String, Object>>()
		{
			public int compare(Map<String, Object> a, Map<String, Object> b)
			{
				return instant(a, "created_at").compareTo(instant(b, "created_at"));
			}
		});
		return list;
	}

	private void error(Exchange x, int status, String message) throws IOException
	{
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", status);
		reply.put("error", message);
		x.json(status, reply);
	}

	// ---- the stored data

	/** Highest first by the sort key (created_at when unknown), then by id. */
	private List<Map<String, Object>> sorted(List<Map<String, Object>> list, String sort)
	{
		final String key = sort == null ? "created_at" : sort;
		Collections.sort(list, new Comparator<Map<String, Object>>()
		{
			public int compare(Map<String, Object> a, Map<String, Object> b)
			{
				int c;
				if ( key.equals("rating") || key.equals("times_viewed") || key.equals("votes_count") ) c = Double.compare(dbl(b, key), dbl(a, key));
				else if ( key.equals("favorites_count") ) c = favoritesCount(num(b, "id")) - favoritesCount(num(a, "id"));
				else if ( key.equals("comments_count") ) c = commentsOf(b).size() - commentsOf(a).size();
				else if ( key.equals("taken_at") ) c = instant(b, "taken_at").compareTo(instant(a, "taken_at"));
				else c = instant(b, "created_at").compareTo(instant(a, "created_at"));
				return c != 0 ? c : num(b, "id") - num(a, "id");
			}
		});
		return list;
	}

	private int favoritesCount(int photoId)
	{
		int count = 0;
		for ( Map<String, Object> u : users ) if ( ids(u, "favorites").contains(photoId) ) count++;
		return count;
	}

	private LocalDate newestDay()
	{
		LocalDate newest = LocalDate.MIN;
		for ( Map<String, Object> photo : photos ) if ( day(photo).isAfter(newest) ) newest = day(photo);
		return newest;
	}

	private static LocalDate day(Map<String, Object> photo)
	{
		return OffsetDateTime.parse((String) photo.get("created_at")).toLocalDate();
	}

	private static OffsetDateTime instant(Map<String, Object> item, String key)
	{
		Object value = item.get(key);
		return value == null ? OffsetDateTime.MIN : OffsetDateTime.parse((String) value);
	}

	private Integer category(String name)
	{
		if ( name == null || name.length() == 0 ) return null;
		for ( int i = 0; i < CATEGORIES.length; i++ ) if ( CATEGORIES[i].equalsIgnoreCase(name) ) return i;
		return -1;
	}

	private static String categoryName(int id)
	{
		return id >= 0 && id < CATEGORIES.length ? CATEGORIES[id] : "";
	}

	private Map<String, Object> photoById(String id)
	{
		for ( Map<String, Object> photo : photos ) if ( num(photo, "id") == toInt(id) ) return photo;
		return null;
	}

	private Map<String, Object> userById(int id)
	{
		for ( Map<String, Object> user : users ) if ( num(user, "id") == id ) return user;
		return null;
	}

	private Map<String, Object> userByName(String name)
	{
		for ( Map<String, Object> user : users ) if ( user.get("username").equals(name) ) return user;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> ids(Map<String, Object> item, String key)
	{
		Object value = item.get(key);
		return value == null ? Collections.<Integer> emptyList() : (List<Integer>) value;
	}

	@SuppressWarnings("unchecked")
	private static List<String> tags(Map<String, Object> photo)
	{
		Object value = photo.get("tags");
		return value == null ? Collections.<String> emptyList() : (List<String>) value;
	}

	private static int num(Map<String, Object> item, String key)
	{
		Object value = item.get(key);
		return value == null ? 0 : ((Number) value).intValue();
	}

	private static double dbl(Map<String, Object> item, String key)
	{
		Object value = item.get(key);
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	private static int toInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
