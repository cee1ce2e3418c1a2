package anim.engine.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a .anu file: the image path (UTF), the frame width and height (shorts), the number of
 * actions (byte) and then the frame count of each action (bytes).
 */
public class AnimationLoader {
    /**
     * @param path the .anu resource
     * @param saveMem kept for the callers; every animation is loaded whole
     * @param context the object whose class loads the resources
     */
    public static AnimationData load(String path, boolean saveMem, Object context) throws IOException {
        InputStream stream = context.getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("missing animation " + path);
        }
        DataInputStream in = new DataInputStream(stream);
        AnimationData data = new AnimationData();
        String imagePath = in.readUTF();
        data.frameWidth = in.readShort();
        data.frameHeight = in.readShort();
        data.frameCounts = new int[in.readByte()];
        for (int i = 0; i < data.frameCounts.length; i++) {
            data.frameCounts[i] = in.readByte();
        }
        in.close();
        data.image = Image.createImage(context.getClass().getResourceAsStream(imagePath));
        return data;
    }
}
