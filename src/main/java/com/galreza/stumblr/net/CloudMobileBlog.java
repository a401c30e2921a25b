/*
 * Wraps an image web search response as a pseudo-blog with a single post, so the results can be
 * shown through the same blog interface as regular blogs. setSearchResponse builds that post with
 * one photo per result and picks the avatar from a random result. The getters then return the
 * stored name, avatar URL and post. Until setSearchResponse runs, post and avatarUrl are null.
 */
package com.galreza.stumblr.net;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galreza.stumblr.view.util.PageList;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class CloudMobileBlog extends MobileBlog {

	private SearchResponse searchResponse;
	private Post post;
	private String avatarUrl;

	public CloudMobileBlog() {
		super("CloudSearch");
	}

	public SearchResponse getSearchResponse() {
		return searchResponse;
	}

	public void setSearchResponse(SearchResponse searchResponse) {
		// The display name becomes "Web: " plus the query term, for example "Web: cats", and
		// getTitle and getLongName both return it.
		this.name = "Web: "+searchResponse.getQuery().getTerm();
		this.searchResponse = searchResponse;

		post = new Post();
		post.setReblog_key(null);

		PageList<Photo> photos = new PageList<Photo>();
		for (SearchResult result : searchResponse.getBossresponse().getSearchResults().getResults()) {
			Photo.AltSize orig = new Photo.AltSize();
			Photo.AltSize thumb = new Photo.AltSize();
			orig.setUrl(result.getUrl());
			orig.setHeight(result.getHeight());
			orig.setWidth(result.getWidth());
			thumb.setUrl(result.getThumbnailurl());
			thumb.setHeight(result.getThumbnailheight());
			thumb.setWidth(result.getThumbnailwidth());
			Photo p = new Photo();
			// The thumbnail comes first because the avatar pick below reads index 0, so the avatar
			// is a thumbnail URL.
			p.setAlt_sizes(new Photo.AltSize[] {thumb, orig});
			p.setOriginal_size(orig);
			// The caption is the title, a newline, then the abstract, with Strings.ifNull giving
			// the referrer click URL when the abstract is null; the whole string is trimmed.
			p.setCaption(
					(Strings.ifNull(result.getTitle(), "")+
					"\n"+
					Strings.ifNull(
							result.getAbstract(), result.getRefererclickurl())).trim()
			);
			p.setPostUrl(result.getClickurl());
			p.setPostUrl(result.getUrl());

			photos.add(p);
		}
		// With no search results the random pick has nothing to return, and the blog has no avatar.
		Photo photo = photos.random();
		avatarUrl = photo == null ? null : photo.getAlt_sizes()[0].getUrl();
		post.setPhotos(photos.toArray(new Photo[0]));
	}

	public String getTitle() {
		return this.name;
	}

	public String getLongName() {
		return this.name;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public String getSmallAvatarUrl() {
		return avatarUrl;
	}
	public String getTinyAvatarUrl() {
		return avatarUrl;
	}

	public Post[] getImagePosts(int pageSize) throws JsonParseException, JsonMappingException, IOException {
		return getImagePosts(0, pageSize);
	};

	/**
	 * The paging arguments are ignored, so every page is the same single post holding all results,
	 * which matches getPosts returning 1.
	 */
	public Post[] getImagePosts(int pageNumber, int pageSize) throws JsonParseException, JsonMappingException, IOException {
		return new Post[]{post};
	};

	public int getPosts() {
		return 1;
	}

}
