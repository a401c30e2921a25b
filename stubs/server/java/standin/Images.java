package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes the small pictures the stand-in server answers every image URL with: a solid square whose
 * colour follows from the name, so that each picture decodes to real bytes and two differ.
 */
public class Images
{
	public static byte[] make(String name, boolean gif) throws IOException
	{
		int hash = name.hashCode();
		BufferedImage image = new BufferedImage(64, 64, gif ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(64 + ((hash >> 16) & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + (hash & 0x7f)));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.WHITE);
		g.fillOval(16, 16, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, gif ? "gif" : "png", out);
		return out.toByteArray();
	}
}
