package CyvoVel;

/**
 * How a data connection pages the rows it reads.
 */
public interface PagingInfo {
}
