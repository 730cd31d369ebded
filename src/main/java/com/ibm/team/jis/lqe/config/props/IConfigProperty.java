/*
 * Extends a property descriptor with a value that can be read and written.
 */
package com.ibm.team.jis.lqe.config.props;

public interface IConfigProperty<T> extends IConfigPropertyInfo<T> {
	T getValue();
	void setValue(T value);
}
