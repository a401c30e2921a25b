package com.astrientlabs.jtumblr;

/**
 * The envelope of every Tumblr API v2 reply: {"meta":{"status":200,"msg":"OK"},"response":...}.
 */
public class TumblrObject
{
	/**
	 * Null when the reply carries no meta key.
	 */
	private Meta meta;

	public Meta getMeta()
	{
		return meta;
	}

	public void setMeta(Meta meta)
	{
		this.meta = meta;
	}

	/**
	 * The reply's status; kept as a String ("201" for a new post) as the callers compare it.
	 */
	public static class Meta
	{
		/**
		 * Jackson reads a JSON number into a String field as its text, so status 200 binds as
		 * "200".
		 */
		private String status;
		private String msg;

		public String getStatus()
		{
			return status;
		}

		public void setStatus(String status)
		{
			this.status = status;
		}

		public String getMsg()
		{
			return msg;
		}

		public void setMsg(String msg)
		{
			this.msg = msg;
		}
	}
}
