/*
 * Reads a header as a state machine. Each process call handles the bytes last asked for with
 * require, and the state decides what they mean and what to request next. Three leading bytes are
 * passed over, one flags byte is kept and six more bytes are skipped. The sections chosen by flag
 * bits 4, 8, 16 and 2 then follow in that order, and require(0) is called once none remains.
 */
package CyvoVel;

class GzipHeaderReader extends StreamDecoderBase
{

   /**
    * Flags byte from the header; it is stored as a signed byte, which leaves the tested bits 2 to
    * 16 unchanged.
    */
   int flags = 0;
   /**
    * Current step; 131 skips the extra bytes whose length state 130 read.
    */
   int state = 100;
   
   TextBuffer crc = new TextBuffer();

   public GzipHeaderReader()
   {
      require(3);
      state = 100;
   }

   @Override
	public void process(byte[] buf, int ofs, int cnt)
   {
      switch (state) {
         case 100: 
            // The three bytes requested by the constructor are not examined.
            state = 110;
            require(1);
            break;
         case 110: 
            flags = buf[ofs];
            state = 120;
            require(6);
            break;
         case 120: 
            if ((flags & 4) != 0) {
               state = 130;
               require(2);
            }
            else if ((flags & 8) != 0) {
               state = 140;
               require(1);
            }
            else if ((flags & 16) != 0) {
               state = 150;
               require(1);
            }
            else if ((flags & 2) != 0) {
               state = 160;
               require(2);
            }
            else
               require(0);
            break;
         case 130: 
            // Two-byte little-endian length: bytes 0x10 0x01 give 16 + 256 = 272 bytes to skip in
            // state 131, and zero moves straight on to the next flagged section.
            int elen = (buf[ofs] & 255) + ((buf[ofs+1] & 255) << 8);
            if (elen > 0) {
               state = 131;
               require(elen);
            }
            else if ((flags & 8) != 0) {
               state = 140;
               require(1);
            }
            else if ((flags & 16) != 0) {
               state = 150;
               require(1);
            }
            else if ((flags & 2) != 0) {
               state = 160;
               require(2);
            }
            else
               require(0);
            break;
         case 131: 
            require(0);
            if ((flags & 8) != 0) {
               state = 140;
               require(1);
            }
            else if ((flags & 16) != 0) {
               state = 150;
               require(1);
            }
            else if ((flags & 2) != 0) {
               state = 160;
               require(2);
            }
            else
               require(0);
            break;
         case 140: 
            byte b = buf[ofs];
            // Zero-terminated section: a non-zero byte leaves the state at 140, so the following
            // byte lands here again until the terminator arrives.
            if ((byte)(b & 255) == 0) {
               if ((flags & 16) != 0) {
                  state = 150;
                  require(1);
               }
               else if ((flags & 2) != 0) {
                  state = 160;
                  require(2);
               }
               else
                  require(0);
            }
            break;
         case 150: 
            b = buf[ofs];
            if ((byte)(b & 255) == 0) {
               if ((flags & 2) != 0) {
                  state = 160;
                  require(2);
               }
               else
                  require(0);
            }
            break;
         case 160: 
            // The two bytes for flag 2 are the last section, so nothing more is requested.
            require(0);
            break;
      }
   }
}
