/*
 * Holds one server configuration property as a name, a raw string value and a declared type, and
 * converts the value to a Java object of that type on request.
 */
package com.ibm.team.jis.lqe.config.props;

import com.ibm.team.jis.lqe.web.ConfigUtil;

public class JtsProperty {

		public static enum Type {
			STRING, INTEGER, LONG, BOOLEAN, FLOAT, 
		};
		
		private final String name;
		private final String value;
		private Type type;
		
		public JtsProperty(String name, String value, String type) {
			if (name == null) {
				throw new IllegalArgumentException("name must not be null");
			}
			if (type == null) {
				throw new IllegalArgumentException("type must not be null");
			}
			this.name = name;
			this.value = value;
			// A type string outside these five names leaves type null, which makes getValue return
			// null.
			switch (type) {
			case "STRING":
				this.type = Type.STRING;
				break;
			case "INTEGER":
				this.type =  Type.INTEGER ;
				break;
			case "LONG":
				this.type =  Type.LONG ;
				break;
			case "BOOLEAN":
				this.type =  Type.BOOLEAN ;
				break;
			case "FLOAT":
				this.type =  Type.FLOAT ;
				break;
			}
		}
		
		public Type getType() {
		
			return type;
		}
		
		public String getName() {
		
			return name;
		}
		
		/**
		 * Converts through ConfigUtil according to type; if a conversion throws
		 * NumberFormatException the raw string is returned instead, so an INTEGER property holding
		 * abc yields the String abc and the caller's T must allow for that.
		 */
		public <T> T getValue() {
			try {
				if (getType() == null) {
					// unknown type
					return null;
				}
				switch (getType()) {
				case STRING:
					return (T) ConfigUtil.toString(value);
				case INTEGER:
					return (T) ConfigUtil.toInt(value);
				case LONG:
					return (T) ConfigUtil.toLong(value);
				case BOOLEAN:
					return (T) ConfigUtil.toBoolean(value);
				case FLOAT:
					return (T) ConfigUtil.toFloat(value);
				}
				
				// unknown type
				return null;
			}
			catch (NumberFormatException e) {
				// not a number, so keep the raw string
				return (T) value;
			}
		}
		
	}
