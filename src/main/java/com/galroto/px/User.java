/*
 * Carries one 500px user's profile fields, which Jackson fills and reads through the getter and
 * setter pairs, so each JSON key must match a property name, and a key missing from the reply
 * leaves its field null or 0. The follower count is bound to the key followers_count.
 * getUserpic_url(int) derives a resized picture URL from the stored one. The thumbnail Bitmap and
 * the queued flag are kept out of JSON in both directions through @JsonIgnore, so they can only be
 * set after parsing.
 */
package com.galroto.px;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A 500px user as the API sends it (users/show, and inside photos, comments and friends); the
 * thumbnail and the queued flag are the screen's own and are not serialised.
 */
public class User extends PxObject
{
	private int id;
	private String username;
	private String firstname;
	private String lastname;
	private String fullname;
	private String userpic_url;
	private String about;
	private String city;
	private String state;
	private String country;
	private String domain;
	private String birthday;
	private int affection;
	private int friends_count;
	private int photos_count;
	private int in_favorites_count;
	private int follower_count;
	/**
	 * Decoded picture, kept in memory only; it stays null until something sets it.
	 */
	private Bitmap thumbnail;
	/**
	 * Starts as false for every parsed user, because no JSON key reaches it.
	 */
	private boolean alreadyQueued;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getFirstname()
	{
		return firstname;
	}

	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}

	public String getLastname()
	{
		return lastname;
	}

	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}

	public String getFullname()
	{
		return fullname;
	}

	public void setFullname(String fullname)
	{
		this.fullname = fullname;
	}

	public String getUserpic_url()
	{
		return userpic_url;
	}

	public void setUserpic_url(String userpic_url)
	{
		this.userpic_url = userpic_url;
	}

	public String getAbout()
	{
		return about;
	}

	public void setAbout(String about)
	{
		this.about = about;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getBirthday()
	{
		return birthday;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}

	public int getAffection()
	{
		return affection;
	}

	public void setAffection(int affection)
	{
		this.affection = affection;
	}

	public int getFriends_count()
	{
		return friends_count;
	}

	public void setFriends_count(int friends_count)
	{
		this.friends_count = friends_count;
	}

	public int getPhotos_count()
	{
		return photos_count;
	}

	public void setPhotos_count(int photos_count)
	{
		this.photos_count = photos_count;
	}

	public int getIn_favorites_count()
	{
		return in_favorites_count;
	}

	public void setIn_favorites_count(int in_favorites_count)
	{
		this.in_favorites_count = in_favorites_count;
	}

	/**
	 * The API names it followers_count.
	 */
	@JsonProperty("followers_count")
	public int getFollower_count()
	{
		return follower_count;
	}

	/**
	 * Annotated like the getter, so reading a reply fills this field from followers_count, just as
	 * writing one puts it out under that name.
	 */
	@JsonProperty("followers_count")
	public void setFollower_count(int follower_count)
	{
		this.follower_count = follower_count;
	}

	/**
	 * The picture in another size: 500px picture URLs end in /&lt;size&gt;.jpg. Any other URL is
	 * returned as it is.
	 */
	public String getUserpic_url(int size)
	{
		// String.matches needs the whole URL to fit the pattern, so only a URL that ends in a
		// slash, one digit and .jpg is rewritten. A null URL, a two-digit size such as /10.jpg, or
		// a .png comes back unchanged.
		if (userpic_url != null && userpic_url.matches(".*/\\d\\.jpg"))
		{
			// Dropping the last 5 characters removes the digit and .jpg. For .../aaaa/3.jpg and
			// size 4 the result is .../aaaa/4.jpg, and the stored URL is not changed.
			return userpic_url.substring(0, userpic_url.length() - 5) + size + ".jpg";
		}
		return userpic_url;
	}

	@JsonIgnore
	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	@JsonIgnore
	public boolean isAlreadyQueued()
	{
		return alreadyQueued;
	}

	@JsonIgnore
	public void setAlreadyQueued(boolean alreadyQueued)
	{
		this.alreadyQueued = alreadyQueued;
	}
}
