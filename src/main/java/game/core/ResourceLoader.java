package game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Resource loading, random numbers and text helpers shared by the game.
 */
public class ResourceLoader {
    private static Random rnd = new Random();
    private static Hashtable images = new Hashtable();

    /**
     * A random int from lo to hi, both ends included.
     */
    public static int random(int lo, int hi) {
        return lo + Math.abs(rnd.nextInt() % (hi - lo + 1));
    }

    /**
     * A random long from lo to hi, both ends included.
     */
    public static long random(long lo, long hi) {
        return lo + Math.abs(rnd.nextLong() % (hi - lo + 1));
    }

    public static int pickOne(int a, int b) {
        return random(0, 1) == 0 ? a : b;
    }

    public static int pickOne(int a, int b, int c) {
        switch (random(0, 2)) {
            case 0:
                return a;
            case 1:
                return b;
            default:
                return c;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static DataInputStream openStream(String path) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing resource " + path);
        }
        return new DataInputStream(in);
    }

    /**
     * The resource as text, one entry per non-empty line. A dialog file holds one page per line.
     */
    public static String[] readLines(String path, String encoding) {
        try {
            DataInputStream in = openStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), encoding);
            Vector lines = new Vector();
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads an image. The .bin images are plain PNG bytes. A missing image is printed and null
     * is returned.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("cannot load image " + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like loadImage, but each path is loaded once and kept.
     */
    public static Image getImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            image = loadImage(path);
            if (image != null) {
                images.put(path, image);
            }
        }
        return image;
    }

    /**
     * Breaks text into lines no wider than width, each starting with prefix. '\n' always breaks.
     */
    public static Vector wrapText(String text, Font font, int width, String prefix) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer(prefix);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer(prefix);
                continue;
            }
            if (line.length() > prefix.length() && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer(prefix);
            }
            line.append(c);
        }
        if (line.length() > prefix.length()) {
            lines.addElement(line.toString());
        }
        return lines;
    }
}
