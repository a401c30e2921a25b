/*
 * Fetches a DeviantArt RSS search for a term and maps its image items to SearchResults. search
 * builds the query URL, parses the reply as XML and reads each item through two helpers: text,
 * which gives null for a missing tag, and number, which gives 0 for a missing or bad size.
 */
package com.astrientlabs.jtumblr.search;

import com.galreza.stumblr.net.Hosts;
import com.galroto.search.SearchResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * DeviantArt search through its RSS backend (rss.xml?type=deviation&q=term), a Media RSS feed: each
 * item with an image becomes a SearchResult with the image (media:content), its first thumbnail
 * (media:thumbnail), the title and the deviation's page.
 */
public class Deviant
{
	private static final String SERVER = "http://backend.deviantart.com/rss.xml";

	public SearchResult[] search(String term) throws IOException
	{
		String url = Hosts.url(SERVER) + "?type=deviation&q=" + URLEncoder.encode(term, "UTF-8");
		// The XML parser keeps namespaced tags such as media:content intact, so the
		// "media|content" selectors below can find them.
		Document feed = Jsoup.connect(url).parser(Parser.xmlParser()).get();

		List<SearchResult> results = new ArrayList<SearchResult>();
		for (Element item : feed.select("item"))
		{
			Element content = item.selectFirst("media|content[medium=image]");
			Element thumbnail = item.selectFirst("media|thumbnail");
			// Items with no image are skipped; an item with no thumbnail uses the full image as
			// its thumbnail.
			if (content == null)
				continue;
			if (thumbnail == null)
				thumbnail = content;
			SearchResult result = new SearchResult();
			result.setTitle(text(item, "title"));
			result.setAbstract(result.getTitle());
			result.setClickurl(text(item, "link"));
			result.setUrl(content.attr("url"));
			result.setWidth(number(content, "width"));
			result.setHeight(number(content, "height"));
			result.setThumbnailurl(thumbnail.attr("url"));
			result.setThumbnailwidth(number(thumbnail, "width"));
			result.setThumbnailheight(number(thumbnail, "height"));
			results.add(result);
		}
		return results.toArray(new SearchResult[results.size()]);
	}

	private static String text(Element item, String tag)
	{
		Element e = item.selectFirst(tag);
		// A missing tag gives null rather than an empty string.
		return e == null ? null : e.text();
	}

	private static int number(Element e, String attribute)
	{
		try
		{
			// A missing attribute reads as "", which parseInt rejects, so the size falls back to
			// 0; width="abc" also gives 0.
			return Integer.parseInt(e.attr(attribute));
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}
}
