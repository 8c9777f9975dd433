package com.tortevik.pierre.util;

import java.io.File;
import java.io.IOException;

public class GraphViz {

	private File dotFile;

	public GraphViz(File dotFile) {
		this.dotFile = dotFile;
	}

	public File generate(String format, File directory) throws IOException {
		// Null directory means the system temp directory.
		File imgFile = File.createTempFile("fxml",
				new StringBuffer(".").append(format).toString(), directory);
		String[] dotCommand = {"dot",
				new StringBuffer("-T").append(format).toString(), "-o",
				imgFile.getAbsolutePath(), dotFile.getAbsolutePath()};
		Runtime runtime = Runtime.getRuntime();
		// Array form passes paths with spaces as single arguments; dot must be on the PATH.
		Process process = runtime.exec(dotCommand);
		try {
			process.waitFor();
		} catch (InterruptedException e) {
		}
		return imgFile;
	}

	protected void finalize() {
		dotFile.delete();
	}
}
