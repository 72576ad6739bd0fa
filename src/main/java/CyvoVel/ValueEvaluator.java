package CyvoVel;

/**
 * Gives the value of a formula over a result set.
 */
public abstract class ValueEvaluator {
}
