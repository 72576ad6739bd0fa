package CyvoVel;

/**
 * Calls the script engine's services: a service is the operation registered under its name (for
 * example rsbProfile), run with the request item's attributes as its input.
 */
class ServiceClient {
  private final OperationRegistry operations;

  public ServiceClient(OperationRegistry operations) {
    this.operations = operations;
  }

  public AttributeItem newItem() {
    return new ItemBase();
  }

  /**
   * Runs the service, and for each row it gives sets the row's values in response and hands
   * response to the callback. details is the caller's item for the call's details; the engine's
   * operations give none, so nothing is set in it.
   */
  public void invoke(String service, AttributeItem request, ServiceCallback callback,
                     AttributeItem response, AttributeItem details) throws CatalogException {
    ParameterRecord input = new ParameterRecord();
    for (Object name : request.getAttributeNames("*", false)) {
      input.set((String) name, request.getValue((String) name));
    }
    // Each call runs in a context of its own, holding the request's attributes as input.
    ExecutionContext context = new ExecutionContext(null, input);
    operations.find(service).run(context);
    // response is reused, so a name an earlier row set and this row lacks keeps its earlier value.
    for (ParameterRecord row : context.getOutputs()) {
      for (String name : row.findNames("*")) {
        response.setAttribute(name, row.get(name));
      }
      callback.onResponse(this, response);
    }
  }
}
