/*
 * Loads two base keyboard ROM images from disk, checks each one with an 8-bit sum and a seven-byte
 * signature, builds 1k and 2k hybrid images from them through RomPatcher, and launches any of the
 * four images on an MCU8048. Each image is held in a byte-array field, where null means not
 * available. Every load, create and MCU start/stop event ends in enableControls, which works out
 * which buttons are usable from those fields and the MCU's running state. The MCU and the keyboard
 * and host panels come in through setters. Edits and layout changes are made on a copy inside a
 * modal dialog and replace the image only when OK is chosen.
 */
package info.dalvenex.keyboardhost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Implements MCURunningListener so that, once setMCU has registered it, the MCU's start and stop
 * notifications arrive in onMCUStartStop and the launch and stop buttons follow the MCU's state.
 */
public class RomPanel extends javax.swing.JPanel implements MCURunningListener {
    /**
     * The four ROM images. rom5170 and rom5271 are set only after a load passes both the checksum
     * and the signature check. rom1k and rom2k come from loading a file, from the create buttons,
     * or from an accepted customize or layout dialog. A null value disables every button that
     * needs that image.
     */
    private byte[] rom5170 = null, rom5271 = null, rom1k = null, rom2k = null;
    
    /**
     * Seven bytes that must appear at offset 0x3C4 of a file loaded into rom5170, or load5170
     * rejects it with "Bad signature".
     */
    private final byte[] magic5170 = { 0x31, 0x35, 0x30, 0x33, 0x30, 0x39, 0x39};
    /**
     * The matching seven-byte signature for rom5271, checked at the same 0x3C4 offset by load5271.
     */
    private final byte[] magic5271 = { 0x03, 0x17, 0x28, (byte)0xE8, (byte)0xCC, 0x53, 0x03};
    
    /**
     * Optional peer panels that launch makes visible before starting the MCU. Either may stay
     * null, and launch skips whichever is missing.
     */
    private KeyboardPanel keyboardPanel = null;
    private HostPanel     hostPanel = null;
    /**
     * Set only through setMCU. While it is null, enableControls disables every launch and stop
     * button and shows "MCU not present.".
     */
    private MCU8048       mcu = null;   
    
    /** Creates new form RomPanel */
    public RomPanel() {
        // The components must exist before anything else runs, because the load calls below write
        // to the labels and enableControls touches every button.
        initComponents();
        // Overrides whatever text the resource map gave these two buttons.
        layout1k.setText("Layout...");
        layout2k.setText("Layout...");
        // Startup loads from the paths placed in the text fields by the resource map. With
        // initial=true, a failure is written into the label instead of a dialog, and the image
        // field is reset to null.
        load5170(true);
        load5271(true);
    }
  
    /** Sets the MCU to be displayed
     */          
    public void setMCU(MCU8048 value) {
        // value must be non-null, because setListener is called on it directly. enableControls
        // runs afterwards so the launch buttons reflect the new MCU at once.
        mcu = value;
        mcu.setListener(this);
        enableControls();
    }        

    /** Gets the MCU being displayed
     */          
    public MCU8048 getMCU() { return mcu; }
    
    
    /** Sets the panel associate with the keyboard window
     */          
    public void setKeyboardPanel(KeyboardPanel kp) {
        keyboardPanel = kp;
    }
        
    /** Gets the panel associated with the keyboard window
     */          
    public KeyboardPanel getKeyboardPanel() { return keyboardPanel; }
        
    /** Sets the panel associate with the host window
     */          
    public void setHostPanel(HostPanel hp) {
        hostPanel = hp;
    }
    
    /** Gets the panel associated with the host window
     */          
    public HostPanel getHostPanel() { return hostPanel; }
        
    
    /** Loads a ROM file
     * 
     * @param filename  Filename to load
     * @return  Contents of the file
     */    
    private byte[] loadRom(String filename) throws IOException, FileNotFoundException {
        // At most 4096 bytes are read, in one read call on the stream. The try-with-resources
        // block closes the stream before the length is examined.
        byte[]          buffer = new byte[4096];
        int             len;
        
        try (FileInputStream is = new FileInputStream(filename)) {
            len = is.read(buffer);
        }
        // read returns -1 only when the stream is already at its end, so an empty file is reported
        // as an IOException. load5170 and the other loaders catch it and rethrow it as "Not
        // loaded: ...".
        if (len < 0)
            throw new IOException(filename + ": Empty file");

        // A short read is copied into an exactly sized array, so rom.length equals the bytes read.
        // For example, a 2048-byte file yields a 2048-byte array, which passes the 0x800 length
        // checks for the 2k buttons but not a 0x1000 size. A read that fills all 4096 bytes
        // returns the buffer itself.
        if (len < 4096) {   // Trim
           byte[] buf2 = new byte[len];
           System.arraycopy(buffer, 0, buf2, 0, len);
           return buf2;
        }          
        return buffer;  
    }
    
    /** Saves a ROM file
     * 
     * @param filename  Filename to save to
     * @param rom       Contents of the file
     */
    private void saveRom(File filename, byte[] rom) {
         // Write errors are shown in a dialog and not rethrown, so callers continue as if the save
         // had returned normally.
         try (FileOutputStream os = new FileOutputStream(filename)) {
            os.write(rom);
         } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Save ROM", JOptionPane.ERROR_MESSAGE);
        } 
    }        
     
    /**
     * Called by the MCU through the listener registered in setMCU whenever it starts or stops.
     * Recomputing the controls keeps launch available only while stopped and stop available only
     * while running.
     */
    public void onMCUStartStop(boolean running) {
        enableControls();        
    }
    
    /**
     * The only place button enabled states and the status text are decided. It reads only the four
     * image fields and the MCU's state, so it must be called again after any of them changes.
     */
    private void enableControls() { 
        // Creating a hybrid needs both base images, and that alone decides the 1k and 2k create
        // buttons. Whether a hybrid already exists plays no part.
        createHybrid1K.setEnabled(rom5170 != null && rom5271 != null);
        saveHybrid1K  .setEnabled(rom1k != null);
        createHybrid2K.setEnabled(rom5170 != null && rom5271 != null);
        saveHybrid2K  .setEnabled(rom2k != null);

        // Customize and layout need at least 0x400 bytes (1024) for the 1k image and 0x800 (2048)
        // for the 2k image. These are the same minimums the handlers check before opening their
        // dialogs.
        custom1k.setEnabled(rom1k != null && rom1k.length >= 0x400);
        custom2k.setEnabled(rom2k != null && rom2k.length >= 0x800);
        
        layout1k.setEnabled(rom1k != null && rom1k.length >= 0x400);
        layout2k.setEnabled(rom2k != null && rom2k.length >= 0x800);

        // Launching needs the image, an MCU, and that MCU not already running. launch repeats the
        // same test, so a stale enabled button cannot start a second run.
        launch5170.setEnabled(rom5170 != null && mcu != null && !mcu.isRunning());
        launch5271.setEnabled(rom5271 != null && mcu != null && !mcu.isRunning());
        launch1k  .setEnabled(rom1k   != null && mcu != null && !mcu.isRunning());
        launch2k  .setEnabled(rom2k   != null && mcu != null && !mcu.isRunning());
        
        stopMCU   .setEnabled(mcu != null && mcu.isRunning());
        if (mcu == null) {
            mcuStatus.setText("MCU not present.");
        } else if (mcu.isRunning()) {
            mcuStatus.setText("MCU running.");
        } else {
            mcuStatus.setText("MCU stopped.");            
        }
    }

    
    /**
     * Wraps load5170 for the UI. When the user browses (initial=false), a failure shows a dialog
     * and leaves the previously loaded rom5170 in place, even though the text field already shows
     * the new path. At startup (initial=true), the error goes into the label and the image is
     * cleared.
     */
    private void load5170(boolean initial) {
       try {
           load5170();
           // Reached only when load5170 returned without throwing, so the label names the file
           // that is now in rom5170.
           label5170.setText("IBM AT ROM image: Loaded " + name5170.getText()); 
       } catch (Exception ex) {
            if (!initial) 
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Load ROM", JOptionPane.ERROR_MESSAGE);
            else {
                label5170.setText("IBM 5170 ROM image:  " + ex.getMessage());
                rom5170 = null;
            }
        }
        enableControls();                
    }    

    /**
     * Same success and failure handling as load5170(boolean), applied to the 3270PC image and its
     * label.
     */
    private void load5271(boolean initial) {
       try {
           load5271();  
           label5271.setText("IBM 3270PC ROM image: Loaded " + name5271.getText()); 
       } catch (Exception ex) {
            if (!initial) 
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Load ROM", JOptionPane.ERROR_MESSAGE);
            else {
                label5271.setText("IBM 3270PC ROM image:  " + ex.getMessage());
                rom5271 = null;
            }
        }
        enableControls();                
    }    
 
    /**
     * Same handling for the 1k hybrid. A non-zero checksum does not reach this catch, because
     * load1k only warns about it and still accepts the file.
     */
    private void load1k(boolean initial) {
       try {
           load1k();  
           labelHybrid1K.setText("Hybrid 1k ROM image: Loaded " + name1k.getText()); 
       } catch (Exception ex) {
            if (!initial) 
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Load ROM", JOptionPane.ERROR_MESSAGE);
            else {
                labelHybrid1K.setText("Hybrid 1k ROM image:  " + ex.getMessage());
                rom1k = null;
            }
        }
        enableControls();                
    }    

    /**
     * Same handling for the 2k hybrid, with the same warning-only treatment of the checksum inside
     * load2k.
     */
    private void load2k(boolean initial) {
       try {
           load2k();
           labelHybrid2K.setText("Hybrid 2k ROM image: Loaded " + name2k.getText()); 
       } catch (Exception ex) {
            if (!initial) 
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Load ROM", JOptionPane.ERROR_MESSAGE);
            else {
                labelHybrid2K.setText("Hybrid 2k ROM image:  " + ex.getMessage());
                rom2k = null;
            }
        }
        enableControls();                
    }    
    
    /**
     * Reads the file named in the text field and rejects it unless its bytes sum to zero and the
     * signature matches at 0x3C4. rom5170 is assigned only after both checks pass, so a rejected
     * file never replaces an earlier good image.
     */
    private void load5170() throws Exception {
        String filename = name5170.getText();
        
        try {
            byte result[] = loadRom(filename);
            if (!verifyChecksum(result)) 
                throw new Exception(filename + ": Bad checksum");
            // A file shorter than 0x3C4 plus seven bytes makes the signature loop index past the
            // array. The resulting exception is not an IOException, so it passes up unwrapped to
            // load5170(boolean), whose catch of Exception reports it like any other failure.
            if (!verifySignature(result, magic5170, 0x3C4))
                throw new Exception(filename + ": Bad signature");                
            
            rom5170 = result;
        } catch (FileNotFoundException ex) {
            throw new Exception("Not found: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new Exception("Not loaded: " + ex.getMessage(), ex);
        }
        enableControls();        
    }
    
    /**
     * Same load, checksum and signature rules as load5170, using magic5271. rom5271 is set only on
     * full success.
     */
    private void load5271() throws Exception {
        String filename = name5271.getText();
        
        try {
            byte result[] = loadRom(filename);
            if (!verifyChecksum(result)) 
                throw new Exception(filename + ": Bad checksum");
            if (!verifySignature(result, magic5271, 0x3C4)) 
                throw new Exception(filename + ": Bad signature");
            
            rom5271 = result;
        } catch (FileNotFoundException ex) {
            throw new Exception("Not found: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new Exception("Not loaded: " + ex.getMessage(), ex); 
        }  
        enableControls();
    }
    /**
     * Unlike the base images, a hybrid file with a non-zero sum is kept: the user gets a warning
     * dialog and rom1k is replaced anyway. No signature is checked.
     */
    private void load1k() throws Exception {
        String filename = name1k.getText();
        
        try {
            byte result[] = loadRom(filename);
            // The warning dialog is modal, so the assignment below waits until the user dismisses
            // it.
            if (!verifyChecksum(result))
                JOptionPane.showMessageDialog(    
                        this, filename + ": Checksum is not zero.", "Load ROM", JOptionPane.WARNING_MESSAGE); 
            rom1k = result;
        } catch (FileNotFoundException ex) {
            throw new Exception("Not found: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new Exception("Not loaded: " + ex.getMessage(), ex);
        }
        enableControls();
    }
    
    /**
     * Mirrors load1k for the 2k image. Only a missing or unreadable file stops the load, and a bad
     * checksum only produces a warning.
     */
    private void load2k() throws Exception {
        String filename = name2k.getText();
        
        try {
            byte result[] = loadRom(filename);
            if (!verifyChecksum(result)) 
                JOptionPane.showMessageDialog(    
                        this, filename + ": Checksum is not zero.", "Load ROM", JOptionPane.WARNING_MESSAGE); 
            rom2k = result;
        } catch (FileNotFoundException ex) {
            throw new Exception("Not found: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new Exception("Not loaded: " + ex.getMessage(), ex);
        }
        enableControls();
    }
    
    /** Checks that a ROM image has the given byte signature
     *  
     * @param rom Buffer containing ROM image
     * @param signature  Signature to check
     * @param base Offset where the signature should occur
     * @return true if the match is present.
     */
    private boolean verifySignature(byte[] rom, byte[] signature, int base) {
        // Compares signature.length bytes starting at rom[base] and stops at the first difference.
        // There is no bounds check, so rom must hold at least base plus signature.length bytes.
        for (int n = 0; n < signature.length; n++) 
            if (rom[base + n] != signature[n]) 
                return false;
        return true;
    }
    
    /** Verifies the checksum (a simple sum) of the ROM image
     * 
     * @param rom
     * @return true if the checksum is correct.
     */
    private boolean verifyChecksum(byte[] rom) {
        // The sum is kept in a byte, so it wraps modulo 256. For example, bytes 0x01 and 0xFF add
        // to 0x100, which wraps to 0 and passes. An image passes when all its bytes add up to a
        // multiple of 256.
        byte sum = 0;
        for (int n = 0; n < rom.length; n++) 
            sum += rom[n];
        return (sum == 0);
    }

    /**
     * Guards against a call before both base images are loaded, even though enableControls already
     * disables the button in that case. A successful create replaces any earlier rom1k, including
     * one that was loaded from disk or edited.
     */
    private void doCreateHybrid1K() {
        if (rom5271 == null || rom5170 == null)
            return;
        
        rom1k = RomPatcher.createHybrid1k(rom5170, rom5271); 
        labelHybrid1K.setText("Hybrid 1k ROM image: Created");
        enableControls();
    }        
        
    /**
     * Same as doCreateHybrid1K, but builds the 2k variant through RomPatcher.createHybrid2k and
     * replaces rom2k.
     */
    private void doCreateHybrid2K( ) {     
        if (rom5271 == null || rom5170 == null)
            return;
        
        rom2k = RomPatcher.createHybrid2k(rom5170, rom5271);
        labelHybrid2K.setText("Hybrid 2k ROM image: Created");
        enableControls();
    }
    
    /**
     * Does nothing unless an image is given and an MCU is present and idle. The keyboard and host
     * panels are shown, and the host buffer is cleared, before mcu.launch is called, so the host
     * view starts empty for the new run.
     */
    private void launch(byte[] rom)  {
        if (rom != null && mcu != null && !mcu.isRunning()) {
            if (keyboardPanel != null) keyboardPanel.setVisible(true);
            if (hostPanel     != null) { 
                hostPanel.setVisible(true);
                hostPanel.clearBuffer();
            }
            mcu.launch(rom);
        }
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Creates every control before any of them is configured or laid out. The fields declared
        // at the end of the class are null until this point.
        label5170 = new javax.swing.JLabel();
        name5170 = new javax.swing.JTextField();
        browse5170 = new javax.swing.JButton();
        label5271 = new javax.swing.JLabel();
        name5271 = new javax.swing.JTextField();
        browse5271 = new javax.swing.JButton();
        labelHybrid1K = new javax.swing.JLabel();
        createHybrid1K = new javax.swing.JButton();
        saveHybrid1K = new javax.swing.JButton();
        launch5170 = new javax.swing.JButton();
        launch5271 = new javax.swing.JButton();
        launch1k = new javax.swing.JButton();
        mcuStatus = new javax.swing.JLabel();
        stopMCU = new javax.swing.JButton();
        labelHybrid2K = new javax.swing.JLabel();
        createHybrid2K = new javax.swing.JButton();
        saveHybrid2K = new javax.swing.JButton();
        launch2k = new javax.swing.JButton();
        browse1k = new javax.swing.JButton();
        browse2k = new javax.swing.JButton();
        name1k = new javax.swing.JTextField();
        name2k = new javax.swing.JTextField();
        custom2k = new javax.swing.JButton();
        custom1k = new javax.swing.JButton();
        layout1k = new javax.swing.JButton();
        layout2k = new javax.swing.JButton();

        setName("Form"); // NOI18N

        // Texts, including the default file paths in the four name fields, come from the
        // application's resource map for this class. The setName calls give each component the key
        // under which its resources are looked up.
        ResourceMap resourceMap = Application.getInstance(info.dalvenex.keyboardhost.KeyboardHostApp.class).getContext().getResourceMap(RomPanel.class);
        label5170.setText(resourceMap.getString("lbl5170.text", new Object[] {})); // NOI18N
        label5170.setName("lbl5170"); // NOI18N

        name5170.setText(resourceMap.getString("filename5170.text", new Object[] {})); // NOI18N
        name5170.setName("filename5170"); // NOI18N

        browse5170.setText(resourceMap.getString("browse5170.text", new Object[] {})); // NOI18N
        browse5170.setName("browse5170"); // NOI18N
        // Each button forwards its click to the matching ...ActionPerformed method further down.
        // Those handlers do the file choosing, loading, creating and launching.
        browse5170.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browse5170ActionPerformed(evt);
            }
        });

        label5271.setText(resourceMap.getString("lbl5271.text", new Object[] {})); // NOI18N
        label5271.setName("lbl5271"); // NOI18N

        name5271.setText(resourceMap.getString("filename5271.text", new Object[] {})); // NOI18N
        name5271.setName("filename5271"); // NOI18N

        browse5271.setText(resourceMap.getString("browse5271.text", new Object[] {})); // NOI18N
        browse5271.setName("browse5271"); // NOI18N
        browse5271.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browse5271ActionPerformed(evt);
            }
        });

        labelHybrid1K.setText(resourceMap.getString("labelHybrid1K.text", new Object[] {})); // NOI18N
        labelHybrid1K.setName("labelHybrid1K"); // NOI18N

        createHybrid1K.setText(resourceMap.getString("createHybrid1K.text", new Object[] {})); // NOI18N
        createHybrid1K.setName("createHybrid1K"); // NOI18N
        createHybrid1K.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createHybrid1KActionPerformed(evt);
            }
        });

        saveHybrid1K.setText(resourceMap.getString("saveHybrid1K.text", new Object[] {})); // NOI18N
        saveHybrid1K.setName("saveHybrid1K"); // NOI18N
        saveHybrid1K.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveHybrid1KActionPerformed(evt);
            }
        });

        launch5170.setText(resourceMap.getString("launch5170.text", new Object[] {})); // NOI18N
        launch5170.setName("launch5170"); // NOI18N
        launch5170.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launch5170ActionPerformed(evt);
            }
        });

        launch5271.setText(resourceMap.getString("launch5271.text", new Object[] {})); // NOI18N
        launch5271.setName("launch5271"); // NOI18N
        launch5271.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launch5271ActionPerformed(evt);
            }
        });

        launch1k.setText(resourceMap.getString("launch1k.text", new Object[] {})); // NOI18N
        launch1k.setName("launch1k"); // NOI18N
        launch1k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launch1kActionPerformed(evt);
            }
        });

        mcuStatus.setText(resourceMap.getString("mcuStatus.text", new Object[] {})); // NOI18N
        mcuStatus.setName("mcuStatus"); // NOI18N

        stopMCU.setText(resourceMap.getString("stopMCU.text", new Object[] {})); // NOI18N
        stopMCU.setName("stopMCU"); // NOI18N
        stopMCU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopMCUActionPerformed(evt);
            }
        });

        labelHybrid2K.setText(resourceMap.getString("labelHybrid2K.text", new Object[] {})); // NOI18N
        labelHybrid2K.setName("labelHybrid2K"); // NOI18N

        createHybrid2K.setText(resourceMap.getString("createHybrid2K.text", new Object[] {})); // NOI18N
        createHybrid2K.setName("createHybrid2K"); // NOI18N
        createHybrid2K.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createHybrid2KActionPerformed(evt);
            }
        });

        saveHybrid2K.setText(resourceMap.getString("saveHybrid2K.text", new Object[] {})); // NOI18N
        saveHybrid2K.setName("saveHybrid2K"); // NOI18N
        saveHybrid2K.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveHybrid2KActionPerformed(evt);
            }
        });

        launch2k.setText(resourceMap.getString("launch2k.text", new Object[] {})); // NOI18N
        launch2k.setName("launch2k"); // NOI18N
        launch2k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                launch2kActionPerformed(evt);
            }
        });

        browse1k.setText(resourceMap.getString("browse1k.text", new Object[] {})); // NOI18N
        browse1k.setName("browse1k"); // NOI18N
        browse1k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browse1kActionPerformed(evt);
            }
        });

        browse2k.setText(resourceMap.getString("browse2k.text", new Object[] {})); // NOI18N
        browse2k.setName("browse2k"); // NOI18N
        browse2k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browse2kActionPerformed(evt);
            }
        });

        name1k.setText(resourceMap.getString("name1k.text", new Object[] {})); // NOI18N
        name1k.setName("name1k"); // NOI18N

        name2k.setText(resourceMap.getString("name2k.text", new Object[] {})); // NOI18N
        name2k.setName("name2k"); // NOI18N

        custom2k.setText(resourceMap.getString("custom2k.text", new Object[] {})); // NOI18N
        custom2k.setName("custom2k"); // NOI18N
        custom2k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                custom2kActionPerformed(evt);
            }
        });

        custom1k.setText(resourceMap.getString("custom1k.text", new Object[] {})); // NOI18N
        custom1k.setName("custom1k"); // NOI18N
        custom1k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                custom1kActionPerformed(evt);
            }
        });

        layout1k.setText(resourceMap.getString("layout1k.text", new Object[] {})); // NOI18N
        layout1k.setName("layout1k"); // NOI18N
        layout1k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                layout1kActionPerformed(evt);
            }
        });

        layout2k.setText(resourceMap.getString("layout2k.text", new Object[] {})); // NOI18N
        layout2k.setName("layout2k"); // NOI18N
        layout2k.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                layout2kActionPerformed(evt);
            }
        });

        // The horizontal layout is a set of columns: labels and path fields, layout and customize
        // buttons, browse buttons, save buttons, and the launch and stop buttons. The status label
        // sits below, on its own row.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // In the last column the non-resizable parallel group (false), with components that may
        // grow to Short.MAX_VALUE, makes the four launch buttons and the stop button share one
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(label5271, GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE)
                                    .addComponent(label5170, GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE))
                                .addGap(117, 117, 117))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(name5170, GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(18, 18, 18)
                                .addComponent(name5271, GroupLayout.DEFAULT_SIZE, 496, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addGap(18, 18, 18)
                                        .addComponent(createHybrid1K)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(name1k, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE))
                                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addGap(18, 18, 18)
                                        .addComponent(createHybrid2K)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(name2k, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE))
                                    .addComponent(labelHybrid2K, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                                    .addComponent(labelHybrid1K, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(layout1k, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(layout2k, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(custom1k, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(custom2k))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(browse5170)
                            .addComponent(browse5271)
                            .addComponent(browse1k)
                            .addComponent(browse2k))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(saveHybrid1K)
                            .addComponent(saveHybrid2K))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(launch5170, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(launch5271, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(launch1k, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(launch2k, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(stopMCU, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addComponent(mcuStatus, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The vertical layout has a row for each of the 5170, 5271, 1k and 2k images, each row
        // baseline-aligned across its buttons, then a final row for the stop button and the MCU
        // status text.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(35, 35, 35)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(browse5170)
                            .addComponent(launch5170)))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(label5170)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(name5170, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(label5271)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(name5271, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(browse5271)
                            .addComponent(launch5271))))
                .addGap(8, 8, 8)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(browse2k)
                        .addComponent(saveHybrid2K)
                        .addComponent(launch2k)
                        .addComponent(custom2k)
                        .addComponent(layout2k, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(labelHybrid1K)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(createHybrid1K)
                            .addComponent(name1k, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(browse1k)
                            .addComponent(saveHybrid1K)
                            .addComponent(launch1k)
                            .addComponent(custom1k, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                            .addComponent(layout1k, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(labelHybrid2K)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(createHybrid2K)
                            .addComponent(name2k, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(stopMCU)
                    .addComponent(mcuStatus))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a file chooser. Only an approved choice changes the path field and triggers a load,
     * and that load uses initial=false, so errors appear as dialogs.
     */
    private void browse5170ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browse5170ActionPerformed
        JFileChooser chooser = new JFileChooser();
        int          result  = chooser.showOpenDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            name5170.setText(f.getAbsolutePath());
            load5170(false);
        }
    }//GEN-LAST:event_browse5170ActionPerformed

    /**
     * Same choose-then-load flow for the 3270PC image. A cancelled chooser leaves both the path
     * and rom5271 unchanged.
     */
    private void browse5271ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browse5271ActionPerformed
        JFileChooser chooser = new JFileChooser();
        int          result  = chooser.showOpenDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            name5271.setText(f.getAbsolutePath());
            load5271(false);
        }
    }//GEN-LAST:event_browse5271ActionPerformed

    /**
     * Delegates to doCreateHybrid1K, which re-checks that both base images exist.
     */
    private void createHybrid1KActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_createHybrid1KActionPerformed
        doCreateHybrid1K();
    }//GEN-LAST:event_createHybrid1KActionPerformed

    /**
     * Saves the current rom1k to a file the user chooses. The path field is updated to that file
     * even if saveRom reported a write error, because saveRom handles errors itself and returns
     * normally.
     */
    private void saveHybrid1KActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveHybrid1KActionPerformed
        if (rom1k == null)
            return;
        JFileChooser chooser = new JFileChooser();
        int          result  = chooser.showSaveDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            saveRom(chooser.getSelectedFile(), rom1k);
            name1k.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_saveHybrid1KActionPerformed

    /**
     * launch repeats the null and running checks, so these handlers need no guards of their own.
     */
    private void launch5170ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launch5170ActionPerformed
        launch(rom5170);
    }//GEN-LAST:event_launch5170ActionPerformed

    private void launch5271ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launch5271ActionPerformed
        launch(rom5271);
    }//GEN-LAST:event_launch5271ActionPerformed

    private void launch1kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launch1kActionPerformed
        launch(rom1k);
    }//GEN-LAST:event_launch1kActionPerformed

    /**
     * Ignores the click when there is no MCU or it is not running. The button states themselves
     * are refreshed when the MCU reports the stop through onMCUStartStop.
     */
    private void stopMCUActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stopMCUActionPerformed
        if (mcu == null || !mcu.isRunning())
            return;
        mcu.stopMCU(false);
    }//GEN-LAST:event_stopMCUActionPerformed

    /**
     * Delegates to doCreateHybrid2K, which re-checks that both base images exist.
     */
    private void createHybrid2KActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_createHybrid2KActionPerformed
        doCreateHybrid2K();      
    }//GEN-LAST:event_createHybrid2KActionPerformed

    /**
     * Same save flow as saveHybrid1KActionPerformed, for rom2k and the 2k path field.
     */
    private void saveHybrid2KActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveHybrid2KActionPerformed
        if (rom2k == null)
            return;
        JFileChooser chooser = new JFileChooser();
        int          result  = chooser.showSaveDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            saveRom(chooser.getSelectedFile(), rom2k);
            name2k.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_saveHybrid2KActionPerformed

    private void launch2kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_launch2kActionPerformed
        launch(rom2k);
    }//GEN-LAST:event_launch2kActionPerformed

    /**
     * Same choose-then-load flow for the 1k hybrid. A bad checksum still loads the file, after a
     * warning.
     */
    private void browse1kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browse1kActionPerformed
       JFileChooser chooser = new JFileChooser();
        int          result  = chooser.showOpenDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            name1k.setText(f.getAbsolutePath());
            load1k(false);
        }        
    }//GEN-LAST:event_browse1kActionPerformed

    /**
     * Same choose-then-load flow for the 2k hybrid.
     */
    private void browse2kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browse2kActionPerformed
        JFileChooser chooser = new JFileChooser();
        int          result  = chooser.showOpenDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            name2k.setText(f.getAbsolutePath());
            load2k(false);
        }             
    }//GEN-LAST:event_browse2kActionPerformed

    /**
     * Re-checks the 0x800 minimum before using the image. The dialog edits a copy, so Cancel
     * leaves rom2k exactly as it was.
     */
    private void custom2kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_custom2kActionPerformed
        if (rom2k == null || rom2k.length < 0x800)
            return;
        byte[] romCopy = new byte[rom2k.length];
        System.arraycopy(rom2k, 0, romCopy, 0, rom2k.length);
        Customize2kPanel cp = new Customize2kPanel(romCopy);
        
        // showConfirmDialog blocks until the user closes it. Only OK_OPTION lets the edited copy
        // replace the image, and Cancel or closing the window discards it.
        if (JOptionPane.showConfirmDialog(
                this, cp, "Customize ROM image", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            // RomPatcher.checksum runs on the accepted copy after the swap, so it covers every
            // change made in the dialog.
            rom2k = romCopy;
                RomPatcher.checksum(rom2k,  0xdf);       
        }        
    }//GEN-LAST:event_custom2kActionPerformed

    /**
     * Same copy, confirm and replace flow as custom2kActionPerformed, for the 1k image with its
     * 0x400 minimum.
     */
    private void custom1kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_custom1kActionPerformed
        if (rom1k == null || rom1k.length < 0x400)
            return;
        byte[] romCopy = new byte[rom1k.length];
        System.arraycopy(rom1k, 0, romCopy, 0, rom1k.length);
        Customize1kPanel cp = new Customize1kPanel(romCopy);
        
        if (JOptionPane.showConfirmDialog(
                this, cp, "Customize ROM image", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            rom1k = romCopy;
                RomPatcher.checksum(rom1k,  0xdf);       
        }
    }//GEN-LAST:event_custom1kActionPerformed

    /**
     * Opens the physical layout editor on a copy of rom1k. rom5271 is passed along as it stands,
     * and may be null if the 3270PC image never loaded.
     */
    private void layout1kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_layout1kActionPerformed
        if (rom1k == null || rom1k.length < 0x400)
            return;
        byte[]               romCopy = new byte[rom1k.length];
        System.arraycopy(rom1k, 0, romCopy, 0, rom1k.length);
        PhysicalLayoutPanel  cp = new PhysicalLayoutPanel(romCopy, rom5271);    
 
        if (JOptionPane.showConfirmDialog(
                this, cp, "Physical Layout", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            rom1k = romCopy;
                RomPatcher.checksum(rom1k,  0xdf);
        }
    }//GEN-LAST:event_layout1kActionPerformed

    /**
     * Same layout-editing flow for the 2k image, with the 0x800 minimum. Only OK replaces rom2k
     * with the edited copy.
     */
    private void layout2kActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_layout2kActionPerformed
        if (rom2k == null || rom2k.length < 0x800)
            return;
        byte[]               romCopy = new byte[rom2k.length];
        System.arraycopy(rom2k, 0, romCopy, 0, rom2k.length);
        PhysicalLayoutPanel  cp = new PhysicalLayoutPanel(romCopy, rom5271);    

        if (JOptionPane.showConfirmDialog(
                this, cp, "Physical Layout", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            rom2k = romCopy;
            RomPatcher.checksum(rom2k, 0xdf); 
        }
    }//GEN-LAST:event_layout2kActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton browse1k;
    private javax.swing.JButton browse2k;
    private javax.swing.JButton browse5170;
    private javax.swing.JButton browse5271;
    private javax.swing.JButton createHybrid1K;
    private javax.swing.JButton createHybrid2K;
    private javax.swing.JButton custom1k;
    private javax.swing.JButton custom2k;
    private javax.swing.JLabel label5170;
    private javax.swing.JLabel label5271;
    private javax.swing.JLabel labelHybrid1K;
    private javax.swing.JLabel labelHybrid2K;
    private javax.swing.JButton launch1k;
    private javax.swing.JButton launch2k;
    private javax.swing.JButton launch5170;
    private javax.swing.JButton launch5271;
    private javax.swing.JButton layout1k;
    private javax.swing.JButton layout2k;
    /**
     * Its resource text is replaced whenever enableControls runs, with one of three fixed messages
     * depending on whether the MCU is absent, running or stopped.
     */
    private javax.swing.JLabel mcuStatus;
    private javax.swing.JTextField name1k;
    private javax.swing.JTextField name2k;
    private javax.swing.JTextField name5170;
    private javax.swing.JTextField name5271;
    private javax.swing.JButton saveHybrid1K;
    private javax.swing.JButton saveHybrid2K;
    private javax.swing.JButton stopMCU;
    // End of variables declaration//GEN-END:variables
    
}
