package app.json.error;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Parsing exception that also records the token and the target type.
 */
@SuppressWarnings("serial")
public class TypeDefinitionException extends ParsingException
{
	/** Token and target type of the failed read **/
    protected final JsonToken token;
    protected final Class<?> rawType;

    /** Constructor **/
    public TypeDefinitionException(JsonParser parser, String msg,
JsonToken token,
            Class<?> type) {
        // Message and location go to the base. Token and type are stored as passed, null included.
        super(parser, msg);
        this.token = token;
        rawType = type;
 }

}
