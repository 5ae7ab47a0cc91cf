package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.model.TabConfiguration;

/**
 * A page built from a tab configuration: tells its position and whether it still shows the given
 * configuration.
 */
public interface TabConfigEquality {
    int getPosition();

    /**
     * Compares the given configuration with the one this page was built from.
     */
    boolean matches(TabConfiguration tabConfiguration);
}
