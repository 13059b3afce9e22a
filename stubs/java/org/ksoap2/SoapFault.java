// Stand-in for ksoap2-android's SoapFault: the server answered a SOAP fault.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String reason) {
        super(reason);
    }
}
