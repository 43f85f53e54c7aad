/*
 * Wraps a LocalFile as a Callable that returns the stored template bytes as an in-memory stream,
 * which ResilientURLTemplateLoader uses as the fallback of a FaultTolerantCommand; writeTemplate
 * stores a new copy in the same file.
 */
package com.valmetro.client.identity.utils.freemarker.extensions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalFileFallback implements Callable<InputStream> {

	protected static final Log log = LogFactory.getLog(LocalFileFallback.class);
	
	private final LocalFile localFile;
	
	public LocalFileFallback(LocalFile localFile) throws IOException {
		this.localFile = localFile;
	}
	
	public File getTemplateFile() {

		return localFile.getTemplateFile();
	}
	
	@Override
	public InputStream call() throws Exception {
		
		log.debug("Fallback: Loading local file: "+localFile.getTemplateFile().getAbsolutePath());
		
		// The file is read whole and closed before returning, so the returned stream holds no file
		// handle.
		return new ByteArrayInputStream(localFile.readTemplate());
	}

	public void writeTemplate(byte[] template) throws IOException {
		
		localFile.writeTemplate(template);
	}
}
