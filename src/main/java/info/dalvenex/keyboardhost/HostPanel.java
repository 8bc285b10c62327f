package info.dalvenex.keyboardhost;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The host computer's side of the keyboard cable: shows the bytes that the
 * keyboard sends and sends bytes to the keyboard.
 */
public class HostPanel extends JPanel
{
    private JTextArea    received = new JTextArea(3, 60);
    private JTextField   byteToSend = new JTextField(3);
    private JButton      send = new JButton("Send");
    private HostListener hostListener = null;

    /**
     * Decoder state: -1 waits for a start bit, 0-7 count the data bits, 8 is the parity bit and 9
     * the stop bit. ones counts the set data and parity bits.
     */
    private int bitNumber = -1;
    private int value = 0;
    private int ones = 0;

    public HostPanel()
    {
        super(new BorderLayout());
        received.setName("received");
        received.setEditable(false);
        received.setLineWrap(true);
        byteToSend.setName("byteToSend");
        send.setName("send");
        send.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendActionPerformed();
            }
        });

        JPanel sendPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sendPanel.add(new JLabel("Host: byte to send (hex)"));
        sendPanel.add(byteToSend);
        sendPanel.add(send);
        add(new JScrollPane(received), BorderLayout.CENTER);
        add(sendPanel, BorderLayout.SOUTH);
    }

    /** Sets who receives the bytes sent from this panel. */
    public void setHostListener(HostListener value)
    {
        hostListener = value;
    }

    /** Empties the shown bytes and restarts the decoder. */
    public void clearBuffer()
    {
        synchronized (this)
        {
            bitNumber = -1;
        }
        received.setText("");
    }

    /**
     * Called from the MCU thread on each edge of the keyboard's clock line, true being released
     * (high). Each falling edge clocks in one bit of the frame: start bit 0, eight data bits least
     * significant first, odd parity, stop bit 1.
     */
    synchronized public void onClockChange(boolean clock, boolean data)
    {
        if (clock) return;
        if (bitNumber < 0)
        {
            // A high data line while waiting is not a start bit.
            if (!data)
            {
                bitNumber = 0;
                value = 0;
                ones = 0;
            }
            return;
        }
        if (bitNumber < 9)
        {
            if (data)
            {
                ones++;
                if (bitNumber < 8) value |= 1 << bitNumber;
            }
            bitNumber++;
            return;
        }
        // Stop bit: a frame with a wrong parity or stop bit is dropped.
        bitNumber = -1;
        if (data && (ones & 1) != 0)
        {
            final String hex = String.format("%02X ", value);
            Runnable r = new Runnable()
            {
                public void run()
                {
                    received.append(hex);
                }
            };
            SwingUtilities.invokeLater(r);
        }
    }

    private void sendActionPerformed()
    {
        String text = byteToSend.getText().trim();
        if (!text.matches("[0-9A-Fa-f]{1,2}"))
        {
            JOptionPane.showMessageDialog(this, "Not one byte in hex: " + text, "Send byte", JOptionPane.ERROR_MESSAGE);
            return;
        }
        hostListener.sendByte((byte)Integer.parseInt(text, 16));
    }
}
