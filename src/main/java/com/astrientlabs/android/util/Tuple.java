package com.astrientlabs.android.util;

/**
 * Three values kept together: an id (first) and two more (second, third), e.g. a row of a details
 * list.
 */
public class Tuple<A, B, C>
{
	public A first;
	public B second;
	public C third;

	public Tuple(A first, B second, C third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * The id is first; second and third are what a TupleAdapter shows.
	 */
	public A getId()
	{
		return first;
	}
}
