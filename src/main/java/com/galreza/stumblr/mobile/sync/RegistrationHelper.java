/*
 * Checks a username and password, plus an email for create, then posts them with the device's
 * Android id as a URL-encoded form to the registry's register or create endpoint. On HTTP 200 the
 * JSON body is read into a DeviceRecord, given the username and passed to Session.save. Each call
 * leaves its outcome in status and message, read afterwards through getStatus and getMessage:
 * "ERROR" means local validation failed, "OK" means success, and any other value is the numeric
 * HTTP status.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.net.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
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
import org.xml.sax.SAXException;

/**
 * A utility class for registering an user's email address/username
 *
 *
 */
public class RegistrationHelper {
    protected Context context;
    protected SharedPreferences prefs;
    protected StringBuilder builder;
    /**
     * Null until the first call; afterwards "OK", "ERROR" or an HTTP status code as text.
     */
    protected String status;
    /**
     * Set only on a validation failure or a non-200 reply; success leaves it untouched, so it may
     * still hold the text of an earlier failure.
     */
    protected String message;

    public RegistrationHelper(Context ctx) {
        context = ctx;
        prefs = Session.getSettings(context);
    }

    /**
     * Matches the whole username against 4 to 20 characters of the class, so "abc" fails on length
     * alone.
     */
    public static final String PATTERNS_USERNAME = "[a-zA-Z0-9-_]{4,20}";
    public static final String PATTERNS_EMAILADDRESS = "^([a-zA-Z0-9\\-\\.\\_]+)" + "@(([a-zA-Z0-9\\-\\_]+)\\.)+([a-zA-Z0-9\\-\\_]+)$";

    /**
     * Verify and send user information to Stumbler for basic registration
     *
     * @return true if the registration was successful, else false
     */
    public boolean register(String username, String password) throws ClientProtocolException, IOException, IllegalStateException, SAXException {

        // Username is checked before password, so when both are bad the message names the
        // username.
        if (Strings.isNull(username) || !(username.matches(PATTERNS_USERNAME))) {
            status = "ERROR";
            message = context.getString(R.string.nullusername);
            return false;
        }

        if (Strings.isNull(password)) {
            status = "ERROR";
            message = context.getString(R.string.nullpassword);
            return false;
        }

        // Form fields: "name" carries the Android id, "u" the username and "p" the password.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
        nvps.add(new BasicNameValuePair("name", Session.getAndroidId()));
        nvps.add(new BasicNameValuePair("u", username));
        nvps.add(new BasicNameValuePair("p", password));
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(nvps);

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httplogin = new HttpPost(com.galreza.stumblr.net.Hosts.url("https://registry.example/r/YOUR_APP_ID//register"));
        httplogin.setHeader("User-Agent", Session.getUserAgent());
        httplogin.setEntity(form);
        HttpResponse resp = httpclient.execute(httplogin);

        // This local shadows the status field, which is why the assignments below use this.status.
        StatusLine status = resp.getStatusLine();
        if (status.getStatusCode() == 200) {
            ObjectMapper om = new ObjectMapper();
            // Ignoring unknown properties lets the reply carry fields DeviceRecord lacks without
            // failing the parse.
            om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            DeviceRecord dev = om.readValue(resp.getEntity().getContent(), DeviceRecord.class);
            dev.setUsername(username);
            // The same mapper that parsed the reply is handed to Session.save along with the
            // record.
            Session.save(context, om, dev);
            this.status = "OK";
            return true;
        } else {
            // For example, a 403 reply leaves status "403" and message set to the reason phrase
            // from the status line.
            this.status = String.valueOf(status.getStatusCode());
            message = status.getReasonPhrase();
            Log.d("register failed", status.toString());

        }
        return false;
    }

    /**
     * Reads the "Stumblr.message" header and falls back to a fixed text; register and create take
     * their message from the reason phrase instead.
     */
    public String getMessage(HttpResponse response) {
        Header msg = response.getFirstHeader("Stumblr.message");
        return (msg != null) ? msg.getValue() : "Unable to process request.";
    }

    /**
     * Verify and send user information to Stumbler for a new user registration
     *
     * @return true if the account was created successfully, else false
     */
    public boolean create(String username, String password, String email) throws ClientProtocolException, IOException,
            IllegalStateException, SAXException {

        if (Strings.isNull(username) || !(username.matches(PATTERNS_USERNAME))) {
            status = "ERROR";
            message = context.getString(R.string.nullusername);
            return false;
        }

        if (Strings.isNull(password)) {
            status = "ERROR";
            message = context.getString(R.string.nullpassword);
            return false;
        }

        // Only create checks the email, after username and password, so an invalid email is
        // reported only once the other two pass.
        if (Strings.isNull(email) || !(email.matches(PATTERNS_EMAILADDRESS))) {
            status = "ERROR";
            message = context.getString(R.string.nullemail);
            return false;
        }

        // Same fields as register, plus "e" for the email.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
        nvps.add(new BasicNameValuePair("name", Session.getAndroidId()));
        nvps.add(new BasicNameValuePair("u", username));
        nvps.add(new BasicNameValuePair("p", password));
        nvps.add(new BasicNameValuePair("e", email));
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(nvps);

        HttpClient httpclient = new DefaultHttpClient();
        // The account-creation endpoint; the request and reply handling below mirror register.
        HttpPost httplogin = new HttpPost(com.galreza.stumblr.net.Hosts.url("https://registry.example/r/YOUR_APP_ID//create"));
        httplogin.setHeader("User-Agent", Session.getUserAgent());
        httplogin.setEntity(form);
        HttpResponse resp = httpclient.execute(httplogin);

        StatusLine status = resp.getStatusLine();
        if (status.getStatusCode() == 200) {
            ObjectMapper om = new ObjectMapper();
            om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            DeviceRecord dev = om.readValue(resp.getEntity().getContent(), DeviceRecord.class);
            dev.setUsername(username);
            Session.save(context, om, dev);
            this.status = "OK";
            return true;
        } else {
            this.status = String.valueOf(status.getStatusCode());
            message = status.getReasonPhrase();
            Log.d("register failed", status.toString());

        }
        return false;
    }

    /**
     * Retrieve the status of the last request
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Retrieve the message of the last request
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
