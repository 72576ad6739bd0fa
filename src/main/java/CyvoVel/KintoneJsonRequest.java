package CyvoVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs one JSON request and streams the response body into a ResponseParser; the instance keeps
 * per-call state (parser, connection, error), so calls must not overlap.
 */
public class KintoneJsonRequest
	implements RequestHandler,HttpListener,DataListener
{
	private ResponseParser parser;
	private static final String jsonContentType = "application/json";
	private Exception error;
	private int errorCode;

	private ByteBuffer chunkBuffer = new ByteBuffer();
	protected ByteBuffer resultBuffer = new ByteBuffer();

	private int maxBufferSize = 1024;

	private HttpConnection connection;

	private HttpTransport transport;

	private boolean busy;

	/**
	 * Sends the request described by the given document.
	 * @param json document holding the request settings
	 * @throws CatalogException
	 */
	@Override
	public void execute(RequestDocument json) throws CatalogException {

		this.error = null;
		Hashtable aggregates = new Hashtable();
		Hashtable<String, String> elementMap = new Hashtable<String, String>();

		String requestUri = json.getValue("url");
		String requestType = json.getValue("requesttype");
		String rootElement = "/json";
		// Any non-empty isAppIdRequest value makes sendRequest use GET; otherwise the transport
		// sends POST.
		boolean isGetRequest = !PlatformUtils.isNullOrEmpty(json.getValue("isAppIdRequest"));
		parser = new ResponseParser(json);

		//Set headers
		connection = new HttpConnection(json.getSettings());
		KintoneApiHelper.applyAuthHeaders(json, connection);
		// the requested verb goes into X-HTTP-Method-Override; the transport itself sends GET or POST
		connection.addHeader("X-HTTP-Method-Override", requestType.toUpperCase());
		connection.setAccept("application/json");
		connection.setContentType("application/json");

		//Set request URI
		connection.setUrl(requestUri);
		transport = new HttpTransport(connection);
		
		//set body
		transport.setPostData(json.getValue("postdata")); 

		if (!PlatformUtils.isNullOrEmpty(json.getValue("repeatElementXpath"))) {
			rootElement = json.getValue("repeatElementXpath");
		}
		
		// Aggregates, element map, subtable and sub-repeat settings are applied only when
		// requesttype is exactly "GET" (case-sensitive), so other verbs parse with an empty
		// element map.
		if(requestType.equals("GET")) {
				for(int i=0; i< json.getCount("aggregatexpaths");i++) {
					aggregates.put(json.getItem("aggregatexpaths", i), json.getItem("aggregatenames", i).toLowerCase());
				}
				
				for(int i=0; i< json.getCount("elementmap:path");i++) {
					elementMap.put(json.getItem("elementmap:path", i), json.getItem("elementmap:name", i).toLowerCase());
				}
				
				parser.setSubtable(PlatformUtils.parseBoolean(json.getValue("IsSubtable"), false));
				parser.setFormat("json");
				parser.setAggregates(aggregates);
				
				if (!PlatformUtils.isNullOrEmpty(json.getValue("subrepeatelement")))
					parser.setSubRepeatElement(json.getValue("subrepeatelement"));
		}

			parser.setStrictMode(false);
			parser.setUseVectorItems(PlatformUtils.parseBoolean(json.getValue("usevectoritems"), true));
			parser.setElementMap(elementMap, rootElement, true);

		// The listener must be set before sending, or onChunk and setHeader never reach the
		// parser.
		transport.setListener(this);

		String responseText = sendRequest(isGetRequest);

		// The error comes either from a failed send or from an exception raised while a chunk was
		// being parsed.
		if(this.error != null)	
			KintoneApiHelper.throwApiError(responseText, this.errorCode, this.error);

		// Runs after error handling (throwApiError always throws), so the parser is finished only
		// when no error was kept.
		parser.finish();
	}

	private String sendRequest(boolean isGetRequest) throws CatalogException
	{
		String responseText="";
		try {
			if(isGetRequest) {
				this.transport.send("GET");
			}
			else {
				this.transport.send("POST");
			}
		} catch(CatalogException currentException) {
			// The partial body collected so far and the HTTP status are kept for throwApiError,
			// which runs after the transport is closed.
			error = currentException;
			responseText= resultBuffer.content();
			errorCode = transport.getStatusCode();

		} finally {
			transport.close();
		}
		return responseText;
	}

	@Override
	public String getDescription() {
		return KintoneRecordBuilder.getNullValue();
	}

	@Override
	public void onRequest(RequestDocument json) throws CatalogException {
	}

	@Override
	public void onItems(ArrayList<ParameterRecord> dataItems) {
	}

	@Override
	public void onStatus(int code, String message) {
	}

	@Override
	public void onHeader(String headers, int lineNumber, String line) {
	}

	@Override
	public void onWarning(int warningCode, String message) {
	}

	@Override
	public void onCode(int code) {
	}

	@Override
	public void onNotice(int code, String message) {
	}

	/**
	 * Passes the Content-Type header value on to the response parser.
	 * 
	 * @param header  The HTTP header
	 * @param value The HTTP header value
	 */
	@Override
	public void setHeader(String header, String value) {
		// Header names compare case-insensitively, so "content-type" also reaches the parser.
		if(PlatformUtils.equalsIgnoreCase(header, "Content-Type"))
			parser.setContentType(value);
	}

	@Override
	public void onProgress(int phase, String title, String msg) {
	}

	@Override
	public void onFlags(String flagName, boolean[] flags) {
	}

	@Override
	public void onAuth(String type, String method, String server, String realm, String user, boolean retry) {
	}

	@Override
	public void onData(byte[] data, String description, String format, String otherType, boolean[] flags) {
	}

	@Override
	public void onLabel(String label) {
	}

	@Override
	public void onPhase(int endPhase) {
	}

	@Override
	public void onEntry(String name, int size, String date) {
	}

	/**
	 * Collects response data received in phase 1 and feeds it to the response parser.
	 * 
	 * @param phase The phase number
	 * @param seqno  The sequence number
	 * @param range  The range of chunks
	 * @param data  The data of the chunk
	 */
	@Override
	public void onChunk(int phase, long seqno, int range, byte[] data) {
		if (phase == 1) {
			try
			{
				chunkBuffer.setData(data, data.length);
				// Only a capped prefix is kept for error reporting: once resultBuffer reaches 1024
				// bytes no more chunks are added, but a chunk appended while under the cap can
				// carry it past.
				if(resultBuffer.length() < maxBufferSize) {
					resultBuffer.append(chunkBuffer);
				}			
				// Every chunk still goes to the parser regardless of the cap.
				parser.append(chunkBuffer.content());
			}
			catch(Exception e) {
				// Exceptions cannot leave the callback; they are stored and reported after the
				// send finishes.
				error = e;
			}
			
		}
	}

}
