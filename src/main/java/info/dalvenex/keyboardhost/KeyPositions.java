/*
 * Lays out a keyboard's keys as toggle buttons on a GridBagLayout panel, using a fixed table of
 * cell rectangles, plus filler panels and a row of invisible labels. addKeysToPanel reads keyPos
 * four ints at a time, creates and labels one button per entry, stores it in the caller's array
 * and adds it to the panel. It then adds the spacers and the label row. With skipKey50 the entry
 * for key 0x50 is dropped and the remaining buttons are renumbered, so each button's label lines
 * up with the description at the same index in scanCodes3.
 */
package info.dalvenex.keyboardhost;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Class that holds the grid positions of all the keys of the keyboard.
 * Each entry is x, y, width, height.
 */
public class KeyPositions {
    /**
     * Holds 128 entries indexed by key number n (0x00 to 0x7F), measured in grid cells. For
     * example, entry 0x28 starts at column 15 and spans 13 columns, and under skipKey50 it becomes
     * button 0x28, labelled "29", which scanCodes3 describes as Space.
     */
    private final static int keyPos[] =
    {
        /* 00 */ 0,  14, 2, 2,
        /* 01 */ 0,  12, 2, 2, 
        
        /* 02 */ 0,  10, 2, 2,
        /* 03 */ 0,  8, 2, 2,
        /* 04 */ 0,  6, 2, 2,
        /* 05 */ 2,  6, 2, 2,
        /* 06 */ 8,  2, 2, 2,
        /* 07 */ 8,  0, 2, 2,
        /* 08 */ 2,  14, 2, 2,
        /* 09 */ 2,  12, 2, 2,
        /* 0A */ 2,  10, 2, 2,
        /* 0B */ 2,  8, 2, 2,
        /* 0C */ 6,  8, 3, 2,
        /* 0D */ 6,  6, 2, 2,
        /* 0E */ 10, 2, 2, 2,
        /* 0F */ 10, 0, 2, 2,
        /* 10 */ 6, 14, 4, 2,
        /* 11 */ 6, 12, 3, 2,
        /* 12 */ 9, 12, 2, 2,
        /* 13 */ 6, 10, 4, 2,
        /* 14 */ 9, 8, 2, 2,
        /* 15 */ 8, 6, 2, 2,
        /* 16 */ 12, 2, 2, 2,
        /* 17 */ 12, 0, 2, 2,
        /* 18 */ 12, 14, 3, 2,
        /* 19 */ 11, 12, 2, 2,
        /* 1A */ 12, 10, 2, 2,
        /* 1B */ 10, 10, 2, 2,
        /* 1C */ 11, 8, 2, 2,
        /* 1D */ 10, 6, 2, 2,
        /* 1E */ 14,  2, 2 ,2,
        /* 1F */ 14,  0, 2, 2,
        /* 20 */ 15, 12, 2, 2,
        /* 21 */ 13,  12, 2, 2,
        /* 22 */ 14, 10, 2, 2,
        /* 23 */ 13, 8, 2, 2,
        /* 24 */ 14, 6, 2, 2,
        /* 25 */ 12, 6, 2, 2,
        /* 26 */ 16, 2, 2, 2,
        /* 27 */ 16, 0, 2, 2,
        /* 28 */ 15, 14, 13, 2, 
        /* 29 */ 17, 12, 2, 2,
        /* 2A */ 16, 10, 2, 2,
        /* 2B */ 17, 8, 2, 2,
        /* 2C */ 15, 8, 2, 2,
        /* 2D */ 16, 6, 2, 2,
        /* 2E */ 18,  2, 2 ,2,
        /* 2F */ 18,  0, 2, 2,
        /* 30 */ 21, 12, 2, 2,
        /* 31 */ 19,  12, 2, 2,
        /* 32 */ 20, 10, 2, 2,
        /* 33 */ 18, 10, 2, 2,
        /* 34 */ 19, 8, 2, 2,
        /* 35 */ 18, 6, 2, 2,
        /* 36 */ 20, 2, 2, 2,
        /* 37 */ 20, 0, 2, 2,
        /* 38 */ 28, 14, 3, 2, 
        /* 39 */ 23, 12, 2, 2,
        /* 3A */ 22, 10, 2, 2,
        /* 3B */ 21, 8, 2, 2,
        /* 3C */ 20, 6, 2, 2,
        /* 3D */ 22, 6, 2, 2,
        /* 3E */ 22,  2, 2 ,2,
        /* 3F */ 22,  0, 2, 2,
        /* 40 */ 25, 12, 2, 2,
        /* 41 */ 24,  10, 2, 2,
        /* 42 */ 23, 8, 2, 2,
        /* 43 */ 25, 8, 2, 2,
        /* 44 */ 26, 6, 2, 2,
        /* 45 */ 24, 6, 2, 2,
        /* 46 */ 24, 2, 2, 2,
        /* 47 */ 24, 0, 2, 2,
        /* 48 */ 27, 12, 2, 2,
        /* 49 */ 29, 12, 2, 2,
        /* 4A */ 26, 10, 2, 2,
        /* 4B */ 28, 10, 2, 2,
        /* 4C */ 27, 8, 2, 2,
        /* 4D */ 28, 6, 2, 2,
        /* 4E */ 26,  2, 2 ,2,
        /* 4F */ 26,  0, 2, 2,
        /* 50 */ 31, 14, 2, 2,
        /* 51 */ 31,  12, 2, 2,
        /* 52 */ 30, 10, 2, 2,
        /* 53 */ 32, 10, 2, 2,
        /* 54 */ 29, 8, 2, 2,
        /* 55 */ 30, 6, 2, 2,
        /* 56 */ 28, 2, 2, 2,
        /* 57 */ 28, 0, 2, 2,
        /* 58 */ 33, 14, 3, 2, 
        /* 59 */ 33, 12, 3, 2,
        /* 5A */ 34, 10, 2, 2,
        /* 5B */ 31, 8, 2, 2,
        /* 5C */ 33, 8, 3, 2,
        /* 5D */ 32, 6, 2, 2,
        /* 5E */ 30,  2, 2 ,2,
        /* 5F */ 30,  0, 2, 2,
        /* 60 */ 40, 14, 2, 2,
        /* 61 */ 38,  12, 2, 2,
        /* 62 */ 40, 12, 2, 2,
        /* 63 */ 40, 10, 2, 2,
        /* 64 */ 38, 8, 2, 2,
        /* 65 */ 40, 8, 2, 2,
        /* 66 */ 34, 6, 2, 2,
        /* 67 */ 38, 6, 2, 2,
        /* 68 */ 46, 14, 2, 2, 
        /* 69 */ 46, 12, 2, 2,
        /* 6A */ 42, 12, 2, 2,
        /* 6B */ 46, 10, 2, 2,
        /* 6C */ 46, 8, 2, 2,
        /* 6D */ 42, 8, 2, 2,
        /* 6E */ 40, 6, 2, 2,
        /* 6F */ 42, 6, 2, 2,
        /* 70 */ 48, 14, 2, 2,
        /* 71 */ 50, 14, 2, 2,
        /* 72 */ 48, 12, 2, 2,
        /* 73 */ 48, 10, 2, 2,
        /* 74 */ 50, 10, 2, 2,
        /* 75 */ 48, 8, 2, 2,
        /* 76 */ 46, 6, 2, 2,
        /* 77 */ 48, 6, 2, 2,
        /* 78 */ 52, 14, 2, 2, 
        /* 79 */ 52, 12, 2, 2,
        /* 7A */ 50, 12, 2, 2,
        /* 7B */ 52, 10, 2, 2,
        /* 7C */ 52, 8, 2, 2,
        /* 7D */ 50, 8, 2, 2,
        /* 7E */ 50, 6, 2, 2,
        /* 7F */ 52, 6, 2, 2,
    };
    
    // Position of spacers like filler panels
    private final static int spacerPos[] = {
        /* 00 */ 4,  0, 2, 16,
        /* 01 */ 0, 4, 45, 2,
        /* 02 */ 36, 0, 2, 16,
        /* 03 */ 38, 14, 2, 2,
        /* 04 */ 38, 10, 2, 2,
        /* 05 */ 44, 4, 2, 12,
    };
    
    // Add GridBagLayout'd buttons from above to the panel
    public static void addKeysToPanel(JPanel panel, JToggleButton keys[], boolean skipKey50)
    {
        // The panel's previous layout is replaced, so every component is placed by the constraints
        // built below.
        panel.setLayout(new GridBagLayout());
        String scancode;
        // btnNum counts the buttons created so far; it equals n until key 0x50 is skipped, then
        // trails n by one.
        int btnNum = 0;
        int codeNum;
        
        for (int n = 0; n < keyPos.length / 4; n++)
        {
            // 80 is decimal for 0x50, so with skipKey50 only that entry is left out, giving 127
            // buttons instead of 128.
            if (!skipKey50 || n != 80)
            {
                // With skipKey50 the button index and label follow the order of scanCodes3. For
                // example n = 0x51 becomes button 0x50 labelled "51", and n = 0x7F becomes button
                // 0x7E labelled "84".
                if (skipKey50)
                {
                    // Key 0x50 is left out and the rest are numbered
                    // from 01; keys 01 and 7E are labelled 83 and 84
                    codeNum = btnNum + 1;
                    // Labels are two lowercase hex digits, so codeNum 10 gives "0a".
                    scancode = String.format("%02x", codeNum);
                    if (n == 1)
                    {
                        scancode = "83";
                    }
                    else if (n == 0x7F)
                    {
                        scancode = "84";
                    } 
                }
                else
                {
                    scancode = String.format("%02x", n);
                }
                // The caller's keys array must hold at least 128 buttons, or 127 with skipKey50,
                // or this store throws.
                keys[btnNum] = new JToggleButton(scancode);
                GridBagConstraints c = new GridBagConstraints();
                // Entry n starts at index n*4; for n = 0x0C that is index 48, giving column 6, row
                // 8, 3 columns wide and 2 rows high.
                c.gridx = keyPos[n*4 + 0];
                c.gridy = keyPos[n*4 + 1];
                c.gridwidth = keyPos[n*4 + 2];
                c.gridheight = keyPos[n*4 + 3];
                // HORIZONTAL stretches a button across all the columns it spans but keeps its
                // natural height.
                c.fill = GridBagConstraints.HORIZONTAL;
                
                // Clear the button's preferred size
                keys[btnNum].setPreferredSize(null);
                
                panel.add(keys[btnNum], c);
                btnNum++;
            }
        }
        
        // Six empty JPanels fill gaps in the grid; for example, spacer 01 covers row 4 across 45
        // columns from column 0, separating rows 0 to 2 from rows 6 to 14.
        for (int n = 0; n < spacerPos.length / 4; n++)
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = spacerPos[n*4 + 0];
            c.gridy = spacerPos[n*4 + 1];
            c.gridwidth = spacerPos[n*4 + 2];
            c.gridheight = spacerPos[n*4 + 3];
            // BOTH lets each spacer stretch over its whole rectangle.
            c.fill = GridBagConstraints.BOTH;
            JPanel padding = new JPanel();
            
            panel.add(padding, c);
        }
        
        // The rightmost keys start at column 52 and are 2 wide, so columns 0 to 53 are all in use
        // and each gets one label.
        for (int column = 0; column < 54; column++)
        {
            // Row of labels in the background colour, one per grid column
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = column;
            // Row 18 lies below every key and spacer, whose rows end at 15.
            c.gridy = 18;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.fill = GridBagConstraints.BOTH;
            // A one-column label in every column gives each column a nonzero width, so a key's
            // on-screen width follows the number of columns it spans.
            JLabel lab = new JLabel("_^_");
            // Matching the background hides the text while the label still takes up its size.
            lab.setForeground(panel.getBackground());
            panel.add(lab, c);
        }
    }
    
    /**
     * Array of scancodes and descriptions
     */
    public static final String[] scanCodes3 =
    { "01 L9", "83 L7 Print", "03 L5 ChgSc / Jump", "04 L3 WS / ExSel", 
        "05 L1 SysRq", "06 L2 Clear / Test", "07 PF1", "08 PF13", 
        "09 L10 / Ctrl", "0A L8 / Pause", "0B L6 / EraseEOF", "0C L4 / Finish", 
        "0D Tab", "0E `", "0F PF2", "10 PF14", 
        "11 Reset / Quit", "12 Left Shift", "13 > <", "14 Caps Lock", 
        "15 Q", "16 1", "17 PF3", "18 PF15", 
        "19 Left Alt", "1A Z", "1B S", "1C A", 
        "1D W", "1E 2", "1F PF4", "20 PF16", 
        "21 C", "22 X", "23 D", "24 E", 
        "25 4", "26 3", "27 PF5", "28 PF17", 
        "29 Space", "2A V", "2B F", "2C T", 
        "2D R", "2E 5", "2F PF6", "30 PF18", 
        "31 N", "32 B", "33 H", "34 G", 
        "35 Y", "36 6", "37 PF7", "38 PF19", 
        "39 Right Alt", "3A M", "3B J", "3C U", 
        "3D 7", "3E 8", "3F PF8", "40 PF20", 
        "41 ,", "42 K", "43 I", "44 O", 
        "45 0", "46 9", "47 PF9", "48 PF21", 
        "49 .", "4A /", "4B L", "4C ;", 
        "4D P", "4E _", "4F PF10", "50 PF22", 
        "51 Under Right Shift", "52 @ '", "53 # ~", "54 [", 
        "55 =", "56 PF11", "57 PF23", "58 Right Ctrl", 
        "59 Right Shift", "5A Return", "5B ]", "5C # \\", 
        "5D Under Backspace", "5E PF12", "5F PF24", "60 Cursor down", 
        "61 Cursor left", "62 Home", "63 Cursor up", "64 Backtab", 
        "65 Insert", "66 Backspace", "67 PA1", "68 Under keypad 0", 
        "69 Keypad 1", "6A Cursor right", "6B Keypad 4", "6C Keypad 7", 
        "6D Del", "6E PA2", "6F PA3", "70 Keypad 0", 
        "71 Keypad .", "72 Keypad 2", "73 Keypad 5", "74 Keypad 6", 
        "75 Keypad 8", "76 Escape", "77 Num Lock", "78 Under Keypad Enter", 
        "79 Keypad Enter", "7A Keypad 3", "7B Keypad -", "7C Keypad + / tab", 
        "7D Keypad 9", "7E Scroll Lock", "84 Keypad Space"  }
    /**
     * scanCodes3 has 127 entries; entry k begins with the label that addKeysToPanel gives button k
     * under skipKey50, e.g. entry 0x50 is "51 Under Right Shift".
     */
    ;
}
