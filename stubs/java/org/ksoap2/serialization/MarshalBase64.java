// Stand-in for ksoap2-android's MarshalBase64: once registered, byte[] properties are written as base64.
package org.ksoap2.serialization;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
