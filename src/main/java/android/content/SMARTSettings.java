package android.content;

/**
 * Definition of setting names for SMARTBoard
 */
public abstract class SMARTSettings {

    /**
    * /brief Setting key for the board PID.
    */
    public static final String SMART_BOARD_PID              = "SMART_BOARD_PID";    
}
