package CyvoVel;

/**
 * Told of each row a service call gives, in the call's response item.
 */
interface ServiceCallback {
  /**
   * response is the same item for every row, holding that row's values.
   */
  void onResponse(ServiceClient client, AttributeItem response) throws CatalogException;
}
