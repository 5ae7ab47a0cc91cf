/*
 * A FrameLayout subclass that adds no behaviour; it only takes a Context.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

public class PlainFrameLayout(context: Context): FrameLayout(context)
