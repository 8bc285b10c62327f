package info.dalvenex.keyboardhost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/** Drives Swing from a test's thread: finds components, clicks, answers dialogs. */
public class Gui
{
    public static <T> T onEdt(Callable<T> c) throws Exception
    {
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable r) throws Exception
    {
        onEdt(() -> { r.run(); return null; });
    }

    /** Every component under root, root first, in the order they were added. */
    public static <T extends Component> List<T> all(Component root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container)
        {
            for (Component c : ((Container)root).getComponents()) found.addAll(all(c, type));
        }
        return found;
    }

    public static <T extends Component> T named(Component root, Class<T> type, String name)
    {
        for (T c : all(root, type))
        {
            if (name.equals(c.getName())) return c;
        }
        throw new AssertionError("no " + name);
    }

    public static AbstractButton button(Component root, String name)
    {
        return named(root, AbstractButton.class, name);
    }

    public static AbstractButton labelled(Component root, String text)
    {
        for (AbstractButton b : all(root, AbstractButton.class))
        {
            if (text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks later on the event thread, for a click may open a modal dialog. */
    public static void click(AbstractButton b)
    {
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            if (onEdt(condition)) return;
        }
        fail("timed out");
    }

    private static <T extends Component> T inDialog(Class<T> type) throws Exception
    {
        List<T> found = new ArrayList<T>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing()) found.addAll(all(w, type));
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Waits for an option dialog. */
    public static JOptionPane option() throws Exception
    {
        return inDialog(JOptionPane.class);
    }

    /** Closes an option dialog as if the button for value were pressed. */
    public static void answer(JOptionPane pane, int value) throws Exception
    {
        run(() -> pane.setValue(value));
    }

    /** Waits for a message dialog, closes it and returns its text. */
    public static String message() throws Exception
    {
        JOptionPane pane = option();
        answer(pane, JOptionPane.OK_OPTION);
        return pane.getMessage().toString();
    }

    /** Picks a file in the open or save dialog that is showing. */
    public static void choose(File f) throws Exception
    {
        JFileChooser chooser = inDialog(JFileChooser.class);
        run(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }
}
