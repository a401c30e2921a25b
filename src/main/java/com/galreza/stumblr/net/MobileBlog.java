/*
 * Wraps a Blog for the app and adds paging state, a thumbnail bitmap and a queued flag. When built
 * from a Blog, most getters delegate to the wrapped blog; when built from a name only, they fall
 * back to the fields inherited from Blog. Image posts and avatar URLs come from JTumblr.instance
 * using the wrapped blog or its name. Subclasses override the title, name and avatar getters to
 * present things that are not blogs.
 */
package com.galreza.stumblr.net;

import android.graphics.Bitmap;

import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;

public class MobileBlog extends Blog {

	/**
	 * Null when the name-only constructor was used.
	 */
	private Blog blog;
	private int pageNumber;
	private Bitmap thumbnail;
	private boolean alreadyQueued = false;
	
	public MobileBlog(Blog blog) {
		this.blog = blog;
		this.name = blog.getName();
	}

	public MobileBlog(String name) {
		this.name = name;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Blog getBlog() {
		return blog;
	}

	public void setBlog(Blog blog) {
		this.blog = blog;
	}

	public boolean isAlreadyQueued() {
		return alreadyQueued;
	}
	
	public void setAlreadyQueued(boolean alreadyQueued) {
		this.alreadyQueued = alreadyQueued;
	}

	/**
	 * JsonIgnore keeps the bitmap out of Jackson serialization and deserialization.
	 */
	@JsonIgnore
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUrl() {
		return blog == null ? url : blog.getUrl();
	}
	
	public String getTitle() {
		// Uses the wrapped blog's title, or its name if the title is null; with no wrapped blog it
		// uses name, and it falls back to "..." when that is null.
		return Strings.ifNull(blog == null ? name : Strings.ifNull(blog.getTitle(), blog.getName()), "...");
	}

	public int getPosts() {
		return blog == null ? posts : blog.getPosts();
	}

	public String getName() {
		return getLongName();
	}
	
	public String getLongName() {
		// Appends ".tumblr.com" unless the name already ends with it, ignoring case: "foo" becomes
		// "foo.tumblr.com", "Foo.Tumblr.com" is unchanged, and null stays null.
		return name == null || name.toLowerCase().endsWith(".tumblr.com") ? name : name+".tumblr.com";
	}

	public long getUpdated() {
		return blog == null ? updated : blog.getUpdated();
	}

	public String getDescription() {
		return blog == null ? description : blog.getDescription();
	}

	public boolean isAsk() {
		return blog == null ? ask : blog.isAsk();
	}

	public boolean isAsk_anon() {
		return blog == null ? ask_anon : blog.isAsk_anon();
	}

	public boolean isShare_likes() {
		return blog == null ? share_likes : blog.isShare_likes();
	}

	public int getLikes() {
		return blog == null ? likes : blog.getLikes();
	}

	public String getAvatarUrl() {
		return JTumblr.instance.getBlogAvatarURL(blog.getName(), JTumblr.AvatarSize.HUGE);
	}
	public String getSmallAvatarUrl() {
		return JTumblr.instance.getBlogAvatarURL(blog.getName(), JTumblr.AvatarSize.DEFAULT);
	}
	public String getTinyAvatarUrl() {
		return JTumblr.instance.getBlogAvatarURL(blog.getName(), JTumblr.AvatarSize.MEDIUM);
	}

	public Post[] getImagePosts(int pageSize) throws JsonParseException, JsonMappingException, IOException {
		// posts are fetched in pages of 20, then the remainder
		final ArrayList<Post> result = new ArrayList<Post>(pageSize);
		// Fetches in calls of 20 and then the remainder. For example, pageSize 45 gives calls at
		// offsets 0 and 20 for 20 posts each, then one at offset 40 for 5. pageSize 0 makes no
		// calls and returns an empty array.
		int maxIterations = pageSize / 20;
		int offset = 0;
		int i = 0;
		for (i=0; i<maxIterations; i++) {
			offset = i * 20;
			Post[] posts = JTumblr.instance.getImagePosts(blog.getName(), offset, 20);
			result.addAll(Arrays.asList(posts));
		}
		int remnant = pageSize % 20;
		if (remnant > 0) {
			offset = i * 20;
			Post[] posts = JTumblr.instance.getImagePosts(blog.getName(), offset, remnant);
			result.addAll(Arrays.asList(posts));
		}
		return result.toArray(new Post[0]);
	};

	public Post[] getImagePosts(int pageNumber, int pageSize) throws JsonParseException, JsonMappingException, IOException {
			// The offset is pageNumber*pageSize, so page 2 with size 20 starts at post 40.
			return JTumblr.instance.getImagePosts(blog, pageNumber*pageSize, pageSize);
	};
	
}
