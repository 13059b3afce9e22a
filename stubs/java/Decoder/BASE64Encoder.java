// Stand-in for the BASE64Encoder of the Decoder jar, which no registry serves; hands on to the platform's Base64.
package Decoder;

import java.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
