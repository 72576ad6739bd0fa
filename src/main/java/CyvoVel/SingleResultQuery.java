/*
 * Runs a JsonQuery unchanged, but marks any non-null response as a single result and returns the
 * built result set without wrapping it.
 */
package CyvoVel;

class SingleResultQuery extends JsonQuery {

	protected void prepare() throws Exception {
	}
	protected ServiceResponse execute(ServiceRequest request, GlobalParams globalParams) throws Exception {
		ServiceResponse response = super.execute(request, globalParams);
		if (response != null) {
			response.setSingleResult(true);
		}
		return response;
	}
	protected DataResultSet getResultSet() throws Exception {
		return buildResultSet();
	}
	protected DataResultSet wrapResultSet(DataResultSet rs) throws Exception {
		return rs;
	}
}
