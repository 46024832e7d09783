package support;

/**
 * Exception carrying a status code.
 */
public final class StatusCodeException extends Exception 
{

    /**
     * Set by the thrower; the exception carries no message text.
     */
    public final int statusCode;

    public StatusCodeException(int statusCode) 
    {
        this.statusCode = statusCode;
    }
}
