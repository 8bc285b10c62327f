/*
 * Checks how a RomPanel loads the IBM images, both when it is built and through Browse, how it
 * creates both hybrids, and how it saves and reloads them. Also compares RomPatcher's hybrids with
 * their source images byte by byte. A panel loads 5170.bin and 5271.bin from the working directory
 * as it is created, so each test first rewrites both files and then changes them before building
 * the panel it checks. panel() and save() are also used by RomEditTest.
 */
package info.dalvenex.keyboardhost;

import java.io.File;
import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

import static info.dalvenex.keyboardhost.Gui.*;
import static info.dalvenex.keyboardhost.TestRoms.*;
import static org.junit.Assert.*;

/** Loading the IBM images, creating the hybrids, saving and loading them again. */
public class RomPanelTest
{
    @Before
    public void writeGoodImages() throws Exception
    {
        // Tests delete or corrupt the default files, so each one starts from good copies.
        writeDefaults();
    }

    static RomPanel panel() throws Exception
    {
        return onEdt(RomPanel::new);
    }

    private static String label(RomPanel p, String name) throws Exception
    {
        return onEdt(() -> named(p, JLabel.class, name).getText());
    }

    /** Saves an image with the given Save... button and reads the file back. */
    static byte[] save(RomPanel p, String button, String file) throws Exception
    {
        // Deleting the file first means the wait for a non-empty length only ends once this save
        // has written it.
        File f = new File(file).getAbsoluteFile();
        f.delete();
        // Clicked later since the save dialog is modal; choose() picks the file in it.
        click(button(p, button));
        choose(f);
        waitFor(() -> f.length() > 0);
        return read(f);
    }

    @Test
    public void theDefaultImagesLoadAtStartAndBadOnesAreReportedInTheLabel() throws Exception
    {
        RomPanel p = panel();
        assertEquals("IBM AT ROM image: Loaded 5170.bin", label(p, "lbl5170"));
        assertEquals("IBM 3270PC ROM image: Loaded 5271.bin", label(p, "lbl5271"));
        assertTrue(button(p, "createHybrid1K").isEnabled());
        assertTrue(button(p, "createHybrid2K").isEnabled());

        // With 5170.bin gone and one byte of 5271.bin changed, the faults show in the labels at
        // start and creating a hybrid is disabled.
        new File("5170.bin").delete();
        byte[] bad = image5271();
        bad[0]++;
        write("5271.bin", bad);
        p = panel();
        assertTrue(label(p, "lbl5170"), label(p, "lbl5170").contains("Not found: 5170.bin"));
        assertTrue(label(p, "lbl5271"), label(p, "lbl5271").endsWith("5271.bin: Bad checksum"));
        assertFalse(button(p, "createHybrid1K").isEnabled());

        // The AT slot rejects a well-formed 3270PC image by its signature.
        write("5170.bin", image5271());
        assertTrue(label(panel(), "lbl5170").endsWith("5170.bin: Bad signature"));
    }

    @Test
    public void browseLoadsAnImageAndReportsAFaultInADialog() throws Exception
    {
        new File("5271.bin").delete();
        RomPanel p = panel();
        assertFalse(button(p, "createHybrid1K").isEnabled());

        File good = write("good5271.bin", image5271());
        click(button(p, "browse5271"));
        choose(good);
        waitFor(() -> button(p, "createHybrid1K").isEnabled());
        assertEquals("IBM 3270PC ROM image: Loaded " + good.getPath(), label(p, "lbl5271"));

        click(button(p, "browse5170"));
        choose(write("bad5170.bin", image5271()));
        // Faults found through Browse go to a dialog rather than the label; message() closes it.
        assertTrue(message().endsWith("bad5170.bin: Bad signature"));
        click(button(p, "browse5170"));
        choose(new File("missing.bin").getAbsoluteFile());
        assertTrue(message().startsWith("Not found: "));
        // The image loaded at start stays.
        assertEquals("IBM AT ROM image: Loaded 5170.bin", label(p, "lbl5170"));
        assertTrue(button(p, "createHybrid2K").isEnabled());
    }

    @Test
    public void hybridsAreCreatedSavedAndLoadedAgain() throws Exception
    {
        RomPanel p = panel();
        assertFalse(button(p, "saveHybrid1K").isEnabled());
        click(button(p, "createHybrid1K"));
        click(button(p, "createHybrid2K"));
        waitFor(() -> button(p, "custom1k").isEnabled() && button(p, "layout2k").isEnabled());
        assertEquals("Hybrid 1k ROM image: Created", label(p, "labelHybrid1K"));

        byte[] hybrid1k = save(p, "saveHybrid1K", "hybrid1k.bin");
        // The saved files match RomPatcher's output byte for byte.
        assertArrayEquals(RomPatcher.createHybrid1k(image5170(), image5271()), hybrid1k);
        assertArrayEquals(RomPatcher.createHybrid2k(image5170(), image5271()), save(p, "saveHybrid2K", "hybrid2k.bin"));

        // A hybrid whose sum is not zero is warned about and kept.
        hybrid1k[0x100]++;
        // One changed byte makes the sum non-zero; loading warns but keeps the image, and saving
        // writes it back unchanged, with no new checksum.
        File changed = write("changed1k.bin", hybrid1k);
        RomPanel q = panel();
        click(button(q, "browse1k"));
        choose(changed);
        assertTrue(message().endsWith("changed1k.bin: Checksum is not zero."));
        waitFor(() -> button(q, "custom1k").isEnabled());
        assertEquals("Hybrid 1k ROM image: Loaded " + changed.getPath(), label(q, "labelHybrid1K"));
        assertArrayEquals(hybrid1k, save(q, "saveHybrid1K", "again1k.bin"));
    }

    @Test
    public void theHybridsTakeTheirPartsFromBothImages()
    {
        byte[] at = image5170(), pc = image5271();
        byte[] hybrid1k = RomPatcher.createHybrid1k(at, pc);
        byte[] hybrid2k = RomPatcher.createHybrid2k(at, pc);
        byte[] simple = RomPatcher.createSimpleHybrid1k(at, pc);
        assertEquals(1024, hybrid1k.length);
        assertEquals(2048, hybrid2k.length);
        for (byte[] rom : new byte[][] { hybrid1k, hybrid2k, simple }) assertEquals(0, sum(rom));

        // The 3270PC's key block at 768 in all three; the rest of the simple one is the AT's.
        for (byte[] rom : new byte[][] { hybrid1k, hybrid2k, simple })
        {
            assertArrayEquals(Arrays.copyOfRange(pc, 768, 832), Arrays.copyOfRange(rom, 768, 832));
        }
        for (int n = 0; n < 1024; n++)
        {
            // Outside the key block, only byte 0xDF, the checksum byte, may differ from the AT
            // image.
            if (n != 0xDF && (n < 768 || n >= 832)) assertEquals("byte " + n, at[n], simple[n]);
        }

        // The remap tables: 1k from 896, 2k from 832, identity but for their patches.
        assertEquals(0x5C, hybrid1k[0x381]);
        // Table entry n sits at the table's base plus n, so 0x380 + 0x70 holding 0x70 shows an
        // unpatched entry.
        assertEquals(0x70, hybrid1k[0x380 + 0x70]);
        assertEquals((byte)0x84, hybrid1k[1023]);
        assertEquals((byte)0xFC, hybrid2k[0x342]);
        // The 2k table likewise: entry 0x36 at 0x340 + 0x36 is unpatched, while 0x342 holds FC.
        assertEquals(0x36, hybrid2k[0x340 + 0x36]);
        // The 3270PC bytes 832-975 move to 1088 in the 2k image.
        assertEquals(pc[832], hybrid2k[1088]);
    }
}
