/*
 * Builds the main window from one ROM panel, keyboard panel, host panel, MCU and keyboard board,
 * wires them together and stacks the three panels top to bottom. The board is where both sides
 * meet: it serves as the MCU's pins and as the host panel's listener. The ROM panel is given the
 * MCU and both side panels.
 */
package info.dalvenex.keyboardhost;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main frame: the ROM panel, the keyboard and the host side, wired to
 * one MCU through the keyboard's board.
 */
public class KeyboardHostView extends FrameView
{
    public KeyboardHostView(SingleFrameApplication app)
    {
        super(app);

        RomPanel      romPanel      = new RomPanel();
        KeyboardPanel keyboardPanel = new KeyboardPanel();
        HostPanel     hostPanel     = new HostPanel();
        MCU8048       mcu           = new MCU8048(getFrame());
        KeyboardPCB   pcb           = new KeyboardPCB(keyboardPanel, hostPanel);

        mcu.setIO(pcb);
        hostPanel.setHostListener(pcb);
        romPanel.setMCU(mcu);
        romPanel.setKeyboardPanel(keyboardPanel);
        romPanel.setHostPanel(hostPanel);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName("mainPanel");
        mainPanel.add(romPanel, BorderLayout.NORTH);
        mainPanel.add(keyboardPanel, BorderLayout.CENTER);
        mainPanel.add(hostPanel, BorderLayout.SOUTH);
        setComponent(mainPanel);
    }
}
