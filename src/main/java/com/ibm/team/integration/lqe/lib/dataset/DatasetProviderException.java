package com.ibm.team.integration.lqe.lib.dataset;

/**
 * IDatasetProvider operation exception.
 */
public class DatasetProviderException extends Exception
{
    /**
     * Checked exception, so every provider operation declaring it makes callers handle failure.
     * The serial version is fixed at 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a DatasetProviderException with a <code>null</code> detail message.
     */
    public DatasetProviderException()
    {

    }

    /**
     * Create a DatasetProviderException with the specified detail <code>message</code>.
     *
     * @param message
     */
    public DatasetProviderException(final String message)
    {
        super(message);
    }

    /**
     * Create a DatasetProviderException with the specified detail <code>cause</code>.
     *
     * @param throwable
     */
    public DatasetProviderException(final Throwable throwable)
    {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(throwable);
    }

    /**
     * Create a DatasetProviderException with the specified detail <code>message</code> and <code>cause</code>.
     *
     * @param message
     * @param throwable
     */
    public DatasetProviderException(final String message, final Throwable throwable)
    {
        super(message, throwable);
    }
}
