package info.dalvenex.keyboardhost;

/** Exception raised by MCU emulators. */
public class MCUException extends Exception
{
    /**
     * The message is the text shown in the error dialog when emulation stops.
     */
    public MCUException(String s) { super(s); }
}
