/*
 * Turns a name, such as a template URL, into a local file name.
 */
package com.valmetro.client.identity.utils.freemarker.extensions;

public interface FileNameEncodingStrategy {

	String encode(String name);
}
