/*
 * Keeps a local table of records and a server collection in step over HTTP, and exports the local
 * table as JSON, CSV or HTML. sync() first pushes local changes through sendUpdates, which calls
 * sendAdd, sendUpdate or sendDelete for each changed row. It then pulls server changes through
 * getUpdates, fetchServerUpdates and handleUpdates. Both halves write counts and a failure status
 * into the shared syncLog, which sync() creates, so they need it set before they run. The
 * last-sync time kept in SharedPreferences under tsKey picks which rows are pushed and which
 * server records are asked for, and it only advances after a run with status 0.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.astrientlabs.jtumblr.JTumblr;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.Record;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.xml.sax.SAXException;

abstract public class DataClass<T extends Record>
{ protected boolean processing;
	/**
	 * When set, fetchServerUpdates buffers the whole response body so it can log it before
	 * parsing.
	 */
	protected boolean debug = false;
	/**
	 * When set, handleUpdates matches incoming records to local ones with dao.getDupe instead of
	 * by guid.
	 */
	protected boolean noDupes=false;

	/**
	 * Format codes for writeTo; any code other than JSON or CSV falls through to HTML.
	 */
	public static final int EXPORT_TYPE_HTML=0;
	public static final int EXPORT_TYPE_JSON=1;
	public static final int EXPORT_TYPE_CSV=2;
	/**
	 * Created fresh by each sync() and filled in by the send and fetch steps it calls.
	 */
	protected SyncLogRecord syncLog;
	protected String name;
	protected String displayName;
	public static final String ROOT_URL="https://sync-host.example/r/APP_KEY/";
	protected String lastStatusCode;
	protected String lastStatusMessage;
	/**
	 * Preference key holding the last successful sync time; sync() also writes tsKey+".start" and
	 * tsKey+".end".
	 */
	protected String tsKey;
	protected String baseURL;
	protected SharedPreferences settings;
	protected Context context;
	private SimpleDAO<T> dao;
	private ObjectMapper mapper;
	private DeviceRecord device;
	

	public DataClass(String name, String displayName, Context context, SimpleDAO<T> dao, SharedPreferences settings)
	{
		this.name = name;
		this.displayName=displayName;
		this.context=context;
		this.settings=settings;
		// For example, name "Favorites" gives "sync.dataclass.Favorites.lastsync".
		this.tsKey="sync.dataclass."+name+".lastsync";
		// The endpoints are this URL plus "-add", "-update" or "-delete", and the URL alone for
		// fetching.
		baseURL=com.galreza.stumblr.net.Hosts.url(ROOT_URL+name);
		mapper = new ObjectMapper();
		// Server JSON may carry fields the record class lacks; they are skipped rather than
		// failing the parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this.dao=dao;
		device=Session.getDevice(context);
	}


	public String getName()
	{
		return name;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public SyncLogRecord sync()
	{
		// Locks on the name string, so two runs for the same data class wait for each other.
		synchronized (name)
		{
			   processing = true;
			   syncLog=new SyncLogRecord();
			   syncLog.setCreated(System.currentTimeMillis());
			   syncLog.setModified(System.currentTimeMillis());
				// 0 when no sync has ever succeeded, so every change counts as new.
				long lastSync = settings.getLong(tsKey, 0);
				// Taken before any network work, so changes made during this run are newer than
				// the stored time and get picked up next run.
				long t = System.currentTimeMillis();
				SharedPreferences.Editor e = settings.edit();
				try
				{
					e.putLong(tsKey+".start", t);
					sendUpdates(lastSync);
					getUpdates(lastSync);
					// a failed send or fetch keeps the last sync time, so the next sync tries again
					if (syncLog.getStatus()==0)
						e.putLong(tsKey, t);
					// This is only reached when neither step threw; an exception skips it and
					// leaves the old time in place.
					e.commit();
					
				} 
				catch (Exception e2)
				{
					Log.e(name, "sync err", e2);
					// Status 1 is the failure value that the check above and the send and fetch
					// steps also use.
					syncLog.setStatus(1);
					syncLog.setDescription(context.getString(R.string.syncerror, e2.getMessage()));
				}
				finally
				{
					processing=false;
					e.putLong(tsKey+".end", t);
					// The finally block commits again so the start and end markers are saved even
					// when the run failed.
					e.commit();
				}
			
			return syncLog;
			
		}
	}
	
	public long getLastSyncTimestamp()
	{
		return settings.getLong(tsKey, 0);
	}

	public long getLastSyncAttempt()
	{
		// sync() does not write this key, so this returns 0 unless other code stores it.
		return settings.getLong(tsKey+".attempt", 0);
	}

	public abstract T newRecord();

	public boolean sendAdd(T record)
	throws ClientProtocolException, IOException, IllegalStateException
	{
	    // Create a new HttpClient and Post Header
		String url=baseURL+"-add";
		boolean success=false;
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);

	    // Add your data
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    nameValuePairs.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
	    nameValuePairs.add(new BasicNameValuePair("dpk", device.getPassword()));
	    nameValuePairs.add(new BasicNameValuePair("luid", String.valueOf(record.getLuid())));
	    nameValuePairs.add(new BasicNameValuePair("object", mapper.writeValueAsString(record)));
	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    HttpResponse response = httpclient.execute(httppost);
	    StatusLine sl = response.getStatusLine();
	    if (sl.getStatusCode()!=200)
	    {
			Log.d(name+": "+record.getLuid()+": add failed ", response.getStatusLine().toString());
	    }
	    else
	    {
		    HttpEntity entity = response.getEntity();

		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    entity.writeTo(baos);
		    String guid = new String(baos.toByteArray()).trim();
		    // Only set on the in-memory record; sendUpdates persists it with dao.update after this
		    // returns true.
		    record.setGuid(guid);
	    	success=true;
	    }
	    
	    return success;
	}

	public boolean sendUpdate(T record)
	throws ClientProtocolException, IOException, IllegalStateException
	{
	    // Create a new HttpClient and Post Header
		String url=baseURL+"-update";
		// Starts true, so the result is false only when the server answers with a status other
		// than 200.
		boolean success=true;
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);

	    // Add your data
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    nameValuePairs.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
	    nameValuePairs.add(new BasicNameValuePair("dpk", device.getPassword()));
	    nameValuePairs.add(new BasicNameValuePair("id", record.getGuid()));
	    nameValuePairs.add(new BasicNameValuePair("object", mapper.writeValueAsString(record)));
	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    HttpResponse response = httpclient.execute(httppost);
	    StatusLine sl = response.getStatusLine();
	    if (sl.getStatusCode()!=200)
	    {
			Log.d("update failed", response.getStatusLine().toString());
			success=false;
	    }
	    return success;
	}

	public boolean sendDelete(T record)
	throws ClientProtocolException, IOException, IllegalStateException
	{
		boolean success=true;
		// A record without a guid was never sent, so there is nothing to delete remotely and this
		// reports success, letting the caller remove it locally.
		if (record.getGuid()!=null)
		{
		    // Create a new HttpClient and Post Header
			String url=baseURL+"-delete";
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(url);

		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    nameValuePairs.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
		    nameValuePairs.add(new BasicNameValuePair("dpk", device.getPassword()));
		    nameValuePairs.add(new BasicNameValuePair("id", record.getGuid()));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse response = httpclient.execute(httppost);
		    StatusLine sl = response.getStatusLine();
		    if (sl.getStatusCode()!=200)
		    {
				Log.d("delete failed", response.getStatusLine().toString());
				success=false;
			}
		}

	    return success;
	}

	public ArrayList<T> fetchServerUpdates(List<NameValuePair> criteria)
	throws ClientProtocolException, IOException, IllegalStateException, SAXException
	{
	    // Create a new HttpClient and Post Header
		String url=baseURL;
		ArrayList<T> list = null;
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);

	    // Add your data
	    List<NameValuePair> nameValuePairs = criteria;
	    nameValuePairs.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
	    nameValuePairs.add(new BasicNameValuePair("dpk", device.getPassword()));
	    // The "moda" parameter is the stored last-sync time, asking the server for records changed
	    // after it.
	    nameValuePairs.add(new BasicNameValuePair("moda", String.valueOf(getLastSyncTimestamp())));
	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    HttpResponse response = httpclient.execute(httppost);
	    StatusLine status = response.getStatusLine();
	    if (status.getStatusCode()!=200)
	    {
			// On a non-200 reply the method returns null, which getUpdates counts as a failed
			// fetch.
			Log.d("fetch updates failed", response.getStatusLine().toString());
	    }
	    else
	    {
	    	InputStream is=null; 
	    	if (debug)
	    	{
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    response.getEntity().writeTo(baos);
				Log.d(name, new String(baos.toByteArray()));
				is = new ByteArrayInputStream(baos.toByteArray());
	    	}
	    	else
	    	{
	    		is=response.getEntity().getContent();
	    	}
	    	
	    	TypeFactory tf = mapper.getTypeFactory();
	    	// The concrete record class comes from a fresh instance, so Jackson can build an
	    	// ArrayList of that type rather than of maps.
	    	Class<T> c = (Class<T>) newRecord().getClass();
	    	list = mapper.readValue(is, tf.constructCollectionType(ArrayList.class, c));
	    }
	    return list;
		
	}
	
	
	public void getUpdates(long lastSyncTimestamp)
	{
		// Locks on this object, a different lock from the one sync() and sendUpdates take.
		synchronized (this)
		{
			try
			{
				// Starts empty; fetchServerUpdates adds the device and timestamp parameters.
				List criteria = new ArrayList(3);
				ArrayList<T> list = fetchServerUpdates(criteria);
				if (list!=null)
				{
					handleUpdates(list);
				}
				else
					syncLog.setStatus(1);
			}
			catch (Exception e)
			{
				// Network and parse errors are logged and marked as a failed run instead of
				// reaching sync().
				Log.e(getClass().getName(), "getUpdates", e);
				syncLog.setStatus(1);
			}
		}
	}
	
	

	protected void handleUpdates(ArrayList<T> updates)
	{
		// Each record is handled on its own; an exception is logged and the loop moves on without
		// changing the status.
		for (T record: updates)
		{
			try
			{
				// Server records are matched to local rows by guid first.
				T existing = dao.get(record.getGuid());
				// sync state 2 marks a deleted record
				if (record.getSyncState()==Record.SYNC_STATE_DELETED)
				{
					if (existing!=null)
					{
						dao.delete(existing.getLuid(), true);
						syncLog.inDeletes++;
					}
				}
				else
				{
					// With noDupes the guid match is replaced by whatever dao.getDupe finds, which
					// may be null.
					if (noDupes)
						existing=dao.getDupe(record)	;
					if (existing==null)
					{
						dao.add(record);
						syncLog.inAdds++;
						
					}
					else
					{
						// The incoming record takes the local id so that the update overwrites the
						// existing row instead of adding one.
						record.setLuid(existing.getLuid());
						dao.update(record);
						syncLog.inUpdates++;
					}
						
				}
			}
			catch (Exception e)
			{
				Log.e("dataclass", "handleupdate", e);
			}
		}
	}

	public void sendUpdates(long lastSyncTimestamp)
	{
		// Locks on the dao, as writeTo does, so an export and a push do not read the table at
		// once.
		synchronized (dao)
		{
			try
			{
				// Rows changed since the stored last-sync time.
				Cursor cur = dao.findChanges(getLastSyncTimestamp());
				if (cur!=null)
				{
					try
					{
						cur.moveToFirst();
						// One record object is reused; load(cur) refills it from each row.
						T dau = newRecord();
						while (cur.isAfterLast()==false)
						{
							dau.load(cur);
							try
							{
								// sync state 2 marks a deleted record
								if (dau.getSyncState()==Record.SYNC_STATE_DELETED)
								{
									// A local delete only follows a confirmed server delete, so a
									// failed delete stays pending for the next run.
									if (sendDelete(dau))
									{
										dao.delete(dau.getLuid(), true);
										syncLog.outDeletes++;
									}
									else
										syncLog.setStatus(1);
								}
								else
								{
									if (dau.getGuid()==null)
									{
										// A row without a guid has not reached the server yet;
										// sendAdd fills in the guid that dao.update then saves.
										if (sendAdd(dau))
										{
											dao.update(dau);
											syncLog.outAdds++;
										}
										else
											syncLog.setStatus(1);
									}
									else
									{
										if (sendUpdate(dau))
										{
											syncLog.outUpdates++;
										}
										else
											syncLog.setStatus(1);
									}
										
								}
							}
							catch (Exception e)
							{
								Log.e(getClass().getName(), "sendUpdates", e);
								// A failure on one row marks the run failed but the loop still
								// tries the remaining rows.
								syncLog.setStatus(1);
							}
							cur.moveToNext();
						}
					}
					finally
					{
						// Closed in finally so the cursor is released even when a row throws.
						cur.close();
					}
				}
			}
			catch (Exception e)
			{
				Log.e(getClass().getName(), "sendUpdates", e);
				syncLog.setStatus(1);
			}
		}
	}
	
	
	public void writeTo(OutputStream out, int fileType)
	{
		// The stream is flushed at the end but not closed, so the caller still owns out.
		PrintStream ps = new PrintStream(out);
		synchronized (dao)
		{
			try
			{
				Cursor cur = dao.all();
				if (cur!=null)
				{
					try
					{
						cur.moveToFirst();
						T dau = newRecord();
						if (fileType==EXPORT_TYPE_JSON)
						{
							ps.print('[');
							while (cur.isAfterLast()==false)
							{
									try
									{
										dau.load(cur);
										ps.println();
										ps.print(JTumblr.instance.toPrettyString(dau));
									}
									catch (Exception e)
									{
										Log.e(getClass().getName(), "export", e);
									}
									// A comma is written only when another row follows, so the
									// list has no trailing comma: two rows give "[", newline,
									// first record, ",", newline, second record, "]".
									if (cur.moveToNext())
									{
										ps.print(',');
									}
							}
							ps.println(']');
						}
						else if (fileType==EXPORT_TYPE_CSV)
						{
							while (cur.isAfterLast()==false)
							{
									try
									{
										dau.load(cur);
										ContentValues cv = dau.getContentValues(this);
	
										// The local id comes first, then every other column except
										// "_id".
										ps.print(dau.getLuid());
										cv.remove("_id");
										for (Map.Entry<String, Object> e: cv.valueSet())
										{
											ps.print(',');
											// a value with a comma, quote or line break is quoted, its quotes doubled
											String v = String.valueOf(e.getValue());
											// For example the value a,"b" is written as "a,""b""".
											ps.print(v.matches("(?s).*[,\"\r\n].*") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
										}
										ps.println();
									}
									catch (Exception e)
									{
										Log.e(getClass().getName(), "export", e);
									}
									cur.moveToNext();
							}
						}
						else
						{
							ps.println("<html>\n\t<body>\n\t\t<table border=1>");
							while (cur.isAfterLast()==false)
							{
									try
									{
										dau.load(cur);
										ContentValues cv = dau.getContentValues(this);
	
										ps.print("<tr>");
										cv.remove("_id");
										for (Map.Entry<String, Object> e: cv.valueSet())
										{
											// Each cell carries its column name as its class.
											ps.print("<td class=\"");
											ps.print(e.getKey());
											ps.println("\">");
											ps.print(String.valueOf(e.getValue()));
											ps.print("</td>");
										}
										ps.println("</tr>");
									}
									catch (Exception e)
									{
										Log.e(getClass().getName(), "export", e);
									}
									cur.moveToNext();
							}
							// The closing tags are written even when no row is exported.
							ps.print("\t\t</table>\n\t</body>\n</html>");
						}
					}
					finally
					{
						cur.close();
					}
				}
			}
			catch (Exception e)
			{
				Log.e(getClass().getName(), "export", e);
			}
			ps.flush();
		}
	}

}
