package app.json.error;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Base class for simple parsing exceptions
 */
@SuppressWarnings("serial")
public abstract class ParsingException extends JsonProcessingException
{
    /**
     * The parser that reported the problem; may be null.
     */
    protected transient JsonParser parser;

    public ParsingException(JsonParser parser, String msg) {
    	/** The location is taken from the parser when there is one **/
    	super(msg, (parser == null) ? null : parser.getCurrentLocation());
        // The field is transient, so it is null after the exception is serialized and read back.
        this.parser = parser;
    }

    /**
     * Same as above, and also records rootCause as the cause.
     */
    public ParsingException(JsonParser parser, String msg,Throwable rootCause) {
    	/** The location is taken from the parser when there is one **/
    	super(msg, (parser == null) ? null : parser.getCurrentLocation(), rootCause);
        this.parser = parser;
    }


   /** Returns the message of the base exception **/
    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        if (msg == null) {
            return msg;
        }
        return msg;
    }
}
