package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in server: one small HTTP server on this machine that takes the place of every remote
 * service the app talks to (Tumblr, 500px, the search sources, the app's own servers). The app
 * reaches it through the stumblr.server setting: http://host/path becomes <server>/host/path, so the
 * first path segment names the service. Each service is a Part with its own data file in
 * stubs/server/data; any other request for a .jpg, .png or .gif is answered with a generated image.
 *
 * Run: java standin.StandInServer [port]
 */
public class StandInServer implements HttpHandler
{
	private static StandInServer current;
	/** The server whose thread answers the request, so that the URLs it makes point back at it. */
	private static final ThreadLocal<StandInServer> serving = new ThreadLocal<StandInServer>();

	private final HttpServer server;
	private final List<Part> parts = new ArrayList<Part>();
	private final String base;
	private final StandInServer previous;

	public StandInServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newFixedThreadPool(8));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		previous = current;
		current = this;
		for ( String name : PARTS )
		{
			try
			{
				parts.add((Part) Class.forName("standin." + name).getConstructor().newInstance());
			}
			catch (Exception e)
			{
				throw new IOException("part " + name, e);
			}
		}
	}

	/** The parts, asked in this order. */
	private static final String[] PARTS = { "TumblrPart", "PxPart", "SearchPart", "AppPart" };

	public static StandInServer start(int port) throws IOException
	{
		StandInServer s = new StandInServer(port);
		s.server.start();
		return s;
	}

	public void stop()
	{
		server.stop(0);
		if ( current == this ) current = previous;
	}

	/** The running server, for the parts that build URLs back to it. */
	public static StandInServer current()
	{
		StandInServer s = serving.get();
		return s != null ? s : current;
	}

	/** http://127.0.0.1:port, the value for the stumblr.server setting. */
	public String base()
	{
		return base;
	}

	/** A URL on this server for a generated image of that name, e.g. image("photo12.jpg"). */
	public static String image(String name)
	{
		return current().base + "/images.standin/" + name;
	}

	/** The file of a part's data, stubs/server/data/name, found from the working directory. */
	public static File data(String name)
	{
		File f = new File("stubs/server/data", name);
		if ( !f.exists() && System.getProperty("standin.data") != null ) f = new File(System.getProperty("standin.data"), name);
		return f;
	}

	public void handle(HttpExchange http) throws IOException
	{
		serving.set(this);
		try
		{
			Exchange x = new Exchange(http);
			for ( Part part : parts )
			{
				synchronized (part)
				{
					if ( part.handle(x) ) return;
				}
			}
			String lower = x.path.toLowerCase();
			if ( lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif") )
			{
				// Any image path that no part claimed gets a generated picture, even under a host
				// or name that no real service would serve, where that service would answer with a
				// 404.
				x.image(x.path);
			}
			else
			{
				x.text(404, "no stand-in for " + x.host + x.path);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				byte[] msg = String.valueOf(e).getBytes("UTF-8");
				http.sendResponseHeaders(500, msg.length);
				http.getResponseBody().write(msg);
			}
			catch (IOException ignored)
			{
			}
		}
		finally
		{
			http.close();
		}
	}

	public static void main(String[] args) throws Exception
	{
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("stand-in server on " + s.base());
	}
}
