package org.eclipse.datatools.enablement.oda.xml.i18n;

import java.util.ResourceBundle;

/** Gives the library's texts from messages.properties beside this class. */
public final class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle("org.eclipse.datatools.enablement.oda.xml.i18n.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }
}
