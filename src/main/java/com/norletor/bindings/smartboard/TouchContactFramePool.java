/*
 * A free list of TouchContactFrame objects: allocate pops a free frame or creates one, recycle
 * pushes a frame back, and clear empties the list and bumps the generation. Every method is
 * synchronized on the pool.
 */
package com.norletor.bindings.smartboard;

import java.util.ArrayDeque;

/**
 * Reuses touch contact frames. clear() drops the free frames and starts a new generation; frames
 * handed out before it are not taken back.
 */
class TouchContactFramePool
{
    private final int _defaultMaxPointerCount;
    private final ArrayDeque< TouchContactFrame > _freeFrames = new ArrayDeque<>();
    private int _generation;
    private int _createdCount;
    private int _reusedCount;

    TouchContactFramePool( int defaultMaxPointerCount )
    {
        _defaultMaxPointerCount = defaultMaxPointerCount;
    }

    synchronized TouchContactFrame allocate( int maxPointerCount )
    {
        TouchContactFrame frame = _freeFrames.poll();
        if ( frame == null )
        {
            // A new frame gets at least the default capacity, so a request for 2 with a default of
            // 10 allocates 10. The generation stamp lets recycle recognise frames from before a
            // clear().
            frame = new TouchContactFrame( 0, Math.max( maxPointerCount, _defaultMaxPointerCount ) );
            frame.setPoolGeneration( _generation );
            ++_createdCount;
        }
        else
        {
            // A reused frame keeps its stamp, which equals the current generation because only
            // such frames are ever pushed.
            frame.resize( maxPointerCount );
            frame.clear();
            ++_reusedCount;
        }
        frame.setRecycleFlag( false );
        return frame;
    }

    synchronized void recycle( TouchContactFrame frame )
    {
        frame.setRecycleFlag( true );
        // Frames stamped before the last clear() are marked recycled but not kept, so they are
        // left to the garbage collector.
        if ( frame.getPoolGeneration() == _generation )
        {
            _freeFrames.push( frame );
        }
    }

    synchronized void clear()
    {
        _freeFrames.clear();
        ++_generation;
    }

    @Override
    public synchronized String toString()
    {
        return String.format( "TouchContactFramePool:[created=%d,reused=%d,free=%d,generation=%d]",
                _createdCount, _reusedCount, _freeFrames.size(), _generation );
    }
}
