/*
 * Declares what a platform implementation must provide for symbolic links. It creates a link to a
 * target, with or without saying whether the target is a directory, resolves a path through its
 * existing parents and normalizes a link target. It also reports whether links are supported at
 * all and whether a link records its target's type.
 */
package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.CoreException;

/**
 * Creates and resolves symbolic links on the local file system.
 */
abstract class SymLinkHelper {

	public abstract void createSymlink(String path, String targetPath) throws CoreException;

	public abstract void createSymlink(String path, String targetPath, boolean isDirectory) throws CoreException;

	/**
	 * @return the absolute, normalized path with its existing parents resolved, or null if a
	 *         parent is not a directory
	 */
	public abstract String getResolvedPath(String path) throws CoreException;

	public abstract boolean supportsSymLinks();

	/** @return true if a link records whether its target is a file or a directory */
	public abstract boolean hasEmbeddedTargetType();

	public abstract String normalizeSymlinkTarget(String targetPath) throws CoreException;
}
