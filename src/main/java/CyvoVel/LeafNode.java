package CyvoVel;

/**
 * A loop of a schema: a group of segments and loops that repeats as a whole.
 */
public class LeafNode extends Segment {

  @Override
  public int getSchemaKind() {
    // Kind 2 is the value this class reports for a loop.
    return 2;
  }
}
