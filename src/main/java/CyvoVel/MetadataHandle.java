package CyvoVel;

/**
 * The handle of a metadata request, as Context holds it.
 */
interface MetadataHandle {
}
