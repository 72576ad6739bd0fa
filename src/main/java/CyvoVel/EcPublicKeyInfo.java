/*
 * Writes an elliptic-curve public key to the given DER stream: a first sequence stream holds the
 * OID_EC_PUBLIC_KEY OID and curveOid, and a second sequence stream wraps those bytes and then
 * publicKeyBytes as a bit string.
 */
package CyvoVel;

class EcPublicKeyInfo extends CodecBase
{
   String curveOid;
   byte[] publicKeyBytes;

   public EcPublicKeyInfo()
   {
      tag = 0x30;
   }

   @Override
	public void encode(DerOutputStream ostream) throws ComponentException
   {
	final String OID_EC_PUBLIC_KEY = "1.2.840.10045.2.1";
	   
      DerOutputStream temp = new DerOutputStream();
      temp.startSequence();
      temp.writeOid(OID_EC_PUBLIC_KEY);
      temp.writeOid(curveOid);
      DerOutputStream second = new DerOutputStream();
      second.startSequence();
      second.write(temp.toByteArray());
      second.writeBitString(publicKeyBytes, 3);

      ostream.write(second.toByteArray());
   }
}
