package CyvoVel;

/**
 * The joiner of a CompoundCriteria.
 */
public enum LogicalOperator {
  /**
   * Mixed-case constants, so name() gives And and Or.
   */
  And, Or
}
