/*
 * Calls the decoder's onClockChange straight from the test thread, as the MCU thread would, and
 * polls the text area on the event thread. The Send entry is driven through the Gui helpers, with
 * a list collecting what the listener receives.
 */
package info.dalvenex.keyboardhost;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import static info.dalvenex.keyboardhost.Gui.*;
import static org.junit.Assert.*;

/** The host side's frame decoder and its Send entry. */
public class HostPanelTest
{
    /** Clocks one frame in; a wrong parity or a low stop bit on request. */
    private static void frame(HostPanel host, int value, boolean goodParity, boolean stop)
    {
        List<Boolean> bits = new ArrayList<Boolean>();
        bits.add(false);
        // Parity starts at goodParity and flips with each set data bit, so a good frame has an odd
        // count of set data and parity bits: for 0xAA, four flips leave it true, five ones in all.
        boolean parity = goodParity;
        for (int n = 0; n < 8; n++)
        {
            boolean bit = ((value >> n) & 1) != 0;
            bits.add(bit);
            parity ^= bit;
        }
        bits.add(parity);
        bits.add(stop);
        for (boolean bit : bits)
        {
            // Only the falling edge clocks a bit; the rising edge is sent as well to show that the
            // decoder ignores it.
            host.onClockChange(false, bit);
            host.onClockChange(true, bit);
        }
    }

    @Test
    public void goodFramesAreShownInOrderAndBadOnesDropped() throws Exception
    {
        HostPanel host = onEdt(HostPanel::new);
        JTextArea received = named(host, JTextArea.class, "received");
        // A falling edge with data high is no start bit.
        host.onClockChange(false, true);
        frame(host, 0xAA, true, true);
        frame(host, 0x01, false, true);
        frame(host, 0x02, true, false);
        frame(host, 0xFA, true, true);
        waitFor(() -> received.getText().equals("AA FA "));

        // clearBuffer in the middle of a frame starts the decoder again.
        host.onClockChange(false, false);
        // A start bit and then one data bit leave the decoder mid-frame; without the reset, the
        // next frame's bits would be read at the wrong positions.
        host.onClockChange(false, true);
        run(host::clearBuffer);
        frame(host, 0x00, true, true);
        waitFor(() -> received.getText().equals("00 "));
    }

    @Test
    public void sendHandsOnOneHexByteAndRejectsAnythingElse() throws Exception
    {
        HostPanel host = onEdt(HostPanel::new);
        List<Byte> sent = new ArrayList<Byte>();
        host.setHostListener(sent::add);
        JTextField entry = named(host, JTextField.class, "byteToSend");
        for (String bad : new String[] { "", "zz", "1FF" })
        {
            run(() -> entry.setText(bad));
            // Clicked later because the error dialog is modal; message() closes it and returns its
            // text.
            click(button(host, "send"));
            assertEquals("Not one byte in hex: " + bad, message());
        }
        run(() -> entry.setText("a5"));
        run(button(host, "send")::doClick);
        assertEquals(List.of((byte)0xA5), sent);
    }
}
