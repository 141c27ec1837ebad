package com.norletor.cwbdocumentapi;

/**
 * Android resource identifiers for strings.
 */
public final class R {
  private R() 
  {
    // Restrict instantiation.
  }
  
  public static final class string {
    public final static int app_name = 2131623994;
    
    private string() 
    {
      // Restrict instantiation.
    }
  }
}
