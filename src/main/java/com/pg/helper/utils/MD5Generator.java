/*
 * Both methods hash with Spring's DigestUtils into a 32-character lowercase hex string; the file
 * is streamed and closed by try-with-resources, and the string is hashed as its UTF-8 bytes.
 */
package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.util.DigestUtils;

/**
 * Hex MD5 digests of files and strings.
 */
public class MD5Generator {

	public static String generateMD5OfFile(File file) throws IOException {
		try (InputStream inputStream = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5DigestAsHex(inputStream);
		}
	}

	public static String generateMD5OfString(String value) {
		return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
	}
}
