/*
 * Lets the user view and edit a table of 4-bit per-key values packed two per byte at offsets 768
 * to 831 of a ROM image array, and load preset tables from a second image. A grid of 127 toggle
 * buttons, a key combo box and a key spinner all select the same key and keep each other in step
 * through their handlers. The sensitivity spinner writes the chosen key's nibble back into the
 * array in place and relabels its button. Every single-key read and write goes through
 * getSensitivity and setSensitivity. Preset buttons copy a saved 64-byte table over the live one,
 * force chosen keys to 7, then redraw the labels and re-sync the controls.
 */
package info.dalvenex.keyboardhost;

import javax.swing.SpinnerModel;

/**
 * A GUI to allow a user to alter a keyboard to match the layout they already 
 * know.
 *
 */
public class PhysicalLayoutPanel extends javax.swing.JPanel {

    /**
     * Edited in place, so changes show up in the caller's array; only bytes 768 to 831 are ever
     * touched.
     */
    private byte[] rom;
    /**
     * Null when no preset image was given, which disables the four preset buttons; otherwise a
     * private 64-byte copy, so later edits to rom never alter the presets even if both arguments
     * are the same array.
     */
    private byte[] keys122;
    /**
     * Scan codes, numbered as getSensitivity takes them, that the 104 preset resets to 7.
     */
    private static final short[] numPadKeys = {0x68, 0x69, 0x6B, 0x6C, 0x70,
                                               0x72, 0x73, 0x75, 0x71, 0x7A,
                                               0x74, 0x7D, 0x78, 0x79, 0x7B,
                                               0x7C, 0x76, 0x77, 0x7E, 0x7F};

    /**
     * Scan codes reset to 7 by both the 89 and 84 presets.
     */
    private static final short[] nonATKeys = {0x07, 0x0F, 0x17, 0x1F, 0x27,
                                              0x2F, 0x37, 0x3F, 0x47, 0x4F,
                                              0x56, 0x5E, 0x08, 0x10, 0x18,
                                              0x20, 0x28, 0x30, 0x38, 0x40,
                                              0x48, 0x50, 0x57, 0x5F, 0x60,
                                              0x61, 0x62, 0x63, 0x64, 0x65,
                                              0x67, 0x6A, 0x6D, 0x6E,
                                              0x6F};
    
    /**
     * Extra scan codes reset to 7 only by the 84 preset; 0x68 and 0x78 also appear in numPadKeys.
     */
    private static final short[] hiddenATKeys = {0x19, 0x39, 0x13, 0x51, 0x53,
                                               0x5C, 0x68, 0x78};

    /**
     * Create a new PhysicalLayoutPanel
     */
    public PhysicalLayoutPanel(byte[] rom, byte[] keys122)
    {
        super();
        this.rom = rom;
        if (keys122 != null)
        {
            // Only the 64 table bytes at offset 768 are kept; the source must hold at least 832
            // bytes or arraycopy throws.
            this.keys122 = new byte[64];
            System.arraycopy(keys122, 768, this.keys122, 0, 64);
        }
        
        initComponents();
        // The key spinner and the combo box share scanCodes3, so an index in one is the same key
        // in the other, and index n stands for scan code n+1 everywhere below.
        spinWhichKey.setModel(new javax.swing.SpinnerListModel(KeyPositions.scanCodes3));
        // Drops the designer's placeholder items.
        comboWhichKey.removeAllItems();
        for (int n = 0; n < KeyPositions.scanCodes3.length; n++)
        {
            comboWhichKey.addItem(KeyPositions.scanCodes3[n]);
        }
        go122.setEnabled(this.keys122 != null);
        go104.setEnabled(this.keys122 != null);
        go84.setEnabled(this.keys122 != null);
        go89.setEnabled(this.keys122 != null);
        // The buttons array is handed over here before the loop below uses its elements, so this
        // call has to come first.
        KeyPositions.addKeysToPanel(keysPanel, buttons, true);

        // Attach our listener to all the buttons
        for (int n = 0; n < buttons.length; n++)
        {
            buttons[n].addActionListener(
                new java.awt.event.ActionListener() 
                {
                    public void actionPerformed(java.awt.event.ActionEvent evt) 
                    {
                        keyButtonClicked(evt);
                    }
                });
        }
        
        // The range 0..15 is exactly what one 4-bit nibble can hold. The spinner starts at the
        // selected key's value.
        spinSensitivity.setModel(new javax.swing.SpinnerNumberModel(
            getSensitivity((short)(comboWhichKey.getSelectedIndex() + 1)) & 0xF, 0, 15, 1));
        // Cleared only now so that showLayout, blocked until here, first labels the buttons once
        // every control exists.
        initialising = false;
        showLayout();
    }
    
    /**
     * Finds the clicked button's index by comparing each element with the event source and makes
     * it the combo's selection, then runs the combo handler directly so both spinners and the
     * highlight follow. Because that handler re-selects the clicked toggle, a second click on an
     * already selected key leaves it selected.
     */
    private void keyButtonClicked(java.awt.event.ActionEvent evt)
    {
        for (int n = 0; n < buttons.length; n++)
        {
            if (evt.getSource().equals(buttons[n]))
            {
                comboWhichKey.setSelectedIndex(n);
                comboWhichKeyActionPerformed(evt);
            }
        }
    }
    
    /**
     * Returns the 4-bit value of scan code sc. After the shift below, an even position is the high
     * nibble and an odd one the low nibble of byte 768 + sc/2. Example: sc 1 becomes 0, the high
     * nibble of byte 768; sc 2 becomes 1, the low nibble of 768; sc 0x51 stays 81, the low nibble
     * of byte 808. Since 0x50 maps to position 79, position 80 (the high nibble of byte 808) is
     * never used, and sc 127 reaches byte 831, the table's end.
     */
    private short getSensitivity(short sc)
    {
        // Scan codes up to 0x50 are stored one nibble position lower
        if (sc <= 0x50) sc--;
        
        if ((sc & 1) != 0)
            return (short) (rom[768 + sc / 2] & 0xF);
        else
            return (short) ((rom[768 + sc / 2] >> 4) & 0xF);
    }
    
    /**
     * Writes into the same nibble getSensitivity reads, clearing only that half of the byte first
     * so the neighbouring key is kept; only the low 4 bits of value are stored, e.g. value 0x1A
     * stores 0xA.
     */
    private void setSensitivity(short sc, short value)
    {
        // Scan codes up to 0x50 are stored one nibble position lower
        if (sc <= 0x50) sc--;
        
        if ((sc & 1) != 0)
        {
            rom[768 + sc / 2] &= 0xF0;
            rom[768 + sc / 2] |= (value & 0xF);
        }
        else
        {
            rom[768 + sc / 2] &= 0x0F;
            rom[768 + sc / 2] |= ((value << 4) & 0xF0);
        }
    }
    
    /**
     * Relabels each of the 127 buttons with its current value; button key shows scan code key+1,
     * so the loop covers scan codes 1 to 127.
     */
    private void showLayout()
    {
        // Does nothing until the constructor clears the flag.
        if (initialising) return;
        for (short key = 0; key < 127; key++)
        {
            short value = getSensitivity((short) (key + 1));
        
            buttons[key].setText(Integer.toString(value));
        }
    }
    
    /** 
     * Reset a list of scan codes to value 7
     */
    private void dropkeys(short[] keys)
    {
        // Entries are passed as scan codes directly, with no +1, unlike the callers that start
        // from a button index.
        for (int n = 0; n < keys.length; n++)
        {
            setSensitivity(keys[n], (short) 7);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated by the form designer; widgets are created here and wired to the handlers
        // below.
        keysPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        comboWhichKey = new javax.swing.JComboBox();
        spinWhichKey = new javax.swing.JSpinner();
        spinSensitivity = new javax.swing.JSpinner();
        jLabel2 = new javax.swing.JLabel();
        go122 = new javax.swing.JButton();
        go104 = new javax.swing.JButton();
        go84 = new javax.swing.JButton();
        go89 = new javax.swing.JButton();

        setName("Form"); // NOI18N

        keysPanel.setName("keysPanel"); // NOI18N

        // An empty layout that only asks for a preferred size of 873 by 204 pixels for the key
        // area.
        javax.swing.GroupLayout keysPanelLayout = new javax.swing.GroupLayout(keysPanel);
        keysPanel.setLayout(keysPanelLayout);
        keysPanelLayout.setHorizontalGroup(
            keysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 873, Short.MAX_VALUE)
        );
        keysPanelLayout.setVerticalGroup(
            keysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 204, Short.MAX_VALUE)
        );

        // Label and button texts come from the application's resource map for this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(info.dalvenex.keyboardhost.KeyboardHostApp.class).getContext().getResourceMap(PhysicalLayoutPanel.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        // Placeholder items, replaced with scanCodes3 by the constructor.
        comboWhichKey.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboWhichKey.setName("comboWhichKey"); // NOI18N
        comboWhichKey.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboWhichKeyActionPerformed(evt);
            }
        });

        spinWhichKey.setName("spinWhichKey"); // NOI18N
        spinWhichKey.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinWhichKeyStateChanged(evt);
            }
        });

        spinSensitivity.setName("spinSensitivity"); // NOI18N
        spinSensitivity.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spinSensitivityStateChanged(evt);
            }
        });

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        go122.setText(resourceMap.getString("go122.text")); // NOI18N
        go122.setName("go122"); // NOI18N
        go122.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                go122ActionPerformed(evt);
            }
        });

        go104.setText(resourceMap.getString("go104.text")); // NOI18N
        go104.setName("go104"); // NOI18N
        go104.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                go104ActionPerformed(evt);
            }
        });

        go84.setText(resourceMap.getString("go84.text")); // NOI18N
        go84.setName("go84"); // NOI18N
        go84.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                go84ActionPerformed(evt);
            }
        });

        go89.setText(resourceMap.getString("go89.text")); // NOI18N
        go89.setName("go89"); // NOI18N
        go89.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                go89ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the keys panel stretches across; the preset buttons form one row, and
        // label, combo, key spinner, label and a 47-pixel sensitivity spinner form another.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(keysPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(go122)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(go104)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(go89)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(go84))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addComponent(comboWhichKey, javax.swing.GroupLayout.PREFERRED_SIZE, 194, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(spinWhichKey, javax.swing.GroupLayout.PREFERRED_SIZE, 194, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spinSensitivity, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically the flexible top gap pushes everything down, in the order preset row,
        // selector row, keys panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(go122)
                    .addComponent(go104)
                    .addComponent(go89)
                    .addComponent(go84))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(comboWhichKey, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(spinWhichKey, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(spinSensitivity, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(keysPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Central sync point: shows the selected key in the key spinner, loads its nibble into the
     * sensitivity spinner and makes its toggle the only one selected.
     */
    private void comboWhichKeyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_comboWhichKeyActionPerformed

        short n = (short) comboWhichKey.getSelectedIndex();
        // -1 means no selection; returning then avoids indexing scanCodes3 with it.
        if (n < 0 || n > 0x7F) return;

        spinWhichKey.setValue(KeyPositions.scanCodes3[n]);
        // Setting this spinner can fire spinSensitivityStateChanged, which writes the same nibble
        // straight back.
        spinSensitivity.setValue(getSensitivity((short)(n + 1)) & 0xF);

        // Highlight the button
        for (int m = 0; m < buttons.length; m++)
        {
            // The array starts with 127 null slots, so unfilled entries are skipped.
            if (buttons[m] != null)
            {
                buttons[m].setSelected( (n == m));
            }
        }
    }//GEN-LAST:event_comboWhichKeyActionPerformed

    /**
     * Maps the key spinner's value back to its index by searching scanCodes3 for the first equal
     * entry, then selects that index in the combo and loads the key's nibble; a value not in the
     * list changes nothing.
     */
    private void spinWhichKeyStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinWhichKeyStateChanged
        SpinnerModel model = spinWhichKey.getModel();
        Object    o     = model.getValue();
        
        for (int n = 0; n < KeyPositions.scanCodes3.length; n++)
        {
            if (KeyPositions.scanCodes3[n].equals(o))
            {
                comboWhichKey.setSelectedIndex(n);
                spinSensitivity.setValue(getSensitivity((short)(n + 1)) & 0xF);
                break;
            }
        }
    }//GEN-LAST:event_spinWhichKeyStateChanged

    /**
     * Restores the whole saved table byte for byte, then relabels every button and re-runs the
     * combo handler so the spinner shows the restored value of the selected key.
     */
    private void go122ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_go122ActionPerformed
        // Covers the case where no preset image was given; the buttons are disabled then as well.
        if (keys122 == null) return;
        System.arraycopy(keys122, 0, rom, 768, 64);
        showLayout();
        comboWhichKeyActionPerformed(evt);
    }//GEN-LAST:event_go122ActionPerformed

    /**
     * Same restore as go122, then resets the numPadKeys entries to 7.
     */
    private void go104ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_go104ActionPerformed
        if (keys122 == null) return;
        System.arraycopy(keys122, 0, rom, 768, 64);
        // The reset runs after the copy so it overrides the restored values.
        dropkeys(numPadKeys);
        showLayout();
        comboWhichKeyActionPerformed(evt);
    }//GEN-LAST:event_go104ActionPerformed

    /**
     * Restore, then resets both nonATKeys and hiddenATKeys to 7; the order of the two resets does
     * not matter since both write 7.
     */
    private void go84ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_go84ActionPerformed
        if (keys122 == null) return;
        System.arraycopy(keys122, 0, rom, 768, 64);
        dropkeys(nonATKeys);
        dropkeys(hiddenATKeys);
        showLayout();
        comboWhichKeyActionPerformed(evt);
    }//GEN-LAST:event_go84ActionPerformed

    /**
     * Restore, then resets only nonATKeys to 7, leaving hiddenATKeys at their saved values.
     */
    private void go89ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_go89ActionPerformed
        if (keys122 == null) return;
        System.arraycopy(keys122, 0, rom, 768, 64);
        dropkeys(nonATKeys);
        showLayout();
        comboWhichKeyActionPerformed(evt);
    }//GEN-LAST:event_go89ActionPerformed

    /**
     * Stores the sensitivity spinner's value for whichever key the key spinner shows and relabels
     * that key's button. The key is found by value in scanCodes3, and the loop does not stop at a
     * match, so equal entries would each be written.
     */
    private void spinSensitivityStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_spinSensitivityStateChanged
        SpinnerModel modelKey   = spinWhichKey.getModel();
        SpinnerModel modelValue = spinSensitivity.getModel();
        Object    oKey   = modelKey.getValue();
        Object    oValue = modelValue.getValue();

        try
        {
            // Any Throwable, such as a ClassCastException when the value is not an Integer, ends
            // the update silently, possibly after some writes.
            Integer i = (Integer) oValue;
            
            for (int n = 0; n < KeyPositions.scanCodes3.length; n++)
            {
                if (KeyPositions.scanCodes3[n].equals(oKey))
                {
                    setSensitivity((short)(n + 1), (short) (i.intValue() & 0xF));
                    // The label shows the unmasked value, which equals the stored nibble while the
                    // spinner stays within 0 to 15.
                    buttons[n].setText(Integer.toString(i.intValue()));
                }
            }
        } catch (Throwable t) { }

    }//GEN-LAST:event_spinSensitivityStateChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox comboWhichKey;
    private javax.swing.JButton go104;
    private javax.swing.JButton go122;
    private javax.swing.JButton go84;
    private javax.swing.JButton go89;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel keysPanel;
    private javax.swing.JSpinner spinSensitivity;
    private javax.swing.JSpinner spinWhichKey;
    // End of variables declaration//GEN-END:variables
    private javax.swing.JToggleButton[] buttons = new javax.swing.JToggleButton[127];
    /**
     * True from field initialization until the end of the constructor; while set, showLayout does
     * nothing.
     */
    private boolean initialising = true;
}
