package com.norletor.bindings.smartboard;

import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolType;

/**
 * Touch frame object contains information about touch contact state (set of touch contact points).
 * <p/>
 * Touch frame has pre-allocated data storage for a specific max pointer count and a pool to reuse
 * created instances. The storage is grown by #resize when a larger pointer count is requested.
 */
public class TouchContactFrame
{
    /**
     * Types for touch pointer contact (should match native counterpart).
     * Do not change the enumerators' values without changing the corresponding native class!
     */
    public enum Type
    {
        /**
         * Values are shared with native code. parseInt maps any value not listed, including 0, to
         * Unknown.
         */
        Unknown( 0 ), Finger( 1 ), Pen( 2 ), Mouse( 3 ), Eraser( 4 );

        private int _value;

        Type( int value )
        {
            this._value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public static Type parseInt( int value )
        {
            switch ( value )
            {
                case 1:
                    return Finger;

                case 2:
                    return Pen;

                case 3:
                    return Mouse;

                case 4:
                    return Eraser;

                default:
                    return Unknown;
            }
        }
    }

    /**
     * Represents phases of touch event during gesture (should match native counterpart).
     * Do not change the enumerators' values without changing the corresponding native class!
     */
    public enum State
    {
        Undef( 0 ), Down( 1 ), Move( 2 ), Up( 3 );

        private int _value;

        State( int value )
        {
            this._value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Any value outside 1..3 maps to Undef.
         */
        public static State parseInt( int value )
        {
            switch ( value )
            {
                case 1:
                    return Down;

                case 2:
                    return Move;

                case 3:
                    return Up;

                case 0:
                default:
                    return Undef;
            }
        }
    }

    /**
     * Obtains an instance of touch contact frame from the pool.
     *
     * @param maxPointerCount specifies max number of pointers
     * @return instance of TouchContactFrame class
     */
    static TouchContactFrame obtain( int maxPointerCount )
    {
        return _pool.allocate( maxPointerCount );
    }

    /**
     * Returns pool of touch contact frame objects.
     *
     * @return the touch contact frame pool
     */
    static TouchContactFramePool getPool()
    {
        return _pool;
    }

    public static String dumpPoolStatistics()
    {
        return _pool.toString();
    }

    public static void clearPool()
    {
        _pool.clear();
    }

    /**
     * Returns this frame to the pool for future use, unless it is already recycled.
     * <p/>
     * Warning: you should not try to obtain touch frame values after call of this method
     */
    public void recycle()
    {
        // The guard only works once _recycled has been set through setRecycleFlag. This method
        // does not set it itself, and the constructor clears it.
        if ( _recycled )
        {
            return;
        }

        _pool.recycle( this );
    }

    /**
     * An object dispose routine.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // A frame collected without an explicit recycle is handed to the pool here.
        dispose();
    }

    public void dispose()
    {
        recycle();
    }

    TouchContactFrame( int pointerCount, int maxPointerCount )
    {
        this._pointerCount = pointerCount;
        this._recycled = false;
        resize( maxPointerCount );
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append( "TouchContactFrame:[" );
        // Only the first _pointerCount pointers are printed, whatever the storage capacity.
        for ( int pi = 0; pi < _pointerCount; ++pi )
        {
            sb.append( String.format( "[%d,%s,%s,%s,%s,%4.4f,%4.4f,%1.6f,%4.4f,%4.4f,%4.2f,%d];",
                    getContactId( pi ), getState( pi ).toString(), getType( pi ).toString(),
                    getExtendedToolType( pi ).toString(), getPreferredToolColorIndex( pi ).toString(),
                    getX( pi ), getY( pi ), getIntensity( pi ),
                    getTouchMajor( pi ), getTouchMinor( pi ),
                    getOrientation( pi ),
                    getTimestamp( pi ) ) );
        }

        sb.append( "]" );

        return sb.toString();
    }

    /**
     * Clears current touch contact points count.
     */
    public void clear()
    {
        // Only the count is reset. The storage and the stored values are kept.
        _pointerCount = 0;
    }

    /**
     * Resizes touch frame to new storage capacity if it is larger than the current one. Deallocates old storage.
     *
     * @param maxPointerCount new max number of pointers
     */
    public void resize( int maxPointerCount )
    {
        // Storage only grows. POINTER_LONG_VALUES_MAX_ELEMENTS is 1, so the long array's length
        // equals the current capacity in pointers. Example: capacity 20, resize(10) keeps the
        // arrays; resize(25) allocates 25 longs, 125 ints and 150 floats. Old values are not
        // copied.
        if ( _pointerLongValueTuples == null || maxPointerCount > _pointerLongValueTuples.length )
        {
            _pointerLongValueTuples = new long[ POINTER_LONG_VALUES_MAX_ELEMENTS * maxPointerCount ];
            _pointerIntValueTuples = new int[ POINTER_INT_VALUES_MAX_ELEMENTS * maxPointerCount ];
            _pointerFloatValueTuples = new float[ POINTER_FLOAT_VALUES_MAX_ELEMENTS * maxPointerCount ];
        }
    }

    /**
     * Updates contact points count in touch frame to passed value.
     * <p/>
     * Note: does not check for out of bound.
     *
     * @param count number of touch contact points.
     */
    public void setPointerCount( int count )
    {
        // The count is also the stride of the storage layout. Changing it changes where every
        // value is read, so it must match how the arrays were filled. A count above capacity makes
        // the getters index past the arrays.
        _pointerCount = count;
    }

    /**
     * @return number of touch contact points
     */
    public int getPointerCount()
    {
        return _pointerCount;
    }

    /**
     * Gets a state (phase) of touch contact point.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of specified pointer/touch contact phase
     * @return a phase value
     */
    public State getState( int pointerIndex )
    {
        return State.parseInt( getPointerIntValue( POINTER_STATE_ELEMENT_OFFSET, pointerIndex ) );
    }

    /**
     * Gets touch contact input type.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of pointer/touch contact
     * @return a touch input type value
     */
    public Type getType( int pointerIndex )
    {
        return Type.parseInt( getPointerIntValue( POINTER_TYPE_ELEMENT_OFFSET, pointerIndex ) );
    }

    /**
     * Gets ID of touch contact point in touch frame. A contact ID is a unique number which
     * associates different events (move, up etc.) with single contact.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of pointer/touch contact
     * @return a value of contact ID
     */
    public int getContactId( int pointerIndex )
    {
        return getPointerIntValue( POINTER_CONTACT_ID_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets extended tool type for the input.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of pointer/touch contact
     * @return a value of extended tool type
     */
    public ToolType getExtendedToolType( int pointerIndex )
    {
        return ToolType.parseInt( getPointerIntValue( POINTER_EXTENDED_TOOLTYPE_ELEMENT_OFFSET, pointerIndex ) );
    }

    /**
     * Gets preferred tool color index for the input.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of pointer/touch contact
     * @return a value of preferred tool color index
     */
    public PreferredToolColorIndex getPreferredToolColorIndex( int pointerIndex )
    {
        return PreferredToolColorIndex.parseInt( getPointerIntValue( POINTER_PREFERRED_TOOLCOLOR_ELEMENT_OFFSET, pointerIndex ) );
    }

    /**
     * Gets timestamp value of the event.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     * @return a value of timestamp
     */
    public long getTimestamp( int pointerIndex )
    {
        return getPointerLongValue( POINTER_TIMESTAMP_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets a touch contact X coordinate (horizontal axis).
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     * @return a value of X coordinate
     */
    public float getX( int pointerIndex )
    {
        return getPointerFloatValue( POINTER_X_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets a touch contact Y coordinate (vertical axis).
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     *
     * @return a value of Y coordinate
     */
    public float getY( int pointerIndex )
    {
        return getPointerFloatValue( POINTER_Y_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets a touch contact intensity value.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     *
     * @return a value of intensity
     */
    public float getIntensity( int pointerIndex )
    {
        return getPointerFloatValue( POINTER_INTENSITY_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets a length of the major axis of a touch contact region.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     *
     * @return a value of TouchMajor
     */
    public float getTouchMajor( int pointerIndex )
    {
        return getPointerFloatValue( POINTER_TOUCH_MAJOR_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets the length of the minor axis of a touch contact region.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     *
     * @return a value of TouchMinor
     */
    public float getTouchMinor( int pointerIndex )
    {
        return getPointerFloatValue( POINTER_TOUCH_MINOR_ELEMENT_OFFSET, pointerIndex );
    }

    /**
     * Gets an orientation of touch contact region.
     *
     * @param pointerIndex zero-based index (up to #getPointerCount) of a pointer/touch contact, associated with the value
     *
     * @return a value of orientation
     */
    public float getOrientation( int pointerIndex )
    {
        return getPointerFloatValue( POINTER_ORIENTATION_ELEMENT_OFFSET, pointerIndex );
    }




    // region Implementation
    static final int DEFAULT_MAX_POINTER_COUNT = 20;
    /**
     * Fields per pointer in each array. These sizes must cover the highest offset below plus one.
     */
    static final int POINTER_LONG_VALUES_MAX_ELEMENTS = 1;
    static final int POINTER_INT_VALUES_MAX_ELEMENTS = 5;
    static final int POINTER_FLOAT_VALUES_MAX_ELEMENTS = 6;

    /**
     * Offsets index three separate arrays, so the timestamp, state and X offsets can all be 0
     * without clashing.
     */
    static final int POINTER_TIMESTAMP_ELEMENT_OFFSET = 0;
    static final int POINTER_STATE_ELEMENT_OFFSET = 0;
    static final int POINTER_TYPE_ELEMENT_OFFSET = 1;
    static final int POINTER_CONTACT_ID_ELEMENT_OFFSET = 2;
    static final int POINTER_EXTENDED_TOOLTYPE_ELEMENT_OFFSET = 3;
    static final int POINTER_PREFERRED_TOOLCOLOR_ELEMENT_OFFSET = 4;

    static final int POINTER_X_ELEMENT_OFFSET = 0;
    static final int POINTER_Y_ELEMENT_OFFSET = 1;
    static final int POINTER_INTENSITY_ELEMENT_OFFSET = 2;
    static final int POINTER_TOUCH_MAJOR_ELEMENT_OFFSET = 3;
    static final int POINTER_TOUCH_MINOR_ELEMENT_OFFSET = 4;
    static final int POINTER_ORIENTATION_ELEMENT_OFFSET = 5;

    /**
     * One pool is shared by all frames and bridges. New frames get room for 20 pointers by
     * default.
     */
    static TouchContactFramePool _pool = new TouchContactFramePool( DEFAULT_MAX_POINTER_COUNT );

    long[] _pointerLongValueTuples;
    int[] _pointerIntValueTuples;
    float[] _pointerFloatValueTuples;

    /**
     * Set by the pool through setPoolGeneration. The frame itself never changes it.
     */
    int _poolGeneration;
    int _pointerCount;
    boolean _recycled;

    void setRecycleFlag( boolean value )
    {
        _recycled = value;
    }

    void setPoolGeneration( int value )
    {
        _poolGeneration = value;
    }

    int getPoolGeneration()
    {
        return _poolGeneration;
    }

    int getPointerIntValue( int offset, int pointerIndex )
    {
        // Field-major layout: all pointers' values for one field are stored together. Index =
        // offset * _pointerCount + pointerIndex. Example: with 3 pointers, the contact id (offset
        // 2) of pointer 1 is at 2*3+1 = 7.
        return _pointerIntValueTuples[ offset * _pointerCount + pointerIndex ];
    }

    float getPointerFloatValue( int offset, int pointerIndex )
    {
        return _pointerFloatValueTuples[ offset * _pointerCount + pointerIndex ];
    }

    long getPointerLongValue( int offset, int pointerIndex )
    {
        // The long array holds one field, so offset is 0 and the index is just pointerIndex.
        return _pointerLongValueTuples[ offset * _pointerCount + pointerIndex ];
    }

    // endregion
}
