package info.dalvenex.keyboardhost;

/** Receives the bytes that the host side sends to the keyboard. */
public interface HostListener
{
    /** Queues a byte to be sent from the host to the keyboard. */
    public void sendByte(byte b);
}
