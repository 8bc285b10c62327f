package info.dalvenex.keyboardhost;

import java.util.LinkedList;

/**
 * Emulates the keyboard's circuit board: the processor's I/O ports,
 * the clock and data lines to the host and the key matrix.
 */
public class KeyboardPCB implements IOPort, HostListener
{
    /**
     * Every line starts released (true) and every port reads 0xFF. A line counts as low when
     * either side drives it low.
     */
    private boolean    hostClock= true;
    private boolean    hostData = true;
    private boolean    kbClock  = true;
    private boolean    kbData   = true;
    private byte       p1       = (byte)0xFF;
    private byte       p2       = (byte)0xFF;
    private byte       bus      = (byte)0xFF;
    private byte       keyToRead= (byte)0xFF;
    private byte       sensitivity = (byte)0xFF;
    private boolean    t1 = true;
    
    /**
     * Holds boxed Byte values. It is only touched inside the synchronized methods.
     */
    private LinkedList<Byte> host2kb = new LinkedList<Byte>();
    
    private KeyboardPanel keyboardPanel;
    private HostPanel     hostPanel;
    
    public KeyboardPCB(KeyboardPanel keyboardPanel, HostPanel hostPanel)
    {
        this.keyboardPanel = keyboardPanel;
        this.hostPanel = hostPanel;
    }
    
    /**
     * Queues a byte to be sent from the host to the keyboard.
     */
    synchronized public void sendByte(byte b)
    {
        host2kb.offer(b);
    }

    /**
     * Checks if there are bytes waiting for the keyboard.
     */     
    synchronized public boolean bytesWaiting()
    {
        return host2kb.size() > 0;
    }
    
    /**
     * Obtains (and removes) the next byte for the keyboard.
     */
    synchronized public byte pullByte()
    {
        // Call only after bytesWaiting is true. On an empty queue poll gives null and byteValue
        // throws NullPointerException.
        Byte b = host2kb.poll();
        return b.byteValue();
    }
    
    /**
     * Obtains (and does not remove) the next byte for the keyboard.
     */
    synchronized public byte getByte()
    {
        Byte b = host2kb.peek();
        return b.byteValue();
    }
    
        
    // These variables for use during simulation when sending
    // from the host
    private int receiveState = 0;
    private byte currentByte = (byte)0; // byte being sent from host to kbd
    private boolean parity = false;

    void checkHost()
    {
        // The machine starts only when a byte is queued and runs until it returns to state 0.
        // Otherwise both host lines are released.
        if (receiveState > 0 || bytesWaiting())
        switch (receiveState)
        {
            // States 0-3: hold the clock line low for four calls
            // before sending.
            case 0:
            case 1:
            case 2:
            case 3:
                // Each call is one poll through readT0 or readI, so the clock stays low for four
                // polls.
                receiveState ++;
                hostClock = false;
                break;
                
            // Fetch the byte, release the clock and pull data low
            // as the start bit.
            case 4:
                currentByte = pullByte();
                
                // Calculate odd parity
                parity = true;
                byte mask = 0x01;
                for (int n = 0; n < 8; n++)
                {
                    if ((currentByte & mask) != 0)
                    {
                        parity = !parity;
                    }
                    mask <<= 1;
                }                

                receiveState++;
                // Releasing the clock lets the keyboard clock the bits in. The low data line is
                // the start bit.
                hostClock = true;
                hostData = false;
                break;
                
            // Later states are driven by onClockChange.
            default:
                break;           
        }
        else
        {
            hostData = true;
            hostClock = true;
        }
    }

    private boolean lastClock = true;

    /**
     * Handles a transition on the keyboard's clock line.
     */
    public void onClockChange()
    {
        // Only clock edges are handled. lastClock is updated on every call, edge or not.
        if (lastClock != kbClock)
        {
            if (hostClock)
            {
                // With no host transfer running, the edge is keyboard-to-host traffic and goes to
                // the host panel.
                if (receiveState <= 0)
                {
                    hostPanel.onClockChange(kbClock, kbData);
                }
                else 
                {
                    // Host bits change only on rising edges of the keyboard clock.
                    if (kbClock)
                    {
                        switch (receiveState)
                        {
                            // Clocked-out states - send data bits
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                // Least significant bit first over states 5 to 12. The shift
                                // sign-fills, but only bit 0 is read in eight steps, so the fill
                                // is never used.
                                hostData = ((currentByte & 0x01) != 0);
                                currentByte >>= 1;
                                receiveState++;
                                break;
                            // Send parity bit
                            case 13:
                                hostData = parity;
                                receiveState++;
                                break;
                            // Release data line for keyboard to ack
                            case 14:
                                hostData = true;
                                receiveState++;
                                break;
                            // Done once the keyboard pulls the data line low
                            case 15:
                                // Waits in state 15 over as many edges as needed until data is
                                // seen low.
                                if (!kbData)
                                {
                                    receiveState = 0;
                                }
                                break;
                        }                
                    }
                }
            }
        }
        lastClock = kbClock;
    }

    public byte readPort(int port)
    {
        switch (port)
        {
            case 0:
                return readBus();
            case 1:
                return readP1();
            case 2: 
                return readP2();
            default: 
                // Ports other than 0 to 2 read as 0xFF.
                return (byte)-1;
        }
    }
    
    public void writePort(int port, byte value)
    {
        switch (port)
        {
            case 0:
                writeBus(value);
                break;
            case 1:
                writeP1(value);
                break;
            case 2: 
                writeP2(value);
                break;
        }
    }
    
    private void writeP1(byte value)
    {
        p1 = value;
    }
    
    private byte readP1()
    {
        // Bits 0-1 echo the written P1. Bits 2-7 carry bits 0-5 of ID set A, and its bits 6-7
        // shift out.
        return (byte)((keyboardPanel.getID(false) << 2) | (p1 & 0x03));
    }
    
    private void writeP2(byte value)
    {
        p2 = value;
        // A set bit 6 drives the clock low and a set bit 7 drives data low. Bits 0-2 drive the
        // LEDs.
        kbClock = ((value & 0x40) == 0);
        kbData =  ((value & 0x80) == 0);
        keyboardPanel.setLEDs((byte)(value & 0x07));
        // Every P2 write is checked for a clock edge.
        onClockChange();
    }
    
    private byte readP2()
    {
        // Bits 0-5 are ID set B and bits 6-7 read 1. The AND with P2 makes any bit written as 0
        // read back 0.
        return (byte)(((keyboardPanel.getID(true) & 0x3f) | 0xc0) & p2);
    }
    
    public void writeBus(byte value)
    {
        bus = value;
        // The low two bits of P1 decide what a bus write means.
        switch (p1 & 0x03)
        {
            // P1 low 2 bits = 0 => this selects the key to read
            case 0: 
                keyToRead = (byte)(value & 0x7f);
                break;
            // P1 low 2 bits = 2 => this writes the sensitivity in the low two bits
            case 2:
                sensitivity = (byte)(value & 0x03);
                break;
            // P1 low 2 bits = 3 => the selected key's state goes to T1
            case 3:
                // T1 is inverted: false while the selected key is down.
                t1 = !keyboardPanel.isKeyDown(keyToRead);
                break;
        }
    }
    
    public byte readBus()
    {
        return bus;    
    }
    
    public boolean readT0()
    {
        checkHost();
        return (!hostData || !kbData);
    }
    
    public boolean readT1()
    {
        // T1 reads false unless P1 bit 1 is set.
        if ((p1 & 0x02) == 0) return false;
        else return t1;
    }
    
    public boolean readI()
    {
        checkHost();
        return (!hostClock || !kbClock);
    }
    
    public byte readExtMem(int addr)
    {
        return (byte)-1;
    }
    
    public void writeExtMem(int addr, byte value)
    {
    }
}
