package info.dalvenex.romfont;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Shows the glyphs of a character-generator ROM dump: each byte is one row of
 * 8 pixels, bit 7 leftmost, in columns of 256 rows from left to right.
 */
public class MainFrame extends JFrame
{
    private static final int ROWS  = 256;
    /** Each bit is drawn as a SCALE x SCALE square. */
    private static final int SCALE = 2;
    /** A column is 8 bits wide, then a gap of this many pixels. */
    private static final int GAP   = 4;

    private JLabel glyphs = new JLabel();

    public MainFrame()
    {
        super("RomFont");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        glyphs.setName("glyphs");
        glyphs.setVerticalAlignment(JLabel.TOP);
        glyphs.setHorizontalAlignment(JLabel.LEFT);
        getContentPane().add(new JScrollPane(glyphs));
        setSize(640, 600);
    }

    /** Reads the whole file and shows its glyphs, or reports a file that can't be read. */
    public void load(String filename)
    {
        byte[] rom;
        try
        {
            rom = Files.readAllBytes(new File(filename).toPath());
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, "Cannot read " + filename, "Load ROM", JOptionPane.ERROR_MESSAGE);
            return;
        }

        int pitch = 8 * SCALE + GAP;
        int columns = (rom.length + ROWS - 1) / ROWS;
        BufferedImage image = new BufferedImage(Math.max(1, columns * pitch),
            Math.max(1, Math.min(rom.length, ROWS) * SCALE), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int n = 0; n < rom.length; n++)
        {
            int x = (n / ROWS) * pitch;
            int y = (n % ROWS) * SCALE;
            for (int bit = 0; bit < 8; bit++)
            {
                if ((rom[n] & (0x80 >> bit)) != 0)
                {
                    g.fillRect(x + bit * SCALE, y, SCALE, SCALE);
                }
            }
        }
        g.dispose();

        glyphs.setIcon(new ImageIcon(image));
        setTitle("RomFont - " + new File(filename).getName());
    }
}
