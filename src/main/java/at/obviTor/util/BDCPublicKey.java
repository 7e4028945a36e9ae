/*
 * A PublicKey that reports DSA and X.509 but builds its encoded bytes afresh through a native
 * method on each getEncoded call.
 */
package at.obviTor.util;

import java.security.PublicKey;

public class BDCPublicKey implements PublicKey {
    public final static long serialVersionUID = 0L;
  
    protected BDCPublicKey() {
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return "X.509";
    }
    
    public byte[] getEncoded() {
        return myGetEncoded();
    }

    private native byte[] myGetEncoded() ;

}
