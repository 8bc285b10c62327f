/*
 * Before each test, writes the default images, builds a RomPanel and creates both hybrids in it.
 * Each test then opens a Customize or Layout dialog, edits it through its combos, spinners or key
 * buttons, closes it with OK or Cancel, and saves. Expected bytes come from fresh RomPatcher
 * hybrids of the same images, with the edited bytes set and the checksum at 0xDF recomputed, so
 * the dialogs must change nothing else.
 */
package info.dalvenex.keyboardhost;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Test;

import static info.dalvenex.keyboardhost.Gui.*;
import static info.dalvenex.keyboardhost.TestRoms.*;
import static org.junit.Assert.*;

/** The Customize... and Layout... dialogs over the hybrid images. */
public class RomEditTest
{
    private RomPanel panel;
    private byte[] hybrid1k = RomPatcher.createHybrid1k(image5170(), image5271());
    private byte[] hybrid2k = RomPatcher.createHybrid2k(image5170(), image5271());

    @Before
    public void createHybrids() throws Exception
    {
        writeDefaults();
        panel = RomPanelTest.panel();
        click(button(panel, "createHybrid1K"));
        click(button(panel, "createHybrid2K"));
        // The two create clicks run later, in the order queued; no dialog is opened until layout2k
        // is enabled.
        waitFor(() -> button(panel, "layout2k").isEnabled());
    }

    private JOptionPane open(String button) throws Exception
    {
        // Clicked later because the dialog is modal; option() waits for it to show.
        click(button(panel, button));
        return option();
    }

    private static JComboBox combo(JOptionPane pane, String name)
    {
        // The option pane's message is the edit panel, so its parts are found by name inside it.
        return named((Component)pane.getMessage(), JComboBox.class, name);
    }

    private static JSpinner spinner(JOptionPane pane, String name)
    {
        return named((Component)pane.getMessage(), JSpinner.class, name);
    }

    @Test
    public void customize1kKeepsTheChosenCodesOnOkAndNothingOnCancel() throws Exception
    {
        JOptionPane pane = open("custom1k");
        JComboBox from = combo(pane, "comboRemapFrom"), to = combo(pane, "comboRemapTo");
        // By its button: "84" is the last entry, and "0a" is entry 9, code 0A.
        click(labelled((Component)pane.getMessage(), "84"));
        waitFor(() -> from.getSelectedIndex() == 0x7E);
        click(labelled((Component)pane.getMessage(), "0a"));
        waitFor(() -> from.getSelectedIndex() == 9);
        // The To combo shows the table byte for the chosen entry: entry 9 reads byte 0x381 + 9,
        // and the combo index equals that byte.
        assertEquals(hybrid1k[0x381 + 9] & 0xFF, to.getSelectedIndex());
        run(() -> to.setSelectedIndex(0x1C));
        // By the combo, then by the spinners.
        run(() -> from.setSelectedIndex(2));
        run(() -> to.setSelectedItem("FA ACK"));
        // Setting the From spinner to a scan code moves the combo to that code's entry, here entry
        // 3; the To spinner then sets entry 3 to E0.
        run(() -> spinner(pane, "spinRemapFrom").setValue(KeyPositions.scanCodes3[3]));
        assertEquals(3, from.getSelectedIndex());
        run(() -> spinner(pane, "spinRemapTo").setValue("E0 extended key"));
        answer(pane, JOptionPane.OK_OPTION);

        byte[] expected = hybrid1k.clone();
        expected[0x381 + 9] = 0x1C;
        expected[0x381 + 2] = (byte)0xFA;
        expected[0x381 + 3] = (byte)0xE0;
        // Three table bytes change, so the checksum byte at 0xDF is recomputed and the image must
        // still sum to zero.
        RomPatcher.checksum(expected, 0xDF);
        byte[] saved = RomPanelTest.save(panel, "saveHybrid1K", "custom1k.bin");
        assertArrayEquals(expected, saved);
        assertEquals(0, sum(saved));

        JOptionPane again = open("custom1k");
        // A change made in a second dialog and then cancelled leaves the saved image as before.
        run(() -> combo(again, "comboRemapTo").setSelectedIndex(0x33));
        answer(again, JOptionPane.CANCEL_OPTION);
        assertArrayEquals(expected, RomPanelTest.save(panel, "saveHybrid1K", "cancel1k.bin"));
    }

    @Test
    public void customize2kEditsTheTableAt0x341() throws Exception
    {
        JOptionPane pane = open("custom2k");
        JComboBox from = combo(pane, "comboRemapFrom"), to = combo(pane, "comboRemapTo");
        run(() -> from.setSelectedIndex(1));
        // Entry 1 of the 2k table is FC and entry 0 sits at 0x341, so code 2A lands at 0x341.
        assertEquals("FC Controller failed", to.getSelectedItem());
        run(() -> from.setSelectedIndex(0));
        run(() -> to.setSelectedIndex(0x2A));
        answer(pane, JOptionPane.OK_OPTION);

        byte[] expected = hybrid2k.clone();
        expected[0x341] = 0x2A;
        RomPatcher.checksum(expected, 0xDF);
        assertArrayEquals(expected, RomPanelTest.save(panel, "saveHybrid2K", "custom2k.bin"));
    }

    /** A code's sensitivity nibble in bytes 768-831: codes to 0x50 sit one place lower. */
    private static int nibble(byte[] rom, int code)
    {
        // Worked: code 0x21 gives place 0x20, byte 768 + 0x10, an even place so the high nibble;
        // code 0x51 keeps place 0x51, byte 768 + 0x28, an odd place so the low nibble.
        int place = code <= 0x50 ? code - 1 : code;
        int b = rom[768 + place / 2];
        return (place & 1) != 0 ? b & 0xF : (b >> 4) & 0xF;
    }

    @Test
    public void layout1kShowsAndWritesEachKeysSensitivity() throws Exception
    {
        JOptionPane pane = open("layout1k");
        JComboBox key = combo(pane, "comboWhichKey");
        JSpinner sensitivity = spinner(pane, "spinSensitivity");
        // The combo index is the code minus one, so index 0x20 edits code 0x21, whose nibble 3
        // lands high in byte 768 + 0x10, as expected below.
        run(() -> key.setSelectedIndex(0x20));
        assertEquals(nibble(hybrid1k, 0x21), sensitivity.getValue());
        run(() -> sensitivity.setValue(3));
        run(() -> key.setSelectedIndex(0x50));
        assertEquals(nibble(hybrid1k, 0x51), sensitivity.getValue());
        run(() -> sensitivity.setValue(12));
        answer(pane, JOptionPane.OK_OPTION);

        byte[] expected = hybrid1k.clone();
        expected[768 + 0x10] = (byte)((expected[768 + 0x10] & 0x0F) | 0x30);
        expected[768 + 0x28] = (byte)((expected[768 + 0x28] & 0xF0) | 0x0C);
        RomPatcher.checksum(expected, 0xDF);
        assertArrayEquals(expected, RomPanelTest.save(panel, "saveHybrid1K", "layout1k.bin"));
    }

    @Test
    public void layout2kPresetsRestoreThe3270BlockAndDropTheirKeys() throws Exception
    {
        byte[] pc = image5271();
        JOptionPane pane = open("layout2k");
        Component layout = (Component)pane.getMessage();
        JComboBox key = combo(pane, "comboWhichKey");
        JSpinner sensitivity = spinner(pane, "spinSensitivity");
        // Codes 07 (not on the AT), 19 (hidden on the AT) and 69 (keypad 1).
        int[] codes = { 0x07, 0x19, 0x69 };
        String[] presets = { "go84", "go89", "go104", "go122" };
        // For each preset, which of the three codes is dropped: a dropped key shows sensitivity 7,
        // and a kept key shows the 3270PC image's nibble.
        boolean[][] dropped = { { true, true, false }, { true, false, false }, { false, false, true }, { false, false, false } };
        for (int p = 0; p < presets.length; p++)
        {
            AbstractButton preset = button(layout, presets[p]);
            assertTrue(preset.isEnabled());
            run(preset::doClick);
            for (int k = 0; k < codes.length; k++)
            {
                int code = codes[k];
                run(() -> key.setSelectedIndex(code - 1));
                assertEquals(presets[p] + " " + code, dropped[p][k] ? 7 : nibble(pc, code), sensitivity.getValue());
            }
        }
        // Ending on go84 drops codes 07 and 19 but keeps 69, as the checks on the saved image
        // show.
        run(() -> button(layout, "go84").doClick());
        answer(pane, JOptionPane.OK_OPTION);

        byte[] saved = RomPanelTest.save(panel, "saveHybrid2K", "layout2k.bin");
        assertEquals(0, sum(saved));
        assertEquals(7, nibble(saved, 0x07));
        assertEquals(7, nibble(saved, 0x19));
        assertEquals(nibble(pc, 0x69), nibble(saved, 0x69));
    }
}
