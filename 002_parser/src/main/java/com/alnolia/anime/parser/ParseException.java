package com.alnolia.anime.parser;

/**
 * Thrown when a page or a virtual path cannot be resolved. Unchecked, as IParser declares no
 * throws.
 */
public class ParseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ParseException(String message)
    {
        super(message);
    }

    /**
     * The cause's message becomes this exception's message.
     */
    public ParseException(Throwable cause)
    {
        super(cause);
    }
}
