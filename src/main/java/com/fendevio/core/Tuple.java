package com.fendevio.core;

/**
 * This class stores two distinct objects as a tuple.
 * 
 * @param <T1> The type of the first object.
 * @param <T2> The type of the second object.
 * 
 *
 */
public class Tuple<T1, T2> {
	public T1 first;
	public T2 second;
	
	public Tuple() {
		
	}
	
	/**
	 * Sets the first and second objects contained by this object.
	 * 
	 * @param first The first object.
	 * @param second The second object.
	 */
	public Tuple(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public int hashCode() {
		int hashcode = 0;
		if(first != null)
			hashcode ^= first.hashCode();
		if(second != null)
			hashcode ^= second.hashCode();
		
		return hashcode;
	}
	
	@Override
	public boolean equals(Object object) {
		if(object instanceof Tuple<?, ?>) {
			Tuple<?, ?> tuple = (Tuple<?, ?>)object;
			
			if(this.first != null && !this.first.equals(tuple.first))
				return false;
			if(tuple.first != null && !tuple.first.equals(this.first))
				return false;
			
			if(this.second != null && !this.second.equals(tuple.second))
				return false;
			if(tuple.second != null && !tuple.second.equals(this.second))
				return false;
			else
				return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('<');
		if(first != null)
			sb.append(first.toString());
		else
			sb.append("null");
		sb.append(',');
		if(second != null)
			sb.append(second.toString());
		else
			sb.append("null");
		sb.append('>');
		
		return sb.toString();
	}
}
