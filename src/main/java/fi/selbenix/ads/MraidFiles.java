/*
 * Manages one MRAID script file, named prefix plus suffix, inside a base directory. saveMraid
 * writes a string to it and getMraidFile exposes its path. removeOldMraidFiles deletes every other
 * file in that directory whose name ends with the same suffix.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles {
	private final File mBaseDirectory;
	private final File mMraidFile;
	private final String mFilenameSuffix;

	public MraidFiles(File baseDirectory, String filenamePrefix, String filenameSuffix) {
		mBaseDirectory = baseDirectory;
		mMraidFile = new File(baseDirectory, filenamePrefix + filenameSuffix);
		mFilenameSuffix = filenameSuffix;
	}

	public void removeOldMraidFiles() {
		File[] oldAdFiles = mBaseDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(mFilenameSuffix);
			}
		});
		// listFiles returns null if the directory is missing or cannot be read, and then nothing
		// is deleted.
		if (oldAdFiles != null && oldAdFiles.length > 0) {
			for (File file : oldAdFiles) {
				// Only the exact current name is kept. For example, with prefix "a-" and suffix
				// ".js", "b-.js" is deleted and "a-.js" stays.
				if (!file.getName().equals(mMraidFile.getName())) {
					Log.debug("Deleting old MRAID file: " + file.getName());
					boolean deleted = file.delete();
					if (!deleted) {
						Log.error("Could not delete file: " + file.getName());
					}
				}
			}
		}
	}

	public File getMraidFile() {
		return mMraidFile;
	}

	public void saveMraid(String mraid) {
		Helpers.saveStringToDisk(mMraidFile, mraid);
	}
}
