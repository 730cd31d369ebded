/*
 * Holds a fixed, typed set of configuration properties built from a list of property descriptors,
 * each starting at its descriptor's default. The byte-array constructor then overlays values
 * parsed from JSON, looked up by each descriptor's storage key. set and get look a property up by
 * the string form of its id and convert values according to its declared type through ConfigUtil.
 * The toBytes and toStorageBytes methods write the properties back to UTF-8 JSON under their
 * storage keys, optionally encrypting passwords. Subclasses supply the config type name and the
 * descriptor list.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.integration.lqe.lib.jdbc.crypto.Encrypter;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public abstract class PropertiesConfig implements IPropertiesConfig
{
	    private final String                                   type;
		/**
		 * Keyed by id.toString(), in descriptor order, so constructByteArray visits properties in
		 * that same order.
		 */
		private final Map<String, IConfigProperty<?>>          props = new LinkedHashMap<String, IConfigProperty<?>>();

		/**
		 * {0} is the property id and {1} is the config type.
		 */
		private final String STG_ERR = "Property ({0}) is not stored in the {1} config";
		
		
		public PropertiesConfig(final String type, final List<IConfigPropertyInfo<?>> info) {
			if (type == null) throw new IllegalArgumentException("type must not be null");
			if (info == null) throw new IllegalArgumentException("props must not be null");
			
			this.type = type;
			
			for (IConfigPropertyInfo<?> i : info) {
				IConfigProperty<?> p = createProperty(i);
				
				// The property must be in the map before set is called, because set finds it
				// there. A duplicate id replaces the earlier entry. Defaults go through set so
				// that they get the same type conversion as any other value.
				props.put(p.getId().toString(), p);
				set(i.getId(), i.getDefaultValue());
			}
		}
		
		@SuppressWarnings("unchecked")
		public PropertiesConfig(final String type, final List<IConfigPropertyInfo<?>> info, byte[] serialized) throws JSONException {
			this(type, info);
			
			if (serialized == null) throw new IllegalArgumentException("serialized must not be null");
			
			JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
			
			for (IConfigPropertyInfo<?> p : info) {
				// Properties with no key in the JSON keep the default that the delegated
				// constructor assigned.
				if (!json.containsKey(p.getStorageKey())) continue;
				// The raw value is only used by the ENUM branch; the other types re-read the key
				// through ConfigUtil.
				Object value = json.get(p.getStorageKey());
				
				switch (p.getType()) {
					case STRING:
						set(p.getId(), ConfigUtil.getString(json, p.getStorageKey(), (String)p.getDefaultValue()));
						break;

					case PASSWORD:
						// An encrypted password is decrypted before it is stored, and any cipher
						// or encoding failure is rethrown as JSONException. A value that is not
						// encrypted falls through and is kept as plain text.
						if (json.containsKey(p.getStorageKey()) && Encrypter.isEncrypted(json.getString(p.getStorageKey()))) {
							try {
								set(p.getId(), Encrypter.decrypt(json.getString(p.getStorageKey())));
								break;
							} catch (IllegalBlockSizeException e) {
								throw new JSONException(e);
							} catch (BadPaddingException e) {
								throw new JSONException(e);
							} catch (UnsupportedEncodingException e) {
								throw new JSONException(e);
							}
						}
						
						set(p.getId(), ConfigUtil.getString(json, p.getStorageKey(), (String)p.getDefaultValue()));
						break;
						
					case INTEGER:
						set(p.getId(), ConfigUtil.getInteger(json, p.getStorageKey(), (Integer)p.getDefaultValue()));
						break;

					case LONG:
						set(p.getId(), ConfigUtil.getLong(json, p.getStorageKey(), (Long)p.getDefaultValue()));
						break;

					case BOOLEAN:
						set(p.getId(), ConfigUtil.getBoolean(json, p.getStorageKey(), (Boolean)p.getDefaultValue()));
						break;

					case FLOAT:
						set(p.getId(), ConfigUtil.getFloat(json, p.getStorageKey(), (Float)p.getDefaultValue()));
						break;

					case ENUM:
						// The stored text matches an entry when it equals either the entry's label
						// or its key's toString, and the first match wins. With valid values {A →
						// "alpha"}, both "alpha" and "A" set key A. Anything else reverts to the
						// default.
						Map<?, String> vv = p.getValidValues();
						boolean set = false;

						if (vv != null && value != null) {
							for (java.util.Map.Entry<?, String> e : vv.entrySet()) {
								if (e.getValue().toString().equals(value.toString())
								||  e.getKey().toString().equals(value.toString()))
								{
									set(p.getId(), e.getKey());
									set = true;
									break;
								}
							}
						}
						
						if (!set)
							set(p.getId(), p.getDefaultValue());
						
						
						break;
				}
			}
		}
		
		/**
		 * Both no-argument forms encrypt passwords; they differ from each other only in the
		 * includeDefaultValues flag passed down.
		 */
		@Override
		public byte[] toBytesWithDefaults() throws JSONException {
			return constructByteArray(true, true);
		}

		@Override
		public byte[] toStorageBytes() throws JSONException {
			return constructByteArray(false, true);
		}
		
		@Override
		public byte[] toBytesWithDefaults(boolean encrypt) throws JSONException {
			return constructByteArray(true, encrypt);
		}

		@Override
		public byte[] toStorageBytes(boolean encrypt) throws JSONException {
			return constructByteArray(false, encrypt);
		}
		
		@SuppressWarnings("unchecked")
		protected byte[] constructByteArray(boolean includeDefaultValues, boolean encrypt) throws JSONException {
			JSONObject json = new JSONObject();
			
			for (IConfigProperty<?> p : props.values()) {
				Object value = p.getValue();
				
				if (p.getType().equals(IConfigPropertyInfo.Type.ENUM))
					ConfigUtil.put(json, p.getStorageKey(), value == null? null : value.toString(), p.getDefaultValue() == null? null : p.getDefaultValue().toString(), includeDefaultValues);
				else if  ( encrypt && p.getType().equals(IConfigPropertyInfo.Type.PASSWORD) 
						&& value != null && !Encrypter.isEncrypted(value.toString()) ) {
					try {
						ConfigUtil.put(json, p.getStorageKey(), Encrypter.encrypt(value.toString()), p.getDefaultValue(), includeDefaultValues);
					} catch (UnsupportedEncodingException e) {
						throw new JSONException(e);
					} catch (IllegalBlockSizeException e) {
						throw new JSONException(e);
					} catch (BadPaddingException e) {
						throw new JSONException(e);
					}
				}
				else
					ConfigUtil.put(json, p.getStorageKey(), value, p.getDefaultValue(), includeDefaultValues);
			}
			
			return json.toString().getBytes(Consts.UTF_8);
		}
		
		@Override
		public String getType() {
			return type;
		}

		private static <T> ConfigProperty<T> createProperty(IConfigPropertyInfo<T> info) {
			return new ConfigProperty<T>(info);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T> void set(final ConfigPropertyId<T> id, Object value) {
			// An id that is not part of this config is rejected with the STG_ERR message.
			IConfigProperty<T> p = (IConfigProperty<T>)props.get(id.toString());
			
			if (p == null) throw new IllegalArgumentException(
										MessageFormat.format(STG_ERR, id, type)
								  );
			
			switch (p.getType()) {
				case STRING:
				case PASSWORD:
					// STRING and PASSWORD share plain string conversion; encryption is applied
					// only when serialising.
					p.setValue((T)ConfigUtil.toString(value));
					break;
					
				case INTEGER:
					p.setValue((T)ConfigUtil.toInt(value));
					break;

				case LONG:
					p.setValue((T)ConfigUtil.toLong(value));
					break;

				case BOOLEAN:
					p.setValue((T)ConfigUtil.toBoolean(value));
					break;

				case FLOAT:
					p.setValue((T)ConfigUtil.toFloat(value));
					break;
					
				case ENUM:
					Map<T, String> vv = p.getValidValues();
					
					// Here a null or unmatched enum value leaves the current value unchanged,
					// whereas the byte-array constructor falls back to the default.
					if (vv != null && value != null) {
						for (java.util.Map.Entry<T, String> e : vv.entrySet()) {
							if (e.getValue().toString().equals(value.toString())
							||  e.getKey().toString().equals(value.toString())) {
								p.setValue(e.getKey());
								break;
							}
						}
					}
					
					break;
					
				default:
					throw new IllegalArgumentException(
									MessageFormat.format("Can not set property ({0}) because it has an unknown type, {1}", id, p.getType())
								);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T get(final ConfigPropertyId<T> id) {
			IConfigProperty<T> p = (IConfigProperty<T>)props.get(id.toString());
			
			if (p == null) throw new IllegalArgumentException(
										MessageFormat.format(STG_ERR, id, type)
								  );
			
			Object value = p.getValue();
			
			// Values are converted again on read, so the result matches the declared type even for
			// values set before conversion rules applied.
			switch (p.getType()) {
				case STRING:
				case PASSWORD:
					return (T) ConfigUtil.toString(value);
					
				case INTEGER:
					return (T) ConfigUtil.toInt(value);

				case LONG:
					return (T) ConfigUtil.toLong(value);

				case BOOLEAN:
					return (T) ConfigUtil.toBoolean(value);

				case FLOAT:
					return (T) ConfigUtil.toFloat(value);
					
				case ENUM:
					// ENUM values come back as the matched key, with no further conversion.
					return p.getValue();
					
				default:
					throw new IllegalArgumentException(
									MessageFormat.format("Can not cast property ({0}) because it has an unknown type, {1}", id, p.getType())
								);
			}
		}

}
