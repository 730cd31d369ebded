package com.ibm.team.integration.lqe.lib.utils.error;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ExceptionUtil {

    public static final String DESCRIPTION = "description";
    public static final String ERROR_ID = "errorId";
    public static final String TIMESTAMP = "timestamp";
    
    /**
     * 5 * 1024 = 5120 characters.
     */
    public static final int DEFAULT_MAX_ERROR_STRING_LEN_FOR_METRICS = 5 * 1024;
    
    /**
     * Converts an exception to a JSON object suitable for sending to consumers.
     * The JSON contains the description of the exception, an error id, and a timestamp of the error.
     * This method allows passing a limit of the max number of characters of the error description.<br/>
     * If no message is available the class name of the exception is used.
     * 
     * @param th the exception to convert
     * @param errorId - errorId as defined in IErrorIdProvider. 
     * @param checkMaxLen - if true, truncate the error description if it is above the length limit specified in limitLength
     * @param limitLength - the length limit of the error description to be used if checkMaxLen is true (-1 for no limit)
     * @return the JSON object describing the error
     */
    public static JSONObject toJsonObject(Throwable th, int errorId, boolean checkMaxLen, int limitLength) {
        if(th == null) {
            throw new IllegalArgumentException("Argument throwable must not be null");
        }
        
        JSONObject json = new JSONObject();
        try {
            String description = null;
            
            // if the exception is an Authenticator exception then use its message as the description without any modification
            if (th instanceof AuthenticatorException) {
            	AuthenticatorException ae = (AuthenticatorException)th;
            	// Authenticator messages bypass truncation and both fallbacks below.
            	description = ae.getIMessage().getServerStringExplanation();
            	
            } else {
            	         
            	// use the cause if there is one
            	if(th != null) {
            		// Only the direct cause is consulted. Messages from deeper causes are not used
            		// here.
            		if (th.getCause() == null) {
            			if (th.getLocalizedMessage() != null) {
            				description = th.getLocalizedMessage();
            			}
            		} else {
            			if (th.getCause().getLocalizedMessage() != null) {
            				description = th.getCause().getLocalizedMessage();
            			}
            		}
            	}
            	
            	// limit the length of the description if needed
            	if (description != null && checkMaxLen && description.length() > 0) {
            		// When not -1, limitLength must be at least 3 or substring gets a negative
            		// end. For example, a limit of 10 with a 15-character text gives 7 characters
            		// plus "...", which is 10 in total.
            		description = (limitLength != -1 && description.length() > limitLength) ? 
            				description.substring(0, limitLength - 3) + "...": 
            					description;
            	}
            	
            	// fallback if getCause().getLocalizedMessage() returns null
            	if (description == null || description.isEmpty()) {
        			// The fallbacks run after truncation, so text from getAllErrorMessages or the
        			// class name is never shortened.
        			description = getAllErrorMessages(th);
        		}
            	
            	// fall back to class name
        		if (description == null || description.isEmpty()) {
        			description = th.getClass().getName();
        		}
            }

        	json.put(DESCRIPTION, description);
            json.put(ERROR_ID, errorId);
            // Milliseconds since the epoch at the moment of conversion, not when the exception was
            // thrown.
            json.put(TIMESTAMP, System.currentTimeMillis());
            return json;
        } catch (JSONException e) {
            // this should never happen
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Converts an exception to a JSON object suitable for sending to consumers.<br/>
     * The JSON contains the description of the exception, an error id, and a timestamp of the error.
     * 
     * @param th the exception to convert
     * @param errorId - a number that represents the logical error behavior.
     * @return the JSON object describing the error
     */
    public static JSONObject toJsonObject(Throwable th, int errorId) {
        if (th == null) {
            throw new IllegalArgumentException("Argument throwable must not be null");
        }
        
        JSONObject json = new JSONObject();
 
        try {
        	// Null parts are concatenated as the text "null", for example "x.Foo: null".
        	// getCanonicalName is null for anonymous and local classes.
        	String m = th.getClass().getCanonicalName() + ": " + th.getMessage();
            // if the exception is an Authenticator exception then use its message as the description without any modification
        	if (th instanceof AuthenticatorException) {
            	AuthenticatorException ae = (AuthenticatorException)th;
            	m = ae.getIMessage().getServerStringExplanation();
            	
            }
        	json.put(DESCRIPTION, m);
            json.put(ERROR_ID, errorId);
            json.put(TIMESTAMP, System.currentTimeMillis());
            return json;
        } catch (JSONException e) {
            // this should never happen
            throw new IllegalArgumentException(e);
        }
    }
    
    
    /**
     * @param th 
     * @return Human readable exception message. This message contains the description and the cause separated by a new line. 
     */
    public static String exceptionToMessage(Throwable th) {
    	// th must be non-null, because getMessage is called on it below.
    	if (th instanceof AuthenticatorException) {
        	AuthenticatorException ae = (AuthenticatorException)th;
        	return ae.getIMessage().getServerStringExplanation();
        }
        StringBuilder builder = new StringBuilder();
        
        String m = th.getMessage();
    	if (m != null) {
    		builder.append(m);
    		// This newline stays even when nothing follows it, so "a" with no cause gives "a\n".
    		builder.append("\n");
    	}
        
    	String cause = null;
    	
		if (th != null) {

    		// Without a cause, getLocalizedMessage normally equals getMessage, so the equality
    		// check below keeps it from being appended twice.
    		if (th.getCause() == null) {
    			if (th.getLocalizedMessage() != null) {
    				cause = th.getLocalizedMessage();
    			}
    		} else {
    			if (th.getCause().getLocalizedMessage() != null) {
    				cause = th.getCause().getLocalizedMessage();
    			}
    		}
    	}
    	
    	if (cause != null && !cause.equals(m)) {
    		builder.append(cause);
    	}
    	
    	String message = builder.toString();
    	if (message.isEmpty()) {
    		// Used only when neither a message nor a cause message exists.
    		message = th.getClass().getName();
    	}
    	
    	return message;
    }

    /** 
     * @param th
     * @return the class names of <code>th</code> and its causes, excluding the innermost cause.
     */
    public static List<String> errorChain(Throwable th) {
    	List<String> chain = new ArrayList<String>();
    	Throwable t = th;
    	// th must be non-null. A throwable with no cause gives an empty list.
    	while (t.getCause() != null) {
    		chain.add(t.getClass().getName());
    		t = t.getCause();
    	}
    	return chain;
    }

    /** 
     * @param t
     * @return the exception messages from all the exceptions in the exception chain including <code>t</code>.
     * The messages are concatenated separated by new lines.
     * See: {@link #exceptionToMessage}
     */
    public static String getAllErrorMessages(Throwable t) {
    	StringBuilder sb = new StringBuilder();
    	getAllErrorMessages(t, sb);
        return sb.toString();
    }
    
    /**
     * Recurses once per exception in the cause chain. Each level's text already holds its direct
     * cause's message, so messages can repeat. For example, outer("outer", cause inner("inner"))
     * gives "outer\ninner\ninner\n".
     */
    private static void getAllErrorMessages(Throwable t, StringBuilder sb) {
        // A null builder adds nothing and returns without error.
        if (sb == null) {
            return;
        }
        
    	if (t != null) {
    		String m = exceptionToMessage(t);
    		if (m != null && !m.isEmpty()) {
                if (sb.length() > 0) {
                    // prepend with new line
                    sb.append("\n");
                }
    			sb.append(m);
    		}
    		getAllErrorMessages(t.getCause(), sb);
    	}
    }
 }
