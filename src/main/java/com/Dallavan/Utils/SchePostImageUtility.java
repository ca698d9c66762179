/*
 * Writes into a stream the caller owns and neither flushes nor closes it. paramToUpload writes one
 * text part per field; imageContentToUpload then writes one octet-stream part per file and the
 * closing delimiter. The fields must therefore be written before the files.
 */
package com.Dallavan.Utils;

import com.Dallavan.common.ScheMapListParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a multipart/form-data body: the form fields first, then the files and the closing
 * boundary. The boundary is the one that ScheAsyncHttpConnection names in its Content-Type.
 */
public class SchePostImageUtility {
	private static final String BOUNDARY = "c9152e99a2d6487fb0bfd02adec3aa16";
	private static final String LINE_END = "\r\n";

	public static void paramToUpload(OutputStream out, ScheMapListParams params) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			// Each part is a delimiter line, one Content-Disposition header, a blank line, then
			// the value and CRLF. The value goes in as it is, and fields follow params' index
			// order.
			String part = "--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"" + params.getKey(i) + "\"" + LINE_END
					+ LINE_END
					+ params.getValue(i) + LINE_END;
			out.write(part.getBytes("UTF-8"));
		}
	}

	public static void imageContentToUpload(OutputStream out, HashMap<String, File> files) throws IOException {
		for (Map.Entry<String, File> entry : files.entrySet()) {
			String head = "--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + entry.getValue().getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END
					+ LINE_END;
			out.write(head.getBytes("UTF-8"));
			// The file stream is closed in the finally block even when a read or a write fails.
			InputStream in = new FileInputStream(entry.getValue());
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			// The CRLF after the content ends the part, so the next delimiter starts on its own
			// line.
			out.write(LINE_END.getBytes("UTF-8"));
		}
		// The closing delimiter, "--" plus the boundary plus "--", is written even when files is
		// empty, so it always ends the body.
		out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
	}
}
