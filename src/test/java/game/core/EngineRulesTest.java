/*
 * Starts the game's MIDlet once in an emulated device, then checks two engine rules: a save record
 * read back holds only the fields of the latest write, returned in the order they were written,
 * and wrapping splits text at a pixel width as well as at each newline.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The save record and the text wrapping, inside MicroEmulator's device (RMS and fonts).
 */
public class EngineRulesTest {
    /**
     * Runs once before both tests, since the record store and the default font only exist after
     * the MIDlet has started.
     */
    @BeforeClass
    public static void device() throws Exception {
        GameDriver.start("unnamed.pupaClan_midlet");
    }

    @Test
    public void saveFileReadsBackEveryFieldInOrder() throws Exception {
        SaveFile save = new SaveFile("roundTrip");
        assertFalse(save.exists());
        save.openForWrite();
        save.write(true);
        save.write((byte) -3);
        save.write(123456);
        save.write(9876543210L);
        save.write("\u4e3b\u573a\u666f");
        save.commit();
        save.close();
        // A second save replaces the first record.
        save.openForWrite();
        save.write(false);
        save.write((byte) 7);
        save.write(-1);
        save.write(5L);
        save.write("b");
        save.commit();
        save.close();
        assertTrue(save.exists());
        // Reads must follow the write order exactly: boolean, byte, int, long, then string.
        save.openForRead();
        assertFalse(save.readBoolean());
        assertEquals(7, save.readByte());
        assertEquals(-1, save.readInt());
        assertEquals(5L, save.readLong());
        assertEquals("b", save.readString());
        save.close();
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtNewlines() {
        String text = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\n\u7532";
        int width = GameConfig.defaultFont.stringWidth("\u4e00\u4e8c\u4e09");
        Vector lines = ResourceLoader.wrapText(text, GameConfig.defaultFont, width, "");
        assertEquals("\u4e00\u4e8c\u4e09", lines.elementAt(0));
        assertEquals("\u5341", lines.elementAt(3));
        assertEquals("\u7532", lines.elementAt(4));
        assertEquals(5, lines.size());
    }
}
