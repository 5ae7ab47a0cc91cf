package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of an issue's spreads in the reader (fragment_pages layout).
 */
public class SpreadPager extends ViewPager {
    /**
     * Both constructors are kept; the one taking attributes is used when the view is inflated from
     * layout XML.
     */
    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
