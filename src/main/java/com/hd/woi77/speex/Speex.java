/*
 * Java front for native speech codec calls from the "speex" library. The single instance loads the
 * library and opens the codec with DEFAULT_COMPRESSION when constructed, before encode, decode or
 * getFrameSize are used.
 */
package com.hd.woi77.speex;

public class Speex {

  private static Speex mInstance = null;

  public static Speex getInstance() {
    if (mInstance == null) {
      mInstance = new Speex();
    }
    return mInstance;
  }

  private static final int DEFAULT_COMPRESSION = 8;

  public native int open(int compression);

  public native int getFrameSize();

  public native int decode(byte encoded[], short lin[], int size);

  public native int encode(short lin[], int offset, byte encoded[], int size);

  public native void close();

  public Speex() {
    init();
  }

  public void init() {
    load();
    open(DEFAULT_COMPRESSION);
  }

  private void load() {
    try {
      System.loadLibrary("speex");
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
