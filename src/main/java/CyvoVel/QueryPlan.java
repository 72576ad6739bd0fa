package CyvoVel;

/**
 * The plan a data connection makes for a parsed statement (DataConnection.createPlan).
 */
public interface QueryPlan {
}
