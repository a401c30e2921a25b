package com.astrientlabs.jtumblr;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The reply of /v2/blog/{blog}/posts: the blog, one page of its posts and the blog's total.
 */
public class PostsResponse extends TumblrObject
{
	/**
	 * The body of the reply; meta comes from TumblrObject.
	 */
	private Response response;

	public Response getResponse()
	{
		return response;
	}

	public void setResponse(Response response)
	{
		this.response = response;
	}

	/** The page's posts (null without a response). */
	@JsonIgnore
	public Post[] getPosts()
	{
		// JsonIgnore keeps this shortcut from being written as a second posts property, which
		// would have no setter here to read it back.
		return response == null ? null : response.getPosts();
	}

	public static class Response
	{
		private Blog blog;
		private Post[] posts;
		/**
		 * The blog's total, not the length of posts: a page of 20 of a 350-post blog gives 350.
		 */
		private int total_posts;

		public Blog getBlog()
		{
			return blog;
		}

		public void setBlog(Blog blog)
		{
			this.blog = blog;
		}

		public Post[] getPosts()
		{
			return posts;
		}

		public void setPosts(Post[] posts)
		{
			this.posts = posts;
		}

		public int getTotal_posts()
		{
			return total_posts;
		}

		public void setTotal_posts(int total_posts)
		{
			this.total_posts = total_posts;
		}
	}
}
