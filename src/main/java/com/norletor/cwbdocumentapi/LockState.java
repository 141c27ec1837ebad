package com.norletor.cwbdocumentapi;

/** 
 * LockState is used to set lock states for annotation records.
 * <br>
 */
public class LockState {
  /**
   * Each lock is a single bit, so states combine with | and are tested with &, e.g. LOCK_MOVE |
   * LOCK_DELETE = 1 | 8 = 9.
   */
  public final static int LOCK_NONE                  = 0;   /**< Nothing is locked on the annotation. */
  public final static int LOCK_MOVE                  = 1;   /**< Annotation is locked from moving. */
  public final static int LOCK_RESIZE                = 2;   /**< Annotation is locked from resizing. */
  public final static int LOCK_ROTATE                = 4;   /**< Annotation is locked from rotating. */
  public final static int LOCK_DELETE                = 8;   /**< Annotation is locked from being deleted. */
  public final static int LOCK_MARQUEE_SELECT        = 16;  /**< Annotation is locked from being marquee-selected. */
  public final static int LOCK_MODIFY                = 32;  /**< Annotation is locked from being modified. */
  public final static int LOCK_PERMANENT             = 64;  /**< Annotation locks stay set until annotation is deleted, even if explicitly unset. */
  public final static int LOCK_VERTICAL_MOVE         = 128; /**< Annotation is locked from vertical movement. */
  public final static int LOCK_HORIZONTAL_MOVE       = 256; /**< Annotation is locked from horizontal movement. */
  /**
   * LOCK_ALL is 1|2|4|8|16 = 31; it does not include LOCK_MODIFY, LOCK_PERMANENT or the vertical
   * and horizontal move bits.
   */
  public final static int LOCK_ALL                   = LOCK_MOVE |
                                                       LOCK_RESIZE |
                                                       LOCK_ROTATE |
                                                       LOCK_DELETE |
                                                       LOCK_MARQUEE_SELECT;   /**< Move, resize, rotate, delete and marquee-select locks combined. */
                                                       
}
