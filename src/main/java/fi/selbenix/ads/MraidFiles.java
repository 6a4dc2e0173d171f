/*
 * Manages a single MRAID file in a base directory, named from the given filename plus a suffix.
 * saveMraid writes text to that file. removeOldMraidFiles deletes every other file in the
 * directory that has the same suffix, leaving only the current one unless a delete fails.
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

    public MraidFiles(File baseDirectory, String mraidFilename, String filenameSuffix) {
        mBaseDirectory = baseDirectory;
        mMraidFile = new File(baseDirectory, mraidFilename + filenameSuffix);
        mFilenameSuffix = filenameSuffix;
    }

    public File getMraidFile()
    {
        return mMraidFile;
    }

    /**
     * Files are matched by suffix and compared by name only. For example, with suffix ".js" and
     * current file "mraid-2.js", the file "mraid-1.js" is deleted. A null listing, as when the
     * directory does not exist, deletes nothing. A failed delete is logged and the loop continues.
     */
    public void removeOldMraidFiles() {

        File[] files = mBaseDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File directory, String filename) {
                return filename.endsWith(mFilenameSuffix);
            }
        });

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.getName().equals(mMraidFile.getName())) {
                    Log.debug("Deleting old MRAID file: " + file.getName());

                    if (!file.delete()) {
                        Log.error("Could not delete file: " + file.getName());
                    }
                }
            }
        }
    }

    public void saveMraid(String mraid)
    {
        Helpers.saveStringToDisk(mMraidFile, mraid);
    }
}
