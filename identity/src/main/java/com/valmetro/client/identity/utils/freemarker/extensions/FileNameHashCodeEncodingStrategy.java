/*
 * Encodes a name as the hexadecimal text of its String hash code, at most eight characters
 * whatever the name's length.
 */
package com.valmetro.client.identity.utils.freemarker.extensions;

public class FileNameHashCodeEncodingStrategy implements
		FileNameEncodingStrategy {

	@Override
	public String encode(String name) {
		return Integer.toHexString(name.hashCode());
	}
}
