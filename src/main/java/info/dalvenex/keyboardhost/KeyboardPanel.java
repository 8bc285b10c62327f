/*
 * Swing panel holding the 128 key buttons, 12 keyboard ID check boxes in two groups of six, and
 * three disabled LED check boxes. getID and isKeyDown may be called from other threads: each runs
 * a read on the event thread with invokeAndWait and returns the value that read produced. setLEDs
 * records the new value and schedules the check box update with invokeLater. The constructor first
 * runs initComponents, then switches to a GridBagLayout before any component is added.
 */
package info.dalvenex.keyboardhost;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Class representing the keyboard: the keys, the keyboard ID
 * switches and the LEDs.
 */
public class KeyboardPanel extends JPanel 
{
    private JToggleButton     buttons[] = new JToggleButton[128];
    private JToggleButton     keyid[] = new JToggleButton[12];
    private JToggleButton     led[] = new JToggleButton[3];
    private GridBagLayout     layout = new GridBagLayout();
    private int               ledStatus = -1; // Updated from KeyboardPCB
    private byte              kbID[] = new byte[2];
    
    private static final String ledName[] = { "Num", "Caps", "Scrl" };
    
    /** Creates new form Keyboard */
    public KeyboardPanel() 
    {
        initComponents();

        this.setLayout(layout);

        KeyPositions.addKeysToPanel(this, buttons, false);

        // Key 0x50 starts selected, so isKeyDown(0x50) reports it as down until it is clicked.
        buttons[0x50].setSelected(true);
        
        for (int n = 0; n < 12; n++)
        {
            keyid[n] = new JCheckBox();
            GridBagConstraints c = new GridBagConstraints();
            final int X_POS = 40;
            final int Y_POS = 1;
            
            // Boxes 0 to 5 sit in columns 40 to 45 and boxes 6 to 11 in columns 48 to 53, leaving
            // a two-column gap between the groups.
            c.gridx = X_POS + n + (n > 5 ? 2 : 0);
            c.gridy = Y_POS;
            c.gridwidth = 1;
            c.gridheight = 1;
            
            this.add(keyid[n], c);
        }
        
        for (int n = 0; n < 3; n++)
        {
            led[n] = new JCheckBox(ledName[n]);
            GridBagConstraints c = new GridBagConstraints();
            final int X_POS = 40;
            final int Y_POS = 3;
            
            // The LEDs go in columns 40, 44 and 48, each 3 wide.
            c.gridx = X_POS + n * 4;
            c.gridy = Y_POS;
            c.gridwidth = 3;
            c.gridheight = 1;
            
            // Disabled, so only setLEDs can change them.
            led[n].setEnabled(false);
            this.add(led[n], c);
        }
        
        for (int n = 0; n < 2; n++)
        {
            JLabel lab = new JLabel(n == 0 ? "KBDID A" : "KBDID B");
            GridBagConstraints c = new GridBagConstraints();
            final int X_POS = 40;
            final int Y_POS = 0;
            // Each six-wide label covers the columns of its group of ID boxes: 40 to 45 and 48 to
            // 53.
            c.gridx = X_POS + n * 8;
            c.gridy = Y_POS;
            c.gridwidth = 6;
            c.gridheight = 1;
            this.add(lab, c);
        }
            
        this.setVisible(true);
    }

    // Reads the keyboard ID check boxes into kbID; a selected box
    // clears its bit. Run on the EDT via getID.
    private void readID()
    {
        // The first box of each group maps to bit 5 and the sixth to bit 0, so bits 6 and 7 stay
        // set. For example, if only boxes 0 and 7 are selected, kbID[0] is 0xDF and kbID[1] is
        // 0xEF.
        byte mask = 0x20;
        byte result = (byte)0xFF;
        
        for (int n = 0; n < 12; n++)
        {
            if (keyid[n].isSelected())
            {
                result &= ~mask;
            }
            mask = (byte)(mask >> 1);
            
            if (n == 5)
            {
                kbID[0] = result;
                mask = 0x20;
                result = (byte)0xFF;
            }
            if (n == 11)
            {
                kbID[1] = result;
            }
        }
    }
    
    // Get keyboard ID set A if set == false, set B if set == true.
    // Could be called from any thread so uses invokeAndWait to get onto the EDT
    public byte getID(boolean set)
    {
        Runnable r = new Runnable() { public void run() { readID(); } };
        
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception ex) 
        { 
            return (byte)-1;
        }
        
        // invokeAndWait returns only after readID has finished, so kbID holds fresh values here;
        // the failure path returns -1, the same value as a group with no box selected.
        return kbID[set ? 1 : 0];
    }
    
    
    public boolean isKeyDown(int key)
    {
        // The anonymous Runnable cannot assign a local variable, so a one-element array carries
        // the result out.
        final boolean result[] = new boolean[1];
        Runnable r = new Runnable()
        {
            public void run()
            {
                // Masking with 0x7F keeps any key number within the 128-element buttons array.
                result[0] = buttons[key & 0x7F].isSelected();
            }
        };
        try
        {
            SwingUtilities.invokeAndWait(r);
            return result[0];
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    public void setLEDs(byte b)
    {
        // ledStatus starts at -1, so the first call with any other value always schedules an
        // update.
        if (ledStatus == b) return; // no change
        ledStatus = b;
        Runnable r = new Runnable()
        {
            public void run()
            {
                // Reads ledStatus when it runs, so if several calls arrive first, the latest value
                // is shown. Bit 0 is Num, bit 1 Caps and bit 2 Scrl; b = 5 sets Num and Scrl.
                int b = ledStatus;
                for (int n = 0; n < 3; n++)
                {
                    led[n].setSelected((b & 0x01) != 0);
                    b >>= 1;
                }
            }
        };
        
        SwingUtilities.invokeLater(r);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setName("Form"); // NOI18N

        // This 400 by 300 GroupLayout is replaced by the constructor right after this method
        // returns.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }
}
