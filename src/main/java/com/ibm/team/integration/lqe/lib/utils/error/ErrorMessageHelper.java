package com.ibm.team.integration.lqe.lib.utils.error;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p>This class helps with creating human readable error messages.</p>
 * 
 *
 */
public class ErrorMessageHelper {
        
    /**
      * <p>Constants enumerating the HTTP status codes used as error ids.</p>
      *
      */
     private static final int SC_BAD_REQUEST = 400;
     private static final int SC_UNAUTHORIZED = 401;
     private static final int SC_PAYMENT_REQUIRED = 402;
     private static final int SC_FORBIDDEN = 403;
     private static final int SC_NOT_FOUND = 404;
     private static final int SC_METHOD_NOT_ALLOWED = 405;
     private static final int SC_NOT_ACCEPTABLE = 406;
     private static final int SC_PROXY_AUTHENTICATION_REQUIRED = 407;
     private static final int SC_REQUEST_TIMEOUT = 408;
     private static final int SC_CONFLICT = 409;
     private static final int SC_GONE = 410;
     private static final int SC_LENGTH_REQUIRED = 411;
     private static final int SC_PRECONDITION_FAILED = 412;
     private static final int SC_REQUEST_TOO_LONG = 413;
     private static final int SC_REQUEST_URI_TOO_LONG = 414;
     private static final int SC_UNSUPPORTED_MEDIA_TYPE = 415;
     private static final int SC_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
     private static final int SC_EXPECTATION_FAILED = 417;
     // Server Error 5xx
     private static final int SC_INTERNAL_SERVER_ERROR = 500;
     private static final int SC_NOT_IMPLEMENTED = 501;
     private static final int SC_BAD_GATEWAY = 502;
     private static final int SC_SERVICE_UNAVAILABLE = 503;
     private static final int SC_GATEWAY_TIMEOUT = 504;
     private static final int SC_HTTP_VERSION_NOT_SUPPORTED = 505;

	private static final String JAZZ_PLATFORM = "Jazz Platform";
	
    /**
     * Entries are compared by identity because ErrorMessageInfo does not override equals or
     * hashCode, so two entries with the same id are both kept here.
     */
    private static Set<ErrorMessageInfo> KNOWN_ERRORS = new HashSet<ErrorMessageInfo>();
    static {
    	// Entry for id -1. It has no cause key, so its cause message is always null. Its error
    	// text takes no substitutions and is returned as stored.
    	KNOWN_ERRORS.add(new ErrorMessageInfo(-1, null, 0, "ErrorMessageHelper.UnknownError", 0));
    	
    	// general java issues
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5000, "ErrorMessageHelper.SocketTimeoutCause", 1, "ErrorMessageHelper.SocketTimeoutError", 0));
    	// A cause count of 2 means callers must pass at least two substitutions for this id.
    	// Otherwise the cause message becomes the UnexpectedSubstitutions text.
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5001, "ErrorMessageHelper.HostConnectCause", 2, null, "ErrorMessageHelper.HostConnectError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5011, "ErrorMessageHelper.UnknownHostCause", 0, "ErrorMessageHelper.UnknownHostError", 0));
    	
    	// data issues
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5002, "ErrorMessageHelper.InvalidRdfCause", 1, "ErrorMessageHelper.InvalidRdfError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5003, "ErrorMessageHelper.TruncatedChangeLogCause", 2, null, "ErrorMessageHelper.TruncatedChangeLogError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5004, "ErrorMessageHelper.RollbackDetectedCause", 2, null, "ErrorMessageHelper.RollbackDetectedError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5005, "ErrorMessageHelper.NeedsInitialIndexCause", 2, null, "ErrorMessageHelper.NeedsInitialIndexError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5006, "ErrorMessageHelper.TaskAbortedCause", 2, null, "ErrorMessageHelper.TaskAbortedError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5007, "ErrorMessageHelper.DatasetProviderExceptionCause", 2, null, "ErrorMessageHelper.DatasetProviderExceptionError", 0, null));
   
    	// internal java network issues
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5008, "ErrorMessageHelper.MalformedUrlExceptionCause", 1, "ErrorMessageHelper.MalformedUrlExceptionError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5009, "ErrorMessageHelper.InvalidTRSExceptionCause", 1, "ErrorMessageHelper.InvalidTRSExceptionError", 0));
    	
		// HTTP error codes
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_BAD_REQUEST, "ErrorMessageHelper.BadRequestCause", 2, null, "ErrorMessageHelper.BadRequestError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_UNAUTHORIZED, "ErrorMessageHelper.UnauthorizedCause", 1, "ErrorMessageHelper.UnauthorizedError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_PAYMENT_REQUIRED, "ErrorMessageHelper.PaymentRequiredCause", 1, "ErrorMessageHelper.PaymentRequiredError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_FORBIDDEN, "ErrorMessageHelper.ForbiddenCause", 2, null, "ErrorMessageHelper.ForbiddenError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_NOT_FOUND, "ErrorMessageHelper.NotFoundCause", 1, "ErrorMessageHelper.NotFoundError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_METHOD_NOT_ALLOWED, "ErrorMessageHelper.MethodNotAllowedCause", 1, "ErrorMessageHelper.MethodNotAllowedError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_NOT_ACCEPTABLE, "ErrorMessageHelper.NotAcceptableCause", 2, null, "ErrorMessageHelper.NotAcceptableError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_PROXY_AUTHENTICATION_REQUIRED, "ErrorMessageHelper.ProxyAuthenticationRequiredCause", 1, "ErrorMessageHelper.ProxyAuthorizationRequiredError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_REQUEST_TIMEOUT, "ErrorMessageHelper.RequestTimeoutCause", 1, "ErrorMessageHelper.RequestTimeoutError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_CONFLICT, "ErrorMessageHelper.ConflictCause", 1, "ErrorMessageHelper.ConflictError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_GONE, "ErrorMessageHelper.GoneCause", 1, "ErrorMessageHelper.GoneError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_LENGTH_REQUIRED, "ErrorMessageHelper.LengthRequiredCause", 2, null, "ErrorMessageHelper.LengthRequiredError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_PRECONDITION_FAILED, "ErrorMessageHelper.PreconditionFailedCause", 1, "ErrorMessageHelper.PreconditionFailedError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_REQUEST_TOO_LONG, "ErrorMessageHelper.RequestTooLongCause", 2, null, "ErrorMessageHelper.RequestTooLongError", 0, null));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_REQUEST_URI_TOO_LONG, "ErrorMessageHelper.RequestUriTooLongCause", 1, "ErrorMessageHelper.RequestUriTooLongError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_UNSUPPORTED_MEDIA_TYPE, "ErrorMessageHelper.UnsupportedMediaTypeCause", 1, "ErrorMessageHelper.UnsupportedMediaTypeError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_REQUESTED_RANGE_NOT_SATISFIABLE, "ErrorMessageHelper.RequestedRangeNotSatisfiableCause", 1, "ErrorMessageHelper.RequestedRangeNotSatisfiableError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_EXPECTATION_FAILED, "ErrorMessageHelper.ExpectationFailedCause", 1, "ErrorMessageHelper.ExpectationFailedError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_INTERNAL_SERVER_ERROR, "ErrorMessageHelper.InternalServerErrorCause", 1, "ErrorMessageHelper.InternalServerErrorError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_NOT_IMPLEMENTED, "ErrorMessageHelper.NotImplementedCause", 1, "ErrorMessageHelper.NotImplementedError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_BAD_GATEWAY, "ErrorMessageHelper.BadGatewayCause", 1, "ErrorMessageHelper.BadGatewayError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_SERVICE_UNAVAILABLE, "ErrorMessageHelper.ServiceUnavailableCause", 1, "ErrorMessageHelper.ServiceUnavailableError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_GATEWAY_TIMEOUT, "ErrorMessageHelper.GatewayTimeoutCause", 1, "ErrorMessageHelper.GatewayTimeoutError", 0));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(SC_HTTP_VERSION_NOT_SUPPORTED, "ErrorMessageHelper.HttpVersionNotSupportedCause", 2, null, "ErrorMessageHelper.HttpVersionNotSupportedError", 0, null));
    	// others    	
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5010, "ErrorMessageHelper.ClientProtocolExceptionCause", 1, "ErrorMessageHelper.ClientProtocolExceptionError", 0));
    	// Null static arrays make this the same as the five-argument constructor.
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5012, "ErrorMessageHelper.OutOfDiskSpaceCause", 1, null, "ErrorMessageHelper.OutOfDiskSpaceError", 0, null));
		
    	// JSA errors
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5013, "ErrorMessageHelper.JsaAuthInvalidConfigExceptionCause", 0, new String[] {JAZZ_PLATFORM}, "ErrorMessageHelper.JsaAuthInvalidConfigExceptionError", 0, new String[] {JAZZ_PLATFORM}));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5014, "ErrorMessageHelper.JsaAuthInvalidClientCredsExceptionCause", 1, new String[] {JAZZ_PLATFORM}, "ErrorMessageHelper.JsaAuthInvalidClientCredsExceptionError", 0, new String[] {JAZZ_PLATFORM}));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5015, "ErrorMessageHelper.JsaAuthInvalidExpiredTokenExceptionCause", 0, new String[] {JAZZ_PLATFORM}, "ErrorMessageHelper.JsaAuthInvalidExpiredTokenExceptionError", 0, new String[] {JAZZ_PLATFORM}));
    	KNOWN_ERRORS.add(new ErrorMessageInfo(5016, "ErrorMessageHelper.JsaAuthInvalidResponseExceptionCause", 0, new String[] {JAZZ_PLATFORM}, "ErrorMessageHelper.JsaAuthInvalidResponseExceptionError", 0, new String[] {JAZZ_PLATFORM}));
    	
    }

    
    // add a map to allow finding error ids more easily
    protected static Map<Integer, ErrorMessageInfo> KNOWN_ERROR_MAP = new HashMap<Integer, ErrorMessageInfo>();
    static {
    	for (ErrorMessageInfo info : KNOWN_ERRORS) {
    		// If two entries share an id, the one that wins is the last in HashSet iteration
    		// order, and that order is not defined.
    		KNOWN_ERROR_MAP.put(info.getId(), info);
    	}
    }
    /**
     * <p>Creates and returns a localised message describing the error cause. Or {@code null} if this error id is unknown</p>
     * @param errorId the error id
     * @param locale the locale the client wants the message translated to
     * @return the localised error cause message
     */
    public static String getCauseMessage(Integer errorId, Locale locale, String... substitutions) {
    	// Unknown ids, including a null errorId, return null instead of throwing.
    	return KNOWN_ERROR_MAP.containsKey(errorId) ? KNOWN_ERROR_MAP.get(errorId).getCauseMessage(locale, substitutions) : null;
    }


    /**
     * <p>Creates and returns a localised message describing the error. Or {@code null} if this error id is unknown</p>
     * @param errorId the error id
     * @param locale the locale the client wants the message translated to
     * @return the localised error message
     */
    public static String getErrorMessage(Integer errorId, Locale locale, String... substitutions) {
    	// Substitutions are the caller's values only. Static values for the id are appended inside
    	// ErrorMessageInfo.
    	return KNOWN_ERROR_MAP.containsKey(errorId) ? KNOWN_ERROR_MAP.get(errorId).getErrorMessage(locale, substitutions) : null;
    }
 
    /**
     * This class is used to store and retrieve information about an error message
     * <p>The functions used to retrieve a localized message support string substitution (if needed).</p>
     * @see MessageFormat
     *
     */
    protected static class ErrorMessageInfo {
    	
    	protected final int id;
    	protected final String causeNlsKey;
    	protected final int causeSubstitutions;
    	protected final String errorNlsKey;
    	protected final int errorSubstitutions;
    	/**
    	 * Not final, but the constructor always assigns these, and never to null.
    	 */
    	protected String[] staticCauseSubstitution = null;
    	protected String[] staticErrorSubstitution = null;
    	
    	/**
    	 * Errors without any static substitution use this constructor.
    	 * 
    	 * @param id The error id
    	 * @param causeNlsKey The key to the NLS file where to find the human readable cause text
    	 * @param causeSubstitutions The number of expected parameter in the cause text
    	 * @param errorNlsKey The key to the NLS file where to find the human readable error text
    	 * @param errorSubstitutions The number of expected parameter in the error text
    	 */
    	public ErrorMessageInfo(int id, String causeNlsKey, int causeSubstitutions, String errorNlsKey, int errorSubstitutions) {
            this(id, causeNlsKey, causeSubstitutions, null, errorNlsKey, errorSubstitutions, null);
        }
    	
    	/**
    	 * @param id The error id
    	 * @param causeNlsKey The key to the NLS file where to find the human readable cause text
    	 * @param causeSubstitutions The number of expected parameter in the cause text
    	 * @param staticCauseSubstitution The static values used for substitution of the cause 
    	 * @param errorNlsKey The key to the NLS file where to find the human readable error text
    	 * @param errorSubstitutions The number of expected parameter in the error text
    	 * @param staticErrorSubstitution The static values used for substitution of the error 
    	 */
    	 public ErrorMessageInfo(int id, String causeNlsKey, int causeSubstitutions, String[] staticCauseSubstitution, String errorNlsKey, int errorSubstitutions, String[] staticErrorSubstitution) {
    		super();
    		this.id = id;
    		this.causeNlsKey = causeNlsKey;
    		this.causeSubstitutions = causeSubstitutions;
    		this.errorNlsKey = errorNlsKey;
    		this.errorSubstitutions = errorSubstitutions;
    		// Null becomes an empty array so that .length and Arrays.asList below need no null
    		// checks.
    		this.staticCauseSubstitution = staticCauseSubstitution == null ? new String[0] : staticCauseSubstitution;
    		this.staticErrorSubstitution = staticErrorSubstitution == null ? new String[0] : staticErrorSubstitution;
    	}
    	
    	/**
    	 * Returns the message describing the cause of the error
    	 * @see MessageFormat
    	 * 
    	 * @param locale The locale the client wants the message translated to
    	 * @param substitutions The substitutions needed to format the message 
    	 * @return the message describing the cause of the error
    	 */
    	public String getCauseMessage(Locale locale, String... substitutions) {
    		// Order matters: caller values take the low indices and static values follow them.
    		List<String> allSubs = new ArrayList<String>(Arrays.asList(substitutions));
    		allSubs.addAll(Arrays.asList(staticCauseSubstitution));
    		// The expected count includes the static values. For example, 1 declared plus 1 static
    		// means 2 values are required, otherwise the UnexpectedSubstitutions text is returned.
    		// A null key gives null even when substitutions were supplied.
    		return causeNlsKey == null ? null : getMessage(locale, Messages.getClientString(causeNlsKey, locale), causeSubstitutions + staticCauseSubstitution.length, allSubs.toArray(new String[allSubs.size()]));
    	}

    	/**
    	 * Returns the message describing the error
    	 * @see MessageFormat
    	 * 
    	 * @param locale The locale the client wants the message translated to
    	 * @param substitutions The substitutions needed to format the message 
    	 * @return the message describing the error
    	 */
    	public String getErrorMessage(Locale locale, String... substitutions) {
    		// Caller values come first and static error values are appended after them, the same
    		// as for the cause message.
    		List<String> allSubs = new ArrayList<String>(Arrays.asList(substitutions));
    		allSubs.addAll(Arrays.asList(staticErrorSubstitution));
    		// Expected count is errorSubstitutions plus the number of static error values. A null
    		// errorNlsKey always yields null.
    		return errorNlsKey == null ? null : getMessage(locale, Messages.getClientString(errorNlsKey, locale), errorSubstitutions + staticErrorSubstitution.length, allSubs.toArray(new String[allSubs.size()]));
    	}

    	/**
    	 * Returns the id of this message
    	 * 
    	 * @return the id of this message
    	 */
    	public Integer getId() {
    		return id;
    	}
    	
    	 /**
         * Returns an error message with the substitutions filled in.
         * 
         * @param locale The locale the client wants the message translated to
         * @param message The message to format
         * @param expectedSubstitutions number of expected formatting substitutions
         * @param substitutions String substituted into the message
         * @return The formatted message.
         */
        private String getMessage(Locale locale, String message, int expectedSubstitutions, String... substitutions) {
        	// With zero expected, the text skips MessageFormat entirely. Any substitutions are
        	// ignored and quote escapes in the stored text are left as written.
        	if (expectedSubstitutions == 0) {
        		return message;
        	} else if (substitutions == null || substitutions.length < expectedSubstitutions ) {
        		List<String> allSubs = new ArrayList<String>(Arrays.asList(substitutions));
            	return MessageFormat.format(Messages.getClientString("ErrorMessageHelper.UnexpectedSubstitutions", locale), Integer.toString(id), allSubs.toString());
        	} else {
        		// The cast passes the array as the varargs array itself, not as one argument.
        		// Values beyond what the pattern references are ignored.
        		return MessageFormat.format(message, (Object[]) substitutions);
        	}
        }
    }
    
}
