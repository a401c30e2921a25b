/*
 * Loads one page of photos in the background from a source picked by the mode, turns each item
 * into a MobilePhoto and caches the page in CacheHelper.NETWORK under a key built from a mode
 * prefix, the args bundle and the page number. A caller builds the task with a context, callback,
 * mode, args bundle, page number and page size, then executes it. onPreExecute reports the start,
 * doInBackground fills the photo list, the more-data flag and, in tag mode, the last post, and
 * onPostExecute reports success or failure. Exceptions are caught and returned, not thrown, so the
 * outcome always reaches the UI thread. The args bundle is shared state: Instagram tag mode writes
 * its next URL back into it for the next fetch.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.Strings;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.astrientlabs.jtumblr.search.Deviant;
import com.galroto.booru.Booru;
import com.galroto.booru.BooruPost;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Flickr;
import com.galroto.search.FlickrImage;
import com.galroto.search.FlickrResponse;
import com.galroto.search.ImageQuery;
import com.galroto.search.Imgur;
import com.galroto.search.ImgurImage;
import com.galroto.search.ImgurResponse;
import com.galroto.search.Instagram;
import com.galroto.search.InstagramData;
import com.galroto.search.InstagramPagination;
import com.galroto.search.InstagramResponse;
import com.galroto.search.Query;
import com.galroto.search.R;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpStatus;

/**
 * The result type is Exception: null means the fetch worked, and anything else is the failure that
 * onPostExecute reports.
 */
public class PhotoFetcher extends AsyncTask<Void, Void, Exception> {

	/**
	 * Used to read the session user and settings in the background and to show error messages
	 * afterwards.
	 */
	private Context context;
	private Callback<PhotoFetcher> callback;
	/**
	 * Compared against the BasicActivity.MODE_* constants; a value matching none of them leaves
	 * photos null and still ends in finished.
	 */
	private int mode;
	/**
	 * Keys read depend on the mode: blogname, blog, tag, before, title, server, source, subreddit
	 * and nexturl.
	 */
	private Bundle args;
	/**
	 * Each source uses this differently: the blog and like feeds turn it into an offset, the image
	 * boards and Flickr add one, and Imgur passes it unchanged.
	 */
	private int pageNumber;
	private int pageSize;
	/**
	 * Null until doInBackground runs; in the likes, tag and web modes it stays null when the
	 * service returns nothing usable.
	 */
	private LinkedList<MobilePhoto> photos;
	/**
	 * Starts false, and the blog stream and dashboard modes never set it, so those modes never
	 * report more data.
	 */
	private boolean moreData = false;
	private String guid;
	/**
	 * Set only in tag mode, to the last post of the page, and exposed through getLast.
	 */
	private Post last;

	/**
	 * Only stores its arguments; nothing is fetched until the task is executed.
	 */
	public PhotoFetcher(Context context, Callback<PhotoFetcher> callback, int mode, Bundle args, int pageNumber, int pageSize) {
		this.context = context;
		this.callback = callback;
		this.mode = mode;
		this.args = args;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	/**
	 * Meaningful only after doInBackground has finished, since that is the only place it is set.
	 */
	public boolean moreData() {
		return moreData;
	}

	public LinkedList<MobilePhoto> getPhotos() {
		return photos;
	}

	/**
	 * Each mode branch first looks up its cache key; only on a miss does it hit the network,
	 * convert the results and store the page, so a cached page costs no request.
	 */
	@Override
	protected Exception doInBackground(Void... v) {
		Exception failure = null;
		try {
			if (mode == BasicActivity.MODE_USER_STREAM) { // photos of a named blog
				String blogname = args.getString("blogname");
				String key = "photos." + blogname + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					Blog b = new Blog();
					b.setName(blogname);
					MobileBlog blog = new MobileBlog(b);
					// Asks the blog for its image posts by page number and size, with no offset
					// worked out here.
					Post[] posts = blog.getImagePosts(pageNumber, pageSize);
					for (Post post : posts) {
						// Posts without photos add nothing, and each photo of a multi-photo post
						// becomes its own entry tied to the same post, so posts with 2, 0 and 1
						// photos give 3 entries.
						if (post.getPhotos() != null) {
							for (Photo p : post.getPhotos()) {
								MobilePhoto photo = new MobilePhoto(p);
								photo.setPost(post);
								photos.add(photo);
							}
						}
					}
					CacheHelper.NETWORK.put(key, photos);
				}
			} else if (mode == BasicActivity.MODE_USER_DASHBOARD) { // dashboard
				// The dashboard is paged by offset: page 3 with a size of 20 starts at item 60.
				String key = "dashboard." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				User user = Session.getUser(context);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					Post[] posts = JTumblr.instance.getDashboard(user, pageNumber * pageSize, pageSize);
					for (Post post : posts) {
						if (post.getPhotos() != null) {
							for (Photo p : post.getPhotos()) {
								MobilePhoto photo = new MobilePhoto(p);
								photo.setPost(post);
								photos.add(photo);
							}
						}
					}
				}
			} else if (mode == BasicActivity.MODE_FAVORITES_STREAM) { // likes of the user or of a given blog
				Blog blog = null;
				// The "blog" argument is a serialized Blog that JTumblr parses; without it the
				// likes of the session user are shown.
				String blogstring = args.getString("blog");
				if (blogstring != null) {
					blog = JTumblr.instance.parseString(blogstring, Blog.class);
				}

				// The key separates the user's likes from a blog's likes, for example
				// "likes.user.0" against "likes.<blogname>.2".
				String key = "likes." + (blog == null ? "user" : blog.getName()) + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					Post[] posts;
					if (blog == null) {
						User user = Session.getUser(context);
						posts = JTumblr.instance.getLikes(user, pageNumber * pageSize, pageSize);
					} else {
						posts = JTumblr.instance.getLikes(blog, pageNumber * pageSize, pageSize);
					}
					int skipped = 0;
					// A null reply leaves photos null, caches nothing and leaves moreData false.
					if (posts != null) {
						photos = new LinkedList<MobilePhoto>();
						for (Post p : posts) {
							if (p.getPhotos() == null) {
								skipped++;
							} else {
								for (Photo ph : p.getPhotos()) {
									MobilePhoto photo = new MobilePhoto(ph);
									photo.setPost(p);
									photos.add(photo);
								}
							}
						}
						// A full page suggests more likes remain, and so does any skipped post,
						// since posts without photos are dropped.
						moreData = posts.length >= pageSize;
						if (skipped > 0)
							moreData = true;
						CacheHelper.NETWORK.put(key, photos);
					}
				} else {
					// a cached page: more may follow unless it came back empty
					moreData = !photos.isEmpty();
				}
			} else if (mode == BasicActivity.MODE_TAG) { // tagged posts
				String tag = args.getString("tag");
				String key = "tags." + tag + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos != null && !photos.isEmpty()) {
					// A cached page gives its last post as the cursor and lets the next page be
					// asked for, so a tag opened again still pages on.
					last = photos.getLast().getPost();
					moreData = true;
				}
				if (photos == null) {
					int skipped = 0;
					User user = Session.getUser(context);
					// "before" is a time in seconds; without it the current time is used, since
					// milliseconds are divided by 1000.
					long before = args.getLong("before", System.currentTimeMillis() / 1000);
					Post[] posts = JTumblr.instance.getTaggedPosts(user, tag, before, pageSize, "raw");
					// The shortening retry is on unless the setting is turned off.
					boolean agressive = Session.getSettings(context).getBoolean("search.tagsagressive", true);
					if ((posts == null || posts.length == 0) && agressive) {
						// retry with fewer words of the tag until something is found
						String[] words = tag.split(" ");
						if (words != null) {
							// The loop starts one word short of the full tag, since the full tag
							// has already been tried (join takes words 0 to i-1). A one-word tag
							// gives a start of 0, so the loop body never runs.
							for (int i = words.length - 1; i > 0; i--) {
								// For the tag "red big car" this tries "red big" and then "red".
								// Whatever is found is still cached under the full tag's key.
								String t = Strings.join(words, 0, i, " ");
								posts = JTumblr.instance.getTaggedPosts(user, t, before, pageSize, "raw");
								if (posts != null && posts.length > 0)
									break;
							}
						}
					}
					if (posts != null) {
						photos = new LinkedList<MobilePhoto>();
						for (Post p : posts) {
							if (p.getPhotos() == null) {
								skipped++;
							} else {
								for (Photo ph : p.getPhotos()) {
									MobilePhoto photo = new MobilePhoto(ph);
									photo.setPost(p);
									photos.add(photo);
								}
							}
							// Updated for every post, including those without photos, so it ends
							// as the final post of the reply.
							last = p;
						}
						moreData = posts.length >= pageSize;
						if (skipped > 0)
							moreData = true;
						CacheHelper.NETWORK.put(key, photos);
					}
				}
			} else if (mode == BasicActivity.MODE_BOORU_STREAM) { // image board posts
				String title = args.getString("title");
				String server = args.getString("server");
				// Booru is built from the server and title args, and its server string both keys
				// the cache and links the captions.
				Booru bo = new Booru(server, title);
				String key = "photos." + bo.getServer() + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					// Image-board pages are one-based here, so page 0 asks the board for page 1.
					BooruPost[] posts = bo.findPosts(pageNumber + 1, pageSize);
					int skipped = 0;
					for (BooruPost post : posts) {
						// Only posts rated exactly "s" are kept; each dropped post counts as
						// skipped, which later forces moreData true.
						if (!"s".equals(post.getRating())) {
							skipped++;
							continue;
						}
						Photo.AltSize original = new Photo.AltSize();
						Photo.AltSize small = new Photo.AltSize();
						// The full-size URL falls back from file to jpeg to preview, the thumbnail
						// from preview to jpeg to file, so each gets the best URL the post has.
						if (!Strings.isNull(post.getFile_url()))
							original.setUrl(post.getFile_url());
						else if (!Strings.isNull(post.getJpeg_url()))
							original.setUrl(post.getJpeg_url());
						else
							original.setUrl(post.getPreview_url());
						original.setHeight(post.getHeight());
						original.setWidth(post.getWidth());
						if (!Strings.isNull(post.getPreview_url()))
							small.setUrl(post.getPreview_url());
						else if (!Strings.isNull(post.getJpeg_url()))
							small.setUrl(post.getJpeg_url());
						else
							small.setUrl(post.getFile_url());
						// The thumbnail size is fixed at 300 by 300 whatever the real preview
						// measures.
						small.setHeight(300);
						small.setWidth(300);
						Photo photo = new Photo();
						// The small size comes first and the original second, the same order used
						// by every source below.
						photo.setAlt_sizes(new Photo.AltSize[] { small, original });
						photo.setOriginal_size(original);
						photo.setCaption(Strings.ifNull(post.getAuthor(), ""));
						photo.setPostUrl(bo.getServer());
						// Each part is HTML-escaped before it goes into the link markup, so a
						// quote or angle bracket in a URL or author name cannot end the attribute
						// or tag early.
						String caption = "<a href=\"" + htmlText(original.getUrl()) + "\">Post</a> by " + htmlText(post.getAuthor()) + " to <a href=\""
								+ htmlText(bo.getServer()) + "\">" + htmlText(bo.getTitle()) + "</a>";
						photo.setCaption(caption);
						String tags = post.getTags();
						if (tags != null) {
							photo.setTags(tags);
						}

						MobilePhoto phv = new MobilePhoto(photo);
						phv.setPost(null);
						photos.add(phv);
					}
					// Counted after filtering, so a page with dropped posts can fall short of the
					// page size; the skipped check then sets moreData anyway.
					moreData = photos.size() >= pageSize;
					if (skipped > 0)
						moreData = true;
					CacheHelper.NETWORK.put(key, photos);
				}
			} else if (mode == BasicActivity.MODE_BOORU_TAG) { // image board posts by tag
				String title = args.getString("title");
				String server = args.getString("server");
				String tag = args.getString("tag");
				Booru bo = new Booru(server, title);
				String key = "photos." + bo.getServer() + "." + tag + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					// Spaces in the tag become underscores for the board query, so "blue sky" is
					// sent as "blue_sky", while the cache key keeps the spaced tag.
					BooruPost[] posts = bo.findPosts(pageNumber + 1, pageSize, tag.replaceAll(" ", "_"));
					int skipped = 0;
					boolean searchFilter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
					boolean safe = Session.getSettings(context).getBoolean("plugins.imageboards.safe", true);
					for (BooruPost post : posts) {
						// Non-"s" posts are dropped when either setting is on; only with both off
						// are all ratings kept.
						if (!"s".equals(post.getRating()) && (searchFilter || safe)) {
							skipped++;
							continue;
						}
						Photo.AltSize original = new Photo.AltSize();
						Photo.AltSize small = new Photo.AltSize();
						if (!Strings.isNull(post.getFile_url()))
							original.setUrl(post.getFile_url());
						else if (!Strings.isNull(post.getJpeg_url()))
							original.setUrl(post.getJpeg_url());
						else
							original.setUrl(post.getPreview_url());
						original.setHeight(post.getHeight());
						original.setWidth(post.getWidth());
						if (!Strings.isNull(post.getPreview_url()))
							small.setUrl(post.getPreview_url());
						else if (!Strings.isNull(post.getJpeg_url()))
							small.setUrl(post.getJpeg_url());
						else
							small.setUrl(post.getFile_url());
						small.setHeight(300);
						small.setWidth(300);
						Photo photo = new Photo();
						photo.setAlt_sizes(new Photo.AltSize[] { small, original });
						photo.setOriginal_size(original);
						photo.setCaption(Strings.ifNull(post.getAuthor(), ""));
						photo.setPostUrl(bo.getServer());
						String caption = "<a href=\"" + htmlText(original.getUrl()) + "\">Post</a> by " + htmlText(post.getAuthor()) + " to <a href=\""
								+ htmlText(bo.getServer()) + "\">" + htmlText(bo.getTitle()) + "</a>";
						photo.setCaption(caption);
						String tags = post.getTags();
						if (tags != null) {
							photo.setTags(tags);
						}

						MobilePhoto phv = new MobilePhoto(photo);
						phv.setPost(null);
						photos.add(phv);
					}
					moreData = photos.size() >= pageSize;
					if (skipped > 0)
						moreData = true;
					CacheHelper.NETWORK.put(key, photos);
				}
			} else if (mode == BasicActivity.MODE_FLICKR) { // Flickr search
				String section = args.getString("source");
				boolean searchFilter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
				// The filter flag leads the key, so filtered and unfiltered results are cached
				// apart, for example "true.flickrphotos.<source>.0".
				String key = searchFilter + ".flickrphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					// Flickr pages are one-based here, so page 0 asks for page 1.
					FlickrResponse fi = Flickr.instance.search(context, section, pageNumber + 1, searchFilter, true);
					if (fi != null && fi.getClass() != null) {
						FlickrImage[] posts = fi.getPhotos().getPhoto();
						if (posts != null && posts.length > 0) {
							for (FlickrImage post : posts) {
								Photo.AltSize original = new Photo.AltSize();
								// The full size is recorded as 500 by 500 and the thumbnail as 320
								// by 320, fixed values rather than the image's own.
								original.setHeight(500);
								original.setWidth(500);
								original.setUrl(post.getUrl(null));
								Photo.AltSize small = new Photo.AltSize();
								small.setHeight(320);
								small.setWidth(320);
								small.setUrl(post.getUrl(FlickrImage.ThumbnailSize.m));
								Photo.AltSize smaller = new Photo.AltSize();
								smaller.setHeight(320);
								smaller.setWidth(320);
								smaller.setUrl(post.getUrl(FlickrImage.ThumbnailSize.m));
								Photo photo = new Photo();
								photo.setAlt_sizes(new Photo.AltSize[] { smaller, original });
								photo.setOriginal_size(original);
								photo.setPostUrl(post.getPageUrl());
								String caption = "<a href=\"" + htmlText(original.getUrl()) + "\">" + htmlText(post.getTitle())
										+ "</a> (<a href=\"" + htmlText(post.getPageUrl()) + "\">Flickr</a>)";
								photo.setCaption(caption);
								// no tags for flickr
								MobilePhoto phv = new MobilePhoto(photo);
								phv.setPost(null);
								photos.add(phv);
							}
						}
					}
					// An empty list is cached too, so a later request for this page finds a
					// non-null list and skips the network.
					CacheHelper.NETWORK.put(key, photos);
				}
				// Worked out for a cached page too, so a list opened again still pages on.
				moreData = photos.size() >= pageSize;
			} else if (mode == BasicActivity.MODE_IMGUR) { // Imgur gallery
				String section = args.getString("source");
				String key = "fphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					// Listed by "time", with the page number passed unchanged.
					ImgurResponse fi = Imgur.instance.listGallery(context, section, "time", pageNumber, false);
					if (fi != null) {
						ImgurImage[] posts = fi.getData();
						if (posts != null && posts.length > 0) {
							for (ImgurImage post : posts) {
								Photo.AltSize original = new Photo.AltSize();
								original.setHeight(post.getHeight());
								original.setWidth(post.getWidth());
								original.setUrl(post.getUrl(null));
								Photo.AltSize smaller = new Photo.AltSize();
								smaller.setHeight(320);
								smaller.setWidth(320);
								smaller.setUrl(post.getUrl(ImgurImage.ThumbnailSize.m));
								Photo photo = new Photo();
								photo.setAlt_sizes(new Photo.AltSize[] { smaller, original });
								photo.setOriginal_size(original);
								photo.setPostUrl(post.getPageUrl());
								String caption = "<a href=\"" + htmlText(original.getUrl()) + "\">" + htmlText(post.getTitle())
										+ "</a> (<a href=\"" + htmlText(post.getPageUrl()) + "\">Imgur</a>)";
								photo.setCaption(caption);
								MobilePhoto phv = new MobilePhoto(photo);
								phv.setPost(null);
								photos.add(phv);
							}
						}
					}
					CacheHelper.NETWORK.put(key, photos);
				}
				// Worked out for a cached page too, so a list opened again still pages on.
				moreData = photos.size() >= pageSize;
			} else if (mode == BasicActivity.MODE_SUBREDDIT) { // subreddit through Imgur
				String section = args.getString("subreddit");
				String key = "fphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					// Same conversion as the gallery, with the subreddit arg as the section.
					ImgurResponse fi = Imgur.instance.listReddit(context, section, "time", pageNumber, false);
					if (fi != null) {
						ImgurImage[] posts = fi.getData();
						if (posts != null && posts.length > 0) {
							for (ImgurImage post : posts) {
								Photo.AltSize original = new Photo.AltSize();
								original.setHeight(post.getHeight());
								original.setWidth(post.getWidth());
								original.setUrl(post.getUrl(null));
								Photo.AltSize smaller = new Photo.AltSize();
								smaller.setHeight(320);
								smaller.setWidth(320);
								smaller.setUrl(post.getUrl(ImgurImage.ThumbnailSize.m));
								Photo photo = new Photo();
								photo.setAlt_sizes(new Photo.AltSize[] { smaller, original });
								photo.setOriginal_size(original);
								photo.setPostUrl(post.getPageUrl());
								String caption = "<a href=\"" + htmlText(original.getUrl()) + "\">" + htmlText(post.getTitle())
										+ "</a> <a href=\"" + htmlText(post.getPageUrl()) + "\">(Imgur)</a>";
								photo.setCaption(caption);
								// no tags for imgur
								MobilePhoto phv = new MobilePhoto(photo);
								phv.setPost(null);
								photos.add(phv);
							}
						}
					}
					CacheHelper.NETWORK.put(key, photos);
				}
				// Worked out for a cached page too, so a list opened again still pages on.
				moreData = photos.size() >= pageSize;
			} else if (mode == BasicActivity.MODE_INSTAGRAM) { // Instagram listing
				String section = args.getString("source");
				String key = "dphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					// The listing call takes no page, so the page number appears only in the cache
					// key, and moreData is set false below.
					InstagramResponse fi = Instagram.instance.list(context, section, false);
					if (fi != null) {
						InstagramData[] posts = fi.getData();
						if (posts != null && posts.length > 0) {
							for (InstagramData post : posts) {
								// Items of any other type are skipped without counting.
								if ("image".equals(post.getType())) {
									Photo.AltSize original = new Photo.AltSize();
									original.setHeight(post.getImages().getStandard_resolution().height);
									original.setWidth(post.getImages().getStandard_resolution().width);
									original.setUrl(post.getImages().getStandard_resolution().url);
									Photo.AltSize smaller = new Photo.AltSize();
									smaller.setHeight(post.getImages().getLow_resolution().height);
									smaller.setWidth(post.getImages().getLow_resolution().width);
									smaller.setUrl(post.getImages().getLow_resolution().url);
									Photo photo = new Photo();
									photo.setAlt_sizes(new Photo.AltSize[] { smaller, original });
									photo.setOriginal_size(original);
									photo.setPostUrl(post.getLink());
									if (post.getTags() != null && post.getTags().length > 0) {
										// Tags are joined with tabs, spaces inside a tag become
										// underscores, then tabs become spaces and "I*" is
										// prefixed, so ["new york", "cat"] gives "I*new_york cat".
										String tags = "I*"
												+ Strings.join(post.getTags(), 0, post.getTags().length, "\t")
														.replace(' ', '_').replace('\t', ' ');
										photo.setTags(tags);
									}
									String caption = "";
									// The caption text, when present, is escaped and appended
									// after two line breaks below the links.
									if (post.getCaption() != null && post.getCaption().getText() != null) {
										caption = "<a href=\"" + htmlText(original.getUrl()) + "\">Photo</a> from <a href=\""
												+ htmlText(post.getLink()) + "\">Instagram</a>" + "<br/><br/>"
												+ htmlText(post.getCaption().getText());
									} else {
										caption = "<a href=\"" + htmlText(original.getUrl()) + "\">Photo</a> from <a href=\""
												+ htmlText(post.getLink()) + "\">Instagram</a>";
									}
									photo.setCaption(caption);
									MobilePhoto phv = new MobilePhoto(photo);
									phv.setPost(null);
									photos.add(phv);
								}
							}
						}
					}
					moreData = false;
					CacheHelper.NETWORK.put(key, photos);
				}
			} else if (mode == BasicActivity.MODE_INSTAGRAM_TAG) { // Instagram by tag, paged through "nexturl"
				String section = args.getString("tag");
				String key = "tdphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos != null && CacheHelper.NETWORK.get(key + ".next") != null) {
					// A cached page brings back the next URL its response gave, so paging goes on
					// from there and not from the first page again.
					args.putString("nexturl", (String) CacheHelper.NETWORK.get(key + ".next"));
				}
				if (photos == null) {
					photos = new LinkedList<MobilePhoto>();
					String next = args.getString("nexturl");
					InstagramResponse fi = null;
					// No next URL means a first request by tag; an empty one means the end was
					// reached, so no request is made and the page comes back empty.
					if (next == null) {
						fi = Instagram.instance.listTag(context, section, true);
					} else if (next.length() > 0) {
						fi = Instagram.instance.execute(context, next, true);
					}
					if (fi != null) {
						InstagramPagination page = fi.getPagination();
						if (page != null) {
							next = page.getNext_url();
							// The next URL is written back into the shared args bundle, so the
							// next fetcher built with the same bundle continues from here. The
							// last page gives none; an empty one then stops the fetching, where
							// the old URL would fetch the last page again.
							args.putString("nexturl", next != null ? next : "");
						}
						InstagramData[] posts = fi.getData();
						if (posts != null && posts.length > 0) {
							for (InstagramData post : posts) {
								if ("image".equals(post.getType())) {
									Photo.AltSize original = new Photo.AltSize();
									original.setHeight(post.getImages().getStandard_resolution().height);
									original.setWidth(post.getImages().getStandard_resolution().width);
									original.setUrl(post.getImages().getStandard_resolution().url);
									Photo.AltSize smaller = new Photo.AltSize();
									smaller.setHeight(post.getImages().getLow_resolution().height);
									smaller.setWidth(post.getImages().getLow_resolution().width);
									smaller.setUrl(post.getImages().getLow_resolution().url);
									Photo photo = new Photo();
									photo.setAlt_sizes(new Photo.AltSize[] { smaller, original });
									photo.setOriginal_size(original);
									photo.setPostUrl(post.getLink());
									if (post.getTags() != null && post.getTags().length > 0) {
										String tags = "I*"
												+ Strings.join(post.getTags(), 0, post.getTags().length, "\t")
														.replace(' ', '_').replace('\t', ' ');
										photo.setTags(tags);
									}
									String caption = "";
									if (post.getCaption() != null && post.getCaption().getText() != null) {
										caption = "<a href=\"" + htmlText(original.getUrl()) + "\">Photo</a> from <a href=\""
												+ htmlText(post.getLink()) + "\">Instagram</a>" + "<br/><br/>"
												+ htmlText(post.getCaption().getText());
									} else {
										caption = "<a href=\"" + htmlText(original.getUrl()) + "\">Photo</a> from <a href=\""
												+ htmlText(post.getLink()) + "\">Instagram</a>";
									}
									photo.setCaption(caption);
									MobilePhoto phv = new MobilePhoto(photo);
									phv.setPost(null);
									photos.add(phv);
								}
							}
						}
					}
					moreData = false;
					CacheHelper.NETWORK.put(key, photos);
					// The next URL is cached beside the page so that a later cache hit can put it
					// back into args.
					CacheHelper.NETWORK.put(key + ".next", args.getString("nexturl"));
				}
			} else if (mode == BasicActivity.MODE_WEB) { // Yahoo image search
				String section = args.getString("tag");
				boolean searchFilter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
				String key = searchFilter + ".ddphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					// Asks the search service for 50 results at once and hands the response to a
					// CloudMobileBlog, which yields the posts for the requested page.
					YahooSearch query = new YahooSearch();
					Query imageQuery = new ImageQuery(section);
					imageQuery.setFilter(searchFilter);
					imageQuery.setCount(50);
					SearchResponse fi = query.execute(context, imageQuery);
					BOSSResponse response = fi.getBossresponse();
					// Only an HTTP 200 reply that has results builds a list; otherwise photos
					// stays null.
					if (response.getResponsecode() == HttpStatus.SC_OK && response.getSearchResults() != null) {
						CloudMobileBlog blog = new CloudMobileBlog();
						blog.setSearchResponse(fi);
						photos = new LinkedList<MobilePhoto>();
						Post[] blogposts = blog.getImagePosts(pageNumber, pageSize);
						for (Post post : blogposts) {
							if (post.getPhotos() != null) {
								for (Photo p : post.getPhotos()) {
									MobilePhoto photo = new MobilePhoto(p);
									photo.setPost(null);
									photos.add(photo);
								}
							}
						}
					}
					moreData = false;
					CacheHelper.NETWORK.put(key, photos);
				}
			} else if (mode == BasicActivity.MODE_DEVIANT) { // DeviantArt search
				String section = args.getString("tag");
				String key = "devphotos." + section + "." + pageNumber;
				photos = (LinkedList<MobilePhoto>) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					Deviant deviant = new Deviant();
					photos = new LinkedList<MobilePhoto>();
					// The search takes only the tag, so every page number runs the same query, and
					// moreData is set false.
					for (SearchResult r : deviant.search(section)) {
						Photo.AltSize original = new Photo.AltSize();
						Photo.AltSize small = new Photo.AltSize();
						original.setUrl(r.getUrl());
						original.setHeight(r.getHeight());
						original.setWidth(r.getWidth());
						// Unlike the other sources, the thumbnail keeps the sizes reported by the
						// result.
						small.setUrl(r.getThumbnailurl());
						small.setHeight(r.getThumbnailheight());
						small.setWidth(r.getThumbnailwidth());
						Photo photo = new Photo();
						photo.setAlt_sizes(new Photo.AltSize[] { small, original });
						photo.setOriginal_size(original);
						photo.setCaption(r.getAbstract());
						photo.setPostUrl(r.getClickurl());

						MobilePhoto phv = new MobilePhoto(photo);
						phv.setPost(null);
						photos.add(phv);
					}
					moreData = false;
					CacheHelper.NETWORK.put(key, photos);
				}
			}
		} catch (Exception ex) {
			// Any exception, including a failed cast of a cached value, becomes the task result
			// and is reported by onPostExecute.
			failure = ex;
		}
		return failure;
	}

	/**
	 * Escapes HTML special characters via TextUtils.htmlEncode and passes null through unchanged.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	public Post getLast() {
		return last;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Changes only the field, so it affects the fetch only if called before the task is executed.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work starts.
		callback.started(this);
	}

	@Override
	protected void onPostExecute(Exception ex) {
		// Runs on the UI thread with the value doInBackground returned: null calls finished,
		// anything else calls failed, logs it and shows a network error for IOException or a
		// general one otherwise.
		if (ex == null) {
			callback.finished(this);
		} else {
			callback.failed(this);
			Log.e(getClass().getName(), ex.getMessage(), ex);
			if (ex instanceof IOException) {
				BasicActivity.showMessage(context, R.string.error_network);
			} else {
				BasicActivity.showMessage(context, R.string.error_unknown);
			}
		}
	}
}
