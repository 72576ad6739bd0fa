/*
 * Bundles the handles that pass between calls, each starting as null, plus a byte buffer that
 * starts as TcpConnection.DEFAULT_BYTES.
 */
package CyvoVel;

class Context
{
  public SessionHandle session = null;
  public StatementHandle statement = null;
  public ResultSetHandle resultSet = null;
  public CursorHandle cursor = null;
  public MetadataHandle metadata = null;
  public TransactionHandle transaction = null;
  public byte[] buffer = TcpConnection.DEFAULT_BYTES;
}
