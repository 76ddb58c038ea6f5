package com.belvelor.control.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks the item whose name best matches a trimmed search phrase, scoring with getDistance, where
 * larger means closer. Both checkList overloads update one best result that is kept across calls,
 * and getBestResult hands it out only above 0.6.
 */
public class SimilarityChecker {

	public static final String TAG = "SimilarityChecker";
	
	SimilarityResult mBestResult = null;
	
	private String mSearch = "";
	
	public SimilarityChecker(String search)
	{
		mSearch = search.trim();
	}
	
	/**
	 * Only a strictly higher non-zero score replaces the best, so ties keep the earlier item. The
	 * name is passed first and the id second, so the result's key holds the name. Index is the
	 * position in this list.
	 */
	public void checkList(List<? extends SearchableItem> items)
	{
		int i = 0;
		
		for (SearchableItem entry : items)
		{
			String value = entry.getName();
			String key = entry.getId();
			double distance = getDistance(mSearch, value);
			if (distance > 0.0)
			{
				if (mBestResult == null || distance > mBestResult.distance)
				{
					mBestResult = new SimilarityResult(value, key, distance, i, entry);
					Log.d(TAG, "New best similar entry: " + value + " search: " + mSearch + " distance: " + distance);
				}
			}
			++i;
		}		
	}
	
	/**
	 * Empty input scores 0. A search that is a prefix or suffix of the name scores 1.0, e.g.
	 * "kitchen" against "kitchen lamp". Anything else gets the commons-lang3 Jaro-Winkler score,
	 * from 0 to 1.
	 */
	public static double getDistance(String s1, String s2)
	{
		double distance = 0.0;
		
		if (s1.isEmpty() || s2.isEmpty())
		{
			distance = 0.0;
		}
		else if (s2.startsWith(s1) || s2.endsWith(s1))
		{
			distance = 1.0;
		}
		else
		{
			distance = StringUtils.getJaroWinklerDistance(s1, s2); 
		}
		
		return distance;
	}
	
	public void checkList(Set<String> keys)
	{
		int i = 0;
		
		for (String value : keys)
		{
			String key = value;
			double distance = getDistance(mSearch, value);
			if (distance > 0.0)
			{
				if (mBestResult == null || distance > mBestResult.distance)
				{
					mBestResult = new SimilarityResult(value, key, distance, i, null);
					Log.d(TAG, "New best similar entry: " + value + " search: " + mSearch + " distance: " + distance);
				}
			}
			++i;
		}
	}
	
	public List<SearchableItem> getItemsBetterThanThreshold(List<? extends SearchableItem> items, double threshold)
	{
		List<SearchableItem> result = new ArrayList<SearchableItem>();
		
		for (SearchableItem entry : items)
		{
			String value = entry.getName();
			double distance = getDistance(mSearch, value);
			if (distance > threshold)
			{
				result.add(entry);
			}
		}
		
		return result;
	}
	
	public SimilarityResult getBestResult()
	{
		SimilarityResult result = null;
		
		if (mBestResult != null && mBestResult.distance > 0.6)
		{
			Log.d(TAG, "Found similar enough entry: " + mBestResult.key);
			result = mBestResult;
		}
		
		
		return result;
	}
}
