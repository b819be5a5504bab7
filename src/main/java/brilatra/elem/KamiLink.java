package brilatra.elem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import brilatra.KamiServer;

/**
 * A rectangle of one map leading to another; nx, ny give the arrival point and vx, vy tie it to
 * the user's position.
 */
public class KamiLink {
	public int x, y;
	public int w, h;
	public String map;
	public short nx, ny;
	public short vx, vy;
	public URL url;

	public KamiLink(int linkX, int linkY, int linkW, int linkH,
			String mapName, short startX, short startY) {
		x = linkX;
		y = linkY;
		w = linkW;
		h = linkH;
		map = mapName;
		nx = startX;
		ny = startY;

		try {
			url = new URL("http://" + KamiServer.sHost + "/"
					+ map.replaceAll(" ", "%20"));
		} catch (MalformedURLException ex) {
			System.out.println("Error in URL. Message: " + ex);
		}
	}

	public KamiLink(int linkX, int linkY, int linkW, int linkH,
			String mapName, String sx, String sy) {
		x = linkX;
		y = linkY;
		w = linkW;
		h = linkH;
		map = mapName;
		int i;

		// vx stays 0 without an 'x', is -1 when the first 'x' follows '-', and is 1 otherwise.
		if ((i = sx.indexOf('x')) != -1) {// case of '-x'
			if ((i > 0) && (sx.charAt(i - 1) == '-')) {
				vx = -1;
			} else {
				vx = 1;// has 'x' so vector is x
			}
		}

		// The axis token and one following non-digit, non-minus character are dropped: "-x+3"
		// gives ["", "3"], so nx = 3.
		String[] parts = sx.split("(-x|-y|x|y|\\+x|\\+y)[^\\-\\d]?");
		// if first is empty, the string starts with the vector part
		if (parts[0].length() > 0) {
			nx = Short.parseShort(parts[0]);
		} else {
			nx = Short.parseShort(parts[1]);
		}

		if ((i = sy.indexOf('y')) != -1) {// case of '-y'
			if ((i > 0) && (sy.charAt(i - 1) == '-')) {
				vy = -1;
			} else {
				vy = 1;
			}
		}

		parts = sy.split("(-x|-y|x|y|\\+x|\\+y)[^\\-\\d]?");
		// if first is empty, the string starts with the vector part
		if (parts[0].length() > 0) {
			ny = Short.parseShort(parts[0]);
		} else {
			ny = Short.parseShort(parts[1]);
		}

		try {
			url = new URL("http://" + KamiServer.sHost + "/"
					+ map.replaceAll(" ", "%20"));
		} catch (MalformedURLException ex) {
			System.out.println("Error in URL. Message: " + ex);
		}
	}

	// Get new X
	public short getNX(short mx) {
		// Example: nx = 1000, vx = -1, mx = 200 gives 800.
		return (short) (nx + (vx * mx));
	}

	// Get new Y
	public short getNY(short my) {
		return (short) (ny + (vy * my));
	}

	// If point is not in link area
	public boolean notInLink(short mx, short my) {
		// Edges count as inside: x + w itself is still in the link.
		if (mx < x || mx > x + w || my < y || my > y + h) {
			return true;
		}
		return false;
	}

	// Validate Link (is connected and is valid)
	public boolean validLink() {
		try {
			URLConnection con = url.openConnection();
			String cont = con.getContentType();
			int l = con.getContentLength();
			((HttpURLConnection) con).disconnect();

			// An unknown length (-1) or a content type with a charset parameter fails this exact
			// match.
			if ((l > 0) && (cont.equals("text/plain"))) {
				return true;
			} else {
				return false;
			}
		} catch (IOException ex) {
			System.out.println("Error with URL validation. Message: " + ex);
			return false;
		}
	}
}
