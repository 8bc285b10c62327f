/*
 * Builds ROM images for an 8048-family keyboard controller from two input ROM byte arrays,
 * labelled 5170 and 5271. Each public builder allocates a fresh image and copies its base from the
 * 5170 ROM. It then overlays the 64 bytes at offset 768 from the 5271 ROM and applies fixed byte
 * writes and copied fragments. Last, it calls checksum, which sets the byte at 0xDF so the whole
 * image sums to zero mod 256. Within a builder, later writes replace earlier ones at the same
 * index, so order matters, and checksum must come last. The inputs are only read; each builder
 * returns a new array.
 */
package info.dalvenex.keyboardhost;

/** Builds 8048 keyboard controller ROM images by combining the 5170 ROM
 * with parts of the 5271 ROM and patching the result.
 */
public class RomPatcher
{
   // Internal RAM locations
   private static final byte SCANSET      = (byte)0x7F;
   /**
    * These six locations are consecutive single bytes of internal RAM, running down from 0x7F to
    * 0x7A with no gaps.
    */
   private static final byte MULTIBYTE    = (byte)0x7E;
   private static final byte FLAG_E0      = (byte)0x7D;
   private static final byte CUR_SC       = (byte)0x7C;
   private static final byte SHIFT_SCRATCH= (byte)0x7B;
   private static final byte SHIFT_STATE  = (byte)0x7A;

   // Addresses of routines and tables within the patched ROM
   private static final byte KB_MAIN      = (byte)0x0D;
   /**
    * Each value holds only the low eight bits of an address, so one value can name different
    * routines in different 256-byte pages. For example, TABLE_SET2, DECODE_3, SET2_SCAN and
    * DECODE_2 are all 0x40. The (byte) cast is needed for values above 0x7F, because Java bytes
    * are signed: 0xD9 is stored as -39 with the same low eight bits.
    */
   private static final byte DO_SEND_NAK  = (byte)0x25;
   private static final byte CHECKLEDS    = (byte)0x2F;
   private static final byte DO_SEND_ACK  = (byte)0x41;
   private static final byte DO_SEND_SC   = (byte)0x71;
   private static final byte SWALLOW_SC   = (byte)0x75;
   private static final byte DO_SEND_F0   = (byte)0x7E;
   private static final byte CLEAR_BUF    = (byte)0xA5;

   /**
    * From here the values restart several times (for example, XLT_SET2 and XLT_SET3 are both 0x00)
    * because each run lies in its own page. A value only identifies a routine together with the
    * page that holds it.
    */
   private static final byte CKSUM_P0     = (byte)0xD9;
   private static final byte J_INIT_MULTI = (byte)0xDD;
   private static final byte ROW_HANDLED  = (byte)0x17;
   private static final byte TRANSMIT     = (byte)0x83;
   private static final byte J_NO_REPEAT  = (byte)0xCE;
   private static final byte REPEAT5271   = (byte)0xE3;
   private static final byte ADD_CKSUM    = (byte)0x01;
   private static final byte SCAN_KB      = (byte)0x05;
   private static final byte REPEAT5170   = (byte)0x20;
   private static final byte NO_REPEAT    = (byte)0x22;
   private static final byte INIT_MULTI2  = (byte)0xC5;
   private static final byte SETLEDS2     = (byte)0xCD;
   private static final byte END_MULTI    = (byte)0xE5;
   private static final byte TABLE_SET2   = (byte)0x40;
   private static final byte TABLE_SET3   = (byte)0xC0;
   private static final byte TABLE_ID     = (byte)0xE0;
   private static final byte SET_KTYPE    = (byte)0x00;
   private static final byte SKT_STD      = (byte)0x16;
   private static final byte DECODE_SW    = (byte)0x37;
   private static final byte DECODE_3     = (byte)0x40;
   private static final byte GET_K_FLAGS  = (byte)0xB8;
   private static final byte SKT_F7       = (byte)0xDB;
   private static final byte SKT_KP       = (byte)0xD9;
   private static final byte SKT_BAD      = (byte)0xDF;
   private static final byte SKT_CONT1    = (byte)0xD0;
   private static final byte SKT_CONT2    = (byte)0xD2;
   private static final byte SKT_CONT3    = (byte)0xD3;
   private static final byte SC2MATRIX    = (byte)0xE1;
   private static final byte SC2MAT1    = (byte)0xE9;
   private static final byte RL_MASKLOOP  = (byte)0xEC;
   private static final byte RL_MASK      = (byte)0xEE;
   private static final byte XLT_SET1     = (byte)0x80;
   private static final byte SET1_SKIP    = (byte)0x8A;
   private static final byte SET1_NOT0    = (byte)0x8C;
   private static final byte SET1_EXT     = (byte)0x96;
   private static final byte SET1_SENDE0  = (byte)0xB3;
   private static final byte SET1_PAUSE   = (byte)0xB5;
   private static final byte SET1_PAUSE1  = (byte)0xBF;
   private static final byte SET1_BREAK   = (byte)0xC1;
   private static final byte XLT_SWITCH   = (byte)0xCD;
   private static final byte J_SET2       = (byte)0xDC;
   private static final byte J_SET3       = (byte)0xDE;
   private static final byte SET3_SENDF0  = (byte)0xE5;
   private static final byte SETALLKEYS   = (byte)0xF3;
   private static final byte XLT_SET2     = (byte)0x00;
   private static final byte SET2_SKIP    = (byte)0x0A;
   private static final byte SET2_NOT0    = (byte)0x0C;
   private static final byte SET2_UP       =(byte)0x16;
   private static final byte SET2_EXT     = (byte)0x18;
   private static final byte DO_SEND_E0   = (byte)0x36;
   private static final byte SET2_SCAN    = (byte)0x40;
   private static final byte SET2_SENDERR = (byte)0x42;
   private static final byte SET2_SEND_F0 = (byte)0x44;
   private static final byte SET2_PAUSE   = (byte)0x46;
   private static final byte SET2_PAUSE1  = (byte)0x57;
   private static final byte SET2_BREAK   = (byte)0x68;
   private static final byte BREAK_SC1    = (byte)0xE2;
   private static final byte PAUSE_SC1    = (byte)0xE7;
   private static final byte BREAK_SC2    = (byte)0xEE;
   private static final byte PAUSE_SC2    = (byte)0xF4;
   private static final byte INIT_MULTI   = (byte)0x74;
   private static final byte ON_MULTI     = (byte)0x79;
   private static final byte SSC_RESUME   = (byte)0x89;
   private static final byte SSC_FINISHED = (byte)0x8E;
   private static final byte SSC_MAIN     = (byte)0x90;
   private static final byte SSC_SETTING  = (byte)0x92;
   private static final byte SSC_RETRY    = (byte)0x95;
   private static final byte IS_LEDS      = (byte)0x99;
   private static final byte SENDID1      = (byte)0x9C;
   private static final byte SENDID2      = (byte)0xA0;
   private static final byte SENDID       = (byte)0xA2;
   private static final byte XLT_SET3     = (byte)0x00;
   private static final byte SET3_NOT02   = (byte)0x08;
   private static final byte SET3_NOT7F   = (byte)0x10;
   private static final byte IB3LOOP      = (byte)0x14;
   private static final byte REP5271CONT  = (byte)0x1E;
   private static final byte DECODE_2     = (byte)0x40;
   private static final byte TM_REPEAT    = (byte)0x7B;
   private static final byte ENCODERFAIL = (byte)0x89;
   private static final byte MATRIX2SC= (byte)0x8F;
   private static final byte PUSHBUFFER=(byte)0x9B;
   private static final byte RESETRAM =  (byte)0xB4;
   private static final byte EXTINITRAM =(byte)0xDA;
   private static final byte EXTRESETRAM=(byte)0xE1;
   private static final byte EXTRESETLOOP=(byte)0xE7;
   private static final byte CKSUM2K =   (byte)0xF1;
   private static final byte CKSUM_P7 =  (byte)0xFD;

   // 8048 opcodes
   private static final byte JUMP0        = (byte)0x04;
   /**
    * In the 8048 JMP encoding the top three opcode bits carry address bits 8 to 10, so JUMPn is
    * 0x04 + 0x20*n; for example, JUMP5 = 0x04 + 0xA0 = 0xA4. The opcode picks the 256-byte page,
    * and the byte that follows gives the low eight bits.
    */
   private static final byte JUMP1        = (byte)0x24;
   private static final byte JUMP2        = (byte)0x44;
   private static final byte JUMP3        = (byte)0x64;
   private static final byte JUMP4        = (byte)0x84;
   private static final byte JUMP5        = (byte)0xA4;
   private static final byte JUMP6        = (byte)0xC4;
   private static final byte JUMP7        = (byte)0xE4;
   /**
    * CALLn follows the same paging as JUMPn with base 0x14, so CALL7 = 0x14 + 0xE0 = 0xF4. The
    * operand byte again supplies the low eight address bits.
    */
   private static final byte CALL0        = (byte)0x14;
   private static final byte CALL1        = (byte)0x34;
   private static final byte CALL2        = (byte)0x54;
   private static final byte CALL3        = (byte)0x74;
   private static final byte CALL4        = (byte)0x94;
   private static final byte CALL5        = (byte)0xB4;
   private static final byte CALL6        = (byte)0xD4;
   private static final byte CALL7        = (byte)0xF4;
   /**
    * These conditional jumps take one operand byte and, as on the 8048, can only reach targets
    * inside the current 256-byte page.
    */
   private static final byte JF1          = (byte)0x76;
   private static final byte JNZ          = (byte)0x96;
   private static final byte JZ           = (byte)0xC6;
   private static final byte JC           = (byte)0xF6;
   /**
    * JBn tests accumulator bit n and is encoded as 0x12 + 0x20*n; for example, JB4 = 0x12 + 0x80 =
    * 0x92.
    */
   private static final byte JB0          = (byte)0x12;
   private static final byte JB1          = (byte)0x32;
   private static final byte JB2          = (byte)0x52;
   private static final byte JB3          = (byte)0x72;
   private static final byte JB4          = (byte)0x92;
   private static final byte JB5          = (byte)0xB2;
   private static final byte JB6          = (byte)0xD2;
   private static final byte JB7          = (byte)0xF2;
   /**
    * The low three bits select the register, so DJNZ_Rn = 0xE8 + n, and each is followed by an
    * in-page target byte.
    */
   private static final byte DJNZ_R0      = (byte)0xE8;
   private static final byte DJNZ_R1      = (byte)0xE9;
   private static final byte DJNZ_R2      = (byte)0xEA;
   private static final byte DJNZ_R3      = (byte)0xEB;
   private static final byte DJNZ_R4      = (byte)0xEC;
   private static final byte DJNZ_R5      = (byte)0xED;
   private static final byte DJNZ_R6      = (byte)0xEE;
   private static final byte DJNZ_R7      = (byte)0xEF;
   /**
    * MOVP reads program memory in the current page at offset A, while MOVP3 always reads page 3.
    * This is why lookup tables must sit in a known page.
    */
   private static final byte MOVP_A_atA   = (byte)0xA3;
   private static final byte MOVP3_A_atA  = (byte)0xE3;
   private static final byte INC_atR0     = (byte)0x10;
   private static final byte XCH_A_atR0   = (byte)0x20;
   private static final byte XCH_A_R2     = (byte)0x2a;
   private static final byte ORL_A_atR0   = (byte)0x40;
   private static final byte XRL_A_atR0   = (byte)0xD0;
   private static final byte INC_R0       = (byte)0x18;
   private static final byte DEC_R0       = (byte)0xC8;
   /**
    * ADD_A, MOV_A, ORL_A, ANL_A and XRL_A are immediate forms followed by one data byte; DEC_A,
    * INC_A and CLR_A take no operand.
    */
   private static final byte ADD_A        = (byte)0x03;
   private static final byte MOV_A        = (byte)0x23; //MOV A, #data
   private static final byte ORL_A        = (byte)0x43;
   private static final byte ANL_A        = (byte)0x53;
   private static final byte XRL_A        = (byte)0xD3;
   private static final byte DEC_A        = (byte)0x07;
   private static final byte INC_A        = (byte)0x17;
   private static final byte CLR_A        = (byte)0x27;
   /**
    * MOV_atR0 and MOV_Rn store an immediate byte that follows the opcode; MOV_Rn = 0xB8 + n.
    */
   private static final byte MOV_atR0     = (byte)0xB0;
   private static final byte MOV_R0       = (byte)0xB8;
   private static final byte MOV_R1       = (byte)0xB9;
   private static final byte MOV_R2       = (byte)0xBA;
   private static final byte MOV_R3       = (byte)0xBB;
   private static final byte MOV_R4       = (byte)0xBC;
   private static final byte MOV_R5       = (byte)0xBD;
   private static final byte MOV_R6       = (byte)0xBE;
   private static final byte MOV_R7       = (byte)0xBF;
   /**
    * Switching register banks changes which physical RAM bytes R0 to R7 refer to, so code between
    * SEL_RB1 and SEL_RB0 uses the second bank.
    */
   private static final byte SEL_RB0      = (byte)0xC5;
   private static final byte SEL_RB1      = (byte)0xD5;
   private static final byte MOV_atR0_A   = (byte)0xA0;
   private static final byte MOV_A_atR0   = (byte)0xF0;
   /**
    * The register forms step by one per register, so MOV_A_Rn = 0xF8 + n.
    */
   private static final byte MOV_A_R0     = (byte)0xF8;
   private static final byte MOV_A_R1     = (byte)0xF9;
   private static final byte MOV_A_R2     = (byte)0xFA;
   private static final byte MOV_A_R3     = (byte)0xFB;
   private static final byte MOV_A_R4     = (byte)0xFC;
   private static final byte MOV_A_R5     = (byte)0xFD;
   private static final byte MOV_A_R6     = (byte)0xFE;
   private static final byte MOV_A_R7     = (byte)0xFF;



   // Set the byte at zeroloc so that the whole image sums to zero (mod 256)
   public static void checksum(byte [] data, int zeroloc)
   {
      // Because csum is a byte, each addition wraps mod 256 by itself; the mask below turns a
      // negative result into 0 to 255.
      byte csum = 0;
      // Zeroing the slot first keeps its old contents out of the sum, so running checksum twice on
      // the same image gives the same byte. An index outside the array, including any index into
      // an empty array, throws ArrayIndexOutOfBoundsException here.
      data[zeroloc] = 0;
      for (int i = 0; i < data.length; i++) csum += data[i];
      // Example: if the other bytes sum to 0x37, the slot gets 0x100 - 0x37 = 0xC9, and 0x37 +
      // 0xC9 = 0x100, which is 0 mod 256. If they already sum to 0, the result is 256, which the
      // cast turns into 0.
      data[zeroloc] = (byte)(256 - (csum & 0xFF));
   }

   /**
    * Returns a 1024-byte image taken from the first 1024 bytes of rom5170, with the 5271 overlay,
    * many patched bytes, and a 128-entry table at 896 that starts as an identity mapping. rom5170
    * must hold at least 1024 bytes and rom5271 at least 832. Otherwise arraycopy throws
    * IndexOutOfBoundsException, and a null argument throws NullPointerException.
    */
   public static byte [] createHybrid1k(byte [] rom5170, byte [] rom5271)
   {
      byte [] hybrid = new byte[1024];
      System.arraycopy(rom5170, 0, hybrid, 0, hybrid.length);

      // Take the 64 bytes at 768 from the 5271 ROM
      System.arraycopy(rom5271, 768, hybrid, 768, 64);

      // This replaces bytes 93 to 97 and zeroes 98 to 112. A later copy refills 98 to 103 from
      // rom5170, so only 104 to 112 stay zero.
      hybrid[93] = ORL_A;
      hybrid[94] = (byte)0x80;
      hybrid[95] = MOVP3_A_atA;
      hybrid[96] = JUMP0;
      hybrid[97] = DO_SEND_SC;
      for (int i = 98; i <= 112; ++i)
         hybrid[i] = 0;

      // The five copies from rom5170 take back-to-back source ranges: 891-904, 905-910, 911-922,
      // 923-946 and 947-963. They land at 498, 98, 486, 462 and 747. This one fills 747 to 763,
      // and the next line patches offset 9 of it.
      System.arraycopy(rom5170, 947, hybrid, 747, 17);
      hybrid[756] = (byte)0xF1;
      // Each pair writes an opcode byte followed by its operand byte; the two bytes must stay
      // adjacent.
      hybrid[165] = CALL2; hybrid[166] = (byte)0xEB;
      hybrid[258] = JUMP2; hybrid[259] = (byte)0xEB;

      // Fills 462 to 485. The patches at 465, 476 and 479 fall at offsets 3, 14 and 17 of the
      // copied block.
      System.arraycopy(rom5170, 923, hybrid, 462, 24);
      hybrid[465] = (byte)0xD6;
      hybrid[476] = (byte)0xE5;
      hybrid[479] = (byte)0xE2;
      // The same two-byte pair goes into two places. 887 to 888 lies past the 5271 overlay (768 to
      // 831) and before the table at 896, so neither the overlay nor the table loop touches it.
      hybrid[573] = CALL1; hybrid[574] = J_NO_REPEAT;
      hybrid[887] = CALL1; hybrid[888] = J_NO_REPEAT;

      // Fills 486 to 497, directly after the previous block; 491 and 493 are patched inside it.
      System.arraycopy(rom5170, 911, hybrid, 486, 12);
      hybrid[491] = (byte)0xF1;
      hybrid[493] = (byte)0xEF;
      // The same pair is written at four places: 854, 865, 878 and 885.
      hybrid[854] = CALL1; hybrid[855] = (byte)0xE6;
      hybrid[865] = CALL1; hybrid[866] = (byte)0xE6;
      hybrid[878] = CALL1; hybrid[879] = (byte)0xE6;
      hybrid[885] = CALL1; hybrid[886] = (byte)0xE6;

      // Fills 498 to 511, the last 14 bytes of page 1 (256 to 511); 509 is patched inside it.
      System.arraycopy(rom5170, 891, hybrid, 498, 14);
      hybrid[509] = (byte)0xFA;
      hybrid[876] = CALL1; hybrid[877] = (byte)0xF2;

      // Runs after the zeroing loop, so it overwrites 98 to 103 of the zeroed run.
      System.arraycopy(rom5170, 905, hybrid, 98, 6);
      // Bytes 891 to 895 are written directly below the table at 896, so the table loop does not
      // overwrite them.
      hybrid[853] = 0x7B;
      hybrid[891] = JUMP0; hybrid[892] = 98; hybrid[893] = 0;
      hybrid[894] = 0; hybrid[895] = 0;

      // Identity table at 896, then patch individual entries
      for (int i = 0; i < 128; ++i)  hybrid[896 + i] = (byte)i;

      // This write at 898 is replaced by 0x56 a few lines below, so the final value is 0x56. 1023
      // is entry 127, the last slot of the table.
      hybrid[898] = (byte)0x83;
      hybrid[1023] = (byte)0x84;
      // Without a patch, entry i at 896 + i holds i; for example, 903 (entry 7) now holds 5
      // instead of 7. These indices step by 8 until 975, then by 7 to 982 and by 8 to 990. The
      // next run uses indices one higher: 904, 912 and so on up to 991.
      hybrid[903] = 5;    hybrid[911] = 6;  hybrid[919] = 4;  hybrid[927] = 0x0C;
      hybrid[935] = 3;    hybrid[943] = 0x0B; hybrid[951] = (byte)0x83;  hybrid[959] = 0x0A;
      hybrid[967] = 1;    hybrid[975] = 9;  hybrid[982] = 0x78;  hybrid[990] = 7;
      hybrid[904] = 0x1F;  hybrid[912] = 0x27;  hybrid[920] = 0x2F;  hybrid[928] = 0x5E;
      hybrid[936] = 8;    hybrid[944] = 0x10;  hybrid[952] = 0x18;  hybrid[960] = 0x20;
      hybrid[968] = 0x28;  hybrid[976] = 0x30;  hybrid[983] = 0x38;  hybrid[991] = 0x40;
      hybrid[913] = 0x14;
      hybrid[916] = 0x58;
      hybrid[921] = 0x11;  hybrid[953] = 0x11;  hybrid[984] = 0x14;
      hybrid[915] = 0x61; hybrid[979] = 0x5D; hybrid[988] = 0x5D;
      hybrid[997] = 0x0F; hybrid[1005] = 0x17;
      // These writes come after the earlier one at 898, so they decide its final value.
      hybrid[897] = 0x5C; hybrid[898] = 0x56; hybrid[899] = 0x39; hybrid[900] = 0x53;
      hybrid[901] = (byte)0x84; hybrid[902] = 0x76;
      hybrid[905] = 0x48; hybrid[906] = 0x5F; hybrid[907] = 0x50; hybrid[908] = 0x19;

      // 0xDF is index 223. No write may follow this call, because any later change would break the
      // zero sum.
      checksum(hybrid, 0xDF);
      return hybrid;
   }

   /**
    * Returns only the 5170 base with the 5271 bytes 768 to 831 laid over it, plus the checksum
    * byte. rom5170 needs at least 1024 bytes and rom5271 at least 832.
    */
   public static byte [] createSimpleHybrid1k(byte [] rom5170, byte [] rom5271)
   {
      byte [] hybrid = new byte[1024];
      System.arraycopy(rom5170, 0, hybrid, 0, hybrid.length);
      System.arraycopy(rom5271, 768, hybrid, 768, 64);

      checksum(hybrid, 0xDF);
      return hybrid;
   }

   /**
    * Returns a 2048-byte image. The lower 1024 bytes start as the 1k base with overlay. The upper
    * 1024 start as zeros, since new Java arrays are zero-filled, and only the indices written
    * below become non-zero. rom5170 is read only up to index 1023. rom5271 must hold at least 976
    * bytes for the copy from 832, or arraycopy throws IndexOutOfBoundsException.
    */
   public static byte [] createHybrid2k(byte [] rom5170, byte [] rom5271)
   {
      byte[] hybrid = new byte[2048];
      System.arraycopy(rom5170, 0, hybrid, 0, 1024);
      System.arraycopy(rom5271, 768, hybrid, 768, 64);

      // End of each upper page: MOVP A,@A then JMP 201h
      for (int tab = 2045; tab >= 1277; tab -= 256)
      {
         // tab takes 2045, 1789, 1533 and 1277. The three bytes therefore fill the last three
         // addresses of each 256-byte page from 4 to 7; for example, 1277 to 1279 ends the page
         // that begins at 1024. Pages 0 to 3 are not touched here.
         hybrid[tab] = MOVP_A_atA;
         hybrid[tab + 1] = JUMP2;
         hybrid[tab + 2] = ADD_CKSUM;
      }
      hybrid[281] = JUMP7; hybrid[282] = CKSUM2K;

      // Checksum routine
      hybrid[2033] = CALL0;
      hybrid[2034] = CKSUM_P0;
      hybrid[2035] = CALL4;
      hybrid[2036] = (byte)0xFD;
      hybrid[2037] = CALL5;
      hybrid[2038] = (byte)0xFD;
      hybrid[2039] = CALL6;
      hybrid[2040] = (byte)0xFD;
      hybrid[2041] = CALL7;
      hybrid[2042] = CKSUM_P7;
      hybrid[2043] = JUMP1;
      hybrid[2044] = 27;

      hybrid[267] = 127;

      // Move the tables at 832 up to 1856 and clear the old area
      System.arraycopy(hybrid, 832, hybrid, 1856, 176);
      // The clear covers exactly the 176 source bytes of the move, so the move must run first or
      // the data at 1856 to 2031 would be zeros. Bytes 1008 to 1023 are not cleared. Later writes
      // refill 832 to 993, leaving 994 to 1007 at zero.
      for (int loc = 832; loc < 1008; ++loc)
      {
         hybrid[loc] = 0;
      }

      // The upper indices here (1878 to 1913) fall inside the block just moved to 1856 to 2031.
      // 258 and 675 are written again further down, and those later values are the ones that
      // remain.
      hybrid[165] = CALL7; hybrid[258] = JUMP7; hybrid[573] = CALL7; hybrid[675] = JUMP7;
      hybrid[1878] = CALL7; hybrid[1889] = CALL7; hybrid[1893] = JUMP7; hybrid[1900] = CALL7;
      hybrid[1902] = CALL7; hybrid[1909] = CALL7; hybrid[1911] = CALL7; hybrid[1913] = JUMP7;
      hybrid[91] = JUMP5; hybrid[92] = XLT_SWITCH;

      // Hand-assembled bytes from 1792, the first address of page 7. This block runs to 1811, and
      // further blocks continue it without gaps up to 1855.
      hybrid[1792] = XRL_A; hybrid[1793] = 2; hybrid[1794] = JNZ; hybrid[1795] = SET3_NOT02;
      hybrid[1796] = MOV_A; hybrid[1797] = (byte)0x83; hybrid[1798] = JUMP0; hybrid[1799] = DO_SEND_SC;
      hybrid[1800] = XRL_A; hybrid[1801] = 125; hybrid[1802] = JNZ; hybrid[1803] = SET3_NOT7F;
      hybrid[1804] = MOV_A; hybrid[1805] = (byte)0x84; hybrid[1806] = JUMP0; hybrid[1807] = DO_SEND_SC;
      hybrid[1808] = XRL_A; hybrid[1809] = 127; hybrid[1810] = JUMP0; hybrid[1811] = DO_SEND_SC;

      // Code begins at 1536, the start of page 6. It continues through 1651, and the bytes from
      // 1652 follow on directly in the same page.
      hybrid[1536] = MOV_R0; hybrid[1537] = CUR_SC; hybrid[1538] = MOV_A_atR0; hybrid[1539] = ANL_A;
      hybrid[1540] = 127; hybrid[1541] = ADD_A; hybrid[1542] = TABLE_SET2; hybrid[1543] = MOVP3_A_atA;
      hybrid[1544] = JUMP6; hybrid[1545] = SET2_NOT0; hybrid[1546] = JUMP0; hybrid[1547] = SWALLOW_SC;
      hybrid[1548] = JB7; hybrid[1549] = SET2_EXT; hybrid[1550] = XCH_A_atR0; hybrid[1551] = ANL_A;
      hybrid[1552] = (byte)0x80; hybrid[1553] = ORL_A_atR0; hybrid[1554] = JB7; hybrid[1555] = SET2_UP;
      hybrid[1556] = JUMP7; hybrid[1557] = XLT_SET3; hybrid[1558] = JUMP0; hybrid[1559] = DO_SEND_F0;
      hybrid[1560] = XRL_A; hybrid[1561] = (byte)0xE1; hybrid[1562] = JZ; hybrid[1563] = SET2_PAUSE;
      hybrid[1564] = XRL_A; hybrid[1565] = 1; hybrid[1566] = JZ; hybrid[1567] = SET2_BREAK;
      hybrid[1568] = XRL_A; hybrid[1569] = 96; hybrid[1570] = JZ; hybrid[1571] = SET2_SKIP;
      hybrid[1572] = XRL_A; hybrid[1573] = (byte)0x80; hybrid[1574] = INC_R0; hybrid[1575] = XRL_A_atR0;
      hybrid[1576] = JB7; hybrid[1577] = DO_SEND_E0; hybrid[1578] = DEC_R0; hybrid[1579] = XCH_A_atR0;
      hybrid[1580] = ANL_A; hybrid[1581] = (byte)0x80; hybrid[1582] = ORL_A_atR0; hybrid[1583] = JB7;
      hybrid[1584] = SET2_SEND_F0; hybrid[1585] = INC_R0; hybrid[1586] = MOV_atR0; hybrid[1587] = 0;
      hybrid[1588] = JUMP7; hybrid[1589] = XLT_SET3; hybrid[1590] = MOV_A; hybrid[1591] = (byte)0xE0;
      hybrid[1592] = CALL1; hybrid[1593] = TRANSMIT; hybrid[1594] = JF1; hybrid[1595] = SET2_SENDERR;
      hybrid[1596] = MOV_R0; hybrid[1597] = FLAG_E0; hybrid[1598] = MOV_atR0; hybrid[1599] = (byte)0x80;
      hybrid[1600] = JUMP2; hybrid[1601] = SCAN_KB; hybrid[1602] = JUMP0; hybrid[1603] = 119;
      hybrid[1604] = JUMP0; hybrid[1605] = DO_SEND_F0; hybrid[1606] = MOV_A_atR0; hybrid[1607] = JB7;
      hybrid[1608] = SET2_SKIP; hybrid[1609] = MOV_R0; hybrid[1610] = SHIFT_STATE; hybrid[1611] = MOV_A_atR0;
      hybrid[1612] = JB2; hybrid[1613] = SET2_BREAK; hybrid[1614] = JB3; hybrid[1615] = SET2_BREAK;
      hybrid[1616] = MOV_R0; hybrid[1617] = FLAG_E0; hybrid[1618] = MOV_A_atR0; hybrid[1619] = JNZ;
      hybrid[1620] = SET2_PAUSE1; hybrid[1621] = MOV_atR0; hybrid[1622] = PAUSE_SC2; hybrid[1623] = MOV_A_atR0;
      hybrid[1624] = MOVP_A_atA; hybrid[1625] = CALL1; hybrid[1626] = TRANSMIT; hybrid[1627] = JF1;
      hybrid[1628] = SET2_SENDERR; hybrid[1629] = MOV_R0; hybrid[1630] = FLAG_E0; hybrid[1631] = INC_atR0;
      hybrid[1632] = MOV_A_atR0; hybrid[1633] = MOVP_A_atA; hybrid[1634] = JNZ; hybrid[1635] = SET2_SCAN;
      hybrid[1636] = MOV_atR0; hybrid[1637] = 0; hybrid[1638] = JUMP0; hybrid[1639] = SWALLOW_SC;
      hybrid[1640] = MOV_A_atR0; hybrid[1641] = JB7; hybrid[1642] = SET2_SKIP; hybrid[1643] = MOV_R0;
      hybrid[1644] = FLAG_E0; hybrid[1645] = MOV_A_atR0; hybrid[1646] = JNZ; hybrid[1647] = SET2_PAUSE1;
      hybrid[1648] = MOV_atR0; hybrid[1649] = BREAK_SC2; hybrid[1650] = JUMP6; hybrid[1651] = SET2_PAUSE1;

      // Translation table at 1280
      hybrid[1280] = (byte)0xFF; hybrid[1281] = 67; hybrid[1282] = 65; hybrid[1283] = 63;
      hybrid[1284] = 61; hybrid[1285] = 59; hybrid[1286] = 60; hybrid[1287] = 88;
      hybrid[1288] = 100; hybrid[1289] = 68; hybrid[1290] = 66; hybrid[1291] = 64;
      hybrid[1292] = 62; hybrid[1293] = 15; hybrid[1294] = 41; hybrid[1295] = 89;
      hybrid[1296] = 101; hybrid[1297] = 56; hybrid[1298] = 42; hybrid[1299] = 112;
      hybrid[1300] = 29; hybrid[1301] = 16; hybrid[1302] = 2; hybrid[1303] = 90;
      hybrid[1304] = 102; hybrid[1305] = 113; hybrid[1306] = 44; hybrid[1307] = 31;
      hybrid[1308] = 30; hybrid[1309] = 17; hybrid[1310] = 3; hybrid[1311] = 91;
      hybrid[1312] = 103; hybrid[1313] = 46; hybrid[1314] = 45; hybrid[1315] = 32;
      hybrid[1316] = 18; hybrid[1317] = 5; hybrid[1318] = 4; hybrid[1319] = 92;
      hybrid[1320] = 104; hybrid[1321] = 57; hybrid[1322] = 47; hybrid[1323] = 33;
      hybrid[1324] = 20; hybrid[1325] = 19; hybrid[1326] = 6; hybrid[1327] = 93;
      hybrid[1328] = 105; hybrid[1329] = 49; hybrid[1330] = 48; hybrid[1331] = 35;
      hybrid[1332] = 34; hybrid[1333] = 21; hybrid[1334] = 7; hybrid[1335] = 94;
      hybrid[1336] = 106; hybrid[1337] = 114; hybrid[1338] = 50; hybrid[1339] = 36;
      hybrid[1340] = 22; hybrid[1341] = 8; hybrid[1342] = 9; hybrid[1343] = 95;
      hybrid[1344] = 107; hybrid[1345] = 51; hybrid[1346] = 37; hybrid[1347] = 23;
      hybrid[1348] = 24; hybrid[1349] = 11; hybrid[1350] = 10; hybrid[1351] = 96;
      hybrid[1352] = 108; hybrid[1353] = 52; hybrid[1354] = 53; hybrid[1355] = 38;
      hybrid[1356] = 39; hybrid[1357] = 25; hybrid[1358] = 12; hybrid[1359] = 97;
      hybrid[1360] = 109; hybrid[1361] = 115; hybrid[1362] = 40; hybrid[1363] = 116;
      hybrid[1364] = 26; hybrid[1365] = 13; hybrid[1366] = 98; hybrid[1367] = 110;
      hybrid[1368] = 58; hybrid[1369] = 54; hybrid[1370] = 28; hybrid[1371] = 27;
      hybrid[1372] = 117; hybrid[1373] = 43; hybrid[1374] = 99; hybrid[1375] = 118;
      hybrid[1376] = 85; hybrid[1377] = 86; hybrid[1378] = 119; hybrid[1379] = 120;
      hybrid[1380] = 121; hybrid[1381] = 122; hybrid[1382] = 14; hybrid[1383] = 123;
      hybrid[1384] = 124; hybrid[1385] = 79; hybrid[1386] = 125; hybrid[1387] = 75;
      hybrid[1388] = 71; hybrid[1389] = 126; hybrid[1390] = 127; hybrid[1391] = 111;
      hybrid[1392] = 82; hybrid[1393] = 83; hybrid[1394] = 80; hybrid[1395] = 76;
      hybrid[1396] = 77; hybrid[1397] = 72; hybrid[1398] = 1; hybrid[1399] = 69;
      hybrid[1400] = 87; hybrid[1401] = 78; hybrid[1402] = 81; hybrid[1403] = 74;
      hybrid[1404] = 55; hybrid[1405] = 73; hybrid[1406] = 70; hybrid[1407] = 84;

      // Code follows the table directly in page 5 from 1408 to 1510. Together with the later
      // writes at 1511 to 1514 and 1523 to 1532, it stays below the page tail at 1533; 1515 to
      // 1522 remain zero.
      hybrid[1408] = MOV_R0; hybrid[1409] = CUR_SC; hybrid[1410] = MOV_A_atR0; hybrid[1411] = ANL_A;
      hybrid[1412] = 127; hybrid[1413] = ADD_A; hybrid[1414] = TABLE_SET2; hybrid[1415] = MOVP3_A_atA;
      hybrid[1416] = JUMP5; hybrid[1417] = SET1_NOT0; hybrid[1418] = JUMP0; hybrid[1419] = SWALLOW_SC;
      hybrid[1420] = JB7; hybrid[1421] = SET1_EXT; hybrid[1422] = XCH_A_atR0; hybrid[1423] = ANL_A;
      hybrid[1424] = (byte)0x80; hybrid[1425] = XCH_A_atR0; hybrid[1426] = MOVP_A_atA; hybrid[1427] = ORL_A_atR0;
      hybrid[1428] = JUMP0; hybrid[1429] = DO_SEND_SC; hybrid[1430] = XRL_A; hybrid[1431] = (byte)0xE1;
      hybrid[1432] = JZ; hybrid[1433] = SET1_PAUSE; hybrid[1434] = XRL_A; hybrid[1435] = 1;
      hybrid[1436] = JZ; hybrid[1437] = SET1_BREAK; hybrid[1438] = XRL_A; hybrid[1439] = 96;
      hybrid[1440] = JZ; hybrid[1441] = SET1_SKIP; hybrid[1442] = XRL_A; hybrid[1443] = (byte)0x80;
      hybrid[1444] = INC_R0; hybrid[1445] = XRL_A_atR0; hybrid[1446] = JB7; hybrid[1447] = SET1_SENDE0;
      hybrid[1448] = DEC_R0; hybrid[1449] = MOVP_A_atA; hybrid[1450] = XCH_A_atR0; hybrid[1451] = ANL_A;
      hybrid[1452] = (byte)0x80; hybrid[1453] = ORL_A_atR0; hybrid[1454] = INC_R0; hybrid[1455] = MOV_atR0;
      hybrid[1456] = 0; hybrid[1457] = JUMP0; hybrid[1458] = DO_SEND_SC; hybrid[1459] = JUMP6;
      hybrid[1460] = DO_SEND_E0; hybrid[1461] = MOV_A_atR0; hybrid[1462] = JB7; hybrid[1463] = SET1_SKIP;
      hybrid[1464] = MOV_R0; hybrid[1465] = FLAG_E0; hybrid[1466] = MOV_A_atR0; hybrid[1467] = JNZ;
      hybrid[1468] = SET1_PAUSE1; hybrid[1469] = MOV_atR0; hybrid[1470] = PAUSE_SC1; hybrid[1471] = JUMP6;
      hybrid[1472] = SET2_PAUSE1; hybrid[1473] = MOV_A_atR0; hybrid[1474] = JB7; hybrid[1475] = SET1_SKIP;
      hybrid[1476] = MOV_R0; hybrid[1477] = FLAG_E0; hybrid[1478] = MOV_A_atR0; hybrid[1479] = JNZ;
      hybrid[1480] = SET1_PAUSE1; hybrid[1481] = MOV_atR0; hybrid[1482] = BREAK_SC1; hybrid[1483] = JUMP6;
      hybrid[1484] = SET2_PAUSE1; hybrid[1485] = MOV_R0; hybrid[1486] = CUR_SC; hybrid[1487] = MOV_atR0_A;
      hybrid[1488] = MOV_R0; hybrid[1489] = SCANSET; hybrid[1490] = MOV_A_atR0; hybrid[1491] = DEC_A;
      hybrid[1492] = JZ; hybrid[1493] = XLT_SET1; hybrid[1494] = DEC_A; hybrid[1495] = JZ;
      hybrid[1496] = J_SET2; hybrid[1497] = DEC_A; hybrid[1498] = JZ; hybrid[1499] = J_SET3;
      hybrid[1500] = JUMP6; hybrid[1501] = XLT_SET2; hybrid[1502] = MOV_R0; hybrid[1503] = CUR_SC;
      hybrid[1504] = MOV_A_atR0; hybrid[1505] = JB7; hybrid[1506] = SET3_SENDF0; hybrid[1507] = JUMP7;
      hybrid[1508] = XLT_SET3; hybrid[1509] = JUMP0; hybrid[1510] = DO_SEND_F0;

      // Identity table at 832, then patch individual entries
      for (int i = 0; i <= 127; ++i)
      {
         // Entry i goes to 832 + i, so the table spans 832 to 959 inside the area cleared above.
         // The patches below change single entries; for example, 837 (entry 5) becomes 127.
         hybrid[832 + i] = (byte)i;
      }
      hybrid[837] = 127;
      hybrid[838] = 118;
      hybrid[836] = (byte)0xCA;
      hybrid[844] = (byte)0xE1;
      hybrid[835] = 23;
      hybrid[843] = (byte)0xE0;
      hybrid[834] = (byte)0xFC;
      hybrid[842] = (byte)0xAF;
      hybrid[833] = (byte)0x9F;
      hybrid[841] = (byte)0xA7;
      hybrid[930] = (byte)0xEC;
      hybrid[935] = (byte)0xF0;
      hybrid[932] = (byte)0xF1;
      hybrid[942] = (byte)0xEC;
      hybrid[933] = (byte)0xE9;
      hybrid[943] = (byte)0xFD;
      hybrid[941] = (byte)0xFA;
      hybrid[952] = (byte)0x99;
      hybrid[953] = (byte)0xDA;
      hybrid[956] = 121;
      hybrid[889] = (byte)0x91;
      hybrid[920] = (byte)0x94;
      hybrid[849] = 20;
      hybrid[857] = 17;
      hybrid[852] = 88;
      hybrid[851] = 97;
      hybrid[915] = 93;
      hybrid[924] = 93;
      hybrid[928] = (byte)0xF2;
      hybrid[929] = (byte)0xEB;
      hybrid[931] = (byte)0xF5;
      hybrid[938] = (byte)0xF4;
      // Each line patches two neighbouring entries; the first index steps by 8 except 918, which
      // breaks the pattern.
      hybrid[839] = 5;   hybrid[840] = 31;
      hybrid[847] = 6;   hybrid[848] = 39;
      hybrid[855] = 4;   hybrid[856] = 47;
      hybrid[863] = 12;  hybrid[864] = 94;
      hybrid[871] = 3;   hybrid[872] = 8;
      hybrid[879] = 11;  hybrid[880] = 16;
      hybrid[887] = 2;   hybrid[888] = 24;
      hybrid[895] = 10;  hybrid[896] = 32;
      hybrid[903] = 1;   hybrid[904] = 40;
      hybrid[911] = 9;   hybrid[912] = 48;
      hybrid[918] = 120; hybrid[919] = 56;
      hybrid[926] = 7;   hybrid[927] = 64;

      // Continues the page-6 code directly after 1651 and runs on to 1691.
      hybrid[1652] = MOV_R0; hybrid[1653] = MULTIBYTE; hybrid[1654] = MOV_atR0_A; hybrid[1655] = JUMP2;
      hybrid[1656] = INIT_MULTI2;
      hybrid[221] = JUMP6;
      hybrid[222] = INIT_MULTI;
      hybrid[240] = J_INIT_MULTI;
      // Bytes 1657 to 1691 follow 1656 with no gap.
      hybrid[1657] = MOV_R0; hybrid[1658] = MULTIBYTE; hybrid[1659] = XCH_A_atR0; hybrid[1660] = XRL_A;
      hybrid[1661] = (byte)0xED; hybrid[1662] = JZ; hybrid[1663] = IS_LEDS; hybrid[1664] = CLR_A;
      hybrid[1665] = XCH_A_atR0; hybrid[1666] = INC_R0; hybrid[1667] = JNZ; hybrid[1668] = SSC_SETTING;
      hybrid[1669] = MOV_R2; hybrid[1670] = (byte)0x85; hybrid[1671] = JUMP2; hybrid[1672] = END_MULTI;
      hybrid[1673] = MOV_A_atR0; hybrid[1674] = CALL1; hybrid[1675] = TRANSMIT; hybrid[1676] = JF1;
      hybrid[1677] = SSC_RETRY; hybrid[1678] = MOV_R2; hybrid[1679] = 0; hybrid[1680] = JUMP0;
      hybrid[1681] = KB_MAIN; hybrid[1682] = MOV_atR0_A; hybrid[1683] = JUMP2; hybrid[1684] = END_MULTI;
      hybrid[1685] = MOV_R2; hybrid[1686] = (byte)0x85; hybrid[1687] = JUMP0; hybrid[1688] = KB_MAIN;
      hybrid[1689] = XCH_A_atR0; hybrid[1690] = JUMP2; hybrid[1691] = SETLEDS2;
      hybrid[141] = JUMP6;
      hybrid[142] = ON_MULTI;

      // Bytes 1762 to 1788 are written one by one. The indices 1710 to 1761 between this run and
      // the code above receive no write, so they stay zero.
      hybrid[1762] = (byte)0xE0; hybrid[1763] = 70; hybrid[1764] = (byte)0xE0; hybrid[1765] = (byte)0xC6;
      hybrid[1766] = 0; hybrid[1767] = (byte)0xE1; hybrid[1768] = 29; hybrid[1769] = 69;
      hybrid[1770] = (byte)0xE1; hybrid[1771] = (byte)0x9D; hybrid[1772] = (byte)0xC5; hybrid[1773] = 0;
      hybrid[1774] = (byte)0xE0; hybrid[1775] = 126; hybrid[1776] = (byte)0xE0; hybrid[1777] = (byte)0xF0;
      hybrid[1778] = 126; hybrid[1779] = 0; hybrid[1780] = (byte)0xE1; hybrid[1781] = 20;
      hybrid[1782] = 119; hybrid[1783] = (byte)0xE1; hybrid[1784] = (byte)0xF0; hybrid[1785] = 20;
      hybrid[1786] = (byte)0xF0; hybrid[1787] = 119; hybrid[1788] = 0;

      // These writes come after the move to 1856, so 2010 to 2031 replace what the move placed
      // there; 2032 then meets the routine that starts at 2033.
      hybrid[2010] = MOV_R4; hybrid[2011] = 44; hybrid[2012] = SEL_RB1; hybrid[2013] = MOV_R0;
      hybrid[2014] = SCANSET; hybrid[2015] = MOV_atR0; hybrid[2016] = 2; hybrid[2017] = SEL_RB1;
      hybrid[2018] = MOV_R0; hybrid[2019] = MULTIBYTE; hybrid[2020] = MOV_R3; hybrid[2021] = 62;
      hybrid[2022] = CLR_A; hybrid[2023] = MOV_atR0_A; hybrid[2024] = DEC_R0; hybrid[2025] = DJNZ_R3;
      hybrid[2026] = EXTRESETLOOP; hybrid[2027] = MOV_R3; hybrid[2028] = 32; hybrid[2029] = MOV_R0;
      hybrid[2030] = 95; hybrid[2031] = JUMP7; hybrid[2032] = IB3LOOP;
      // Fills 1812 to 1821, linking the block that ends at 1811 with the copy that starts at 1822.
      hybrid[1812] = MOV_A_R3; hybrid[1813] = ADD_A; hybrid[1814] = (byte)0xBF; hybrid[1815] = MOVP3_A_atA;
      hybrid[1816] = MOV_atR0_A; hybrid[1817] = DEC_R0; hybrid[1818] = DJNZ_R3; hybrid[1819] = IB3LOOP;
      hybrid[1820] = JUMP7; hybrid[1821] = RESETRAM;

      // Copies rom5271 bytes 257 to 288 into 960 to 991, inside the area cleared earlier. 258 is
      // set again to the same value it got before; 259 is new.
      System.arraycopy(rom5271, 257, hybrid, 960, 32);
      hybrid[258] = JUMP7;
      hybrid[259] = EXTRESETRAM;
      hybrid[306] = CALL7;
      hybrid[307] = EXTINITRAM;
      // Continues the page-6 code at 1692 directly after 1691, up to 1709.
      hybrid[1692] = MOV_A; hybrid[1693] = TABLE_ID; hybrid[1694] = JUMP6; hybrid[1695] = SENDID;
      hybrid[1696] = MOV_A; hybrid[1697] = (byte)0xE1; hybrid[1698] = MOVP3_A_atA; hybrid[1699] = CALL1;
      hybrid[1700] = TRANSMIT; hybrid[1701] = JF1; hybrid[1702] = SSC_MAIN; hybrid[1703] = MOV_A_R2;
      hybrid[1704] = JB4; hybrid[1705] = SSC_FINISHED; hybrid[1706] = MOV_R2; hybrid[1707] = (byte)0x94;
      hybrid[1708] = JUMP0; hybrid[1709] = KB_MAIN;
      // 992 and 993 follow directly after the 32 bytes copied to 960.
      hybrid[992] = (byte)0xAB;
      hybrid[993] = (byte)0x86;

      // This rewrites part of the 93 to 112 region, which the 2k builder fills differently from
      // the 1k builder. 109 to 112 are written again further down.
      hybrid[81] = 93;
      hybrid[93] = JB0; hybrid[94] = 101; hybrid[95] = JB5; hybrid[96] = 105;
      hybrid[97] = JB4; hybrid[98] = 107; hybrid[99] = JUMP0; hybrid[100] = KB_MAIN;
      hybrid[101] = MOV_R0; hybrid[102] = SCANSET; hybrid[103] = JUMP6; hybrid[104] = SSC_RESUME;
      hybrid[105] = JUMP6; hybrid[106] = SENDID1; hybrid[107] = JUMP6; hybrid[108] = SENDID2;
      hybrid[242] = 105;

      // Copies 144 bytes of rom5271 (832 to 975) into 1088 to 1231 in page 4. The writes that
      // follow patch single bytes inside that block, and a loop further down zeroes 1167 to 1180
      // within it.
      System.arraycopy(rom5271, 832, hybrid, 1088, 144);
      hybrid[1104] = ROW_HANDLED;
      hybrid[1113] = CALL4;
      hybrid[1117] = CALL7;
      hybrid[1118] = MATRIX2SC;
      hybrid[1130] = CALL4;
      hybrid[1134] = CALL7;
      hybrid[1135] = MATRIX2SC;
      hybrid[1138] = JUMP4;
      hybrid[1140] = CALL4;
      hybrid[1144] = CALL7;
      hybrid[1145] = MATRIX2SC;
      hybrid[1146] = CALL7;
      hybrid[1147] = PUSHBUFFER;
      hybrid[1148] = JUMP4;
      hybrid[1150] = CALL4;
      hybrid[1154] = JUMP4;
      hybrid[1156] = CALL7;
      hybrid[1157] = TM_REPEAT;
      hybrid[1158] = CALL7;
      hybrid[1159] = MATRIX2SC;
      hybrid[1165] = JUMP4;
      hybrid[1183] = CALL7;
      hybrid[1184] = MATRIX2SC;
      hybrid[1192] = JUMP4;
      hybrid[1194] = CALL7;
      hybrid[1195] = TM_REPEAT;
      hybrid[1196] = JUMP4;
      hybrid[1230] = JUMP4;
      hybrid[1200] = JUMP7;
      hybrid[1201] = ENCODERFAIL;
      hybrid[1213] = 64;

      // 1079 to 1087 end one byte before the block copied to 1088.
      hybrid[1079] = MOV_R0; hybrid[1080] = SCANSET; hybrid[1081] = MOV_A_atR0; hybrid[1082] = XRL_A;
      hybrid[1083] = 3; hybrid[1084] = JZ; hybrid[1085] = DECODE_3; hybrid[1086] = JUMP7;
      hybrid[1087] = DECODE_2;
      // 675 was set earlier in this method; this later write is the value that remains.
      hybrid[675] = JUMP4;
      hybrid[676] = DECODE_SW;
      // 462 to 475 replace the start of a range that the 5170 base supplied.
      hybrid[462] = JUMP2;
      hybrid[463] = NO_REPEAT;
      hybrid[541] = JUMP1;
      hybrid[542] = (byte)0xD0;
      hybrid[464] = MOV_R0; hybrid[465] = SCANSET; hybrid[466] = MOV_A_atR0; hybrid[467] = XRL_A;
      hybrid[468] = 3; hybrid[469] = JZ; hybrid[470] = REPEAT5271; hybrid[471] = MOV_A_R5;
      hybrid[472] = ANL_A; hybrid[473] = 127; hybrid[474] = JUMP2; hybrid[475] = REPEAT5170;

      // Copies rom5271 bytes 613 to 639 into 483 to 509. Patches fall inside the copy, and 510 to
      // 511 close page 1.
      System.arraycopy(rom5271, 613, hybrid, 483, 27);
      hybrid[487] = J_NO_REPEAT;
      hybrid[489] = J_NO_REPEAT;
      hybrid[491] = CALL4;
      hybrid[492] = SC2MATRIX;
      hybrid[510] = JUMP7;
      hybrid[511] = REP5271CONT;

      // Copies rom5271 bytes 640 to 647 into 1822 to 1829. It patches 1825, 1827 and 1828, then
      // extends the run to 1832.
      System.arraycopy(rom5271, 640, hybrid, 1822, 8);
      hybrid[1825] = 31;
      hybrid[1827] = CALL4;
      hybrid[1828] = GET_K_FLAGS;
      hybrid[1830] = 41;
      hybrid[1831] = JUMP2;
      hybrid[1832] = NO_REPEAT;

      // Copies rom5271 bytes 658 to 669 into 1833 to 1844. Then 1845 to 1855 are appended, ending
      // just before the moved tables at 1856.
      System.arraycopy(rom5271, 658, hybrid, 1833, 12);
      hybrid[1834] = 53;
      hybrid[1842] = 53;
      hybrid[1845] = SEL_RB1; hybrid[1846] = MOV_A_R2; hybrid[1847] = JB7; hybrid[1848] = 61;
      hybrid[1849] = SEL_RB0; hybrid[1850] = MOV_A_R6; hybrid[1851] = CALL7; hybrid[1852] = PUSHBUFFER;
      hybrid[1853] = SEL_RB0; hybrid[1854] = JUMP2; hybrid[1855] = NO_REPEAT;

      // The four copies run in order. The one at 1249 (11 bytes) and the one at 1260 (5 bytes)
      // land inside the 32-byte range placed at 1232, so only 1232 to 1248 of that range stay in
      // the image.
      System.arraycopy(rom5271, 520, hybrid, 1024, 52);
      System.arraycopy(rom5271, 572, hybrid, 1232, 32);
      System.arraycopy(rom5271, 509, hybrid, 1249, 11);
      System.arraycopy(rom5271, 504, hybrid, 1260, 5);
      // Patches inside the block now at 1024 to 1075. 1076 to 1077 and 1265 to 1273 extend the
      // copied blocks.
      hybrid[1028] = SKT_F7;
      hybrid[1032] = SKT_KP;
      hybrid[1036] = SKT_BAD;
      hybrid[1040] = SKT_BAD;
      hybrid[1043] = SKT_BAD;
      hybrid[1045] = SKT_BAD;
      hybrid[1046] = CALL4;
      hybrid[1047] = SC2MATRIX;
      hybrid[1054] = 64;
      hybrid[1063] = CALL4;
      hybrid[1064] = RL_MASK;
      hybrid[1073] = SKT_CONT3;
      hybrid[1075] = SKT_CONT2;
      hybrid[1076] = JUMP4;
      hybrid[1077] = SKT_CONT1;
      hybrid[1235] = CALL4;
      hybrid[1236] = RL_MASK;
      hybrid[1240] = DO_SEND_ACK;
      hybrid[1245] = JUMP4;
      hybrid[1246] = SKT_STD;
      hybrid[1248] = DO_SEND_NAK;
      hybrid[1255] = SC2MAT1;
      hybrid[1263] = RL_MASKLOOP;
      hybrid[1265] = MOV_A_R6; hybrid[1266] = ADD_A; hybrid[1267] = 8; hybrid[1268] = JC;
      hybrid[1269] = SET_KTYPE; hybrid[1270] = MOV_A_R0; hybrid[1271] = XCH_A_R2; hybrid[1272] = JUMP0;
      hybrid[1273] = CHECKLEDS;
      // Zeroes 14 bytes (1167 to 1180) inside the block copied to 1088; the upper bound is
      // exclusive.
      for (int i = 1167; i < 1181; ++i)
      {
         hybrid[i] = 0;
      }

      // 250 to 253 all get 109 here, but 250 is written again below, so its final value is 0xE4.
      hybrid[45] = (byte)0x84;
      hybrid[46] = (byte)0xF1;
      hybrid[250] = 109;
      hybrid[251] = 109;
      hybrid[252] = 109;
      hybrid[253] = 109;
      hybrid[109] = JUMP5;
      hybrid[110] = (byte)0xE7;
      hybrid[111] = 0;
      hybrid[112] = 0;
      // Adds bytes at 1511 to 1514 and 1523 to 1532 in page 5, leaving 1515 to 1522 zero.
      hybrid[1511] = MOV_R2; hybrid[1512] = (byte)0xC4; hybrid[1513] = JUMP0; hybrid[1514] = CLEAR_BUF;
      hybrid[1523] = MOV_R7; hybrid[1524] = 32; hybrid[1525] = MOV_R0; hybrid[1526] = 95;
      hybrid[1527] = MOV_atR0_A; hybrid[1528] = DEC_R0; hybrid[1529] = DJNZ_R7; hybrid[1530] = (byte)0xF7;
      hybrid[1531] = JUMP0; hybrid[1532] = (byte)0xA3;
      hybrid[247] = (byte)0xE0;
      hybrid[248] = (byte)0xE4;
      hybrid[249] = (byte)0xE8;
      hybrid[250] = (byte)0xE4;
      // 224 to 234 start right after the checksum byte at 223. The checksum call that follows sees
      // these final values.
      hybrid[224] = MOV_A; hybrid[225] = (byte)0xFF; hybrid[226] = JUMP5; hybrid[227] = SETALLKEYS;
      hybrid[228] = MOV_A; hybrid[229] = (byte)0x85; hybrid[230] = JUMP5; hybrid[231] = SETALLKEYS;
      hybrid[232] = CLR_A; hybrid[233] = JUMP5; hybrid[234] = SETALLKEYS;

      // The checksum byte at 223 (0xDF) receives no other write in this method. The call must come
      // after every other write so that the sum includes each final byte.
      checksum(hybrid, 0xDF);
      return hybrid;
   }
}
