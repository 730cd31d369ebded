/*
 * Stateless static helpers for the reporting code: an absolute-URL check, file copy, read and
 * write routines, and query-string stripping. It also has escapers for JSON, HTML text, HTML
 * attributes and quoted script strings, a decoder for the HTML references, a URI-component
 * encoder, a nested JSON lookup, and schema and file name normalizers. The only cross-calls are
 * that getSafeHTMLStr delegates to encodeForHTMLAttribute and the array form of encodeForHTML
 * applies the single form.
 */
package com.ibm.team.integration.reporting.common.utils;

import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Set;

public class Utils {
	
	/**
	 * A character class matching space, both quote marks, slash, @, <, >, *, ?, &, #, $, colon,
	 * backslash and |. Each match becomes an underscore, so "My Report: Q1/2" becomes
	 * "My_Report__Q1_2".
	 */
	private static final String REGEX_NORMALIZE_CHARS = "[ \"'/\\@<>\\*?&#$:\\\\|]";
	
	
	public static boolean validateURL(String uriStr) {
		if (uriStr == null || uriStr.length()==0)
			return false;
		try {
			URI uri = new URI(uriStr);
			if(uri.isAbsolute()){
				return true;
			}else{
				return false;
			}
		} catch (URISyntaxException e) {
			return false;
		}

	}
	
	/**
	 * The destination is opened without append, so any existing content is replaced. The whole
	 * source size is requested in a single transfer starting at offset 0.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	       if(!destFile.exists()) {
	           destFile.createNewFile();
	       }
	        
	       FileChannel source = null;
	       FileChannel destination = null;
	        
	       try {
	           source = new FileInputStream(sourceFile).getChannel();
	           destination = new FileOutputStream(destFile).getChannel();

	           destination.transferFrom(source, 0, source.size());
	           
	       }
	       finally {
	           if(source != null) {
	               source.close();
	           }
	           if(destination != null) {
	               destination.close();
	           }
	        }
	    }
	
	/**
	 * Overwrites the file and encodes the text with the platform default charset.
	 */
	public static void writeToFile(String fileName, String content) throws IOException{	    
		Writer out = null;
	    try {
	    	out = new OutputStreamWriter(new FileOutputStream(fileName));	         
	        out.write(content);
		}finally{
			if(out != null){
				out.close();
			}
		}
	    
	   
	}
	
	/**
	 * Appends the system line separator after every line, so non-empty output ends with one and
	 * CR-LF or LF endings are unified. Reads with the default charset; an empty file gives "".
	 */
	public static String readFromFile(String fileName) throws FileNotFoundException{
		StringBuilder text = new StringBuilder();
	    String NL = System.getProperty("line.separator");
	    Scanner scanner = new Scanner(new FileInputStream(fileName));
	    try {
	      while (scanner.hasNextLine()){
	        text.append(scanner.nextLine() + NL);
	      }
	    }
	    finally{
	      scanner.close();
	    }
	    
	    return text.toString();
	}
	
	
	/**
	 * Cuts at the first '?' only when it is past index 0, so "r/x?a=1" gives "r/x" while "?a=1"
	 * comes back unchanged.
	 */
	public static String removeParameters(String path){
		int quertionMarkIndex = path.indexOf('?');
		if(quertionMarkIndex > 0){
			return path.substring(0, quertionMarkIndex);
		}else{
			return path;
		}
	}
	
	/**
	 * Backslash-escapes the quote, backslash, slash and five named control characters and copies
	 * everything else. An empty string yields "".
	 */
	public static String forJSON(String originalStr){
		final StringBuilder jsonText = new StringBuilder();
		
		final StringCharacterIterator iterator = new StringCharacterIterator(originalStr);
		char currentChar = iterator.current();
		while(currentChar != CharacterIterator.DONE){
			if(currentChar == '"'){
				jsonText.append("\\\"");
				}else if( currentChar == '\\' ){
				jsonText.append("\\\\");
				}else if( currentChar == '/' ){
				jsonText.append("\\/");
				}
				else if( currentChar == '\b' ){
				jsonText.append("\\b");
				}
				else if( currentChar == '\f' ){
				jsonText.append("\\f");
				}
				else if( currentChar == '\n' ){
				jsonText.append("\\n");
				}
				else if( currentChar == '\r' ){
				jsonText.append("\\r");
				}
				else if( currentChar == '\t' ){
				jsonText.append("\\t");
				}				
				else{
					jsonText.append(currentChar);
				}
			currentChar = iterator.next();
		}
		return jsonText.toString();
	}
	
	/**
	 * Uses the wider attribute encoding rather than encodeForHTML.
	 */
	public static String getSafeHTMLStr(String originalStr){				
		return encodeForHTMLAttribute(originalStr);
	}
	/**
	 * only the HTML special characters &amp; &lt; &gt; " ' / get encoded
	 */
	public static String encodeForHTML(String originalStr){

		// Null passes through. For example, "a<b & c" becomes "a&lt;b &amp; c", and newlines and
		// tabs stay as they are.
		if(originalStr == null){
			return null;
		}
		final StringBuilder output = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(originalStr);
		char thisChar = iterator.current();
		
		while(thisChar != CharacterIterator.DONE){
			if(thisChar == '&'){
				output.append("&amp;");
			}else if(thisChar == '<'){
				output.append("&lt;");
			}else if(thisChar == '>'){
				output.append("&gt;");
			}else if(thisChar == '"'){
				output.append("&quot;");
			}else if(thisChar == '\''){
				output.append("&#x27;");
			}else if(thisChar == '/'){
				output.append("&#x2F;");
			}
			else{
				output.append(thisChar);
		    }
			thisChar = iterator.next();
		}
        return output.toString();    
    }
	
	/**
	 * The array must not be null. A null element maps to null in a new array of the same length.
	 */
	public static String[] encodeForHTML(String[] originalStr){
		String[] encodedStrs = new String[originalStr.length];
		for(int i=0 ; i<originalStr.length; i++){
			encodedStrs[i] = encodeForHTML(originalStr[i]);
		}
		return encodedStrs;
		
	}
	
	/**
	 * a wider set of special characters, plus tab, newline and backslash, get encoded
	 */
	public static String encodeForHTMLAttribute(String originalStr){
		// Null passes through. For example, "a=(b)" followed by a newline becomes
		// "a&#x3D;&#x28;b&#x29;&#13;".
		if(originalStr == null){
			return null;
		}
		final StringBuilder output = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(originalStr);
		char thisChar = iterator.current();
		
		while(thisChar != CharacterIterator.DONE){
			// decodeForHTML maps each of these references back, including "&#13;" to '\n'.
			// Carriage return is not encoded.
			if(thisChar == '&')
				output.append("&amp;");
			else if(thisChar == '<')
				output.append("&lt;");
			else if(thisChar == '>')
				output.append("&gt;");
			else if(thisChar == '"')
				output.append("&quot;");
			else if(thisChar == '\'')
				output.append("&#x27;");
			else if(thisChar == '`')
				output.append("&#x60;");
			else if(thisChar == '/')
				output.append("&#x2F;");
			else if(thisChar == '!')
				output.append("&#x21;");
			else if(thisChar == '@')
				output.append("&#x40;");
			else if(thisChar == '$')
				output.append("&#x24;");
			else if(thisChar == '%')
				output.append("&#x25;");
			else if(thisChar == '(')
				output.append("&#x28;");
			else if(thisChar == ')')
				output.append("&#x29;");
			else if(thisChar == '=')
				output.append("&#x3D;");
			else if(thisChar == '+')
				output.append("&#x2B;");
			else if(thisChar == '{')
				output.append("&#x7B;");
			else if(thisChar == '}')
				output.append("&#x7D;");
			else if(thisChar == '[')
				output.append("&#x5B;");
			else if(thisChar == ']')
				output.append("&#x5D;");
			else if(thisChar == '\n')
				output.append("&#13;");
			else if(thisChar == '\t')
				output.append("&#9;");
			else if(thisChar == '\\')
				output.append("&#92;");
			else{
				output.append(thisChar);
		    }
			thisChar = iterator.next();
		}
        return output.toString();    
    }
	
	/**
	 * escape for HTML input attribute nested in single/double quote, whose value is echoed await in JSP script 
	 * context.  
	 */
	public static String encapeForInputAttribute(String originalStr){
		// Uses script string-literal backslash escapes instead of HTML entities, so a double quote
		// becomes \" and a newline becomes \n; null passes through.
		if(originalStr == null){
			return null;
		}
		final StringBuilder output = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(originalStr);
		char thisChar = iterator.current();
		
		while(thisChar != CharacterIterator.DONE){
			if(thisChar == '"')
				output.append("\\\"");
			else if(thisChar == '\t')
				output.append("\\t");
			else if(thisChar == '\n')
				output.append("\\n");
			else if(thisChar == '\r')
				output.append("\\r");
			else if(thisChar == '\b')
				output.append("\\b");
			else if(thisChar == '\f')
				output.append("\\f");
			else if(thisChar == '\\')//JavaScript backslash special case: removing a backslash \\' will generate a new encoded String that no longer carries the same meaning
				output.append("\\\\");
			else{
				output.append(thisChar);
		    }
			thisChar = iterator.next();
		}
        return output.toString(); 
	}
	
	
	public static String decodeForHTML(String input) {
		if(input == null){
			return null;
		}
		// Text without '&' can contain no reference, so it is returned as is.
		if(input.indexOf('&') == -1){
			return input;
		}
	    // Each replace runs on the previous result, so call order decides how overlapping
	    // sequences decode. For example, "&lt;b&gt;" gives "<b>".
	    input = input.replace("&lt;",    "<");
	    input = input.replace("&gt;",    ">");
	    input = input.replace("&quot;",  "\"");
	    input = input.replace("&#x27;",  "'");
	    input = input.replace("&#x60;",  "`");
	    input = input.replace("&#x2F;",  "/");
	    input = input.replace("&#x21;",  "!");
	    input = input.replace("&#x40;",  "@");
	    input = input.replace("&#x24;",  "$");
	    input = input.replace("&#x25;",  "%");
	    input = input.replace("&#x28;",  "(");
	    input = input.replace("&#x29;",  ")");
	    input = input.replace("&#x3D;",  "=");
	    input = input.replace("&#x2B;",  "+");
	    input = input.replace("&#x7B;",  "{");
	    input = input.replace("&#x7D;",  "}");
	    input = input.replace("&#x5B;",  "[");
	    input = input.replace("&#x5D;",  "]");
	    input = input.replace("&#13;",   "\n");
	    input = input.replace("&#9;",    "\t");
        // "&amp;" is replaced last so "&amp;lt;" decodes to "&lt;" rather than "<".
        input = input.replace("&amp;",   "&");
        
        return input;
    }
	
	
	/**
	 * URLEncoder produces form encoding, with spaces as '+' and the characters !, ~, ', ( and )
	 * percent-encoded. The replaces restore those five and turn '+' into %20, which is unambiguous
	 * because a literal '+' was already encoded as %2B. For example, "a b!" becomes "a+b%21" and
	 * then "a%20b!".
	 */
	public static String encodeURIComponent(String input) throws UnsupportedEncodingException{
		
		if(input == null){
			return null;
		}
		input = URLEncoder.encode(input, "UTF-8");
	    input = input.replace("%21", "!");
	    input = input.replace("%7E", "~");
	    input = input.replace("%27", "'");
	    input = input.replace("%28", "(");
	    input = input.replace("%29", ")");
	    input = input.replace("+", "%20");	    
        
        return input;
	}
	
	
	/**
	 * Follows the keys in order starting from obj; with no keys, obj itself is returned. Each
	 * value reached before the last key must be a JSONObject, or the cast throws
	 * ClassCastException. For example, keys "a" and "b" give the value under b in the object under
	 * a.
	 */
	public static Object findNestedJSONObject(JSONObject obj, String ... paths){
		Object temp = obj;
		for(String path : paths){
			temp = ((JSONObject)temp).get(path);
		}
		return temp;
	}


	/**
	 * Not URL-encoded, unlike computeSafeFilename, so non-ASCII letters and characters outside the
	 * class pass through.
	 */
	public static String computeSchemaName(String title) {		
		//Keep it simple by replacing all special chars with underscores
		return title.replaceAll(REGEX_NORMALIZE_CHARS, "_");
	}
	
	
	/**
	 * The extension is appended after normalizing and is not normalized itself. The whole name is
	 * then URL-encoded, so leftover characters such as '+' or non-ASCII letters become %XX. For
	 * example, "Q1 Report" with ".csv" gives "Q1_Report.csv".
	 */
	public static String computeSafeFilename(String title, String extension) {				
		String fileName = title.replaceAll(REGEX_NORMALIZE_CHARS, "_") + extension;
		try {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//UTF-8 is always supported
		}
		return fileName;
	}
	
	/**
	 * Null stays null; otherwise the set is copied into a new list in its iteration order through
	 * a raw-typed constructor.
	 */
	public static <T> ArrayList<T> safeArrayList(Set<T> projectIds) {
		return projectIds == null ? null : new ArrayList(projectIds);		
	}

}
