/*
 * Tests that RomFont's main, run on its own thread as its command would run it, opens a MainFrame
 * that draws a font file's bytes, stays empty without a file, and keeps showing after a missing
 * file is reported.
 */
package info.dalvenex.romfont;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

import static info.dalvenex.keyboardhost.Gui.*;
import static org.junit.Assert.*;

/** RomFont started as its command starts it. */
public class MainFrameTest
{
    private static MainFrame start(String... args) throws Exception
    {
        // Frames already open are left out, so that a frame left by an earlier test is not taken
        // for the new one.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        // main runs off the test thread, so start does not depend on main returning.
        new Thread(() -> RomFont.main(args)).start();
        // A one-element array lets the lambda record the frame, since a local it captures must be
        // effectively final.
        MainFrame[] started = new MainFrame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames())
            {
                if (f instanceof MainFrame && f.isShowing() && !before.contains(f)) started[0] = (MainFrame)f;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static JLabel glyphs(MainFrame frame)
    {
        return named(frame, JLabel.class, "glyphs");
    }

    @Test
    public void aFileIsDrawnByteByByteInColumnsOf256Rows() throws Exception
    {
        // 512 bytes fill two columns of 256 rows, so byte 257 is row 1 of the second column.
        byte[] font = new byte[512];
        font[0] = (byte)0x80;
        font[257] = 0x01;
        File file = new File("font.bin").getAbsoluteFile();
        Files.write(file.toPath(), font);
        MainFrame frame = start(file.getPath());
        waitFor(() -> frame.getTitle().endsWith("font.bin") && glyphs(frame).getIcon() != null);

        BufferedImage image = (BufferedImage)((ImageIcon)glyphs(frame).getIcon()).getImage();
        assertEquals(512, image.getHeight());
        // The points fit each bit drawn as a 2x2 block, bit 7 leftmost: byte 0's bit 7 darkens
        // (0,0) and (1,1), and byte 257's bit 0 darkens (34,2) and (35,3).
        int[][] dark = { { 0, 0 }, { 1, 1 }, { 34, 2 }, { 35, 3 } };
        int[][] light = { { 2, 0 }, { 0, 2 }, { 32, 2 }, { 34, 0 }, { 16, 0 } };
        for (int[] p : dark) assertEquals(0, image.getRGB(p[0], p[1]) & 0xFFFFFF);
        for (int[] p : light) assertEquals(0xFFFFFF, image.getRGB(p[0], p[1]) & 0xFFFFFF);
        frame.dispose();
    }

    @Test
    public void withoutAFileTheFrameIsEmptyAndAMissingFileIsReported() throws Exception
    {
        MainFrame empty = start();
        assertNull(glyphs(empty).getIcon());
        assertTrue(empty.getWidth() > 0 && empty.getHeight() > 0);
        empty.dispose();

        MainFrame missing = start("no-such-font.bin");
        // The report names the file as it was given, not with its absolute path.
        assertEquals("Cannot read no-such-font.bin", message());
        assertTrue(missing.isShowing());
        missing.dispose();
    }
}
