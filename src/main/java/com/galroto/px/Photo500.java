/*
 * Bean that Jackson fills from a 500px photo object inside stream, search and details replies; the
 * accessor names keep the API's underscored keys so the mapper matches them. Besides the API
 * fields it carries a decoded thumbnail and a queued flag, marked JsonIgnore so that
 * Service500.toString leaves them out and reading never binds them. getCategoryName looks the
 * category id up in Service500's category table.
 */
package com.galroto.px;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A 500px photo as the API sends it, with its owner; the thumbnail and the queued flag are the
 * grid's own and are not serialised.
 */
public class Photo500 extends PxObject
{
	/**
	 * The photo's 500px id, the value Service500 puts in paths such as photos/:id.
	 */
	private int id;
	private String name;
	private String description;
	/**
	 * Numeric category id, the key into Service500.getCategories().
	 */
	private int category;
	private String image_url;
	/**
	 * Rating as a double; 0 when the reply leaves it out.
	 */
	private double rating;
	private int votes_count;
	private int favorites_count;
	private int times_viewed;
	private int comments_count;
	/**
	 * ISO 8601 date string as sent; PxObject.longDate gives milliseconds, or 0 when it is missing
	 * or unreadable.
	 */
	private String created_at;
	private int status;
	private String camera;
	private String lens;
	private String aperture;
	private String focal_length;
	private String iso;
	private String shutter_speed;
	private String taken_at;
	private String location;
	/**
	 * Coordinates as doubles; each is 0.0 when the reply omits it.
	 */
	private double latitude;
	private double longitude;
	private boolean voted;
	private boolean favorited;
	/**
	 * Owner as a nested User object, read by the same mapper.
	 */
	private User user;
	/**
	 * Decoded bitmap held in memory only; its accessors are JsonIgnore, so it is never serialised.
	 */
	private Bitmap thumbnail;
	/**
	 * Local flag that is not part of the API; JsonIgnore keeps it out of JSON in both directions.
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public String getImage_url()
	{
		return image_url;
	}

	public void setImage_url(String image_url)
	{
		this.image_url = image_url;
	}

	public double getRating()
	{
		return rating;
	}

	public void setRating(double rating)
	{
		this.rating = rating;
	}

	public int getVotes_count()
	{
		return votes_count;
	}

	public void setVotes_count(int votes_count)
	{
		this.votes_count = votes_count;
	}

	public int getFavorites_count()
	{
		return favorites_count;
	}

	public void setFavorites_count(int favorites_count)
	{
		this.favorites_count = favorites_count;
	}

	public int getTimes_viewed()
	{
		return times_viewed;
	}

	public void setTimes_viewed(int times_viewed)
	{
		this.times_viewed = times_viewed;
	}

	public int getComments_count()
	{
		return comments_count;
	}

	public void setComments_count(int comments_count)
	{
		this.comments_count = comments_count;
	}

	public String getCreated_at()
	{
		return created_at;
	}

	public void setCreated_at(String created_at)
	{
		this.created_at = created_at;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getCamera()
	{
		return camera;
	}

	public void setCamera(String camera)
	{
		this.camera = camera;
	}

	public String getLens()
	{
		return lens;
	}

	public void setLens(String lens)
	{
		this.lens = lens;
	}

	public String getAperture()
	{
		return aperture;
	}

	public void setAperture(String aperture)
	{
		this.aperture = aperture;
	}

	public String getFocal_length()
	{
		return focal_length;
	}

	public void setFocal_length(String focal_length)
	{
		this.focal_length = focal_length;
	}

	public String getIso()
	{
		return iso;
	}

	public void setIso(String iso)
	{
		this.iso = iso;
	}

	public String getShutter_speed()
	{
		return shutter_speed;
	}

	public void setShutter_speed(String shutter_speed)
	{
		this.shutter_speed = shutter_speed;
	}

	public String getTaken_at()
	{
		return taken_at;
	}

	public void setTaken_at(String taken_at)
	{
		this.taken_at = taken_at;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public boolean isVoted()
	{
		return voted;
	}

	public void setVoted(boolean voted)
	{
		this.voted = voted;
	}

	public boolean isFavorited()
	{
		return favorited;
	}

	public void setFavorited(boolean favorited)
	{
		this.favorited = favorited;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	/**
	 * The name of the photo's category, null for one not in Service500.getCategories().
	 */
	@JsonIgnore
	public String getCategoryName()
	{
		// A map lookup by the int id: for example, 8 gives Landscapes, while an id absent from the
		// table gives null. Because the method is JsonIgnore, the name is never written out.
		return Service500.getCategories().get(category);
	}

	@JsonIgnore
	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	/**
	 * JsonIgnore is on the setter as well, so a thumbnail key in incoming JSON is not bound to the
	 * Bitmap field.
	 */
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
