package info.dalvenex.keyboardhost;

/** The 8048's pins and external memory, as the MCU emulator reads and writes them. */
public interface IOPort
{
    /** Reads port 0 (the bus) to 7. */
    public byte readPort(int port);

    /** Writes port 0 (the bus) to 7. */
    public void writePort(int port, byte value);

    public byte readBus();

    public void writeBus(byte value);

    /** Level of the T0 test input. */
    public boolean readT0();

    /** Level of the T1 test input. */
    public boolean readT1();

    /** Level of the interrupt input, true when high. */
    public boolean readI();

    public byte readExtMem(int addr);

    public void writeExtMem(int addr, byte value);
}
