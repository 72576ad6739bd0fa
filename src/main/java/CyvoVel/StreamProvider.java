package CyvoVel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Something that gives a stream to read its data and a stream to write it.
 */
interface StreamProvider {

	/**
	 * Gives a stream reading the provider's data; openOutputStream gives one writing it.
	 */
	InputStream openInputStream();

	OutputStream openOutputStream();
}
