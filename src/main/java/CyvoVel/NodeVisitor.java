/*
 * Callback that receives a walker and a parameter and returns a result, and may throw any
 * exception.
 */
package CyvoVel;

public interface NodeVisitor<R, P> {
    R visit(final Walker<P> walker, final P parameter) throws Exception;
}
