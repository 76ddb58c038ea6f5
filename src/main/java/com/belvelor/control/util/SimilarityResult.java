/*
 * Public holder for one match: two strings, its score, its position in the scanned list and an
 * optional source object.
 */
package com.belvelor.control.util;

public class SimilarityResult {

	public SimilarityResult(String key, String value, double distance, int index, Object object)
	{
		this.key = key;
		this.value = value;
		this.distance = distance;
		this.index = index;
		this.object = object;
	}
	
	public String key;
	public String value;
	public double distance;
	public int index;
	public Object object;
}
