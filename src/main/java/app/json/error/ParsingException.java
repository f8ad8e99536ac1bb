package app.json.error;

import com.fasterxml.jackson.core.h_2;
import com.fasterxml.jackson.core.i_2;

/**
 * Base class for simple parsing exceptions
 */
@SuppressWarnings("serial")
public abstract class ParsingException extends i_2
{
    /**
     * The parser that reported the problem; may be null.
     */
    protected transient h_2 parser;

    public ParsingException(h_2 parser, String msg) {
    	/** The location is taken from the parser when there is one **/
    	super(msg, (parser == null) ? null : parser.g());
        // The field is transient, so it is null after the exception is serialized and read back.
        this.parser = parser;
    }

    /**
     * Same as above, and also records rootCause as the cause.
     */
    public ParsingException(h_2 parser, String msg,Throwable rootCause) {
    	/** The location is taken from the parser when there is one **/
    	super(msg, (parser == null) ? null : parser.g(), rootCause);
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
