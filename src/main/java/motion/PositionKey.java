package motion;

/**
 * Key ordered by its sort priority, then by its sort index.
 */
 public class PositionKey implements Comparable<PositionKey> {

    /**
     * The sort priority of this key.
     */
     public int sortPriority;

    /**
     * The sort index of this key.
     */
     public int sortIndex;

    @Override
    public int compareTo(PositionKey other) {
        // Integer.compare avoids the overflow a subtraction would hit. For example, MIN_VALUE
        // minus 1 wraps to a positive number.
        if (sortPriority != other.sortPriority) {
            return Integer.compare(sortPriority, other.sortPriority);
        }
        return Integer.compare(sortIndex, other.sortIndex);
    }

}
