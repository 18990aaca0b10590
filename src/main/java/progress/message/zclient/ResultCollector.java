package progress.message.zclient;

import java.util.Vector;

/**
 * Search results that collect a list of Vectors of local elements.
 */
class ResultCollector extends SearchResults {
	FastVector results = new FastVector();

	public SearchResults newResults() {
		return new ResultCollector();
    }

	/**
	 * Shares the same FastVector rather than copying it. thatR must be a ResultCollector.
	 */
	public void copyInto(SearchResults thatR) {
		((ResultCollector)thatR).results = results;
    }

	public void addLocalObjects(Vector elements)
    {
		results.addElement(elements);
    }    
}
