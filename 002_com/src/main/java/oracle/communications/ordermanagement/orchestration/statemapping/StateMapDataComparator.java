package oracle.communications.ordermanagement.orchestration.statemapping;

import java.util.Comparator;

class StateMapDataComparator<T extends StateMapData> implements Comparator<T>{

	/**
	 * Orders state map data with more expected property values first.
	 */
	@Override
	public int compare(T stateMapData1, T stateMapData2) {
		// More conditions sort first: sizes 3 and 1 give 1 - 3 = -2, so the 3-condition entry
		// comes before. Subtracting sizes cannot overflow, since sizes are never negative.
		return stateMapData2.getExpectedPropertyValues().size()-stateMapData1.getExpectedPropertyValues().size();
	}
}
