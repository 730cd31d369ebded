/*
 * Parses a JDBC location string against a parsing template and rebuilds other strings, such as the
 * JDBC URL, a masked form or a unique key, from the values it captured. A template mixes literal
 * text with ${name} placeholders. parse walks the location with a cursor, and each placeholder
 * takes the text up to the literal that follows it. Values for named placeholders go into bean
 * properties through setters found by introspection. Values for numeric placeholders go into the
 * chunks list. assemble fills a template back in from those properties, from the chunks or from a
 * Properties object.
 */
package com.ibm.team.integration.reporting.db.jdbcdriver;

import com.ibm.team.integration.reporting.db.exception.DbAccessException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class BasicJDBCLocation implements IJDBCLocation {
	private static final String NUMERIC_PATERN = "^\\d+$"; //$NON-NLS-1$
	/**
	 * A ${*} placeholder consumes its text during parsing, but the value is not stored anywhere.
	 */
	private static final String STRING_ANY ="*"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final boolean DEFAULT_CASE_SENSITIVE = true;
	
	private String parsingTemplate;
    private Properties properties;
    private String jdbcStringTemplate;
	private String uniqueLocationTemplate;
    private String maskedLocationTemplate;
    private String locationString;
    

    private String user;
    private String path;
    private String password;
    private String absolutePath;
    private String relativePath;
    private String address;
    private String host;
    private String port;
    private String schema;
    private String vendor;
    
    /**
     * Leaves every template null, so a parsing template must be set before parseLocationString is
     * called.
     */
    public BasicJDBCLocation(){
    	this(null,null,null,null);
    }
	
	public BasicJDBCLocation(String parsingTemplate) throws DbAccessException {
		this(parsingTemplate, null, null, null);
	}

	public BasicJDBCLocation(String parsingTemplate,
			String jdbcStringTemplate, String uniqueLocationTemplate,
			String maskedLocationTemplate) {
		this.parsingTemplate=parsingTemplate;
		this.jdbcStringTemplate=jdbcStringTemplate;
		this.uniqueLocationTemplate=uniqueLocationTemplate;
		this.maskedLocationTemplate=maskedLocationTemplate;
	}
	
	public BasicJDBCLocation(Properties properties, String parsingTemplate,
			String jdbcStringTemplate, String uniqueLocationTemplate,
			String maskedLocationTemplate) {
		this(parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
		this.properties=properties;
	}
	
	/**
	 * Parses during construction, so the parsing template must be non-null here. Because
	 * setCaseSensitive cannot run before this parse, matching always uses the default
	 * case-sensitive mode.
	 */
	public BasicJDBCLocation(String locationString, String parsingTemplate,
			String jdbcStringTemplate, String uniqueLocationTemplate,
			String maskedLocationTemplate) throws DbAccessException {
		this(parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
		parseLocationString(locationString);
	}
	
	public BasicJDBCLocation(String locationString, Properties properties, String parsingTemplate,
			String jdbcStringTemplate, String uniqueLocationTemplate,
			String maskedLocationTemplate)  throws DbAccessException{
		this(properties, parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
		parseLocationString(locationString);
	}
    
	/**
	 * Field initializers run before any constructor body, so this list exists when a constructor
	 * parses. Each parse clears it first, so ${n} in assemble reads index n of the latest parse.
	 */
	private List<String> chunks = new ArrayList<String>(10);
    
    /**
     * With a null JDBC template, assemble returns the raw location string unchanged.
     */
    public String getJDBCString() throws DbAccessException{
		return assemble(getJdbcStringTemplate());
	}
    
    public String getMaskedLocationString() throws DbAccessException{
		return assemble(getMaskedLocationTemplate());
	}

    /**
     * Passes null properties, so a name that matches no bean property throws instead of falling
     * back to a Properties lookup.
     */
    public String getCustomString(String template, boolean strict) throws DbAccessException{
		return assemble(template, null, strict);
	}

	public String getCustomString(String template, Properties props, boolean strict) throws DbAccessException{
		return assemble(template, props, strict);
	}

	public String getUniqueLocationString() throws DbAccessException {
		return assemble(getUniqueLocationTemplate());
	}

	public String getJdbcStringTemplate() {
		return jdbcStringTemplate;
	}
	
	public void setJdbcStringTemplate(String jdbcStringTemplate) {
		this.jdbcStringTemplate=jdbcStringTemplate;
	}

	public String getMaskedLocationTemplate() {
		return maskedLocationTemplate;
	}
	
	public void setMaskedLocationTemplate(String maskedLocationTemplate) {
		this.maskedLocationTemplate=maskedLocationTemplate;
	}
	
	public String getParsingTemplate() {
		return parsingTemplate;
	}

	public void setParsingTemplate(String parsingTemplate) {
		this.parsingTemplate = parsingTemplate;
	}
	
	public void setUniqueLocationTemplate(String uniqueLocationTemplate) {
		this.uniqueLocationTemplate = uniqueLocationTemplate;
	}

	public String getUniqueLocationTemplate() {
		return uniqueLocationTemplate;
	}

	public String getLocationString() {
		return locationString;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void parseLocationString(String location)
			throws DbAccessException {
		// The string is stored before parsing, so a parse that throws still leaves it stored,
		// along with any fields already set.
		this.locationString = location;
		parse(locationString, getParsingTemplate());
	}
	

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String fullPath) {
		this.absolutePath = fullPath;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Matches names case-insensitively against the bean properties of the runtime class, so
	 * subclass properties can also be placeholders. It returns the first match, or null if there
	 * is none.
	 */
	protected PropertyDescriptor findDescriptor(String sProp)
			throws IntrospectionException {
		PropertyDescriptor pds[] = Introspector.getBeanInfo(getClass())
				.getPropertyDescriptors();
		for (int i = 0; i < pds.length; i++) {
			if (pds[i].getName().equalsIgnoreCase(sProp))
				return pds[i];
		}
		return null;
	}
	
	protected void parse(String location, String template) throws DbAccessException{
		// parts[0] is the literal text before the first placeholder. Each later part has the form
		// "name}following-literal".
		String[] parts = template.split("\\$\\{");
		chunks.clear();
		int currentLocation =0;
		String actualValue = null;
		for ( int i=0; i < parts.length; i++){
			actualValue = null;
			int index = parts[i].indexOf('}');
			if(index > -1 && i > 0){
				String pattern=parts[i].substring(0, index);
				String after=parts[i].substring(index + 1);
				// An earlier placeholder can push the cursor past the end, for example one that
				// consumed the rest of the location. Each placeholder after that gets an empty
				// value.
				if(currentLocation >= location.length()){
					currentLocation = location.length();
					actualValue=EMPTY_STRING;
				} else {
					int endOfActualValueIndex = -1;
					// match "after" string starting from currentLocation
					endOfActualValueIndex = match(location, currentLocation, after);
					// With no separator, or one that is not found, the value runs to the end. The
					// cursor is then set beyond the length, which empties every later placeholder.
					if("".equals(after) || endOfActualValueIndex < 0){
						endOfActualValueIndex = location.length();
						actualValue = location.substring(currentLocation, endOfActualValueIndex);
						currentLocation = endOfActualValueIndex + after.length();
					}else{
						// The separator sits right at the cursor, so the value is empty. It
						// becomes non-empty only if a later occurrence of the separator, not
						// adjacent to the one before it, is found. Otherwise the cursor moves
						// past the separator.
						if(endOfActualValueIndex == currentLocation && currentLocation > 0){
							// we have something like ;user=;password=
							actualValue=EMPTY_STRING;
							if(after.length() > 0){
								// Example: separator ";" with the cursor on the first ";" in
								// ";;x;". The ";" at the next position is adjacent, so the loop
								// steps on. The next one, after x, is not adjacent, so the value
								// becomes ";;x". For ";;" with nothing after, the value stays
								// empty and the cursor skips a single ";".
								for(int loc = currentLocation; loc < location.length(); loc+=after.length()){
									int nextMatch = match(location,  loc + 1, after);
									if(nextMatch < 0){
										// no more occurrences
										break;
									}else{
										if(nextMatch != loc + after.length()){
											endOfActualValueIndex = nextMatch; 
											actualValue = location.substring(currentLocation, endOfActualValueIndex);
											currentLocation = nextMatch + after.length();
											break;
										}
									}
								}
								if(actualValue.length() == 0){
									currentLocation = endOfActualValueIndex + after.length();
								}
							}							
						}else{
							actualValue = location.substring(currentLocation, endOfActualValueIndex);
							currentLocation = endOfActualValueIndex + after.length();
						}
					}
				}
				if(STRING_ANY.equals(pattern)){
					continue;
				}
				// Numeric values are appended in the order they appear in the template, and the
				// number itself is not used as an index. ${1} placed before ${0} would be stored
				// at index 0.
				if(pattern.matches(NUMERIC_PATERN)){
					chunks.add(actualValue);
				} else {
					populate(pattern, actualValue);
				}
			} else {
				// Literal text is compared exactly whatever the case flag says. For the
				// leading part, the location must begin with exactly this text.
				int length=parts[i].length();
				// This branch also runs for a later part that has no "}". If the cursor is past
				// the end of the location, any non-empty literal fails here.
				if(length > 0 && !location.startsWith(parts[i], currentLocation)){
					String message = MessageFormat.format("Failed to parse the template \"{0}\".", template);
					throw new DbAccessException(message);
				} else {
					currentLocation+=length;
				}
			}
		}
	}

	/**
	 * In case-insensitive mode, both strings are uppercased with Locale.ENGLISH before the search.
	 * The returned index refers to the uppercased location.
	 */
	private int match(String location, int currentLocation, String after) {
		int endOfActualValueIndex;
		if(isCaseSensitive()){
			endOfActualValueIndex = location.indexOf(after, currentLocation);
		} else {
			endOfActualValueIndex = location.toUpperCase(Locale.ENGLISH).indexOf(after.toUpperCase(Locale.ENGLISH), currentLocation);
		}
		return endOfActualValueIndex;
	}
	
	protected String assemble(String template) throws DbAccessException{
		return assemble(template, getProperties(), false);
	}
	
	/**
	 * Split the same way as parse. Placeholders are resolved one by one, and the literal text is
	 * copied in between.
	 */
	protected String assemble(String template, Properties props, boolean strict) throws DbAccessException{
		if(template==null){
			return this.locationString;
		}
		StringBuffer sb=new StringBuffer(10);
		String[] parts = template.split("\\$\\{");
		for ( int i=0; i < parts.length; i++){
			int index = parts[i].indexOf('}');
			if(index > -1 && i > 0){
				String pattern=parts[i].substring(0, index);
				String substituteVal=null;
				if(pattern.matches(NUMERIC_PATERN)){
					// Reads chunk n of the latest parse. A number at or above the chunk count
					// makes chunks.get throw IndexOutOfBoundsException.
					substituteVal=chunks.get(Integer.parseInt(pattern));
				} else {
					substituteVal=substitute(pattern, props);
				}
				// In non-strict mode, a null value becomes an empty string. In strict mode it
				// fails the whole template.
				if(substituteVal==null && strict){
					String message = MessageFormat.format("Failed to assemble the template \"{0}\".", template);
					throw new DbAccessException(message);
				}
				sb.append(substituteVal==null ? "" : substituteVal);
				// The text after "}" is appended only when it is non-empty.
				if(index < parts[i].length()-1){
					sb.append(parts[i].substring(index + 1));
				}
			} else {
				sb.append(parts[i]);
			}
		}
		return sb.toString();
	}
	

	/**
	 * Sets the bean property whose name matches the placeholder. It throws DbAccessException if no
	 * property matches or if introspection fails.
	 */
	protected void populate(String pattern, String actualValue) throws DbAccessException {
		PropertyDescriptor pd = null;
		String message;
		String failedToParseTemplateMessage = "Failed to parse the template for variable \"{0}\".";
		try {
			pd = findDescriptor(pattern);
		} catch (IntrospectionException e) {
			message = MessageFormat.format(failedToParseTemplateMessage, pattern);
			throw new DbAccessException(message, e);
		}
		if(pd==null){
			message = MessageFormat.format(failedToParseTemplateMessage, pattern);
			throw new DbAccessException(message);
		}
		Method m = pd.getWriteMethod();
		message = MessageFormat.format("Failed to execute the setter method for \"{0}\" property.", pattern);
		try {
			// The String value is passed straight to the setter. Setter, access or argument errors
			// are wrapped in DbAccessException.
			m.invoke(this, actualValue);
		} catch (IllegalArgumentException e) {
			throw new DbAccessException(message, e);
		} catch (IllegalAccessException e) {
			throw new DbAccessException(message, e);
		} catch (InvocationTargetException e) {
			throw new DbAccessException(message, e);
		}
		
	}
		
	/**
	 * Bean properties take precedence over props. Only a name with no matching property is looked
	 * up in props.
	 */
	protected String substitute(String pattern, Properties props) throws DbAccessException {
		PropertyDescriptor pd = null;
		String message;
		String variableValue=null;
		try {
			pd = findDescriptor(pattern);
		} catch (IntrospectionException e) {
			message = MessageFormat.format("Failed to assemble the template for variable \"{0}\".", pattern);
			throw new DbAccessException(message, e);
		}
		if(pd==null){
			if(props!=null){
				// Can return null when props lacks the key. Strict assembly then fails.
				return props.getProperty(pattern);
			}
			message = MessageFormat.format("Failed to assemble the template for variable \"{0}\".", pattern);
			throw new DbAccessException(message);
		}
		Method m = pd.getReadMethod();
		message = MessageFormat.format("Failed to execute the getter method for \"{0}\" property.", pattern);
		try {
			// The getter result is cast to String, so the property must be String-typed.
			variableValue=(String)m.invoke(this);
		} catch (IllegalArgumentException e) {
			throw new DbAccessException(message, e);
		} catch (IllegalAccessException e) {
			throw new DbAccessException(message, e);
		} catch (InvocationTargetException e) {
			throw new DbAccessException(message, e);
		}
		return variableValue;
	}
	
	/**
	 * The default is true. It affects only the separator search in match, not the literal checks
	 * in parse.
	 */
	private boolean caseSensitive = DEFAULT_CASE_SENSITIVE;
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
