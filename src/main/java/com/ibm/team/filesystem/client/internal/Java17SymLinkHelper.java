package com.ibm.team.filesystem.client.internal;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class Java17SymLinkHelper extends SymLinkHelper {
	private static final String altSeparator;
	static {
		if (File.separator.equals("\\")) {
			altSeparator = "/";
		} else {
			altSeparator = null;
		}
	}
	final FileSystem fs = FileSystems.getDefault();
	final boolean supportsLinks;

	static Java17SymLinkHelper newInstance() {
		return new Java17SymLinkHelper();
	}

	/**
	 * Probes link support by reading the working directory as a link. Only
	 * UnsupportedOperationException marks links unsupported; an IOException just means that
	 * directory is not a link.
	 */
	private Java17SymLinkHelper() {
		boolean supported = true;
		try {
			Files.readSymbolicLink(fs.getPath(System.getProperty("user.dir"))); //$NON-NLS-1$
		} catch (UnsupportedOperationException e) {
			supported = false;
		} catch (IOException e) {
			/* The sym link is not there, which is OK */
		}
		supportsLinks = supported;
	}

	@Override
	public void createSymlink(String path, String targetPath) throws CoreException {
		try {
			Files.createSymbolicLink(fs.getPath(path), fs.getPath(targetPath));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
		} catch (UnsupportedOperationException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
		} catch (InvalidPathException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	@Override
	public String getResolvedPath(String path) throws CoreException {
		if (path.length() == 0) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", "The empty path is not valid")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Path p;
		try {
			/*
			 * Interestingly, if p ends with "/", the trailing separator seems
			 * to get eaten
			 */
			p = fs.getPath(path).toAbsolutePath();
			Path parent = p.getParent();
			Path existingParent = null; // first existing parent
			// Walks up the ancestors and stops at the first one that exists, which is the deepest
			// existing one; missing ancestors are skipped.
			while (parent != null) {
				// With NOFOLLOW_LINKS, if the deepest existing ancestor is itself a link, it is not
				// reported as a directory, so the method returns null.
				BasicFileAttributeView v = Files.getFileAttributeView(parent, BasicFileAttributeView.class,
						LinkOption.NOFOLLOW_LINKS);
				try {
					BasicFileAttributes a = v.readAttributes();
					if (!a.isDirectory()) {
						// A parent is not a directory, so the path is invalid
						return null;
					}
					existingParent = parent;
					break;
				} catch (IOException e) {
					// Ignore
				}
				parent = parent.getParent();
			}
			if (existingParent != null) {
				// resolve the part that already exists
				Path relativePart = existingParent.relativize(p);
				try {
					// first, resolve the parents that exist
					existingParent = existingParent.toRealPath(LinkOption.NOFOLLOW_LINKS);
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
				}
				p = existingParent.resolve(relativePart);
			}
			/* normalization elides the trailing separator as well */
			p = p.normalize();
			String result = p.toString();
			// A trailing "/" also counts on Windows, where altSeparator is set.
			if (path.endsWith(File.separator) || altSeparator != null && path.endsWith(altSeparator)) {
				/* the original path ended in a separator so it ought be a directory */
				BasicFileAttributeView v = Files.getFileAttributeView(p, BasicFileAttributeView.class,
						LinkOption.NOFOLLOW_LINKS);
				// A missing target still gets the separator back, e.g. "C:\a\b/" becomes "C:\a\b\"
				// when b is absent or a directory.
				try {
					BasicFileAttributes a = v.readAttributes();
					if (!a.isDirectory()) {
						// The path is not a directory, so it is invalid
						return null;
					}
				} catch (IOException e) {
					// Ignore
				}
				if (!result.endsWith(File.separator)) {
					result += File.separator;
				}
				return result;
			}
			return result;
		} catch (IOError e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
		} catch (InvalidPathException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	@Override
	public boolean supportsSymLinks() {
		return supportsLinks;
	}

	@Override
	public boolean hasEmbeddedTargetType() {
		return false;
	}

	@Override
	public void createSymlink(String path, String targetPath, boolean isDirectory) throws CoreException {
		// The isDirectory flag is ignored.
		createSymlink(path, targetPath);
	}

	@Override
	public String normalizeSymlinkTarget(String targetPath) throws CoreException {
		try {
			// Only parses the target; it is neither checked for existence nor resolved.
			return FileSystems.getDefault().getPath(targetPath).toString();
		} catch (InvalidPathException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.client", e.getMessage(), e)); //$NON-NLS-1$
		}
	}
}
