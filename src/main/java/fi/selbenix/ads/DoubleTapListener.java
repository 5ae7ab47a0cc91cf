package fi.selbenix.ads;

import android.view.MotionEvent;

/**
 * Implement this interface if you want your component to be informed about a double tap event.
 *
 */
public interface DoubleTapListener {
	/**
	 * Receives the event that completed the double tap.
	 */
	void onDoubleTap(MotionEvent motionEvent);
}
