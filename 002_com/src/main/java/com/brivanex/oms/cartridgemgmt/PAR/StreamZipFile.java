package com.brivanex.oms.cartridgemgmt.PAR;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * In-memory representation of a zip file read from a {@code ZipInputStream}.
 *
 */
public class StreamZipFile {
	/**
	 * Contains all StreamZipEntries that occur in the original zip file,
	 * keyed by their normalized path.
	 */
	final Map<String, StreamZipEntry> entryMap = new HashMap<String, StreamZipEntry>();
	private ZipInputStream zipStream = null;
	
	/**
	 * Reads all entries of the given zip stream into memory.
	 */
	public StreamZipFile(ZipInputStream stream) throws IOException {
		this.zipStream = stream;
		ZipEntry ze;
		// Entries are read strictly in stream order; each must be fully buffered before
		// getNextEntry advances past it.
		while ((ze = stream.getNextEntry()) != null) {
            StreamZipEntry entry = new StreamZipEntry(ze, stream);
            // A later entry whose normalized path equals an earlier one replaces it, so "a\b" and
            // "/a/b/" collapse to one key.
            entryMap.put(entry.getPath(), entry);
            stream.closeEntry();
		}
	}
	
	/**
	 * Returns an unmodifiable Set of all zip entries.
	 * 
	 * @return an unmodifiable Set of all zip entries
	 */
	public Set<? extends StreamZipEntry> getEntries() {
		Collection<StreamZipEntry> entrySet = entryMap.values();
		// The copy decouples callers from later changes to the map; since hashCode uses the path
		// only, entries stay distinct by identity.
		return Collections.unmodifiableSet( new HashSet<StreamZipEntry>(entrySet)); // create defensive copy
	}

	/**
	 * Returns the current number of entries in the zip.
	 * 
	 * @return the current number of entries in the zip
	 */
	public int size() {
		return entryMap.size();
	}
	
	/**
	 * Returns a zip entry for the given path.
	 * 
	 * @param path
	 *            path to zip entry
	 * @return zip entry for the given path
	 */
	public StreamZipEntry getEntry(String path) {
        // The path must already be normalized; a raw name such as "/a/b" finds nothing and returns
        // null.
        return entryMap.get(path);
	}
	
	
	/**
	 * Normalizes the given internal path. The normalizing trims the path, replaces every "\" with "/",
	 * removes a trailing "/" and removes a leading "/" (the root path "/" becomes the empty string).
	 * All paths are internally stored in normalized form.
	 * 
	 * @param path
	 *            the internal path to normalize
	 * @return normalized path
	 */
	public static String normalizePath(String path) {
		if (path == null)
			return null;

		String normalized = path.trim();

		// replace all occurrences of '\' (backslash) by '/' (forward slash)
		normalized = normalized.replace('\\', '/');

		// remove slash/significance on end of paths
		if (normalized.endsWith("/")) {
			// Only one trailing slash is removed; "a//" becomes "a/".
			normalized = normalized.substring(0, normalized.length() - 1);
		}

		/*
		 * If the path starts with a "/", then the leading "/" has no significance
		 */
		if (normalized.startsWith("/")) {
			if (normalized.length() == 1) {
				// The root "/" maps to "", the key a bare root entry would also get.
				normalized = "";
			} else {
				normalized = normalized.substring(1);
			}
		}

		return normalized;
	}
}
