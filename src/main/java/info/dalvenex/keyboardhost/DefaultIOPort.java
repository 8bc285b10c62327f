package info.dalvenex.keyboardhost;

/** An IOPort with nothing attached: every input reads high and writes go nowhere. */
public class DefaultIOPort implements IOPort
{
    public byte readPort(int port) { return (byte)0xFF; }

    public void writePort(int port, byte value) { }

    public byte readBus() { return (byte)0xFF; }

    public void writeBus(byte value) { }

    public boolean readT0() { return true; }

    public boolean readT1() { return true; }

    public boolean readI() { return true; }

    public byte readExtMem(int addr) { return (byte)0xFF; }

    public void writeExtMem(int addr, byte value) { }
}
