package CyvoVel;

/**
 * What walks a tree and hands each node to a NodeVisitor, passing a P along.
 */
public interface Walker<P> {
}
