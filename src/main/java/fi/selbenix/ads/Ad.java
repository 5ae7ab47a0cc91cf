/*
 * Describes one downloadable ad: its identifier, its remote URL, the container directory it lives
 * under, a mutable download state and a byte size. The ad's file paths are derived on each call
 * rather than stored. Its files sit in containerDir/identifier, with index.html as the entry page.
 * Every ad in the same container shares one temp directory.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.net.URL;

public class Ad {
    private final AdManagerInternal mAdManager;
    private long mByteSize;
    private final File mContainerDir;
    private final String mIdentifier;
    private final URL mRemoteURL;
    /**
     * New ads start as NEW, which isOrWillBeAvailableOnDisk counts as not available.
     */
    private State mState = State.NEW;
    /**
     * These are values for the AdType annotation, which has SOURCE retention and is gone at
     * runtime, so compiled code gets no check that an int is one of these three.
     */
    public static final int UNKNOWN_AD = 0;
    public static final int NATIVE_AD = 1;
    public static final int MRAID_AD = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    public enum State {
        EXISTS,
        COPYING,
        DOWNLOADING,
        DELETED,
        NEW
    }

    public Ad(String identifier, URL remoteURL, File containerDir, AdManagerInternal adManager) {
        // A null identifier fails here with NullPointerException from length(); an empty one is
        // rejected with IllegalArgumentException.
        if (identifier.length() == 0) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }
        this.mIdentifier = identifier;
        this.mRemoteURL = remoteURL;
        this.mContainerDir = containerDir;
        this.mAdManager = adManager;
    }

    public AdManagerInternal getAdManagerInternal() {
        return this.mAdManager;
    }

    public long getByteSize() {
        return this.mByteSize;
    }

    public File getContainerDir() {
        return this.mContainerDir;
    }

    public File getDir() {
        return new File(this.mContainerDir, this.mIdentifier);
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    public File getLocalIndex() {
        // Resolves to the same place as getDir() plus index.html, e.g. container /data/ads and
        // identifier a1 give /data/ads/a1/index.html.
        return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
    }

    public String getLocalIndexURL() {
        URI uri = getLocalIndex().toURI();
        return uri.getScheme() + "://" + uri.getPath();
    }

    public URL getRemoteURL() {
        return this.mRemoteURL;
    }

    public State getState() {
        return this.mState;
    }

    public File getTempDir() {
        // The name is fixed under the container, so every ad sharing a container also shares this
        // directory.
        return new File(this.mContainerDir, "RichieTempDir");
    }

    public boolean isOrWillBeAvailableOnDisk() {
        State state = this.mState;
        // COPYING and DOWNLOADING count as present because the files are on their way; NEW and
        // DELETED count as absent.
        return state == State.EXISTS || state == State.COPYING || state == State.DOWNLOADING;
    }

    public void setByteSize(long byteSize) {
        this.mByteSize = byteSize;
    }

    public void setState(State state) {
        // A null state throws NullPointerException from toString() before the field is changed.
        Log.debug("Setting state: " + state.toString());
        this.mState = state;
    }

    @Override
    public String toString() {
        return "Ad@" + Integer.toHexString(super.hashCode()) + "{ identifier='" + getIdentifier() + "', url='" + getRemoteURL() + "', container='" + getContainerDir() + "'";
    }
}
