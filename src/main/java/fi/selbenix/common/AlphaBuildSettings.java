/*
 * Holds one process-wide alpha build flag in a single-instance enum.
 */
package fi.selbenix.common;

public enum AlphaBuildSettings {
	INSTANCE;

	private boolean mIsAlphaBuild;

	public boolean isAlphaBuild() {
		return mIsAlphaBuild;
	}

	public void setIsAlphaBuild(boolean aValue) {
		mIsAlphaBuild = aValue;
	}
}
