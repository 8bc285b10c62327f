package info.dalvenex.keyboardhost;

/**
 * Panel for remapping the keys in a hybrid 2k ROM image, whose remap table
 * lies one page below the 1k image's, from 0x341.
 */
public class Customize2kPanel extends Customize1kPanel {

  public Customize2kPanel(byte [] r) {
    super(r, 0x341);
  }
}
