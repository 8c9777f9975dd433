package com.tortevik.pierre.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class GraphViz {

	private File dotFile;

	public GraphViz(File dotFile) {
		this.dotFile = dotFile;
	}

	public File generate(String format, File directory) throws IOException {
		// Null directory means the system temp directory.
		File imgFile = File.createTempFile("fxml",
				"." + format, directory);
		String[] dotCommand = {"dot",
				"-T" + format, "-o",
				imgFile.getAbsolutePath(), dotFile.getAbsolutePath()};
		// Array form passes paths with spaces as single arguments; dot must be on the PATH.
		Process process = Runtime.getRuntime().exec(dotCommand);
		// dot writes the image to imgFile: its standard output is not used, and its messages are
		// read to the end so that it never waits on a full pipe.
		process.getOutputStream().close();
		process.getInputStream().close();
		InputStream errors = process.getErrorStream();
		while (errors.read() != -1)
			;
		errors.close();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while dot was drawing " + imgFile);
		}
		return imgFile;
	}

	protected void finalize() {
		dotFile.delete();
	}
}
