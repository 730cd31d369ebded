/*
 * Base checked exception that uses ErrorMsgWithCode at construction to turn a message key into an
 * exception code and a translated message, and stores both with the key and any substitution
 * values. getMessage returns that stored server-side text. The request-based getters resolve the
 * key again against the incoming HttpServletRequest, optionally with a .useraction or .explanation
 * suffix to reach related entries. The hasSubstitutions flag, fixed by which constructor was used,
 * decides whether those later lookups pass the stored values; the HtmlSafe variants first run the
 * values through Utils.encodeForHTML.
 */
package com.ibm.team.integration.reporting.common.exceptions;

import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.utils.Utils;

import javax.servlet.http.HttpServletRequest;

/**
 * This class represents an exception object. Some of the methods in this class
 * return a String value that is the exception message. The method<br/>
 * <ul type="bullet">
 * <li>getTranslatedExceptionCodeMsg()<br/>
 * returns a String value
 * with exception code and exception message in translated format, and is
 * intended for logging and display on the server.
 * <li>getClientMessage(javax.servlet.http.HttpServletRequest)<br/>
 * returns translated exception message for the client.
 * <li>getExceptionCode()<br/>
 * returns the non-translated code of the exception.
 * <li>getMessageKey()<br/>
 * returns non-translated exception messagekey
 * <li>getMessage()<br/>
 * returns translated exception message
 * </ul>
 */

public class SGGeneralException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Derived from the key by ErrorMsgWithCode, or the literal NO_CODE when the two-argument
     * constructor is given a plain message.
     */
    private String exceptionCode;
    /**
     * Computed once at construction from the same call and arguments as the superclass message, so
     * later reads never repeat the lookup.
     */
    private String translatedExceptionCodeMsg;
    
    /**
     * Kept so the request-based getters can resolve the key again, with or without a suffix.
     */
    private String messageKey;
    /**
     * Stays null when a constructor without varargs is used; it is read only when hasSubstitutions
     * is true.
     */
    private String[] substitutions;
    
    /**
     * Records which constructor family was used rather than whether values exist: a varargs call
     * with zero values still sets it true and stores an empty array.
     */
    private boolean hasSubstitutions = false;

    /**
     * messageKey keeps the raw string in both modes, so the request-based getters pass it to the
     * lookup even when isKey was false.
     */
    public SGGeneralException(String exceptionCode_msgKeyOrMessage, boolean isKey) {
        super(isKey ? ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKeyOrMessage) : exceptionCode_msgKeyOrMessage);
        this.messageKey = exceptionCode_msgKeyOrMessage;
        this.exceptionCode = isKey ? ErrorMsgWithCode.getExceptionCode(exceptionCode_msgKeyOrMessage) : "NO_CODE";
        this.hasSubstitutions = false;
        this.translatedExceptionCodeMsg = isKey ? ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKeyOrMessage) : exceptionCode_msgKeyOrMessage;
    }
    
	/**
	 * Delegates with isKey true, so the argument is always treated as a message key.
	 */
	public SGGeneralException(String exceptionCode_msgKey) {
        this(exceptionCode_msgKey, true);
    }

	/**
	 * A call with only a key binds to the one-argument constructor, because Java prefers
	 * non-varargs overloads, so hasSubstitutions is set true only when at least the varargs form
	 * is chosen.
	 */
	public SGGeneralException(String exceptionCode_msgKey, String ... substitutions) {
        super(ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKey, substitutions));

        this.messageKey = exceptionCode_msgKey;
        this.substitutions = substitutions;
        this.hasSubstitutions = true;
        this.exceptionCode = ErrorMsgWithCode.getExceptionCode(exceptionCode_msgKey);
        this.translatedExceptionCodeMsg = ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKey, substitutions);
    }

    /**
     * The cause is kept for the stack trace; no substitutions are stored, so client lookups later
     * use the key alone.
     */
    public SGGeneralException(String exceptionCode_msgKey, Throwable cause) {
        super(ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKey), cause);

        this.messageKey = exceptionCode_msgKey;
        this.exceptionCode = ErrorMsgWithCode.getExceptionCode(exceptionCode_msgKey);
        this.hasSubstitutions = false;
        this.translatedExceptionCodeMsg = ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKey);
    }

    /**
     * Same as the varargs constructor above, with the cause added to the superclass.
     */
    public SGGeneralException(String exceptionCode_msgKey, Throwable cause, String ... substitutions) {
        super(ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKey, substitutions), cause);

        this.messageKey = exceptionCode_msgKey;
        this.substitutions = substitutions;
        this.hasSubstitutions = true;
        this.exceptionCode = ErrorMsgWithCode.getExceptionCode(exceptionCode_msgKey);
        this.translatedExceptionCodeMsg = ErrorMsgWithCode.getExceptionMsg(exceptionCode_msgKey, substitutions);
    }      
    
    /**
     * Returns the stored translation, so the text never depends on a later request.
     */
    @Override
    public String getMessage() {
        return this.getTranslatedExceptionCodeMsg();
    }
    
    /**
     * Resolves the key anew for the given request instead of reusing the stored translation, so
     * the result can differ from getMessage.
     */
    public String getClientMessage(final HttpServletRequest request) {
        if (hasSubstitutions) {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey, request, this.substitutions);
        } else {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey, request);
        }
    }
    
    /**
     * Only the substitution values are HTML-encoded before insertion; without substitutions this
     * returns exactly what getClientMessage returns.
     */
    public String getHtmlSafeClientMessage(final HttpServletRequest request) {
        if (hasSubstitutions) {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey, request, Utils.encodeForHTML(this.substitutions));
        } else {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey, request);
        }
    }
    
    /**
     * Appends .useraction to the key to reach a related entry; for a key query.failed the lookup
     * uses query.failed.useraction with the same substitutions.
     */
    public String getUserInteractionMessage(final HttpServletRequest request) {
        if (hasSubstitutions){
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".useraction", request, this.substitutions);
        } else {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".useraction", request);
        }
    }
    
    /**
     * HTML-encodes the substitution values, as getHtmlSafeClientMessage does, for the .useraction
     * entry.
     */
    public String getHtmlSafeUserInteractionMessage(final HttpServletRequest request) {
        if (hasSubstitutions){
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".useraction", request, Utils.encodeForHTML(this.substitutions));
        } else {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".useraction", request);
        }
    }
    
    /**
     * Same pattern with the .explanation suffix, so query.failed resolves
     * query.failed.explanation.
     */
    public String getExplanationMessage(final HttpServletRequest request) {
        if (hasSubstitutions){
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".explanation", request, this.substitutions);
        } else {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".explanation", request);
        }
    }
    
    /**
     * Encoded counterpart of getExplanationMessage; the unencoded branch matches it exactly.
     */
    public String getHtmlSafeExplanationMessage(final HttpServletRequest request) {
        if (hasSubstitutions){
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".explanation", request, Utils.encodeForHTML(this.substitutions));
        } else {
            return ErrorMsgWithCode.getClientExceptionMsg(this.messageKey + ".explanation", request);
        }
    }
    
    
    /**
     * Returns the string value of exception code and message key in translated format.
     * @return String value
     */
    public String getTranslatedExceptionCodeMsg() {
        return this.translatedExceptionCodeMsg;
    }
    
    /**
     * NO_CODE when built from a plain message with isKey false; otherwise the code
     * ErrorMsgWithCode derived from the key.
     */
    public String getExceptionCode() {
        return this.exceptionCode;
    }
    
    /**
     * Holds the first constructor argument as given, even when it was a plain message rather than
     * a key.
     */
    public String getMessageKey() {
        return this.messageKey;
    }
}
