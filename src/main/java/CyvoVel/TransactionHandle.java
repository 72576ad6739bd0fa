package CyvoVel;

/**
 * The handle of a transaction, as Context holds it.
 */
interface TransactionHandle {
}
