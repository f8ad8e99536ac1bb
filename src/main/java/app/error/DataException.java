package app.error;

/**
 * A stored item (a chord sheet's archive) that could not be read.
 */
public class DataException extends Exception {

	public DataException(Throwable cause) {
		super(cause);
	}
}
