package app.json.error;

import com.fasterxml.jackson.core.h_2;
import com.fasterxml.jackson.core.k_2;

/**
 * Parsing exception that also records the token and the target type.
 */
@SuppressWarnings("serial")
public class TypeDefinitionException extends ParsingException
{
	/** Token and target type of the failed read **/
    protected final k_2 token;
    protected final Class<?> rawType;

    /** Constructor **/
    public TypeDefinitionException(h_2 parser, String msg,
k_2 token,
            Class<?> type) {
        // Message and location go to the base. Token and type are stored as passed, null included.
        super(parser, msg);
        this.token = token;
        rawType = type;
 }

}
