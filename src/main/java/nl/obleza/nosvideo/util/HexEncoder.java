/*
 * Turns a byte array into lowercase hexadecimal text, two characters per byte, high nibble first.
 */
package nl.obleza.nosvideo.util;

public class HexEncoder {
    public static String toHex(byte[] b){

        String result = null;

        // Null or empty input returns null rather than an empty string. For {0x1F, (byte) 0xA0}
        // the result is "1fa0": 1 then f, then a then 0.
        if(b != null && b.length != 0){
            StringBuffer sb = new StringBuffer();

            int count;
            int nibble;
            for(count=0; count<b.length;){
                nibble = (b[count] >>> 4) & 0xf; // force unsigned
                for(int i=0; i<2;){
                    if(0 <= nibble && nibble <= 9){
                        sb.append((char)(nibble + '0'));
                    } else {
                        sb.append((char)(nibble - 10 + 'a'));
                    }
                    // set to lowest 4 bits
                    nibble = b[count] & 0xf; // force unsigned
                    i++;
                }
                count++;
            }
            result = sb.toString();
        }

        return result;
    }

}
