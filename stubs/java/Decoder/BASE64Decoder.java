// Stand-in for the BASE64Decoder of the Decoder jar, which no registry serves; hands on to the platform's Base64.
package Decoder;

import java.util.Base64;

public class BASE64Decoder {
    // line breaks and other characters outside the alphabet are skipped
    public byte[] decodeBuffer(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
