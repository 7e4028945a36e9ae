/*
 * An OutputStream that passes each written byte, together with the type fixed at construction, to
 * a native routine.
 */
package at.obviTor.util;

import java.io.IOException;
import java.io.OutputStream;

public class BDCOutputStream extends OutputStream {

  private int type;

  public BDCOutputStream(int type) {
	this.type = type;
  }

  public void write(int i) throws IOException {
	BDCwrite(i, type);
  }

  private native void BDCwrite(int i, int type);
}
