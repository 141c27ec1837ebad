/*
 * Integer ids for data binding properties. The same values, 0 through 14, map back to their names
 * in the mapper's BR table, and 0 stands for all properties.
 */
package com.norletor.enw.kapp;

public class BR {
  public static final int _all = 0;

  public static final int activated = 1;

  public static final int adapter = 2;

  public static final int clickable = 3;

  public static final int columnListState = 4;

  public static final int columnSeparatorVisibility = 5;

  public static final int firstItem = 6;

  public static final int groupSeparatorVisibility = 7;

  public static final int itemCount = 8;

  public static final int optionListState = 9;

  public static final int rowCount = 10;

  public static final int suboptionListState = 11;

  public static final int title = 12;

  public static final int titleVisibility = 13;

  public static final int vm = 14;
}
