/*
 * Zero-based paging state of a list response: hasFinish is true on the last page, for example page
 * 2 of 3.
 */
package com.lordetia.intouch.objects.wsresponses;

public class ResultsPagingObj {
	public int total = 1;
	public int count = 1;
	public int totalPages = 1;
	public int currentPage = 0;
	
	public boolean hasFinish() {
		return currentPage >= totalPages - 1;
	}
	
	public int nextPage() {
		return (currentPage + 1);
	}
}
