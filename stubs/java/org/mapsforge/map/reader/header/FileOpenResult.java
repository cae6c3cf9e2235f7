// Stand-in for the mapsforge 0.3.x map renderer (not served by any registry): draws no tiles,
// keeps what the app sets and reads back.
package org.mapsforge.map.reader.header;

public class FileOpenResult {
	private final boolean success;

	public FileOpenResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
