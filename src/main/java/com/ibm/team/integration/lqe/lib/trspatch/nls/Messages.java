package com.ibm.team.integration.lqe.lib.trspatch.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized server strings. The bundle is loaded once at class initialization, so a
 * missing bundle makes the class fail to load.
 */
public class Messages
{

    private static final String BUNDLE_NAME = "com.ibm.team.integration.lqe.lib.trspatch.nls.messages";//$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

    private Messages()
    {
    }

    /**
     * Extends the message with the key's ".explanation" entry and then its ".useraction" entry,
     * each through its ErrorMessage template. If an entry or its template is missing, that step is
     * left out.
     */
    private static String getServerExtendedString( final String key, final String origString )
    {
        String eMsg = origString;
        try {
            final String explanation = RESOURCE_BUNDLE.getString( key + ".explanation" ); //$NON-NLS-1$
            eMsg = MessageFormat.format( RESOURCE_BUNDLE.getString( "ErrorMessage.ServerExplanation" ), eMsg, //$NON-NLS-1$
                explanation );
        } catch( final MissingResourceException e ) {
            // Ignore
        }
        try {
            final String action = RESOURCE_BUNDLE.getString( key + ".useraction" ); //$NON-NLS-1$
            eMsg = MessageFormat.format( RESOURCE_BUNDLE.getString( "ErrorMessage.ServerActions" ), eMsg, action ); //$NON-NLS-1$
        } catch( final MissingResourceException e ) {
            // Ignore
        }
        return eMsg;
    }

    /**
     * Primary method used to get localized strings
     * 
     * @param key
     *            The key to look up
     * @return The looked up string
     */
    public static String getServerString( final String key )
    {
        // A missing key yields "!key!" rather than an exception. The exception is
        // checkForWrongKey, which throws when the key exists in the other prefix form.
        try {
            return getServerExtendedString( key, RESOURCE_BUNDLE.getString( key ) );
        } catch( final MissingResourceException e ) {
            checkForWrongKey( key );
            return '!' + key + '!';
        }
    }

    /**
     * Toggles the "_NoId." prefix, so "_NoId.a" is retried as "a" and "a" as "_NoId.a". If the
     * other form exists, the caller used the wrong key, so this prints and throws.
     */
    private static void checkForWrongKey( final String key )
    {
        // Handle the case when a key is specified without the ID portion
    	final String prefix = "_NoId."; //$NON-NLS-1$
        final boolean prefixExists = key.startsWith( prefix );
        final String newKey = prefixExists ? key.substring( prefix.length() ) : prefix + key;
        try {
            RESOURCE_BUNDLE.getString( newKey );
            // If the newKey is found, it means we were in error
            final String error = String.format(
                "The message key \"%s\" is wrong.  It should be \"%s\".", key, newKey );
            System.err.println( error );
            throw new RuntimeException( error );
        } catch( final MissingResourceException e ) {
            // ignore
        }
    }
    

}
