/*
 * Represents one template file inside a folder, creating the folder at construction and resolving
 * a relative folder path against the location of this class's code source. writeTemplate and
 * readTemplate copy whole byte arrays to and from the file, each inside
 * AccessController.doPrivileged so the access runs with this class's own permissions under a
 * security manager. Checked IOExceptions are unwrapped from PrivilegedActionException and rethrown
 * as they were. getLastModified reports 0 when no file has been written yet.
 */
package com.valmetro.client.identity.utils.freemarker.extensions;

import com.valmetro.client.identity.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalFile {

	protected static final Log log = LogFactory.getLog(LocalFile.class);
	
	private final File folder;
	private final File templateFile;
	
	public LocalFile(String folder, String fileName) throws IOException {
		
		this.folder = ensureFolderExists(folder);
		
		this.templateFile = new File(this.folder, fileName);
	}
	
	public String getFileName(){
		return templateFile.getName();
	}
	
	public File getFolder(){
		return folder;
	}
	
	public File getTemplateFile(){
		return templateFile;
	}
	
	public long getLastModified(){
		
		return templateFile.exists() ? templateFile.lastModified() : 0L;
	}
	
	public void writeTemplate(final byte[] template) throws IOException{
		
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>(){

				@Override
				public byte[] run() throws Exception {
					
					// FileOutputStream replaces any existing content; close errors are ignored so
					// that a write error is the one reported.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(templateFile));
					
					try{
						bos.write(template);
						bos.flush();
					}catch(IOException e){
						throw e;
					}finally{
						try{bos.close();}catch(Exception e){}
					}
					
					return null;
				}
			});
		}catch (PrivilegedActionException e) {
			// The only checked exceptions run can throw here are IOExceptions
			// (FileNotFoundException on open, or write errors), so the cast recovers the original.
			throw (IOException) e.getException();
		}
	}
	
	public byte[] readTemplate() throws IOException {
		
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>(){
				
				@Override
				public byte[] run() throws Exception {
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedInputStream is = new BufferedInputStream(new FileInputStream(templateFile));
					
					// Reads 8 KB chunks until read returns -1, e.g. a 20,000-byte file takes reads
					// of 8192, 8192 and 3616 bytes.
					byte[] buffer = new byte[8192];
					
					int read;
					
					try{
						while((read = is.read(buffer,0,buffer.length)) != -1){
							baos.write(buffer, 0, read);
						}
					}catch(IOException e){
						throw e;
					}finally{
						try{is.close();}catch(Exception e){}
					}
					
					return baos.toByteArray();
				}
			});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}
	
	private File ensureFolderExists(String folder) throws IOException {
		
		String resolvedPath = resolvePath(folder);
		final File file = new File(resolvedPath);
		
		// Logs the resolution only when the folder is about to be created.
		if(log.isDebugEnabled() && !file.exists()) {
			log.debug(String.format("Original path: [%s] -> Resolved path: [%s]", folder, resolvedPath));
		}
		
		ensureFolderExists(file);
		
		return file;
	}

	private void ensureFolderExists(final File file) throws IOException {
		
		if(!file.exists()){
			synchronized (file) {
				if(!file.exists()){
					try {
						AccessController.doPrivileged(new PrivilegedExceptionAction<File>() {
							
							@Override
							public File run() throws Exception {
								
								// mkdirs also creates any missing parent folders.
								file.mkdirs();
								
								return file;
							}
						});
					} catch (PrivilegedActionException e) {
						throw (IOException) e.getException();
					}
				}
			}
		}
	}
	
	// Relative paths are resolved against the folder of the code source (or of its jar)
	private String resolvePath(String path) throws IOException {
		
		String resolvedPath;
		
		File file = new File(path);
		
		// E.g. code at "/opt/app/lib/identity.jar" gives the folder "/opt/app/lib/", and path
		// "templates" resolves to "/opt/app/lib/templates".
		if (Utils.isRelativePath(file)) {
			try {
				
				String folder = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				
				if (folder.endsWith(".jar")) {
					folder = new File(folder).getParentFile().toURI().getPath();
				}
				
				resolvedPath = folder + path;
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		} else {
			// Absolute paths pass through a file URI, giving a slash-separated path.
			resolvedPath = file.toURI().getPath();
		}
		
		return resolvedPath;
	}
}
