package CyvoVel;

import java.io.File;

/**
 * File name helpers of the AS4 components.
 */
class FileNameUtil {

	/** The path of the file in the folder; defaultName when fileName is empty. */
	static String buildPath(String folder, String fileName, String defaultName) {
		// File.getPath joins the parts with the platform's separator.
		return new File(folder, StringUtil.isNullOrEmpty(fileName) ? defaultName : fileName).getPath();
	}
}
