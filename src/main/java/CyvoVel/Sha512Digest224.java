/*
 * SHA-512/224 digest: reuses Sha512Base, sets a 224-bit output, and loads this variant's initial
 * hash values on every reset; clone builds a fresh instance and copies the current state into it.
 */
package CyvoVel;

public class Sha512Digest224 extends Sha512Base
{

	public Sha512Digest224()
	{
		outputBits = 224;

		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha512Digest224 copy = new Sha512Digest224();
		this.copyTo(copy);
		return copy;
	}

	@Override
	public void reset()
	{
		// super.reset runs first, so these values are the ones state holds afterwards.
		super.reset();

		// initial hash values for the 224-bit output
		state[0] = 0x8C3D37C819544DA2L;
		state[1] = 0x73E1996689DCD4D6L;
		state[2] = 0x1DFAB7AE32FF9C82L;
		state[3] = 0x679DD514582F9FCFL;
		state[4] = 0x0F6D2B697BD44DA8L;
		state[5] = 0x77E36F7304C48942L;
		state[6] = 0x3F9D85A86A1D36C8L;
		state[7] = 0x1112E6AD91D692A1L;
	}
}
