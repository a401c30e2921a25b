/*
 * Builds the blog list for the main screen's today view on a background thread and passes each
 * entry to MainActivity.addResult. Candidates come from sources gated by preferences: bookmarks
 * from the database, followed blogs cached in following.json for three days, seed users from a
 * bundled asset, and seeds from a downloaded seeds.json or a built-in list. The combined list may
 * be shuffled, then is filtered for duplicate names and capped. onPreExecute clears the screen and
 * marks it busy. onPostExecute clears the busy state, then sets the title from the user loaded in
 * doInBackground, or shows an error message.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.Blog500;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.User;
import com.galroto.px.Service500;
import com.galroto.search.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * doInBackground returns null on success or the Exception that ended it; onPostExecute picks a
 * message from that value.
 */
public class TodayTask extends AsyncTask<Void, Void, Exception> {

    /**
     * Receives addResult calls from the worker thread and UI updates on the main thread.
     */
    protected MainActivity main;
    /**
     * Assigned near the end of doInBackground and read in onPostExecute. It stays null if anything
     * earlier throws.
     */
    User user;

    public TodayTask(MainActivity main) {
        this.main = main;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Exception doInBackground(Void... arg0) {

        try {
            SharedPreferences prefs = Session.getSettings(main);
            // Defaults to 12 and is raised to at least 24 on tablets: a stored 12 becomes 24,
            // while a stored 30 stays 30.
            int maxBlogs = prefs.getInt("today.maxblogs", 12);
            if (Session.isTablet) {
                maxBlogs = Math.max(24, maxBlogs);
            }

            // Bookmarks are included only when this preference is on; it defaults to off.
            boolean listBookmarks = prefs.getBoolean("today.listbookmarks",
                    false);

            List<Blog> blogs = new ArrayList<Blog>();
            if (listBookmarks) {
                SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this.main);
                Cursor c = null;
                try {
                    // Newest-modified bookmarks come first; that order survives only when
                    // today.shuffle is off.
                    c = dao.find("modified desc");
                    // A null or empty cursor adds nothing and skips to the next source.
                    if (c != null && c.getCount() > 0) {
                        String value = null;
                        // Column indexes are looked up once, before the loop, rather than for
                        // every row.
                        int nameCol = c.getColumnIndex("name");
                        int titleCol = c.getColumnIndex("title");
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            value = c.getString(nameCol);
                            Blog bookmarked = new Blog(value,
                                    c.getString(titleCol));
                            blogs.add(bookmarked);
                            c.moveToNext();
                        }
                    }
                } catch (Exception ex) {
                    // A bookmark read failure is logged and the remaining sources still run.
                    Log.e(getClass().getName(), "bookmarks", ex);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            boolean listFollowing = prefs.getBoolean("today.listfollowing",
                    true);
            // Followed blogs are added only when the preference (default true) is on and the user
            // is logged in.
            if (listFollowing && Session.loggedIn(main)) {
                try {
                    // This local user shadows the field of the same name; the field is assigned
                    // later.
                    User user = Session.getUser(main);
                    File followingFile = new File(main.getFilesDir(),
                            "following.json");
                    Blog[] following = null;
                    // The cache is used only if the file was modified within the last 72 hours,
                    // that is 259,200,000 ms. An older, missing or unreadable cache falls through
                    // to the network call.
                    if (followingFile.exists()
                            && System.currentTimeMillis() - (60 * 60 * 72 * 1000) // 3
                            // days
                            < followingFile.lastModified()) {
                        try {
                            // A parse failure is logged and leaves following null, which forces
                            // the network fetch below.
                            following = JTumblr.instance.parseFile(followingFile, Blog[].class);
                        } catch (Exception ex) {
                            Log.e(getClass().getName(), "following", ex);
                        }
                    }
                    // Fetches when no cache was used or it held no blogs, passing 0 and 20 as
                    // given. Only a non-empty result is written back, so an empty answer is
                    // fetched again next time.
                    if (following == null || following.length == 0) {
                        following = JTumblr.instance.getFollowing(user, 0, 20);
                        if (following.length > 0) {
                            JTumblr.instance.toFile(followingFile, following);
                        }
                    }
                    for (Blog b : following) {
                        blogs.add(b);
                    }

                } catch (Exception ex) {
                    // Any failure here drops only the followed blogs; the other sources are
                    // unaffected.
                    Log.e(getClass().getName(), "following", ex);

                }
            }

            // showSeeds, default true, gates both the bundled asset seeds and the downloaded or
            // built-in seeds that follow.
            boolean showSeeds = prefs.getBoolean("today.showdefault", true);
            if (showSeeds) {

                boolean listbrilliance = prefs.getBoolean(
                        "today.listbrilliance", true);
                if (listbrilliance) {

                    try {
                        // Both preferences default to true and are read on each run.
                        boolean filter = Session.getSettings(main).getBoolean("search.cloudfilter",
                                true);
                        boolean safe = Session.getSettings(main).getBoolean(
                                "plugins.imageboards.safe", true);

                        AssetManager am = main.getResources().getAssets();
                        InputStream is = null;
                        try {
                            // The unfiltered asset is chosen only when both preferences are false.
                            // If either is true, seeds.json is opened.
                            if (!filter && !safe) {
                                is = am.open("seedsunf.json");
                            } else {
                                is = am.open("seeds.json");
                            }

                            // The asset is parsed as an array of com.galroto.px.User using the
                            // Service500 mapper, and each user is wrapped in a Blog500. These are
                            // shuffled among themselves before being appended, so their order
                            // varies even when today.shuffle is off.
                            com.galroto.px.User[] users = Service500.instance
                                    .getObjectMapper().readValue(is,
                                            com.galroto.px.User[].class);
                            ArrayList<Blog500> bbs = new ArrayList<Blog500>();
                            for (com.galroto.px.User u : users) {
                                Blog500 b = new Blog500(u);
                                bbs.add(b);
                            }
                            Collections.shuffle(bbs);

                            blogs.addAll(bbs);

                        } finally {
                            // The stream is closed even when parsing fails. The failure is then
                            // logged by the outer catch, and only this source is lost.
                            if (is != null) {
                                is.close();
                            }
                        }
                    } catch (Exception fugged) {
                        Log.e("500px", "seeds", fugged);
                    }
                }

                try {
                    File dir = main.getFilesDir();
                    File seeds = new File(dir, "seeds.json");
                    // A seeds.json in the app files directory is used only if it exists and is
                    // non-empty. It is read as a list of Blog with the Session mapper and shuffled
                    // before being appended.
                    if (seeds.exists() && seeds.length() > 0) {
                        ObjectMapper mapper = Session.getObjectMapper();
                        TypeFactory f = mapper.getTypeFactory();
                        ArrayList<Blog> downloaded = mapper.readValue(seeds, f.constructCollectionType(ArrayList.class, Blog.class));

                        // An empty parsed list deletes the file and throws, so the built-in list
                        // is used now and the empty file is not read again.
                        if (downloaded.isEmpty()) {
                            seeds.delete();
                            throw new FileNotFoundException(seeds.getPath() + " " + seeds.length());
                        }

                        Collections.shuffle(downloaded);
                        blogs.addAll(downloaded);
                    } else {
                        // A missing or zero-length file throws on purpose to reach the same
                        // fallback as a read error.
                        throw new FileNotFoundException(seeds.getPath());
                    }
                } catch (Exception ioe) {
                    // Every failure in the downloaded-seed step, including the two thrown above,
                    // falls back to this fixed list. Unlike the other seed sources, it is not
                    // shuffled by itself, so its order changes only through today.shuffle.
                    Log.e("migrate", ioe.toString());

                    List<Blog> seeds = new ArrayList<Blog>();
                    seeds.add(new Blog("bestcginspiration.tumblr.com",
                            "CG Inspiration"));
                    seeds.add(new Blog("fycharacterdesign.tumblr.com",
                            "FY Character Design"));
                    seeds.add(new Blog("tumblr3d.tumblr.com", "Tumblr 3D"));
                    seeds.add(new Blog("deadbrush.tumblr.com", "#deadbrush"));
                    seeds.add(new Blog("automotive-design.tumblr.com",
                            "Automotive Design"));
                    seeds.add(new Blog("designonwheels.tumblr.com",
                            "DESIGN ON WHEELS"));
                    seeds.add(new Blog("dcdindia.tumblr.com", "DC Decoded"));
                    seeds.add(new Blog("newsweek.tumblr.com", "Newsweek"));
                    seeds.add(new Blog("marvelentertainment.tumblr.com",
                            "MARVEL ENTERTAINMENT"));
                    seeds.add(new Blog("mtvgeek.tumblr.com", "MTV Geek"));
                    seeds.add(new Blog("wonderous-world.tumblr.com",
                            "Wonderous World"));
                    seeds.add(new Blog("verticalfood.tumblr.com",
                            "Vertical Food"));
                    seeds.add(new Blog("world-of-makeup.tumblr.com",
                            "World of Makeup"));
                    seeds.add(new Blog("yourdreamhome.tumblr.com",
                            "Your Dream Home"));
                    seeds.add(new Blog("luxuryresidence.tumblr.com",
                            "Luxury Residence"));
                    seeds.add(new Blog("luxurioushousess.tumblr.com",
                            "Luxurious Houses"));
                    seeds.add(new Blog("luxurious-homes.tumblr.com",
                            "Luxurious Homes"));
                    seeds.add(new Blog("luxuryon.tumblr.com", "Luxury On"));
                    seeds.add(new Blog("elegant-luxury.tumblr.com",
                            "Elegant Luxury"));
                    seeds.add(new Blog("luxurynglamour.tumblr.com",
                            "Luxury and Glamour"));
                    seeds.add(new Blog("beforevfx.tumblr.com", "Before VFX"));
                    seeds.add(new Blog("allthingseurope.tumblr.com",
                            "All Things Europe"));
                    seeds.add(new Blog("automotivated.tumblr.com",
                            "Automotivated"));
                    seeds.add(new Blog("prettyfoods.tumblr.com",
                            "Pretty Foods and Pretty Drinks"));
                    seeds.add(new Blog("scanwiches.tumblr.com", "Scanwiches"));
                    seeds.add(new Blog("couturesweets.tumblr.com",
                            "Couture Sweets"));
                    seeds.add(new Blog("ilovedessert.tumblr.com",
                            "Delicious Desserts"));
                    seeds.add(new Blog("modelsofcolor.tumblr.com",
                            "Models of Color"));
                    seeds.add(new Blog("fordmodels.tumblr.com",
                            "Ford Models"));
                    seeds.add(new Blog("altamiranyc.tumblr.com", "ALTAMIRA"));
                    seeds.add(new Blog("lovingmalemodels.tumblr.com",
                            "LMM - Loving Male Models"));
                    seeds.add(new Blog("photostudio.example",
                            "Studio Photography"));
                    seeds.add(new Blog("weddingphotos.example",
                            "Wedding Photography Studio"));
                    seeds.add(new Blog("helloweddingdiary.tumblr.com",
                            "Together As One"));
                    seeds.add(new Blog("iqfashion.tumblr.com", "Menswear"));
                    seeds.add(new Blog("besttravelphotos.tumblr.com",
                            "The Best Travel Photos"));
                    seeds.add(new Blog("theblackwoman.tumblr.com",
                            "The Black Woman"));
                    seeds.add(new Blog("womenandsports.tumblr.com",
                            "We Love Womens Sports"));
                    seeds.add(new Blog("totalfilm.tumblr.com", "Total Film"));
                    seeds.add(new Blog("pixarmovies.tumblr.com",
                            "Pixar Films"));
                    seeds.add(new Blog("animegifs.tumblr.com", "Anime Gifs"));
                    seeds.add(new Blog("cutfromadiffcloth.tumblr.com",
                            "Cut From a Different Cloth"));
                    seeds.add(new Blog(
                            "awesomepeoplehangingouttogether.tumblr.com",
                            "Awesome People Hanging Out Together"));
                    seeds.add(new Blog("ohyeahadorablepuppies.tumblr.com",
                            "Oh Yeah Adorable Puppies"));
                    seeds.add(new Blog("modernlifestyle.tumblr.com",
                            "Obsessions & Architectural Designs"));
                    seeds.add(new Blog("glamour.tumblr.com", "Glamour"));
                    seeds.add(new Blog("musesofdesign.tumblr.com",
                            "Muses of Design"));
                    seeds.add(new Blog("supercute.tumblr.com", "Super Cute"));
                    seeds.add(new Blog("montereybayaquarium.tumblr.com",
                            "Monterey Bay Aquarium"));
                    seeds.add(new Blog("homeandinteriors.tumblr.com",
                            "Home & Interiors"));
                    seeds.add(new Blog("vogue.tumblr.com", "Vogue"));
                    seeds.add(new Blog("wmagazine.tumblr.com", "W Magazine"));
                    seeds.add(new Blog("shoelust.tumblr.com", "SHOELUST"));
                    seeds.add(new Blog("archi-tecture.tumblr.com",
                            "archi-tecture"));
                    seeds.add(new Blog("celebritycloseup.tumblr.com",
                            "Celebrity Close-Up"));
                    seeds.add(new Blog("flarefashion.tumblr.com", "Flare"));
                    seeds.add(new Blog("missladyfinger.tumblr.com",
                            "Miss Lady Finger"));
                    seeds.add(new Blog("terre-a-terre.tumblr.com",
                            "Terre \u00E0 Terre"));
                    seeds.add(new Blog("cityscapes.tumblr.com",
                            "Cityscapes and Skylines "));
                    seeds.add(new Blog("urbanehood.tumblr.com", "URBANEHOOD"));

                    seeds.add(new Blog("ummhello.tumblr.com", "Umm Hello?"));
                    seeds.add(new Blog("thislittlerock.tumblr.com",
                            "Future Travels."));
                    seeds.add(new Blog("medformat.tumblr.com", "Medium Format"));
                    seeds.add(new Blog("hyperform.tumblr.com", "hyperform"));
                    seeds.add(new Blog("cjwho.tumblr.com", "CJWHO"));
                    seeds.add(new Blog("handa.tumblr.com", ":: H & A :: tumblr"));
                    seeds.add(new Blog("black-and-white.tumblr.com",
                            "BLACK AND WHITE"));
                    seeds.add(new Blog("southebutterfly.tumblr.com",
                            "Pieces of Butterfly"));
                    seeds.add(new Blog("thefashionparoxysm.tumblr.com",
                            "Fashion Paroxysm"));

                    // The built-in list is appended after any asset seeds; the two sources do not
                    // replace each other.
                    blogs.addAll(seeds);
                }

            }

            // Shuffle defaults to true. When it is off, entries keep source order: bookmarks,
            // followed blogs, asset seeds, then downloaded or built-in seeds.
            if (prefs.getBoolean("today.shuffle", true)) {
                Collections.shuffle(blogs);
            }
            int added = 0;
            // Duplicate checks by getName apply only to plain Blog entries; every Blog500 is
            // passed on and counted. A blog that is both bookmarked and followed is sent once,
            // from whichever copy comes first after shuffling.
            Set<String> names = new HashSet<String>();
            for (Blog b : blogs) {
                if (b instanceof Blog500) {
                    // addResult is called here on the worker thread, with this task passed
                    // alongside each item.
                    main.addResult(TodayTask.this, (Blog500) b);
                    added++;
                } else {
                    if (!names.contains(b.getName())) {
                        names.add(b.getName());
                        // Plain blogs are wrapped in MobileBlog before being handed over.
                        main.addResult(TodayTask.this, new MobileBlog(b));
                        added++;
                    } else {
                        continue;
                    }
                }

                // The loop stops once 152 entries are added. Skipped duplicates do not
                // count. maxBlogs is not applied here.
                if (added > 151)
                    break;
            }

            // The user is loaded after all results are sent. If this call throws, the method
            // returns that exception, and the entries already added stay on screen while the error
            // message is shown.
            user = Session.getUser(main);
        } catch (Exception ex) {
            // Returned rather than thrown so onPostExecute can choose the message.
            return ex;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, marking the screen busy and removing
        // earlier results so each run starts from an empty list.
        main.setBackgroundActivity(true);
        main.clear();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Exception result) {
        // The busy state is cleared for both success and failure.
        main.setBackgroundActivity(false);
        if (result == null) {
            try {

                if (user != null) {
                    TextView title = (TextView) main.findViewById(R.id.apptitle);
                    // Title and icon tag change only when the shown text differs from the user's
                    // name. The avatar URL is stored as the icon's tag and is not loaded here.
                    if (!user.getName().equals(title.getText())) {
                        title.setText(user.getName());
                        title.setOnClickListener(main);
                        ImageView icon = (ImageView) main.findViewById(R.id.mainicon);
                        icon.setTag(user.getSmallAvatarUrl());
                    }
                }
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "setuser", ex);
            }
        } else {
            Log.e(getClass().getSimpleName(), result.getMessage(), result);
            // IOException and its subclasses show the network message; any other exception shows
            // the generic one.
            if (result instanceof IOException) {
                main.showMessage(R.string.error_network);
            } else {
                main.showMessage(R.string.error_unknown);
            }
        }
    }

}
