package standin;

import java.io.IOException;

/**
 * One remote service of the stand-in server. The server asks each part in turn; a part answers the
 * requests of its hosts and paths and returns true, or returns false to let the next part look.
 */
public interface Part
{
	boolean handle(Exchange x) throws IOException;
}
