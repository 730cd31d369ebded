/*
 * zip opens the archive and writes an optional top folder entry. addDirectory then recurses
 * through the tree, writing a folder entry ending in / before each folder's contents and copying
 * the bytes of each file.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes zip archives of directories.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes the content of directory dir, recursively, into the zip file; every entry is placed
     * under the folder leaf ("leaf/a/b.txt"). An empty or null leaf puts the entries at the root.
     */
    public static void zip(File dir, File zipFile, String leaf) throws IOException {
        if (dir == null || !dir.isDirectory()) {
            throw new IOException("Not a directory: " + dir); //$NON-NLS-1$
        }
        // Example: leaf x and a dir holding sub/a.txt give the entries x/, x/sub/ and x/sub/a.txt;
        // names always use /, whatever the platform separator.
        final String root = (leaf == null || leaf.isEmpty()) ? "" : leaf + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        // The stream is opened before the try, so if opening fails there is nothing to close; once
        // it is open, the finally closes it even when a copy throws.
        final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            if (!root.isEmpty()) {
                zos.putNextEntry(new ZipEntry(root));
                zos.closeEntry();
            }
            addDirectory(zos, dir, root);
        }
        finally {
            zos.close();
        }
    }

    private static void addDirectory(ZipOutputStream zos, File dir, String prefix) throws IOException {
        // listFiles returns null on an I/O error or when access is denied; its order is not
        // defined, so the entry order may differ between runs.
        final File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list: " + dir); //$NON-NLS-1$
        }
        for (final File file : files) {
            final String name = prefix + file.getName();
            if (file.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/")); //$NON-NLS-1$
                zos.closeEntry();
                addDirectory(zos, file, name + "/"); //$NON-NLS-1$
            }
            else {
                final ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());
                zos.putNextEntry(entry);
                final InputStream in = new FileInputStream(file);
                try {
                    // Each entry must be closed before the next putNextEntry; the input file is
                    // closed even when the copy throws.
                    IOUtils.copy(in, zos);
                }
                finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }
}
