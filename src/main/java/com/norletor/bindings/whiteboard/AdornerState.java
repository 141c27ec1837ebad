package com.norletor.bindings.whiteboard;

/**
 * State of the selection adorner; crosses to native code as its value.
 */
public enum AdornerState
{
    Hidden( 0 ), Visible( 1 );

    private int _value;

    AdornerState( int value )
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Any value other than 1 maps to Hidden.
     */
    public static AdornerState parseInt( int value )
    {
        return value == 1 ? Visible : Hidden;
    }
}
