package CyvoVel;

/**
 * MD5 digest; all behaviour lives in the base class.
 */
public class Md5Digest extends DigestBase
{
  /**
   * Initialize an MD5 message digest.
   */
  public Md5Digest() throws CryptoException
  {
    this(null);
  }

  /**
   * Initialize an MD5 message digest.
   * 
   * @param  seedBytes optional bytes passed on to the base digest
   */
  public Md5Digest(byte[] seedBytes) throws CryptoException
  {
    super("MD5", seedBytes);
  }

}
