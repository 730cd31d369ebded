/*
 * Exposes a properties file on disk as a commons-configuration2 Configuration whose reads and
 * writes are guarded by a read-write synchronizer. The constructor makes sure the file exists,
 * builds a file-based builder for it and keeps the configuration that the builder loads. Each
 * Configuration method then forwards to that one in-memory object. Changes stay in memory until
 * save() asks the same builder to write them back to the file, so callers must call save() to
 * persist their edits.
 */
package com.ibm.team.integration.lqe.lib.utils.config;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BuilderParameters;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.apache.commons.configuration2.interpol.Lookup;
import org.apache.commons.configuration2.sync.LockMode;
import org.apache.commons.configuration2.sync.ReadWriteSynchronizer;
import org.apache.commons.configuration2.sync.Synchronizer;

public class ThreadSafeFileConfiguration implements ILqeFileConfiguration {
	
	/**
	 * The path passed to the constructor, kept so that getFile can return it without going through
	 * the builder.
	 */
	private final File location;
	/**
	 * Loaded once in the constructor. All reads and writes act on this in-memory copy, not on the
	 * file itself.
	 */
	private final Configuration wrapped;
	/**
	 * Kept after construction because save() needs it: the builder owns the file handler that
	 * writes the configuration back to location.
	 */
	private final FileBasedConfigurationBuilder<FileBasedConfiguration> builder;

	public ThreadSafeFileConfiguration(File location) throws ConfigurationException {
		if (location == null) {
			throw new IllegalArgumentException("location must not be null");
		}

		// A missing file is first created empty, so the builder below has something to load and
		// save() has a target. An existing file is left untouched.
		if (!location.exists()) {
			try {
				location.createNewFile();
			} catch (IOException e) {
				// A failure to create the file is reported with the constructor's declared
				// ConfigurationException type, so callers handle one exception type for both
				// creation and loading.
				throw new ConfigurationException("Unable to create file");
			}
		}
		this.location = location;
		
		// The disabled delimiter handler keeps a value like a,b as one string rather than
		// splitting it. The ReadWriteSynchronizer lets many readers run at once while a writer
		// gets exclusive access.
		builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
		    .configure(new BuilderParameters[] { new Parameters().fileBased().setFile(location).setListDelimiterHandler(new DisabledListDelimiterHandler()).setSynchronizer(new ReadWriteSynchronizer()) });
		// Loads the file's current contents. A read or parse error surfaces here as a
		// ConfigurationException from the constructor, so no instance exists without a loaded
		// configuration.
		wrapped = builder.getConfiguration();
	}

	/**
	 * Adds the value next to any existing values for the key rather than replacing them. For
	 * example, adding x to a key that already holds y leaves both values, and the key becomes a
	 * list.
	 */
	@Override
	public void addProperty(String key, Object value) {
		wrapped.addProperty(key, value);
	}

	@Override
	public void clear() {
		wrapped.clear();
	}

	@Override
	public void clearProperty(String key) {
		wrapped.clearProperty(key);
	}

	@Override
	public boolean containsKey(String key) {
		return wrapped.containsKey(key);
	}

	@Override
	public BigDecimal getBigDecimal(String key) {
		return wrapped.getBigDecimal(key);
	}

	@Override
	public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
		return wrapped.getBigDecimal(key, defaultValue);
	}

	@Override
	public BigInteger getBigInteger(String key) {
		return wrapped.getBigInteger(key);
	}

	@Override
	public BigInteger getBigInteger(String key, BigInteger defaultValue) {
		return wrapped.getBigInteger(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key) {
		return wrapped.getBoolean(key);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return wrapped.getBoolean(key, defaultValue);
	}

	@Override
	public Boolean getBoolean(String key, Boolean defaultValue) {
		return wrapped.getBoolean(key, defaultValue);
	}

	@Override
	public byte getByte(String key) {
		return wrapped.getByte(key);
	}

	@Override
	public byte getByte(String key, byte defaultValue) {
		return wrapped.getByte(key, defaultValue);
	}

	@Override
	public Byte getByte(String key, Byte defaultValue) {
		return wrapped.getByte(key, defaultValue);
	}

	@Override
	public double getDouble(String key) {
		return wrapped.getDouble(key);
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		return wrapped.getDouble(key, defaultValue);
	}

	@Override
	public Double getDouble(String key, Double defaultValue) {
		return wrapped.getDouble(key, defaultValue);
	}

	@Override
	public float getFloat(String key) {
		return wrapped.getFloat(key);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return wrapped.getFloat(key, defaultValue);
	}

	@Override
	public Float getFloat(String key, Float defaultValue) {
		return wrapped.getFloat(key, defaultValue);
	}

	@Override
	public int getInt(String key) {
		return wrapped.getInt(key);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		return wrapped.getInt(key, defaultValue);
	}
	
	public Integer getInteger(String key, Integer defaultValue) {
		return wrapped.getInteger(key, defaultValue);
	}

	@Override
	public Iterator<String> getKeys() {
		return wrapped.getKeys();
	}

	@Override
	public Iterator<String> getKeys(String prefix) {
		return wrapped.getKeys(prefix);
	}

	/**
	 * Because splitting is disabled, a stored value a,b comes back as a one-element list. Several
	 * elements appear only when the key was given repeated values, for instance through
	 * addProperty.
	 */
	@Override
	public List<Object> getList(String key) {
		return wrapped.getList(key);
	}

	@Override
	public List<Object> getList(String key, List defaultValue) {
		return wrapped.getList(key, defaultValue);
	}

	@Override
	public long getLong(String key) {
		return wrapped.getLong(key);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return wrapped.getLong(key, defaultValue);
	}

	@Override
	public Long getLong(String key, Long defaultValue) {
		return wrapped.getLong(key, defaultValue);
	}

	@Override
	public Properties getProperties(String key) {
		return wrapped.getProperties(key);
	}

	@Override
	public Object getProperty(String key) {
		return wrapped.getProperty(key);
	}

	@Override
	public short getShort(String key) {
		return wrapped.getShort(key);
	}

	@Override
	public short getShort(String key, short defaultValue) {
		return wrapped.getShort(key, defaultValue);
	}

	@Override
	public Short getShort(String key, Short defaultValue) {
		return wrapped.getShort(key, defaultValue);
	}

	@Override
	public String getString(String key) {
		return wrapped.getString(key);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return wrapped.getString(key, defaultValue);
	}

	@Override
	public String[] getStringArray(String key) {
		return wrapped.getStringArray(key);
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	/**
	 * Replaces every value of the key, unlike addProperty. Like all changes, it stays in memory
	 * until save().
	 */
	@Override
	public void setProperty(String key, Object value) {
		wrapped.setProperty(key, value);
	}

	/**
	 * The subset reads and writes through the wrapped configuration under the given prefix, so
	 * edits made through it are included in the next save().
	 */
	@Override
	public Configuration subset(String prefix) {
		return wrapped.subset(prefix);
	}
	
	@Override
	public ConfigurationInterpolator getInterpolator() {
	    return wrapped.getInterpolator();
	}

	@Override
	public void setInterpolator(ConfigurationInterpolator ci) {
	    wrapped.setInterpolator(ci);
	}

	  @Override
	  public void installInterpolator(Map<String, ? extends Lookup> prefixLookups,
	      Collection<? extends Lookup> defLookups) {
	      wrapped.installInterpolator(prefixLookups, defLookups);
	  }
	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public String getEncodedString(String key, ConfigurationDecoder decoder) {
		return wrapped.getEncodedString(key, decoder);
	}

	@Override
	public String getEncodedString(String key) {
		return wrapped.getEncodedString(key);
	}

	@Override
	public <T> T get(Class<T> cls, String key) {
		return wrapped.get(cls, key);
	}

	@Override
	public <T> T get(Class<T> cls, String key, T defaultValue) {
		return  wrapped.get(cls, key, defaultValue);
	}

	@Override
	public Object getArray(Class<?> cls, String key) {
		return wrapped.getArray(cls, key);
	}

	@Override
	public Object getArray(Class<?> cls, String key, Object defaultValue) {
		return wrapped.getArray(cls, key, defaultValue);
	}

	@Override
	public <T> List<T> getList(Class<T> cls, String key) {
		return wrapped.getList(cls, key);
	}

	@Override
	public <T> List<T> getList(Class<T> cls, String key, List<T> defaultValue) {
		return wrapped.getList(cls, key, defaultValue);
	}

	@Override
	public <T> Collection<T> getCollection(Class<T> cls, String key, Collection<T> target) {
		return wrapped.getCollection(cls, key, target);
	}

	@Override
	public <T> Collection<T> getCollection(Class<T> cls, String key, Collection<T> target,
			Collection<T> defaultValue) {
		return wrapped.getCollection(cls, key, target, defaultValue);
	}

	@Override
	public ImmutableConfiguration immutableSubset(String prefix) {
		return wrapped.immutableSubset(prefix);
	}

	@Override
	public Synchronizer getSynchronizer() {
		return wrapped.getSynchronizer();
	}

	/**
	 * Replacing the synchronizer discards the read-write locking that the constructor set up for
	 * the wrapped configuration.
	 */
	@Override
	public void setSynchronizer(Synchronizer sync) {
		wrapped.setSynchronizer(sync);
	}

	/**
	 * Each lock call needs a matching unlock with the same LockMode. Holding a READ lock lets a
	 * caller make several reads as one consistent step while writers wait.
	 */
	@Override
	public void lock(LockMode mode) {
		wrapped.lock(mode);
	}

	@Override
	public void unlock(LockMode mode) {
		wrapped.unlock(mode);
	}

    /**
     * Writes the builder's managed configuration, which is the same object as wrapped, to
     * location. This overwrites the file with the current in-memory keys and values.
     */
    @Override
    public void save() throws ConfigurationException {
    	builder.save();
    }

	/**
	 * @return the location
	 */
	@Override
	public File getFile() {
		return location;
	}



}
