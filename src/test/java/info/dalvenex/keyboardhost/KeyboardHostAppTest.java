/*
 * Starts the real application once for the whole class through its main method, after the default
 * ROM images are written, and keeps its frame for every test. The tests share that one frame and
 * MCU, so a test that launches firmware stops it again and unticks the ID boxes it set, leaving
 * the status at stopped for the next test. Buttons are clicked later on the event thread, and
 * dialogs are answered through the Gui helpers.
 */
package info.dalvenex.keyboardhost;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static info.dalvenex.keyboardhost.Gui.*;
import static org.junit.Assert.*;

/** The program as its start command runs it: one frame, one MCU, the board and both sides. */
public class KeyboardHostAppTest
{
    private static JFrame frame;

    @BeforeClass
    public static void start() throws Exception
    {
        TestRoms.writeDefaults();
        KeyboardHostApp.main(new String[0]);
        // Polls until the frame is showing and holds a RomPanel, since both must exist before any
        // test looks them up.
        waitFor(() -> KeyboardHostApp.getApplication().getMainFrame().isShowing()
            && !all(KeyboardHostApp.getApplication().getMainFrame(), RomPanel.class).isEmpty());
        frame = KeyboardHostApp.getApplication().getMainFrame();
    }

    private static String status() throws Exception
    {
        return onEdt(() -> named(frame, JLabel.class, "mcuStatus").getText());
    }

    @Test
    public void startShowsTheRomPanelTheKeyboardAndTheHostSide() throws Exception
    {
        assertEquals("Keyboard Host", frame.getTitle());
        RomPanel rom = all(frame, RomPanel.class).get(0);
        List<AbstractButton> buttons = all(rom, AbstractButton.class);
        // Every button in the ROM panel carries text, so none is left blank.
        assertEquals(17, buttons.size());
        for (AbstractButton b : buttons) assertFalse(b.getName(), b.getText().isEmpty());
        // No filler panel lies over the 12 ID boxes and 3 LEDs.
        KeyboardPanel keyboard = all(frame, KeyboardPanel.class).get(0);
        List<JCheckBox> boxes = all(keyboard, JCheckBox.class);
        assertEquals(15, boxes.size());
        for (JCheckBox box : boxes)
        {
            for (Component c : keyboard.getComponents())
            {
                // Compares the bounds of each JPanel child of the keyboard with each box's bounds.
                assertFalse(c instanceof JPanel && c.getBounds().intersects(box.getBounds()));
            }
        }
        assertEquals(1, all(frame, HostPanel.class).size());
        assertEquals("MCU stopped.", status());
        assertEquals("IBM AT ROM image: Loaded 5170.bin", named(frame, JLabel.class, "lbl5170").getText());
    }

    @Test
    public void theFirmwareSeesKeysTalksWithTheHostAndStops() throws Exception
    {
        KeyboardPanel keyboard = all(frame, KeyboardPanel.class).get(0);
        JTextArea received = named(frame, JTextArea.class, "received");
        click(button(frame, "launch5170"));
        // The status label and a disabled launch button show that the firmware has started.
        waitFor(() -> status().equals("MCU running.") && !button(frame, "launch5170").isEnabled());

        // Key 50 is held from the start.
        waitFor(() -> received.getText().equals("50 "));
        AbstractButton key = labelled(keyboard, "2a");
        // The first click presses the key and the firmware reports 2A; the exact text waited for
        // further down shows that the second click adds no byte.
        click(key);
        waitFor(() -> received.getText().equals("50 2A "));
        click(key);

        // ID boxes 0 (ID A bit 5) and 11 (ID B bit 0); the LEDs are the last three boxes.
        List<JCheckBox> boxes = all(keyboard, JCheckBox.class);
        run(() -> {
            boxes.get(0).setSelected(true);
            boxes.get(11).setSelected(true);
            named(frame, JTextField.class, "byteToSend").setText("05");
        });
        click(button(frame, "send"));
        // The echo, P1 = ID A << 2 | 3 and P2 = ID B & the LED bits 0x3D that the firmware drives.
        waitFor(() -> received.getText().equals("50 2A 05 7F 3C "));
        // The last three boxes follow what the firmware drives: the first and third set, the
        // middle one clear.
        waitFor(() -> boxes.get(12).isSelected() && !boxes.get(13).isSelected() && boxes.get(14).isSelected());

        click(button(frame, "stopMCU"));
        waitFor(() -> status().equals("MCU stopped.") && button(frame, "launch5170").isEnabled()
            && !button(frame, "stopMCU").isEnabled());
        // Unticks the ID boxes so the shared frame is back as it was for the other tests.
        run(() -> {
            boxes.get(0).setSelected(false);
            boxes.get(11).setSelected(false);
        });
    }

    @Test
    public void anUnknownOpcodeStopsTheMcuWithAnErrorDialog() throws Exception
    {
        click(button(frame, "browse1k"));
        // The image starts with opcode 01, which the message names; once the dialog is closed
        // through message(), the MCU is stopped and launch is enabled again.
        choose(TestRoms.write("unknown.bin", new byte[] { 0x01, (byte)0xFF }));
        waitFor(() -> button(frame, "launch1k").isEnabled());
        click(button(frame, "launch1k"));
        assertEquals("Unknown 8048 opcode 0x01 at PC=0001", message());
        waitFor(() -> status().equals("MCU stopped.") && button(frame, "launch1k").isEnabled());
    }
}
