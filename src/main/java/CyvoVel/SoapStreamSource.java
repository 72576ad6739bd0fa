package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The message a WsseComponent has encoded (openSoapStream), read as a stream: as
 * writeMultipartBody writes it, the body part and the attachments between boundaries, or the
 * envelope alone when the message is not multipart. The message is put together on the first read.
 */
class SoapStreamSource extends InputStream {

	private final WsseComponent component;
	private InputStream message;

	SoapStreamSource(WsseComponent component) {
		this.component = component;
	}

	private InputStream message() throws IOException {
		// The message is built once. Changes made to the component after the first read are not
		// seen.
		if (message == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Vector attachments = component.getAttachments();
			MimePart body = component.getEncryptedPart();
			// The envelope is sent alone only with no attachments and the setting "true" in any
			// case. Null or any other text selects the multipart form.
			if (attachments.isEmpty() && Boolean.parseBoolean(component.config("EnableSendingSoap"))) {
				ByteBuffer content = new ByteBuffer();
				body.copyContentTo(content);
				out.write(content.toByteArray());
			} else {
				// Each part follows "--boundary" CRLF. The CRLF written before every later
				// separator ends the part before it.
				byte[] separator = StringUtil.toBytes("--" + component.getBoundary() + "\r\n");
				out.write(separator);
				body.writeTo(out);
				for (Object part : attachments) {
					out.write(StringUtil.toBytes("\r\n"));
					out.write(separator);
					((MimePart) part).writeTo(out);
				}
				// The closing delimiter "--boundary--" ends the body.
				out.write(StringUtil.toBytes("\r\n--" + component.getBoundary() + "--\r\n"));
			}
			message = new ByteArrayInputStream(out.toByteArray());
		}
		return message;
	}

	@Override
	public int read() throws IOException {
		return message().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return message().read(b, off, len);
	}
}
