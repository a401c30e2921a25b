/*
 * Routes each request by host and path to one handler, which filters the items read once from
 * search.json, pages them and writes the reply in that service's shape. A request that no route
 * matches returns false, so the next part can try it.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the search sources, answering from the items in data/search.json:
 * <ul>
 * <li>the app's search proxy, sync-host.example /r/&lt;app key&gt;/primesearch and /blogsearch (form
 * POSTs): object is the Query JSON that StringEncryptor encoded with the app's passphrase, n the
 * time encoded with the query's term (else 403). primesearch finds web pages (service web, on the
 * query's sites) or images (service images; filter leaves out adult ones), blogsearch blogs, and
 * answers {query, bossresponse: {responsecode, searchResults: {start, count, totalresults,
 * results}}} with the window start..start+count of the items that have every word of the term;
 * searchResults is left out when nothing matches.</li>
 * <li>Flickr, api.flickr.com /services/rest/ method flickr.photos.search (text, page from 1,
 * per_page 10 by default here, safe_search 1-3): the photos whose title or tags have every word of
 * text, at most at that safety level.</li>
 * <li>Imgur, api.imgur.com /3/gallery/&lt;section&gt;/&lt;sort&gt;/&lt;page&gt;.json and
 * /3/gallery/r/&lt;subreddit&gt;/&lt;sort&gt;/&lt;page&gt;.json: that section's or subreddit's images,
 * newest first, 10 a page from page 0.</li>
 * <li>Instagram, api.instagram.com /v1/media/popular (the ten most liked media) and
 * /v1/tags/&lt;tag&gt;/media/recent (media with that tag, newest first, 10 a page; next_url, with
 * max_tag_id, points at the next page on this server).</li>
 * <li>the image boards (Danbooru post API, any board host) /post/index.json (tags, page from 1,
 * limit): the posts of that board (a post's boards list says which hold it) with every tag, newest
 * first, with their ratings.</li>
 * <li>DeviantArt's RSS backend, backend.deviantart.com /rss.xml (q, offset): a Media RSS feed of the
 * deviations whose title or keywords have every word of q, 60 a page.</li>
 * </ul>
 * Every image URL points back at this server (StandInServer.image).
 */
public class SearchPart implements Part
{
	/** The passphrase YahooSearch encodes the query with. */
	private static final String QUERY_KEY = Integer.toHexString("PASSWORD_SEED".hashCode());

	private final Map<String, List<Map<String, Object>>> items;

	@SuppressWarnings("unchecked")
	public SearchPart() throws IOException
	{
		items = Exchange.MAPPER.readValue(StandInServer.data("search.json"), Map.class);
	}

	public boolean handle(Exchange x) throws IOException
	{
		String path = x.path.replaceAll("/+", "/");
		if ( x.host.equals("sync-host.example") && path.matches("/r/[^/]+/(primesearch|blogsearch)") ) return proxy(x, path.endsWith("blogsearch"));
		if ( x.host.equals("api.flickr.com") && path.equals("/services/rest/") ) return flickr(x);
		if ( x.host.equals("api.imgur.com") && path.matches("/3/gallery/.+/[^/]+/\\d+\\.json") ) return imgur(x, path);
		if ( x.host.equals("api.instagram.com") && path.startsWith("/v1/") ) return instagram(x, path);
		if ( path.equals("/post/index.json") ) return booru(x);
		if ( x.host.equals("backend.deviantart.com") && path.equals("/rss.xml") ) return deviant(x);
		return false;
	}

	// ---- the search proxy

	@SuppressWarnings("unchecked")
	private boolean proxy(Exchange x, boolean blogs) throws IOException
	{
		Map<String, Object> query;
		try
		{
			query = Exchange.MAPPER.readValue(Crypt.decrypt(QUERY_KEY, x.param("object")), Map.class);
			Long.parseLong(Crypt.decrypt((String) query.get("term"), x.param("n")));
		}
		catch (Exception e)
		{
			x.text(403, "bad request");
			return true;
		}
		String term = (String) query.get("term");
		String service = String.valueOf(query.get("service"));
		String sites = (String) query.get("sites");
		boolean filter = Boolean.TRUE.equals(query.get("filter"));

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		if ( blogs )
		{
			for ( Map<String, Object> blog : matching("blogs", term, "name", "title", "description") )
			{
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("url", "http://" + blog.get("name") + "/");
				r.put("clickurl", r.get("url"));
				r.put("title", blog.get("title"));
				r.put("abstract", blog.get("description"));
				results.add(r);
			}
		}
		else if ( service.equals("images") )
		{
			for ( Map<String, Object> image : matching("images", term, "title") )
			{
				if ( filter && Boolean.TRUE.equals(image.get("adult")) ) continue;
				int width = number(image, "width"), height = number(image, "height");
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("url", StandInServer.image(image.get("name") + ".jpg"));
				r.put("clickurl", r.get("url"));
				r.put("refererclickurl", image.get("page"));
				r.put("title", image.get("title"));
				r.put("format", "jpeg");
				r.put("width", width);
				r.put("height", height);
				r.put("thumbnailurl", StandInServer.image(image.get("name") + "-thumb.jpg"));
				r.put("thumbnailwidth", 160);
				r.put("thumbnailheight", 160 * height / width);
				results.add(r);
			}
		}
		else
		{
			for ( Map<String, Object> page : matching("pages", term, "url", "title", "abstract") )
			{
				String url = (String) page.get("url");
				String host = url.replaceFirst("^[a-z]+://", "").replaceFirst("/.*", "");
				if ( sites != null && !(host.equals(sites) || host.endsWith("." + sites)) ) continue;
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("url", url);
				r.put("clickurl", url);
				r.put("dispurl", url.replaceFirst("^[a-z]+://", ""));
				r.put("title", page.get("title"));
				r.put("abstract", page.get("abstract"));
				results.add(r);
			}
		}

		int start = Math.max(0, number(query, "start"));
		int count = number(query, "count") > 0 ? number(query, "count") : 10;
		Map<String, Object> window = new LinkedHashMap<String, Object>();
		window.put("start", start);
		window.put("count", count);
		window.put("totalresults", results.size());
		window.put("results", slice(results, start, count));
		Map<String, Object> boss = new LinkedHashMap<String, Object>();
		boss.put("responsecode", 200);
		if ( !results.isEmpty() ) boss.put("searchResults", window);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("query", query);
		reply.put("bossresponse", boss);
		x.json(reply);
		return true;
	}

	// ---- Flickr

	private boolean flickr(Exchange x) throws IOException
	{
		if ( !"flickr.photos.search".equals(x.param("method")) )
		{
			Map<String, Object> fail = new LinkedHashMap<String, Object>();
			fail.put("stat", "fail");
			fail.put("code", 112);
			fail.put("message", "Method \"" + x.param("method") + "\" not found");
			x.json(fail);
			return true;
		}
		int safety = x.intParam("safe_search", 1);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> photo : matching("flickr", x.param("text", ""), "title", "tags") )
		{
			if ( number(photo, "safety") > safety ) continue;
			String id = (String) photo.get("id");
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("id", id);
			p.put("owner", photo.get("owner"));
			// The secret is derived from the id, and server and farm are the same for every photo,
			// unlike Flickr, where each photo carries its own values.
			p.put("secret", Integer.toHexString(id.hashCode() * 31 + 7));
			p.put("server", "65535");
			p.put("farm", 66);
			p.put("title", photo.get("title"));
			p.put("ispublic", 1);
			found.add(p);
		}
		int page = Math.max(1, x.intParam("page", 1));
		int perPage = Math.max(1, x.intParam("per_page", 10));
		Map<String, Object> photos = new LinkedHashMap<String, Object>();
		photos.put("page", page);
		photos.put("pages", (found.size() + perPage - 1) / perPage);
		photos.put("perpage", perPage);
		photos.put("total", String.valueOf(found.size()));
		photos.put("photo", slice(found, (page - 1) * perPage, perPage));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("photos", photos);
		reply.put("stat", "ok");
		x.json(reply);
		return true;
	}

	// ---- Imgur

	private boolean imgur(Exchange x, String path) throws IOException
	{
		String[] parts = path.substring("/3/gallery/".length()).split("/");
		String where = parts.length == 4 && parts[0].equals("r") ? "r/" + parts[1].toLowerCase(Locale.US) : parts[0].toLowerCase(Locale.US);
		int page = Integer.parseInt(parts[parts.length - 1].replace(".json", ""));

		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> image : items.get("imgur") )
		{
			if ( Arrays.asList(((String) image.get("in")).toLowerCase(Locale.US).split(" ")).contains(where) ) found.add(image);
		}
		descending(found, "datetime");
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> image : slice(found, page * 10, 10) )
		{
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("id", image.get("id"));
			d.put("title", image.get("title"));
			d.put("datetime", image.get("datetime"));
			// Every image is reported as image/jpeg and never as an album, unlike Imgur, whose
			// gallery also holds other image types and albums.
			d.put("type", "image/jpeg");
			d.put("width", image.get("width"));
			d.put("height", image.get("height"));
			d.put("link", StandInServer.image(image.get("id") + ".jpg"));
			d.put("is_album", false);
			data.add(d);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("data", data);
		reply.put("success", true);
		reply.put("status", 200);
		x.json(reply);
		return true;
	}

	// ---- Instagram

	@SuppressWarnings("unchecked")
	private boolean instagram(Exchange x, String path) throws IOException
	{
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		String next = null;
		if ( path.equals("/v1/media/popular") )
		{
			found.addAll(items.get("instagram"));
			descending(found, "likes");
			found = slice(found, 0, 10);
		}
		else if ( path.matches("/v1/tags/[^/]+/media/recent") )
		{
			String tag = path.split("/")[3].toLowerCase(Locale.US);
			long before = x.intParam("max_tag_id", Integer.MAX_VALUE);
			for ( Map<String, Object> media : items.get("instagram") )
			{
				if ( ((List<String>) media.get("tags")).contains(tag) && number(media, "id") < before ) found.add(media);
			}
			descending(found, "id");
			if ( found.size() > 10 )
			{
				found = slice(found, 0, 10);
				next = "http://" + x.header("Host") + "/api.instagram.com/v1/tags/" + tag + "/media/recent?client_id="
						+ x.param("client_id", "") + "&max_tag_id=" + found.get(9).get("id");
			}
		}
		else
		{
			return false;
		}

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> media : found )
		{
			Object id = media.get("id");
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("id", String.valueOf(id));
			d.put("type", media.get("type"));
			d.put("link", "http://instagram.com/p/" + id + "/");
			d.put("tags", media.get("tags"));
			d.put("user", Collections.singletonMap("username", media.get("user")));
			d.put("likes", Collections.singletonMap("count", media.get("likes")));
			d.put("caption", media.get("caption") == null ? null : Collections.singletonMap("text", media.get("caption")));
			Map<String, Object> images = new LinkedHashMap<String, Object>();
			// Only two sizes are given here, while Instagram's v1 media also carried a 150-pixel
			// thumbnail.
			images.put("low_resolution", instagramImage("ig" + id + "-low.jpg", 306));
			images.put("standard_resolution", instagramImage("ig" + id + ".jpg", 612));
			d.put("images", images);
			data.add(d);
		}
		Map<String, Object> pagination = new LinkedHashMap<String, Object>();
		if ( next != null )
		{
			pagination.put("next_url", next);
			pagination.put("next_max_tag_id", found.get(9).get("id"));
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("pagination", pagination);
		reply.put("meta", Collections.singletonMap("code", 200));
		reply.put("data", data);
		x.json(reply);
		return true;
	}

	private static Map<String, Object> instagramImage(String name, int size)
	{
		Map<String, Object> image = new LinkedHashMap<String, Object>();
		image.put("url", StandInServer.image(name));
		image.put("width", size);
		image.put("height", size);
		return image;
	}

	// ---- image boards

	private boolean booru(Exchange x) throws IOException
	{
		List<String> tags = words(x.param("tags", ""));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> post : items.get("booru") )
		{
			if ( ((List<?>) post.get("boards")).contains(x.host.toLowerCase(Locale.US)) && words((String) post.get("tags")).containsAll(tags) ) found.add(post);
		}
		descending(found, "id");
		int page = Math.max(1, x.intParam("page", 1));
		int limit = Math.max(1, x.intParam("limit", 20));

		List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> post : slice(found, (page - 1) * limit, limit) )
		{
			Object id = post.get("id");
			int width = number(post, "width"), height = number(post, "height");
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("id", id);
			p.put("tags", post.get("tags"));
			p.put("author", post.get("author"));
			p.put("source", post.get("source"));
			p.put("rating", post.get("rating"));
			p.put("file_url", StandInServer.image(x.host + "-" + id + ".jpg"));
			// The file size is computed from the dimensions, not measured, unlike Danbooru, which
			// gives the stored file's size in bytes.
			p.put("file_size", width * height / 4);
			p.put("width", width);
			p.put("height", height);
			p.put("preview_url", StandInServer.image(x.host + "-" + id + "-preview.jpg"));
			p.put("preview_width", width >= height ? 150 : 150 * width / height);
			p.put("preview_height", height >= width ? 150 : 150 * height / width);
			posts.add(p);
		}
		x.json(posts);
		return true;
	}

	// ---- DeviantArt

	private boolean deviant(Exchange x) throws IOException
	{
		String q = x.param("q", "");
		List<Map<String, Object>> found = matching("deviant", q, "title", "keywords");
		int offset = Math.max(0, x.intParam("offset", 0));

		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		rss.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n<channel>\n");
		rss.append("<title>DeviantArt: ").append(xml(q)).append("</title>\n<link>http://www.deviantart.com/</link>\n");
		if ( found.size() > offset + 60 )
		{
			rss.append("<atom:link rel=\"next\" href=\"").append(xml(StandInServer.current().base() + "/backend.deviantart.com/rss.xml?type=deviation&q="
					+ java.net.URLEncoder.encode(q, "UTF-8") + "&offset=" + (offset + 60))).append("\"/>\n");
		}
		for ( Map<String, Object> d : slice(found, offset, 60) )
		{
			Object id = d.get("id");
			int width = number(d, "width"), height = number(d, "height");
			String link = "http://" + d.get("author") + ".deviantart.com/art/" + String.valueOf(d.get("title")).replace(' ', '-') + "-" + id;
			rss.append("<item>\n<title>").append(xml((String) d.get("title"))).append("</title>\n");
			rss.append("<link>").append(xml(link)).append("</link>\n<guid isPermaLink=\"true\">").append(xml(link)).append("</guid>\n");
			rss.append("<media:title type=\"plain\">").append(xml((String) d.get("title"))).append("</media:title>\n");
			rss.append("<media:keywords>").append(xml((String) d.get("keywords"))).append("</media:keywords>\n");
			rss.append("<media:credit role=\"author\" scheme=\"urn:ebu\">").append(xml((String) d.get("author"))).append("</media:credit>\n");
			rss.append("<media:content url=\"").append(xml(StandInServer.image("da" + id + ".jpg"))).append("\" height=\"").append(height)
					.append("\" width=\"").append(width).append("\" medium=\"image\"/>\n");
			rss.append("<media:thumbnail url=\"").append(xml(StandInServer.image("da" + id + "-150.jpg"))).append("\" height=\"")
					.append(150 * height / width).append("\" width=\"150\"/>\n");
			rss.append("</item>\n");
		}
		rss.append("</channel>\n</rss>\n");
		x.send(200, "application/rss+xml; charset=utf-8", rss.toString().getBytes("UTF-8"));
		return true;
	}

	// ---- helpers

	/** The stored items of that kind whose fields, together, have every word of the term. */
	private List<Map<String, Object>> matching(String kind, String term, String... fields)
	{
		List<String> words = words(term);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for ( Map<String, Object> item : items.get(kind) )
		{
			StringBuilder text = new StringBuilder();
			for ( String field : fields ) text.append(' ').append(item.get(field));
			String lower = text.toString().toLowerCase(Locale.US);
			boolean all = true;
			for ( String word : words ) all &= lower.contains(word);
			if ( all ) found.add(item);
		}
		return found;
	}

	private static List<String> words(String s)
	{
		List<String> words = new ArrayList<String>();
		for ( String w : s.toLowerCase(Locale.US).trim().split("\\s+") )
		{
			if ( w.length() > 0 ) words.add(w);
		}
		return words;
	}

	private static void descending(List<Map<String, Object>> list, final String field)
	{
		Collections.sort(list, new Comparator<Map<String, Object>>()
		{
			public int compare(Map<String, Object> a, Map<String, Object> b)
			{
				return Long.compare(((Number) b.get(field)).longValue(), ((Number) a.get(field)).longValue());
			}
		});
	}

	private static <T> List<T> slice(List<T> list, int from, int count)
	{
		if ( from >= list.size() ) return new ArrayList<T>();
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + count)));
	}

	private static int number(Map<String, Object> map, String field)
	{
		Object value = map.get(field);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private static String xml(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
