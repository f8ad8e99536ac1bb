/*
 * Wraps one zip4j ZipFile opened on the given file and passes the encryption check, the password
 * and single-entry extraction straight through to it, rethrowing each ZipException as
 * DataException with zip4j's exception as the cause.
 */
package app.zip;

import app.error.DataException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

/**
 * A chord sheet's stored archive, read through zip4j. zip4j's errors come out as DataException.
 */
public class ZipArchive {

	private final ZipFile zipFile;

	public ZipArchive(File file) throws DataException {
		try {
			zipFile = new ZipFile(file);
		} catch (ZipException e) {
			throw new DataException(e);
		}
	}

	public boolean isEncrypted() throws DataException {
		try {
			return zipFile.isEncrypted();
		} catch (ZipException e) {
			throw new DataException(e);
		}
	}

	public void setPassword(String password) throws DataException {
		try {
			zipFile.setPassword(password);
		} catch (ZipException e) {
			throw new DataException(e);
		}
	}

	/**
	 * For an encrypted archive call setPassword first, as zip4j uses the password held by the
	 * ZipFile when it extracts the named entry into destinationPath.
	 */
	public void extractFile(String fileName, String destinationPath) throws DataException {
		try {
			zipFile.extractFile(fileName, destinationPath);
		} catch (ZipException e) {
			throw new DataException(e);
		}
	}
}
