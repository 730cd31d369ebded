/*
 * Declares the stored user preferences: a type name, plus ways to add, remove, test and read keys
 * in an ignore list.
 */
package com.ibm.team.jis.lqe.config.pojo;

import java.util.Set;

/**
 * Defines the user preferences LQE keeps.
 */
public interface IUserPreferences {
	public static final String TYPE = "userpreferences"; //$NON-NLS-1$

	public void addToIgnoreList(String entryKey);

	public void removeFromIgnoreList(String entryKey);

	public boolean isInIgnoreList(String key);

	public Set<String> getIgnoreList();
}
