/*
 * An exception that carries an error code, either UNKNOWN (0) or NOT_SYNCED_YET (1), beside its
 * message, so callers can branch on the kind of delete failure.
 */
package com.bribero.jogtracker.client;

public class DeleteJogException extends Exception
{
    public static final int UNKNOWN = 0;
    public static final int NOT_SYNCED_YET = 1;
    
    private static final long serialVersionUID = 7324704466366873848L;

    private int error;
    
    public int getError()
    {
        return error;
    }
    
    public DeleteJogException(String errorMsg, int error)
    {
        super(errorMsg);
        
        this.error = error;
    }    
}
