// Stand-in: this class belongs to another framework that no package registry serves. Only the
// members that XsdSchema calls are here.
package org.eclipse.datatools.connectivity.oda;

public class OdaException extends Exception {

    private static final long serialVersionUID = 1L;

    public OdaException(String message) {
        super(message);
    }
}
