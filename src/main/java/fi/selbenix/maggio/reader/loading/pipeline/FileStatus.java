package fi.selbenix.maggio.reader.loading.pipeline;

/** Contains status information of a file.
 */
public class FileStatus {

    /** The total size of the file in bytes, -1 if unknown.
     */
    public long totalFileSize = -1;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileStatus{");
        sb.append("totalFileSize=").append(totalFileSize);
        sb.append('}');
        return sb.toString();
    }
}
