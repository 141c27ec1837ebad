package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.Animation.ObjectAnimation;
import com.norletor.cwbdocumentapi.Brush;
import com.norletor.cwbdocumentapi.CWBRecordType;

/**
 * Every value set through this class is also cached in Java fields, so regenerateNativeHandle can
 * rebuild the native record after its handle was extracted or released.
 */
public class RectangleAnnotationRecord extends AnnotationRecordHandle
{

		private native static long createRecord(int width,int height,int cwbRecordTypeVersion); 
		private native static String getAnnotationId(long nativeHandle,int cwbRecordTypeVersion);
		private native static void setAnnotationId(long nativeHandle,String annotationGUID,int cwbRecordTypeVersion);
		/** This sets the top-left relative to the parent object */
		private native static void setTopLeft(long nativeHandle,int left,int top,int cwbRecordTypeVersion);
		private native static void setOpacity(long nativeHandle,float opaity,int cwbRecordTypeVersion);
		private native static void setPen(long nativeHandle,Pen pen,int cwbRecordTypeVersion);
		private native static void setBrush(long nativeHandle,Brush brush,int cwbRecordTypeVersion);
		private native static void setAnimation(long nativeHandle,ObjectAnimation animation,int cwbRecordTypeVersion);

		public RectangleAnnotationRecord(int width, int height)
		{
			this(width,height,CWBRecordType.CWBRecordTypeV1);
		}
		
		public RectangleAnnotationRecord(int width,int height,CWBRecordType cwbRecordType)
		{
			// The native record is created before the superclass constructor runs, so the handle
			// is set before any field is cached.
			super(createRecord(width,height,cwbRecordType.getVersion()),cwbRecordType);
			_width = width;
			_height = height;
			// Caching the id is what lets regenerateNativeHandle rebuild the record. While it
			// stays null, regeneration returns false.
			_annotation_uuid = getAnnotationId();
		}

		public String getAnnotationId()
		{
			return getAnnotationId(this.getNativeHandle(),_cwbRecordVersion);
		}

		/** This sets the top-left relative to the parent object */
		public void setTopLeft(int left, int top)
		{
			setTopLeft(this.getNativeHandle(), left, top,_cwbRecordVersion);
			// The native call runs first, so if it throws, the cached values keep their old state.
			_top = top;
			_left = left;
		}

		public void setOpacity(float opaity)
		{
			setOpacity(this.getNativeHandle(), opaity,_cwbRecordVersion);
			_opacity = opaity;
		}

		public void setPen(Pen pen)
		{
			setPen(this.getNativeHandle(), pen,_cwbRecordVersion);
			_pen = pen;
		}

		public void setBrush(Brush brush)
		{
			setBrush(this.getNativeHandle(), brush,_cwbRecordVersion);
			_brush = brush;
		}

		public void setAnimation(ObjectAnimation animation)
		{
			setAnimation(this.getNativeHandle(), animation,_cwbRecordVersion);
			_animation = animation;
		}
		
		/**
		 * Restores the Native Handle of this record by re-creating the native
		 * record from the state cached in this object.
		 */
		public boolean regenerateNativeHandle()
		{
			boolean returnValue = false;
			
			// A nonzero handle counts as success and the native record is left as it is.
			if(this.getNativeHandle() != 0) // We already Have a native Handle don't deal with this
				returnValue = true;
			else if (_annotation_uuid == null)
				returnValue = false; // without the UUID the record cannot be rebuilt
			else
			{
				// Rebuild the object based on what we know....
				long nativeHandle = createRecord(_width,_height,_cwbRecordVersion);
				setNativeHandle(nativeHandle);
				
				// Restore the original annotation id on the re-created object
				setAnnotationId(nativeHandle,_annotation_uuid,_cwbRecordVersion);
				setTopLeft(nativeHandle,_left,_top,_cwbRecordVersion);
				setOpacity(nativeHandle,_opacity,_cwbRecordVersion);
				// Pen, brush and animation are passed as null when they were never set.
				setPen(nativeHandle,_pen,_cwbRecordVersion);
				setBrush(nativeHandle,_brush,_cwbRecordVersion);
				setAnimation(nativeHandle,_animation,_cwbRecordVersion);
				returnValue = true;
			}
			
			return returnValue;
		}

		@Override
		protected void finalize() throws Throwable
		{
			try
			{
				// Finalization only clears the handle and frees no native record.
				releaseNativeHandle();
			}
			catch (Throwable t)
			{
				// Rethrowing still lets the finally block call super.finalize.
				throw t;
			}
			finally
			{
				super.finalize();
			}

		}

		// Private Data Members
		private int _width = 0;
		private int _height = 0;
		private int _left = 0;
		private int _top = 0;
		/**
		 * A rebuilt record gets full opacity if setOpacity was never called.
		 */
		private float _opacity = 1.0f;
		private String _annotation_uuid = null;
		private Pen _pen = null;
		private Brush _brush = null;
		private ObjectAnimation _animation = null;
}
