package info.dalvenex.keyboardhost;

import java.io.File;
import java.nio.file.Files;

/** ROM images of the tests' own making; no IBM ROM ships with the project. */
public class TestRoms
{
    static final byte[] MAGIC5170 = { 0x31, 0x35, 0x30, 0x33, 0x30, 0x39, 0x39 };
    static final byte[] MAGIC5271 = { 0x03, 0x17, 0x28, (byte)0xE8, (byte)0xCC, 0x53, 0x03 };

    /**
     * A small keyboard program: it scans KeyboardPCB's matrix and sends the number of each key
     * that goes down; it answers each byte from the host with the byte, then P1 and P2 as read
     * (the ID boxes), and shows the byte's bits 0-2 on the LEDs. P2 bit 6 set drives the clock
     * low, bit 7 the data; R7 holds the LED bits that P2 drives.
     */
    static final byte[] FIRMWARE =
    {
        (byte)0xBF, 0x38,              // 00        MOV R7,#0x38  - P2 shadow: LEDs off, clock and data released
        (byte)0xFF,                    // 02        MOV A,R7
        0x3A,                          // 03        OUTL P2,A
        (byte)0xBC, 0x7F,              // 04 main:  MOV R4,#0x7F  - scan keys 7F down to 01
        (byte)0x99, (byte)0xFC,        // 06 scan:  ANL P1,#0xFC  - P1 low bits 00: a bus write selects the key
        (byte)0xFC,                    // 08        MOV A,R4
        0x02,                          // 09        OUTL BUS,A
        (byte)0x89, 0x03,              // 0A        ORL P1,#0x03  - P1 low bits 11: a bus write puts the key's state on T1
        0x02,                          // 0C        OUTL BUS,A
        0x03, 0x20,                    // 0D        ADD A,#0x20  - the key's last state is kept at RAM 0x20+key
        (byte)0xA8,                    // 0F        MOV R0,A
        0x46, 0x16,                    // 10        JNT1 down  - T1 low: the key is down
        (byte)0xB0, 0x00,              // 12        MOV @R0,#0
        0x04, 0x20,                    // 14        JMP next
        (byte)0xF0,                    // 16 down:  MOV A,@R0  - 1: down at the last scan; RAM starts 0xFF
        (byte)0xD3, 0x01,              // 17        XRL A,#0x01
        (byte)0xC6, 0x20,              // 19        JZ next
        (byte)0xB0, 0x01,              // 1B        MOV @R0,#1
        (byte)0xFC,                    // 1D        MOV A,R4
        0x14, 0x57,                    // 1E        CALL send  - a key going down sends its number
        0x36, 0x26,                    // 20 next:  JT0 recv  - data low: the host sends a byte
        (byte)0xEC, 0x06,              // 22        DJNZ R4,scan
        0x04, 0x04,                    // 24        JMP main
        (byte)0xBA, 0x08,              // 26 recv:  MOV R2,#8
        0x14, 0x50,                    // 28 rbit:  CALL pulse  - the host puts out the next bit
        (byte)0x97,                    // 2A        CLR C
        0x36, 0x2E,                    // 2B        JT0 rzero  - data low: a 0 bit
        (byte)0xA7,                    // 2D        CPL C
        (byte)0xFB,                    // 2E rzero: MOV A,R3
        0x67,                          // 2F        RRC A
        (byte)0xAB,                    // 30        MOV R3,A
        (byte)0xEA, 0x28,              // 31        DJNZ R2,rbit
        0x14, 0x50,                    // 33        CALL pulse  - parity
        0x14, 0x50,                    // 35        CALL pulse  - stop bit
        0x23, (byte)0xC0,              // 37        MOV A,#0xC0  - acknowledge: data low through a clock pulse
        0x4F,                          // 39        ORL A,R7
        0x3A,                          // 3A        OUTL P2,A
        0x53, (byte)0xBF,              // 3B        ANL A,#0xBF
        0x3A,                          // 3D        OUTL P2,A
        (byte)0xFB,                    // 3E        MOV A,R3  - LEDs = bits 0-2 of the byte
        0x53, 0x07,                    // 3F        ANL A,#0x07
        0x43, 0x38,                    // 41        ORL A,#0x38
        (byte)0xAF,                    // 43        MOV R7,A
        0x3A,                          // 44        OUTL P2,A  - this also releases data
        (byte)0xFB,                    // 45        MOV A,R3
        0x14, 0x57,                    // 46        CALL send  - answer: the byte, then P1 and P2 as read
        0x09,                          // 48        IN A,P1
        0x14, 0x57,                    // 49        CALL send
        0x0A,                          // 4B        IN A,P2
        0x14, 0x57,                    // 4C        CALL send
        0x04, 0x04,                    // 4E        JMP main
        (byte)0xFF,                    // 50 pulse: MOV A,R7
        0x43, 0x40,                    // 51        ORL A,#0x40
        0x3A,                          // 53        OUTL P2,A  - clock low
        (byte)0xFF,                    // 54        MOV A,R7
        0x3A,                          // 55        OUTL P2,A  - clock high
        (byte)0x83,                    // 56        RET
        (byte)0xAD,                    // 57 send:  MOV R5,A  - sends A to the host
        (byte)0xBA, 0x08,              // 58        MOV R2,#8
        (byte)0xBE, 0x01,              // 5A        MOV R6,#1  - odd parity
        0x23, (byte)0x80,              // 5C        MOV A,#0x80
        0x14, 0x77,                    // 5E        CALL sbit  - start bit
        (byte)0xFD,                    // 60 sloop: MOV A,R5
        0x67,                          // 61        RRC A
        (byte)0xAD,                    // 62        MOV R5,A
        0x23, (byte)0x80,              // 63        MOV A,#0x80  - a 0 bit drives data low
        (byte)0xE6, 0x6C,              // 65        JNC szero
        (byte)0xFE,                    // 67        MOV A,R6
        (byte)0xD3, 0x01,              // 68        XRL A,#1
        (byte)0xAE,                    // 6A        MOV R6,A
        0x27,                          // 6B        CLR A
        0x14, 0x77,                    // 6C szero: CALL sbit
        (byte)0xEA, 0x60,              // 6E        DJNZ R2,sloop
        (byte)0xFE,                    // 70        MOV A,R6
        (byte)0xD3, 0x01,              // 71        XRL A,#1
        0x77,                          // 73        RR A  - parity bit: 0x80 drives data low
        0x14, 0x77,                    // 74        CALL sbit
        0x27,                          // 76        CLR A  - stop bit
        0x4F,                          // 77 sbit:  ORL A,R7  - A bit 7 set drives data low
        0x3A,                          // 78        OUTL P2,A
        0x43, 0x40,                    // 79        ORL A,#0x40
        0x3A,                          // 7B        OUTL P2,A  - clock low: the host reads the bit
        0x53, (byte)0xBF,              // 7C        ANL A,#0xBF
        0x3A,                          // 7E        OUTL P2,A
        (byte)0x83,                    // 7F        RET
    };

    /** A 1k image: code from 0, the signature at 0x3C4, and a zero sum through the byte at 0x3FF. */
    static byte[] image(byte[] code, byte[] magic)
    {
        byte[] rom = new byte[1024];
        System.arraycopy(code, 0, rom, 0, code.length);
        System.arraycopy(magic, 0, rom, 0x3C4, magic.length);
        RomPatcher.checksum(rom, 0x3FF);
        return rom;
    }

    static byte[] image5170()
    {
        return image(FIRMWARE, MAGIC5170);
    }

    /** A 3270PC image whose bytes differ from place to place, so that copies can be told apart. */
    static byte[] image5271()
    {
        byte[] code = new byte[0x3C4];
        for (int n = 0; n < code.length; n++) code[n] = (byte)(n * 7 + 3);
        return image(code, MAGIC5271);
    }

    /** Writes good images under the names that the program loads at start. */
    static void writeDefaults() throws Exception
    {
        write("5170.bin", image5170());
        write("5271.bin", image5271());
    }

    /** Writes a file in the working directory and returns it with its whole path. */
    static File write(String name, byte[] data) throws Exception
    {
        File f = new File(name).getAbsoluteFile();
        Files.write(f.toPath(), data);
        return f;
    }

    static byte[] read(File f) throws Exception
    {
        return Files.readAllBytes(f.toPath());
    }

    static int sum(byte[] rom)
    {
        int s = 0;
        for (byte b : rom) s += b;
        return s & 0xFF;
    }
}
