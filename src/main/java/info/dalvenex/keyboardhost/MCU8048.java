package info.dalvenex.keyboardhost;

import java.awt.Component;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** MCS-48 emulator. */
public class MCU8048 extends Thread
{
    /**
     * t is the timer/counter register and tScale counts fetches toward its next increment. In psw,
     * bits 0-2 are the stack pointer, bit 4 the register bank, bit 5 F0, bit 6 half-carry and bit
     * 7 carry.
     */
    private byte a, t, tScale, psw;
    /**
     * 4 KB of ROM matches the 12-bit program counter, with bit 11 selecting the upper 2 KB.
     */
    private byte[] rom    = new byte[4096];
    /**
     * store and peek mask addresses to 8 bits, so only the first 256 bytes are reachable. Bank 0
     * registers sit at 0-7, the call stack at 8-23 and bank 1 registers at 24-31.
     */
    private byte[] ram    = new byte[1024];
    private short pc;   // Only 12 bits are used
    /**
     * timerTimes and timerCounts select timer or event-counter mode. STRT T and STRT CNT each set
     * one and clear the other, and STOP TCNT clears both.
     */
    private boolean tcnti = false, interrupt = false, mb = false, f1 = false, trace = false, 
      timerFlag = false, timerTimes = false, timerCounts = false;
    private Thread workThread = null;
    /**
     * stopped is set by stopMCU and polled by the run loop. running is set by launch and cleared
     * only by run. Both are volatile, as the GUI thread and the worker share them.
     */
    private volatile boolean stopped = false, running = false;
    private MCURunningListener listener = null;

    private static final int CARRY = 0x80, HALFCARRY = 0x40, FLAG0 = 0x20, REGBANK = 0x10;
        
    private IOPort io = new DefaultIOPort();
    private Component parent;
    
    public MCU8048(Component p)
    {
        parent = p;
        // Unloaded ROM reads as 0xFF, which decodes as MOV A, R7 rather than raising an
        // unknown-opcode error.
        for (int n = 0; n < rom.length; n++) rom[n] = (byte)0xff;
    }    

    /** Returns true if the program is running. */
    public boolean isRunning() { return running; }
    
    /** Stops the program, optionally waiting for it to stop before returning. */
    public void stopMCU(boolean wait)
    {
        // Does nothing unless launch has set running.
        if (!running) return;
        stopped = true;
        if (wait)
        {
            // Spins until run clears running, which happens after its final step and stop
            // notification.
            while (running)
            {
                Thread.yield();
            }
        }        
    }
    
    /** Resets the MCU. */
    public void reset()
    {
        // Stop the worker first so it cannot alter registers or RAM while they are being cleared.
        stopMCU(true);
        a = t = tScale = psw = 0;
        pc = 0;
        tcnti = false;
        interrupt=false;
        mb = false;
        f1 = false;
        trace = false;
        timerFlag = timerTimes = timerCounts = false;
        // RAM starts as 0xFF, not zero. ROM is left as it was.
        for (int n = 0; n < ram.length; n++) ram[n] = (byte)0xff;
    }
    
    /** Launches the emulator on a new thread. */
    public void launch(byte[] r)
    {
        reset();
        // r must be at most 4096 bytes or arraycopy throws. Bytes past r.length keep whatever ROM
        // held before, which is 0xFF until a longer image has been loaded.
        System.arraycopy(r, 0, rom, 0, r.length);
        // The worker is a separate Thread that wraps this object, which supplies its run method.
        workThread = new Thread(this);
        workThread.setPriority(Thread.MIN_PRIORITY);
        // Set before the worker starts, so that a stopMCU made in the meantime is not lost.
        running = true;
        stopped = false;
        workThread.start();
    }
    
    /** Gets the object which will listen for MCU threads coming to life. */
    public MCURunningListener getListener() { return listener; }
    
    /** Sets the object which will listen for MCU threads coming to life. */
    public void setListener(MCURunningListener value) { listener = value; }
    
    /** Gets the IO port definitions. */
    public IOPort getIO() { return io; }
    
    /** Sets the IO port definitions. */
    public void setIO(IOPort value) { io = value; }
            
    private boolean getCarry()     { return (psw & CARRY)     != 0; }
    private boolean getHalfCarry() { return (psw & HALFCARRY) != 0; }
    private boolean getFlag0()     { return (psw & FLAG0)     != 0; }
    private boolean getRB()        { return (psw & REGBANK)   != 0; }    
    private void setCarry(boolean b)     { if (b) psw |= CARRY;     else psw &= ~CARRY; }
    private void setHalfCarry(boolean b) { if (b) psw |= HALFCARRY; else psw &= ~HALFCARRY; }
    private void setFlag0(boolean b)     { if (b) psw |= FLAG0;     else psw &= ~FLAG0; }
    private void setRB(boolean b)        { if (b) psw |= REGBANK;   else psw &= ~REGBANK; }
    
    /** Adds two bytes with an optional carry in, setting the carry and half-carry flags. */
    private byte addc(byte arg1, byte arg2, boolean carry)
    {
        // The low nibbles are summed separately to get the half-carry, and masking with 0xFF stops
        // sign extension. Example: 0x0F + 0x01 gives halfres 0x10, so half-carry is set, and res
        // 0x10, so carry is clear. 0xFF + 0x01 gives res 0x100, so carry is set and the result is
        // 0x00.
        int halfres = (arg1 & 0xF) + (arg2 & 0xF), res = (arg1 & 0xFF) + (arg2 & 0xFF);

        // Carry-in counts toward both the nibble sum and the byte sum.
        if (carry) { res++; halfres++; }            
        setHalfCarry((halfres & 0x10) != 0);
        setCarry((res & 0x100) != 0);
        return (byte)(res & 0xff);
    }

    /** Decimal-adjust accumulator. */
    private void daa()
    {
        // A low nibble above 9, or a set half-carry, adds 6. If A exceeds 0xF9 that addition
        // carries out of the byte, so carry is set first. Example: 0x1A becomes 0x20.
        if ((a & 0xF) > 9 || getHalfCarry()) { if ((a & 0xFF) > 0xF9) setCarry(true); a += 6; }
        // A high nibble above 9, or a set carry, adds 0x60. Example: 0xA0 becomes 0x00 with carry
        // set. This routine only ever sets carry.
        if ((a & 0xF0) > 0x90 || getCarry()) { a += 0x60; setCarry(true); }
    }

    /** Fetches the next byte from ROM and advances the program counter. */
    private byte fetch()
    {
        byte value = rom[pc];
        // Only the low 11 bits increment and bit 11 is kept, so 0x7FF wraps to 0x000 and 0xFFF
        // wraps to 0x800.
        pc =  (short)(((pc + 1) &0x7FF) | (pc & 0x800));
        // Every fetched byte, opcode or operand, is one timer tick, so two-byte instructions
        // advance the timer twice.
        tick();
        return value;
    }
    
    /**
     * Holds the T1 level seen at the previous tick, for edge detection. run clears it.
     */
    private boolean lastT1 = false;
    
    /** Ticks the timer if necessary */
    private void tick()
    {
        boolean t1;
        
        if (timerTimes)
        {
            // In timer mode t advances once per 32 fetches.
            tScale++;
            if (tScale == 32)
            {
                tScale = 0;
                t++;
                // t reads 0 right after an increment only when it wrapped from 0xFF. timerFlag is
                // cleared only by JTF and reset.
                if (t == 0) timerFlag = true;
            }
        }
        if (timerCounts)
        {
            // In counter mode t advances on each low-to-high change of T1, sampled once per fetch.
            // A pulse that starts and ends between two fetches is not counted.
            t1 = io.readT1();            
            if (lastT1 != t1)
            {
                lastT1 = t1;
                if (t1)
                {
                    t++;
                    if (t == 0) timerFlag = true;
                }
            }
        }
    }
    
    /** Gets the current value of a (possibly bank-switched) register. */
    private byte getReg(int reg)
    {
        // Bank 0 maps R0-R7 to RAM 0-7, and bank 1 maps them to RAM 24-31.
        if (getRB()) { reg = (reg & 7) + 24; }
        else         { reg = reg & 7; }
        return ram[reg];
    }
    
    /** Sets the current value of a (possibly bank-switched) register. */
    private void setReg(int reg, byte value)
    {
        if (getRB()) { reg = (reg & 7) + 24; }
        else         { reg = reg & 7; }
        store((byte)reg, value);
    }
    
    /** Returns from a subroutine call. */
    private void ret(boolean restoreFlags)
    {                     
        byte ret_h, ret_l;
        int sp;
        
        // Decrement the 3-bit stack pointer first, wrapping 0 to 7, then read the slot it now
        // indexes.
        psw = (byte)((psw & 0xF8) | ((psw - 1) & 7));
        // Each level takes two bytes at 8 + 2*SP, so levels 0-7 occupy RAM 8-23.
        sp = 8 + (psw & 7) * 2;
        
        ret_h = ram[sp];
        ret_l = ram[sp + 1];                                 
        // The stacked high byte holds PC bits 8-11 in its low nibble, so bit 11 comes back from
        // the stack rather than from mb.
        pc = (short)((ret_l & 0xff) | ((ret_h << 8) & 0xF00));            
        // RETR also restores carry, half-carry, F0 and register bank from the stacked upper
        // nibble. The stack pointer keeps its decremented value.
        if (restoreFlags) psw = (byte)((psw & 0xF) | (ret_h & 0xF0));
    }
    
    /** Subroutine call. */
    private void call(int addr)
    {                        
        byte ret_h, ret_l;
        int sp;
        
        // pc already points past the operand, so the return address is the next instruction. The
        // PSW upper nibble is stacked beside PC bits 8-11 for RETR.
        ret_h = (byte)(((pc >> 8) & 0xF) | (psw & 0xF0));
        ret_l = (byte)(pc & 0xFF);            
        sp = 8 + (psw & 7) * 2;                        
        store((byte)sp, ret_h);
        store((byte)(sp + 1), ret_l);            
        // The pointer wraps from 7 to 0, so a ninth nested call overwrites the oldest return
        // address.
        psw = (byte)((psw & 0xF8) | ((psw + 1) & 7));            
        jump(addr);
    }
    
    /** Unconditional jump. The Memory Bank flag is ORed in to bit 11. */
    private void jump(int addr)
    {
        // The instruction supplies 11 bits and mb supplies bit 11. Example: JMP page 5 with
        // operand 0x20 goes to 0x520, or to 0xD20 after SEL MB1.
        addr &= 0x7ff;
        if (mb) addr |= 0x800;
        pc = (short)addr;
    }
    
    /** Jump to a nearby address (same 256-byte page). */
    private void nearjump(int addr)
    {
        addr &= 0xff;
        // PC bits 8-11 are taken after the operand fetch. An operand at 0x1FF leaves pc at 0x200,
        // so the target lands in page 2.
        pc = (short)((pc & 0xF00) | addr);
    }
    
    /** Reports in a verbose manner what the emulated CPU is doing, for debugging purposes. */
    private void printTrace(PrintStream ps, byte op)
    {
        int n;
        
        // pc has already passed the opcode, so pc - 1 is the opcode's address.
        ps.printf("PC=%04x op=%02x A=%02x T=%02x ", pc - 1, op & 0xFF, a, t);
        for (n = 0; n < 8; n++)
        {
            ps.printf("R%d=%02x ", n, getReg(n));   
        }
        ps.printf("Cy=%d TF=%d RB=%d ", (getCarry() ? 1 : 0), (timerFlag ? 1 : 0), (getRB() ? 1: 0));
        ps.println("");
    }
    
    /** Stores a byte. */
    private void store(byte addr, byte value)
    {
        // Masking keeps the index in 0-255; a byte of 0x80 would otherwise index -128.
        ram[addr & 0xff] = value;
    }
    
    /** Obtains a byte. */
    private byte peek(byte addr)
    {
        return ram[addr & 0xff];
    }  
    
    
    /** Main loop for emulated CPU. */
    @Override 
    public void run()
    {
        pc = 0;
        // Only pc, the prescaler and T1 edge state are reset here. The rest relies on reset having
        // run in launch.
        tScale = 0;
        lastT1 = false;
        // If we have a listener advise it MCU execution about to start
        if (listener != null)
        {
            // Listener callbacks are posted to the Swing event thread, not called on the worker.
            Runnable r = new Runnable() 
            { 
                @Override
                public void run()
                {
                    listener.onMCUStartStop(true); 
                }
            };
            SwingUtilities.invokeLater(r);
        }
        try {  
            while (!stopped)
            {
                int n;
                // Runs batches of 500 instructions with a 1 ms sleep between them, which limits
                // speed and leaves CPU time for the GUI. Checking stopped after each step lets
                // stopMCU take effect mid-batch.
                for (n = 0; n < 500; n++)
                {
                    step();
                    if (stopped) break;
                }
                if (stopped) break;
                try { Thread.sleep(1); } catch (InterruptedException ex) { }
            }
        }
        catch (MCUException ex)
        {
            // An unrecognised opcode ends the loop, and its message is shown in a dialog on the
            // event thread.
            final String msg = ex.getMessage();
            Runnable r = new Runnable() 
            { 
                @Override
                public void run()            
                {
                    JOptionPane.showMessageDialog(parent, 
                        msg, "MCU 8048 exception", JOptionPane.ERROR_MESSAGE); 
                }
            };
            SwingUtilities.invokeLater(r);            
        }
        // If we have a listener advise it MCU execution done
        if (listener != null)
        {
            Runnable r = new Runnable() 
            { 
                @Override
                public void run()
                {
                    listener.onMCUStartStop(false); 
                }
            };
            SwingUtilities.invokeLater(r);
        }
        // Cleared last, so stopMCU(true) returns only after the stop notification has been posted.
        running = false;
    }
    
    /** Execute a single MCU instruction. */
    private void step() throws MCUException
    {
        byte op, arg, arg2;

        op = fetch();    
        
        if (trace) printTrace(System.out, op);        
        
        switch(op & 0xFF)
        {
            case 0x00: /* NOP */
                break;

            case 0x02: /* OUTL BUS, A */
                io.writeBus(a);
                break;

            case 0x03: /* ADD	A, #i	 2 */
                arg = fetch();
                a = addc(a, arg, false);
                break;

            case 0x04: /* JMP	page 0 */
                arg = fetch();
                jump(arg & 0xff);
                break;

            case 0x05: /* EN I */
                interrupt = true;
                break;

            case 0x07: /* DEC A */
                a--;
                break;

            case 0x08: /* INS	A, BUS */
                a = io.readBus();
                break;

            case 0x09: /* IN A, P1 */
            case 0x0A: /* IN A, P2 */
            case 0x0C: /* MOVD A, P4 */
            case 0x0D: /* MOVD A, P5 */
            case 0x0E: /* MOVD A, P6 */
            case 0x0F: /* MOVD A, P7 */
                // op & 7 is the port number itself: 1, 2, 4, 5, 6 or 7.
                a = io.readPort(op & 7);
                break;

            case 0x10: /* INC @R0 */
            case 0x11: /* INC @R1 */
                // The register's value is the RAM address, which peek and store mask to 8 bits.
                arg = getReg(op & 1);
                store(arg, (byte)(peek(arg) + 1));
                break;

            case 0x12: /* JB0 */
                arg = fetch();
                if ((a & 0x01) != 0) nearjump(arg);
                break;

            case 0x13: /* ADDC A, #i */
                arg = fetch();
                a = addc(a, arg, getCarry());
                break;

            case 0x14: /* CALL page 0 */
                arg = fetch();
                call(arg & 0xff);
                break;

            case 0x15: /* DIS I */
                interrupt = false;
                break;

            case 0x16: /* JTF: jump if timer flag set, clearing it */
                arg = fetch();
                if (timerFlag) 
                {
                    timerFlag = false;
                    nearjump(arg);
                }
                break;

            case 0x17: /* INC A */
                // INC, DEC and the logical operations leave carry and half-carry unchanged.
                a++;
                break;

            case 0x18: /* INC R0 */
            case 0x19: /* INC R1 */
            case 0x1A: /* INC R2 */
            case 0x1B: /* INC R3 */
            case 0x1C: /* INC R4 */
            case 0x1D: /* INC R5 */
            case 0x1E: /* INC R6 */
            case 0x1F: /* INC R7 */
                arg = getReg(op & 7);
                arg++;
                setReg(op & 7, arg);
                break;

            case 0x20: /* XCH A, @R0 */
            case 0x21: /* XCH A, @R1 */
                arg = getReg(op & 1);
                arg2 = peek(arg);
                store(arg, a);
                a = arg2;
                break;

            case 0x23: /* MOV A, #i */
                a = fetch();
                break;

            case 0x24: /* JMP page 1 */
                arg = fetch();
                jump(arg & 0xff | 0x100);
                break;

            case 0x25: /* EN TCNTI */
                tcnti = true;
                break;

            case 0x26: /* JNT0: jump if T0 low */
                arg = fetch();
                if (!io.readT0()) nearjump(arg);
                break;

            case 0x27: /* CLR A */
                a = 0;
                break;

            case 0x28: /* XCH	A, R0 */
            case 0x29: /* XCH	A, R1 */
            case 0x2a: /* XCH	A, R2 */
            case 0x2b: /* XCH	A, R3 */
            case 0x2c: /* XCH	A, R4 */
            case 0x2d: /* XCH	A, R5 */
            case 0x2e: /* XCH	A, R6 */
            case 0x2f: /* XCH	A, R7 */
                arg = getReg(op & 7);
                setReg(op & 7, a);
                a = arg;
                break;
                
            case 0x30: /* XCHD	A, @R0: exchange low nibbles */
            case 0x31: /* XCHD	A, @R1: exchange low nibbles */
                arg = getReg(op & 1);
                // Memory is read before the store. Each side keeps its own high nibble, and only
                // the low nibbles move.
                arg2 = peek(arg);
                store(arg, (byte)((peek(arg) & 0xf0) | (a & 0xf)));
                a = (byte)((arg2 & 0xf) | (a & 0xf0));                
                break;

            case 0x32: /* JB1 */
                arg = fetch();
                if ((a & 0x02) != 0) nearjump(arg);
                break;

            case 0x34: /* CALL page 1 */
            case 0x54: /* CALL page 2 */
            case 0x74: /* CALL page 3 */
            case 0x94: /* CALL page 4 */
            case 0xb4: /* CALL page 5 */
            case 0xd4: /* CALL page 6 */                
            case 0xf4: /* CALL page 7 */                
                arg = fetch();
                // Opcode bits 5-7 give the page. Example: 0x34 & 0xE0 = 0x20, shifted left by 3
                // gives 0x100, and 0xF4 gives 0x700.
                call(arg & 0xff | ((op & 0xE0) << 3));
                break;

            case 0x35: /* DIS TCNTI */
                tcnti = false;
                break;

            case 0x36: /* JT0: jump if T0 high */
                arg = fetch();
                if (io.readT0()) nearjump(arg);
                break;

            case 0x37: /* CPL A */
                a ^= 0xff;
                break;

            case 0x39: /* OUTL	P1, A */
            case 0x3A: /* OUTL	P2, A */
            case 0x3C: /* MOVD	P4, A */                
            case 0x3D: /* MOVD	P5, A */
            case 0x3E: /* MOVD	P6, A */
            case 0x3F: /* MOVD	P7, A */
                io.writePort(op & 7, a);
                break;

            case 0x40: /*     ORL A, @R0 */
            case 0x41: /*     ORL A, @R1 */
                arg = peek(getReg(op & 1));
                a |= arg;
                break;

            case 0x42: /*     MOV A, T */
                a = t;
                break;

            case 0x45: /*    STRT CNT: enable counter, disable timer */
                timerTimes = false;
                timerCounts = true;
                break;

            case 0x43: /* ORL	A, #i	 2 */
                arg = fetch();
                a |= arg;
                break;

            case 0x44: /* JMP page 2 */
                arg = fetch();
                jump(arg & 0xff | 0x200);
                break;

            case 0x46: /*    JNT1: jump if T1 low */
                arg = fetch();
                if (!io.readT1()) nearjump(arg);
                break;
                
            case 0x47: /*   SWAP A  a[3:0] <-> a[7:4]  */
                // Masking after each shift discards sign extension. Example: 0xA5 becomes 0x5A.
                a = (byte)(((a >> 4) & 0xF) | ((a << 4) & 0xF0));
                break;

            case 0x48: /* ORL A, R0 */
            case 0x49: /* ORL A, R1 */
            case 0x4A: /* ORL A, R2 */
            case 0x4B: /* ORL A, R3 */
            case 0x4C: /* ORL A, R4 */
            case 0x4D: /* ORL A, R5 */
            case 0x4E: /* ORL A, R6 */
            case 0x4F: /* ORL A, R7 */
                a |= getReg(op & 7);
                break;

            case 0x50: /* ANL A, @R0 */
            case 0x51: /* ANL A, @R1 */
                arg = peek(getReg(op & 1));
                a &= arg;
                break;

            case 0x52: /* JB2 */
                arg = fetch();
                if ((a & 0x04) != 0) nearjump(arg);
                break;
                
            case 0x55: /*     STRT T: enable timer, disable counter */
                timerTimes = true;
                timerCounts = false;
                break;

            case 0x56: /* JT1: jump if T1 high */            
                arg = fetch();
                if (io.readT1()) nearjump(arg);
                break;

            case 0x53: /* ANL	A, #i	 2 */
                arg = fetch();
                a &= arg;
                break;

            case 0x57: /*    DA A */
                daa();
                break;
                
            case 0x58: /*     ANL A, R0 */
            case 0x59: /*     ANL A, R1 */
            case 0x5A: /*     ANL A, R2 */
            case 0x5B: /*     ANL A, R3 */
            case 0x5C: /*     ANL A, R4 */
            case 0x5D: /*     ANL A, R5 */
            case 0x5E: /*     ANL A, R6 */
            case 0x5F: /*     ANL A, R7 */
                a &= getReg(op & 7);
                break;

            case 0x60: /*   ADD A, @R0 */
            case 0x61: /*   ADD A, @R1 */
                arg = peek(getReg(op & 1));
                a = addc(a, arg, false);
                break;

            case 0x62: /*     MOV T, A */
                t = a;
                break;

            case 0x64: /* JMP	page 3 */
                arg = fetch();
                jump(arg & 0xff | 0x300);
                break;

            case 0x65: /* STOP TCNT */
                timerTimes = false;
                timerCounts = false;
                break;

            case 0x67: /* RRC A */
                // Old carry enters bit 7 and bit 0 goes out to carry. The new value is built
                // before carry is overwritten.
                arg = (byte)((a >> 1) & 0x7F);
                if (getCarry()) arg |= 0x80;
                setCarry((a & 1) != 0);
                a = arg;
                break;

            case 0x68: /*   ADD A, R0 */
            case 0x69: /*   ADD A, R1 */
            case 0x6A: /*   ADD A, R2 */
            case 0x6B: /*   ADD A, R3 */
            case 0x6C: /*   ADD A, R4 */
            case 0x6D: /*   ADD A, R5 */
            case 0x6E: /*   ADD A, R6 */
            case 0x6F: /*   ADD A, R7 */
                arg = getReg(op & 7);
                a = addc(a, arg, false);
                break;

            case 0x70: /*   ADDC A, @R0 */
            case 0x71: /*   ADDC A, @R1 */
                arg = peek(getReg(op & 1));
                a = addc(a, arg, getCarry());
                break;

            case 0x72: /* JB3 */
                arg = fetch();
                if ((a & 0x08) != 0) nearjump(arg);
                break;

            case 0x76: /* JF1 */
                arg = fetch();
                if (f1) nearjump(arg);
                break;

            case 0x77: /*     RR A 1 A 1 a[n-1] <- a[n] a[7] <- a[0]*/
                a = (byte)(((a >> 1) & 0x7F) | ((a << 7) & 0x80));
                break;
                
            case 0x78: /*   ADDC A, R0 */
            case 0x79: /*   ADDC A, R1 */
            case 0x7A: /*   ADDC A, R2 */
            case 0x7B: /*   ADDC A, R3 */
            case 0x7C: /*   ADDC A, R4 */
            case 0x7D: /*   ADDC A, R5 */
            case 0x7E: /*   ADDC A, R6 */
            case 0x7F: /*   ADDC A, R7 */
                arg = getReg(op & 7);
                a = addc(a, arg, getCarry());
                break;

            case 0x80: /*   MOVX A, @R0 */
            case 0x81: /*   MOVX A, @R1 */
                arg = getReg(op & 1);
                // The register's 8-bit value is the external memory address.
                a = io.readExtMem(arg);
                break;

            case 0x83: /*    RET */
                ret(false);
                break;

            case 0x84: /* JMP page 4 */
                arg = fetch();
                jump(arg & 0xff | 0x400);
                break;

            case 0x85: /*    CLR F0    */  
                setFlag0(false);
                break;

            case 0x86: /*  JNI: jump if interrupt input low */
                arg = fetch();
                if (!io.readI()) nearjump(arg);
                break;

            case 0x88: /*  ORL	BUS, #i */
                arg = fetch();
                // Read-modify-write through the IOPort: the immediate is combined with what
                // readBus returns and written back. The P1 and P2 forms below work the same way.
                arg |= io.readBus();
                io.writeBus(arg);
                break;

            case 0x89: /*   ORL	P1, #i */
            case 0x8A: /*   ORL	P2, #i */
                arg = fetch();
                arg |= io.readPort(op & 7);
                io.writePort(op & 7, arg);
                break;

            case 0x8C: /*   ORLD	P4, A */                
            case 0x8D: /*   ORLD	P5, A */
            case 0x8E: /*   ORLD	P6, A */
            case 0x8F: /*   ORLD	P7, A */
                // The expander ports take the low nibble of A, and no operand follows.
                arg = (byte)(a & 0xF);
                arg |= io.readPort(op & 7);
                io.writePort(op & 7, arg);
                break;

            case 0x90: /*   MOVX @R0, A */
            case 0x91: /*   MOVX @R1, A */                
                arg = getReg(op & 1);
                io.writeExtMem(arg, a);
                break;

            case 0x92: /*   JB4 */
                arg = fetch();
                if ((a & 0x10) != 0) nearjump(arg);
                break;

            case 0x93: /*   RETR */
                ret(true);
                break;

            case 0x95: /*   CPL F0 */
                setFlag0(!getFlag0());
                break;

            case 0x96: /*   JNZ */
                arg = fetch();
                if (a != 0) nearjump(arg);
                break;

            case 0x97: /*   CLR C */
                psw &= ~CARRY;
                break;
                
            case 0x98: /* ANL	BUS, #i */
                arg = fetch();
                arg &= io.readBus();
                io.writeBus(arg);
                break;

            case 0x99: /* ANL	P1, #i	 2 */
            case 0x9A: /* ANL	P2, #i	 2 */
                arg = fetch();
                arg &= io.readPort(op & 7);
                io.writePort(op & 7, arg);
                break;

            case 0x9C: /* ANLD	P4, A */                
            case 0x9D: /* ANLD	P5, A */
            case 0x9E: /* ANLD	P6, A */
            case 0x9F: /* ANLD	P7, A */
                arg = (byte)(a & 0xF);
                arg &= io.readPort(op & 7);
                io.writePort(op & 7, arg);
                break;

            case 0xA0: /*  MOV @R0, A */
            case 0xA1: /*  MOV @R1, A */
                arg = getReg(op & 1);
                store(arg, a);
                break;

            case 0xA3: /*    MOVP A, @A: A <- ROM[{PC[11:8], A[7:0]}] */
                // pc is past the opcode here, so the table is read from the page of the following
                // byte, including bit 11. Example: an opcode at 0x1FF reads from page 2.
                a = rom[(pc & 0xF00) | (a & 0xFF)];
                break;

            case 0xA4: /*     JMP page 5 */
                arg = fetch();
                jump(arg & 0xff | 0x500);
                break;

            case 0xA5: /*    CLR F1    */
                f1 = false;
                break;

            case 0xA7: /*    CPL C */
                psw ^= CARRY;
                break;
                
            case 0xA8: /*    MOV	R0, A */
            case 0xA9: /*    MOV	R1, A */
            case 0xAA: /*    MOV R2, A */
            case 0xAB: /*    MOV R3, A */
            case 0xAC: /*    MOV R4, A */
            case 0xAD: /*    MOV R5, A */
            case 0xAE: /*    MOV R6, A */
            case 0xAF: /*    MOV R7, A */
                setReg(op & 7, a);
                break;

            case 0xB0: /*   MOV @R0, #data */
            case 0xB1: /*   MOV @R1, #data */
                arg = getReg(op & 1);                
                arg2 = fetch();
                store(arg, arg2);
                break;

            case 0xB2: /*    JB5 */
                arg = fetch();
                if ((a & 0x20) != 0) nearjump(arg);
                break;

            case 0xB3: /*    JMPP @A: pc[7..0] <- ROM[{PC[11:8], A[7:0]}] */
                // Both the table read and the jump use the page of the byte after the opcode.
                arg = rom[(pc & 0xF00) | (a & 0xFF)];
                nearjump(arg);
                break;
                
            case 0xB5: /*    CPL F1 */
                f1 = !f1;
                break;

            case 0xB6: /*    JF0 */
                arg = fetch();
                if (getFlag0()) nearjump(arg);
                break;

            case 0xB8: /* MOV R0, # i 2 */
            case 0xB9: /* MOV R1, # i 2 */                
            case 0xBA: /* MOV R2, # i 2 */                
            case 0xBB: /* MOV R3, # i 2 */                
            case 0xBC: /* MOV R4, # i 2 */                
            case 0xBD: /* MOV R5, # i 2 */                
            case 0xBE: /* MOV R6, # i 2 */                
            case 0xBF: /* MOV R7, # i 2 */                
                arg = fetch();
                setReg(op & 7, arg);
                break;

            case 0xC4: /*    JMP page 6 */
                arg = fetch();
                jump(arg & 0xFF | (6 << 8));
                break;
                
            case 0xC5: /* 	  SEL RB0 */
                setRB(false);
                break;

            case 0xC6: /*  JZ */
                arg = fetch();
                if (a == 0) nearjump(arg);
                break;

            case 0xC7: /*    MOV A, PSW */
                // The copy includes the stack pointer bits.
                a = psw;
                break;

            case 0xC8: /* DEC R0 */
            case 0xC9: /* DEC R1 */
            case 0xCA: /* DEC R2 */
            case 0xCB: /* DEC R3 */
            case 0xCC: /* DEC R4 */
            case 0xCD: /* DEC R5 */
            case 0xCE: /* DEC R6 */
            case 0xCF: /* DEC R7 */
                arg = getReg(op & 7);
                arg = (byte)(arg - 1);
                setReg(op & 7, arg);
                break;

            case 0xD0: /* XRL A, @R0 */                
            case 0xD1: /* XRL A, @R1 */                
                arg = getReg(op & 1);
                a ^= peek(arg);
                break;
                
            case 0xD2: /*  JB6 */
                arg = fetch();
                if ((a & 0x40) != 0) nearjump(arg);
                break;

            case 0xD3: /* XRL	A, #i */
                arg = fetch();
                a ^= arg;
                break;

            case 0xD5: /*	SEL RB1 */
                setRB(true);
                break;

            case 0xD7: /*   MOV PSW, A */
                // Overwrites the stack pointer and register bank as well as the flags.
                psw = a;
                break;

            case 0xD8: /*   XRL A, R0 */
            case 0xD9: /*   XRL A, R1 */
            case 0xDA: /*   XRL A, R2 */
            case 0xDB: /*   XRL A, R3 */
            case 0xDC: /*   XRL A, R4 */
            case 0xDD: /*   XRL A, R5 */
            case 0xDE: /*   XRL A, R6 */
            case 0xDF: /*   XRL A, R7 */
                a ^= getReg(op & 7);
                break;

            case 0xE3: /* MOVP3 A, @A: A <- ROM[0x300 | A] */
                // Always reads the fourth page of the lower 2 KB, whatever pc bit 11 or mb hold.
                a = rom[0x300 | (a & 0xFF)];
                break;

            case 0xE4: /* JMP page 7 */
                arg = fetch();
                jump(arg & 0xff | 0x700);
                break;

            case 0xE5: /* SEL MB0 */
                mb = false;
                break;

            case 0xE6: /* JNC */
                arg = fetch();
                if (!getCarry()) nearjump(arg);
                break;

            case 0xE7: /* RL A */
                a = (byte)(((a << 1) & 0xFE) | ((a >> 7) & 1));
                break;

            case 0xE8: /* DJNZ R0 */
            case 0xE9: /* DJNZ R1 */
            case 0xEA: /* DJNZ R2 */
            case 0xEB: /* DJNZ R3 */
            case 0xEC: /* DJNZ R4 */
            case 0xED: /* DJNZ R5 */
            case 0xEE: /* DJNZ R6 */
            case 0xEF: /* DJNZ R7 */
                arg = getReg(op & 7);
                // The decrement is stored before the operand fetch. A register starting at 0 wraps
                // to 0xFF, which gives 256 passes.
                arg--;
                setReg(op & 7, arg);
                arg2 = fetch();
                if (arg != 0) nearjump(arg2);
                break;

            case 0xF0: /* MOV A, @R0 */
            case 0xF1: /* MOV A, @R1 */
                arg = getReg(op & 1);
                a = peek(arg);
                break;

            case 0xF2: /* JB7 */
                arg = fetch();
                if ((a & 0x80) != 0) nearjump(arg);
                break;

            case 0xF5: /* SEL MB1 */
                mb = true;
                break;

            case 0xF6: /* JC */
                arg = fetch();
                if (getCarry()) nearjump(arg);
                break;

            case 0xF7: /* RLC A */
                // Old carry enters bit 0 and bit 7 goes out to carry.
                arg = (byte)((a << 1) & 0xFE);
                if (getCarry()) arg |= 1;
                setCarry((a & 0x80) != 0);
                a = arg;
                break;

            case 0xF8: /* MOV A, R0 */
            case 0xF9: /* MOV A, R1 */
            case 0xFA: /* MOV A, R2 */
            case 0xFB: /* MOV A, R3 */
            case 0xFC: /* MOV A, R4 */
            case 0xFD: /* MOV A, R5 */
            case 0xFE: /* MOV A, R6 */
            case 0xFF: /* MOV A, R7 */
                a = getReg(op & 7);
                break;

            // Any opcode not listed ends the run loop through MCUException.
            default: throw new MCUException(String.format("Unknown 8048 opcode 0x%02x at PC=%04x", op & 0xff, pc & 0xfff));
        }
    }
}
