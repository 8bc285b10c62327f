package info.dalvenex.keyboardhost;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class KeyboardHostApp extends SingleFrameApplication {
    /**
     * At startup create and show the main frame of the application.
     */
    @Override 
    protected void startup() 
    {
        // The view builds the main frame contents. show then displays it.
        show(new KeyboardHostView(this));   
    }

    /**
     * The empty body applies no extra configuration to windows.
     */
    @Override 
    protected void configureWindow(Window root)
    {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of KeyboardHostApp
     */
    public static KeyboardHostApp getApplication() 
    {
        return Application.getInstance(KeyboardHostApp.class);
    }

    /**
     * Main method launching the application.
     * @param args Command line arguments
     */
    public static void main(String[] args) 
    {
        // launch creates the single KeyboardHostApp instance that getApplication returns.
        launch(KeyboardHostApp.class, args);
    }
}
