/*
 * Shows the main window, then loads the first command-line argument, if any.
 */
package info.dalvenex.romfont;

public class RomFont
{
    public static void main(String[] args)
    {
        MainFrame frame = new MainFrame();
        frame.show();
        if (args.length > 0) 
        {
            // Any further arguments are ignored.
            frame.load (args[0]);
        }
    }
}
