/*
 * Converts between page indices with ad slots and without, given the slot positions in the
 * with-ads numbering. The constructor copies and sorts the positions; both conversions then walk
 * them in ascending order, counting the slots that come before an index.
 */
package fi.selbenix.swiper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SwiperIndexMangler {
	private Integer[] mIndices;

	public SwiperIndexMangler(final Collection<Integer> unSortedIndices) {
		mIndices = new Integer[unSortedIndices.size()];
		int i = 0;
		for (final Integer integer : unSortedIndices) {
			mIndices[i] = integer;
			i++;
		}
		Arrays.sort(mIndices);
	}

	public List<Integer> getReverseSortedIndexes() {
		// Copy so that reversing does not reorder mIndices
		final List<Integer> reverse = new ArrayList<>(Arrays.asList(mIndices));
		Collections.sort(reverse);
		Collections.reverse(reverse);

		return reverse;
	}

	public List<Integer> getSortedIndexes() {
		final List<Integer> sorted = Arrays.asList(mIndices);
		Collections.sort(sorted);
		return sorted;
	}

	public boolean isOverridden(final int index) {
		for (final Integer anIndex : mIndices) {
			if (anIndex == index) {
				return true;
			}
		}
		return false;
	}

	public int swiperIndex(final int index) {
		int swiperIndex = index;
		for (final Integer anIndex : mIndices) {
			// The positions ascend and the running index only grows, so each slot at or before it
			// pushes it one further; with slots {1,3}, origin 2 becomes 3 and then 4.
			if (swiperIndex >= anIndex) {
				swiperIndex++;
			}
		}

		return swiperIndex;
	}

	public int originIndex(final int index) {
		int counterForOriginIndex = 0;

		for (final int anIndex : mIndices) {
			// Counts the slots at or before index, stopping at the first larger one; with slots
			// {1,3}, index 4 gives 4 - 2 = 2.
			if (anIndex <= index) {
				counterForOriginIndex++;
			} else {
				break;
			}
		}

		return index - counterForOriginIndex;
	}
}
