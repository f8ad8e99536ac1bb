package app.crypto;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A chord sheet is stored as a zip archive holding cifra.txt. The DAOs build a key from the key
 * string and the artist's name; the archive's password is hash(key).
 */
public class FileHelper {

	/**
	 * The SHA-256 digest of the text's UTF-8 bytes, in lower-case hex: the password of a key.
	 */
	public static String hash(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Packs the file, under its own name, into a new zip beside it ("name.zip"), encrypted with AES
	 * under the password of key. Returns the zip.
	 */
	public static File compressWithPassword(File file, String key) throws Exception {
		File zip = new File(file.getPath() + ".zip");
		zip.delete();
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		parameters.setPassword(hash(key));
		new ZipFile(zip).addFile(file, parameters);
		return zip;
	}

	/**
	 * The text as the chord dictionary stores it in a key column: URL-encoded UTF-8, so a chord's
	 * numeric code stays as its digits.
	 */
	public static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text, "UTF-8");
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
