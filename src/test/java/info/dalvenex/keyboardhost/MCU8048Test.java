package info.dalvenex.keyboardhost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static info.dalvenex.keyboardhost.Gui.waitFor;
import static org.junit.Assert.*;

/** Instructions whose flags, stack and paging the firmware relies on. */
public class MCU8048Test
{
    /**
     * Launches a program whose ports read 0C. Each byte written to P1 is added to p1, and one
     * written to P4-P7 as the port number times 0x100 plus the byte.
     */
    private static MCU8048 launch(byte[] rom, List<Integer> p1)
    {
        MCU8048 mcu = new MCU8048(null);
        mcu.setIO(new DefaultIOPort() {
            @Override
            public byte readPort(int port) { return 0x0C; }

            @Override
            public void writePort(int port, byte value)
            {
                synchronized (p1)
                {
                    if (port == 1) p1.add(value & 0xFF);
                    else if (port >= 4) p1.add(port << 8 | value & 0xFF);
                }
            }
        });
        mcu.launch(rom);
        return mcu;
    }

    /** Runs a program until it has written count bytes, and returns them. */
    private static List<Integer> run(byte[] rom, int count) throws Exception
    {
        List<Integer> p1 = new ArrayList<Integer>();
        MCU8048 mcu = launch(rom, p1);
        waitFor(() -> { synchronized (p1) { return p1.size() >= count; } });
        mcu.stopMCU(true);
        return p1;
    }

    private static void put(byte[] rom, int addr, int... bytes)
    {
        for (int b : bytes) rom[addr++] = (byte)b;
    }

    @Test
    public void arithmeticSetsAndUsesTheCarry() throws Exception
    {
        byte[] rom = new byte[0x20];
        put(rom, 0x00, 0x23, 0x99, 0x03, 0x01); // MOV A,#99; ADD A,#01: 9A
        put(rom, 0x04, 0x57, 0x39);             // DA A: 00, carry; OUTL P1,A
        put(rom, 0x06, 0x27, 0x13, 0x00, 0x39); // CLR A; ADDC A,#0: 01; OUTL
        put(rom, 0x0A, 0x23, 0x81, 0xF7);       // MOV A,#81; RLC A: 02, carry
        put(rom, 0x0D, 0x67, 0x47, 0x39);       // RRC A: 81; SWAP A: 18; OUTL
        put(rom, 0x10, 0x04, 0x10);             // JMP 10
        assertEquals(List.of(0x00, 0x01, 0x18), run(rom, 3));
    }

    @Test
    public void callsTablesLoopsAndTheUpperBank() throws Exception
    {
        byte[] rom = new byte[0x810];
        put(rom, 0x00, 0x97, 0xA7, 0x14, 0x40); // CLR C; CPL C; CALL 40
        put(rom, 0x04, 0x27, 0xF7, 0x39);       // CLR A; RLC A: the carry RETR restored; OUTL
        put(rom, 0x07, 0x23, 0x30, 0xA3, 0x39); // MOV A,#30; MOVP A,@A: this page; OUTL
        put(rom, 0x0B, 0x23, 0x10, 0xE3, 0x39); // MOV A,#10; MOVP3 A,@A: page 3; OUTL
        put(rom, 0x0F, 0xBA, 0x05, 0x27);       // MOV R2,#5; CLR A
        put(rom, 0x12, 0x17, 0xEA, 0x12, 0x39); // INC A; DJNZ R2,12; OUTL
        put(rom, 0x16, 0xF5, 0x04, 0x00);       // SEL MB1; JMP 000: to 800
        put(rom, 0x30, 0x5A);
        put(rom, 0x40, 0x97, 0x93);             // CLR C; RETR
        put(rom, 0x310, 0x3C);
        put(rom, 0x800, 0x23, 0x77, 0x39);      // MOV A,#77; OUTL
        put(rom, 0x803, 0x04, 0x03);            // JMP 803
        assertEquals(List.of(0x01, 0x5A, 0x3C, 0x05, 0x77), run(rom, 5));
    }

    @Test
    public void expanderPortsTakeTheLowNibbleOfA() throws Exception
    {
        byte[] rom = new byte[0x10];
        put(rom, 0x00, 0x23, 0x35, 0x8C, 0x39); // MOV A,#35; ORLD P4,A: 0C|05; OUTL P1,A
        put(rom, 0x04, 0x9D, 0x39);             // ANLD P5,A: 0C&05; OUTL P1,A
        put(rom, 0x06, 0x04, 0x06);             // JMP 06
        assertEquals(List.of(0x40D, 0x35, 0x504, 0x35), run(rom, 4));
    }

    @Test
    public void aStopAsTheWorkerStartsHolds() throws Exception
    {
        List<Integer> p1 = new ArrayList<Integer>();
        MCU8048 mcu = launch(new byte[] { 0x39, 0x04, 0x00 }, p1); // OUTL P1,A; JMP 00
        mcu.stopMCU(true);
        synchronized (p1) { p1.clear(); }
        Thread.sleep(200);
        assertFalse(mcu.isRunning());
        synchronized (p1) { assertEquals(List.of(), p1); }
    }
}
