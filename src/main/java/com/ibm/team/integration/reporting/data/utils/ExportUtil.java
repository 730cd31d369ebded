/*
 * Helpers for building and packaging report exports on local disk. createTempFolder makes a
 * working folder under a "ReportBuilder" directory in the system temp dir. substituteFile rewrites
 * text placeholders in files under a folder, and unzip extracts archives into a folder.
 * createZipFromDirectory streams a folder tree as a zip into a servlet response through
 * addFileToZip. File text is read and written as UTF-8.
 */
package com.ibm.team.integration.reporting.data.utils;

import com.ibm.team.integration.reporting.model.beans.QueryBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

public class ExportUtil {

	private final static String BASE_RB_TEMP_FOLDER = "ReportBuilder";
	private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
	/**
	 * One JVM-wide monitor, so the exists-then-create step in createTempFolder runs for one caller
	 * at a time.
	 */
	private static Object LOCK = new Object();

	public static String computeQuerySchemaName(QueryBean query) {
		return Utils.computeSchemaName(query.getTitle());
	}
	
	public static String computeQueryFilename(QueryBean query, String extension) {
		return Utils.computeSafeFilename(query.getTitle(), extension);
	}
	
	/**
	 * With tmpdir "/tmp" and folderName "exp", the base is "/tmp/ReportBuilder/exp". If that
	 * exists and useExisting is false, "exp1", "exp2" and so on are tried in turn. The returned
	 * File is not checked, so it may not exist if mkdirs fails.
	 */
	public static File createTempFolder(String folderName, boolean useExisting){
		StringBuilder buffer = new StringBuilder();
		String path = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$        		
		if (path == null || path.length() == 0) {
			path = "/tmp"; //$NON-NLS-1$        
		}
		buffer.append(path);
		if(!(path.endsWith("/") || path.endsWith("\\"))){//$NON-NLS-1$
			buffer.append('/');
		}
		buffer.append(BASE_RB_TEMP_FOLDER).append('/');
		String basePath = buffer.toString() + folderName;
		File folder = new File(basePath);
		int modifier = 0;
		
		//Synchronize file IO creation so that concurrent callers
		//do not end up with conflicting folders
		synchronized (LOCK){
			if(folder.exists() && !useExisting){
				while(folder.exists()){// if a file/folder with the same name exists, create a different folder.
					modifier++;
					folder = new File(basePath + Integer.toString(modifier));
				}
				if(folder.mkdirs()){
					// Only a folder created under a numbered name is marked for deletion at JVM
					// exit.
					folder.deleteOnExit();
				}
			}else if(!folder.exists()){
				folder.mkdirs();
			}
		}
		return folder;
	}
	
	/**
	 * Read from File
	 * @param file
	 * @return content of file in String, return "" if the file does not exist 
	 */
	public static String readFile(File file){
		String result = "";//$NON-NLS-1$
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if(file != null && file.exists()){
			try{
				FileInputStream in = new FileInputStream(file.getAbsolutePath());
				byte[] buffer = new byte[8192];
				int charsRead = in.read(buffer);
				while (charsRead != -1) {
					buf.write(buffer, 0, charsRead);
					charsRead = in.read(buffer);
				}
				in.close();
				result = new String(buf.toByteArray(), UTF8_CHARSET);
			}catch(Exception ex){
				result = "";//$NON-NLS-1$
			}
		}
		return result;
	}
	
	/**
	 * Recurses into directories. A null onlyFiles matches every file; otherwise plain file names
	 * are matched, whatever their folder. Each map entry replaces every literal occurrence of its
	 * key, in map iteration order, so a value that contains a later key is replaced again.
	 */
	public static void substituteFile(File file, Map<String,String> parameters, List<String> onlyFiles) throws IOException {
		if(file.isDirectory()){
			for(File childFile : file.listFiles()){
				substituteFile(childFile, parameters, onlyFiles);
			}
		}else if(onlyFiles == null || onlyFiles.contains(file.getName())){
			String fileContent = readFile(file);
			for(Map.Entry<String,String> entry : parameters.entrySet()){
				fileContent = fileContent.replace(entry.getKey(), entry.getValue());
			}
			FileOutputStream os = new FileOutputStream(file);
			byte[] newContent = fileContent.getBytes(UTF8_CHARSET);
			os.write(newContent);
			os.flush();
			os.close();
		}
	}
	
	public static void unzip(String zipFilePath, String outputFolder) throws IOException {
		File zipFile = new File(zipFilePath);
		ExportUtil.unzip(new FileInputStream(zipFile), outputFolder);
	}
	
	/**
	 * Creates only the last level of outputFolder. Entries whose canonical path falls outside it,
	 * such as "../a.txt", stop the extraction with an IOException, and files written before that
	 * remain.
	 */
	public static void unzip(InputStream fileInputStream, String outputFolder) throws IOException {
		byte[] buffer = new byte[8192];

		File folder = new File(outputFolder);
		if (!folder.exists()) {
			folder.mkdir();
		}
		String outputPath = folder.getCanonicalPath() + File.separator;

		ZipInputStream zis = new ZipInputStream(fileInputStream);
		ZipEntry ze = zis.getNextEntry();

		while (ze != null) {

			String fileName = ze.getName();
			if (!ze.isDirectory()) {
				File newFile = new File(outputFolder + File.separator + fileName);

				// Reject entries that would be written outside the output folder
				if (!newFile.getCanonicalPath().startsWith(outputPath)) {
					zis.close();
					throw new IOException("Zip entry is outside of the target folder: " + fileName);
				}

				// Makes the parent folders that the archive does not list as directory entries.
				new File(newFile.getParent()).mkdirs();

				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
			}
			ze = zis.getNextEntry();
		}

		zis.closeEntry();
		zis.close();
	}
	
	/**
	 * Closing the zip stream also closes the response output stream, so nothing can be written to
	 * the response afterwards.
	 */
	public static void createZipFromDirectory(HttpServletResponse response, File file) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
		ExportUtil.addFileToZip(file.toURI(), file, zos);
		zos.close();
	}
	
	public static void addFileToZip(URI root, File file, ZipOutputStream zos) throws IOException {
		if(file.isDirectory()){
			for(File childFile : file.listFiles()){
				addFileToZip(root, childFile, zos);
			}
		}else{
			// Entry names are paths relative to the root folder, for example root "/t/exp/" and
			// file "/t/exp/a/b.xml" give "a/b.xml". Empty directories add no entry.
			String relativePath = root.relativize(file.toURI()).getPath();
			FileInputStream in = new FileInputStream(file.getAbsolutePath());
			zos.putNextEntry(new ZipEntry(relativePath));
			byte[] buffer = new byte[8192];
			int charsRead = in.read(buffer);
			while (charsRead != -1) {
				zos.write(buffer, 0, charsRead);
				charsRead = in.read(buffer);
			}
			zos.closeEntry();
			in.close();
		}
	}
}
