/*
 * Walks table rows from startIndex up to, but not including, endIndex; when rowIndexArray is
 * given, each position is first mapped through it, so rows can be visited in another order without
 * being copied.
 */
package com.ibm.team.integration.reporting.ui.queryresult;

import java.util.Iterator;
import java.util.List;

public class RowIterator implements Iterator<String>{
	
	private List<String> tableRows;
	private int [] rowIndexArray; 
	private int endIndex;
	private int currentIndex;
	
	public RowIterator(List<String> tableRows, int[] rowIndexArray, int startIndex, int endIndex){
		this.tableRows = tableRows;
		this.rowIndexArray = rowIndexArray;
		this.endIndex = endIndex;
		this.currentIndex= startIndex;
	}

	@Override
	public boolean hasNext() {
		if (currentIndex < endIndex){
			return true;
		}
		return false;
	}

	@Override
	public String next() {
		// Past the end this returns null instead of throwing NoSuchElementException.
		if(!hasNext()){
			return null;
		}
		
		int index=currentIndex++;
		
		if(rowIndexArray != null) {
			index=rowIndexArray[index];
		}
		return tableRows.get(index);
	}

	/**
	 * Does nothing; rows are never removed through this iterator.
	 */
	@Override
	public void remove() {
	}

}
