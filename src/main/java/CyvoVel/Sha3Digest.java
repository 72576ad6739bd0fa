/*
 * Pads the buffered input with a 0x1F byte and a final 0x80 bit, absorbs it into the inherited
 * Keccak state, and then reads bytes from the rate lanes of that state until outputBits/8 bytes
 * are produced.
 */
package CyvoVel;

/**
 * implementation of SHA-3 (SHAKE padding)
 */

class Sha3Digest extends KeccakSponge
{
    protected int capacityBits = 256;

    public Sha3Digest()
    {
        outputBits = 512;
        rateBytes = 136;
    }

    public void setOutputBits(int outputBits)
        throws CryptoException
    {
        this.outputBits = outputBits;
    }

    @Override
    protected byte[] squeeze()
    {
        byte[] tmp = pad(buffer, bufferLength);

        output = new byte[outputBits / 8];

        int outputLength = 0;

        while (outputLength < outputBits / 8)
        {
            absorbBlock(tmp, this.rateBytes);

            for (int y = 0; y < 5; y++)
            {
                for (int x = 0; x < 5; x++)
                {
                    // Only lanes inside the rate are read; with rateBytes 136 that is 17 lanes, so
                    // the default 64-byte output comes from the first 8 lanes in a single pass.
                    if (x + 5 * y < this.rateBytes / 8)
                    {
                        long B = state[x][y];
                        for (int i = 0; i < 8 && outputLength < outputBits / 8; i++)
                        {
                            // Each 64-bit lane yields its bytes low byte first.
                            output[outputLength] = (byte)B;
                            outputLength++;
                            B >>= 8;
                        }
                    }
                }
            }
            // Each later pass absorbs a fresh block of rateBytes zero bytes before reading again.
            tmp = new byte[this.rateBytes];
        }
        return output;
    }

    private byte[] pad(byte[] M, int r)
    {
        // Rounds r up to the next multiple of rateBytes; for example, r = 0 gives one 136-byte
        // block.
        byte[] res = new byte[r + this.rateBytes - (r % this.rateBytes)];
        System.arraycopy(M, 0, res, 0, r);
        res[r] = (byte)(0x1F);
        res[this.rateBytes - 1] ^= 0x80;
        return res;
    }
}
