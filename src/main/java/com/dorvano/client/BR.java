package com.dorvano.client;

/**
 * A convenient access to generated Binding Resource ids.
 */
public class BR {
  /**
   * Id 0 stands for all bindable properties; the other ids name single properties.
   */
  public static final int _all = 0;

  public static final int email = 1;

  public static final int listener = 2;

  public static final int stringTypeDescription = 3;

  public static final int stringTypeSessionCode = 4;

  public static final int valueSessionCode = 5;

  public static final int valueViewSessionCode = 6;
}
