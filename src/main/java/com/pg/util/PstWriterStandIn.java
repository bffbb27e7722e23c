package com.pg.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STAND-IN for an Outlook PST writer. No served package writes PST files, so the PST export writes
 * this plain container instead; it is NOT the Outlook PST format. The file starts with the line
 * {@link #HEADER}; then each message follows as a "Folder: <path>" line, a "Length: <bytes>" line,
 * an empty line, its MIME bytes as backed up, and a new line.
 */
public class PstWriterStandIn implements Closeable {

	public static final String HEADER = "PST STAND-IN 1: MIME messages one after another, not Outlook PST";

	private final OutputStream out;

	public PstWriterStandIn(Path file) throws IOException {
		out = new BufferedOutputStream(Files.newOutputStream(file));
		out.write((HEADER + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public void addMessage(String folderPath, byte[] mime) throws IOException {
		out.write(("Folder: " + folderPath + "\nLength: " + mime.length + "\n\n").getBytes(StandardCharsets.UTF_8));
		out.write(mime);
		out.write('\n');
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
