package ar.com.talnolin.pngj;

import ar.com.hjg.pngj.FilterType;

import java.util.List;

/**
 * Implementations serve both writing and reading, so each method must cope with the read side.
 * There, shouldTest is not consulted, preferedType returns null and useIt is always true. During
 * writing, reportResultsForFilter may be called once per tested filter, but the byte array passed
 * to it is reused between calls. Any row kept for later must be cloned. shouldTest(-1) must give
 * the same answer as shouldTest(0).
 */
public interface IFilterWriteStrategy {
    /*
    Filter strategy interface (sort of Strategy pattern )
 
    This is used both FilterWriteStrategy (compressing) and FilterReadingStrategy
    (uncompressing), mainly for tracking rowb, but also to choose a filter in
    compressing.  
    */

    /**
     * Filters to test for this row (for choosing and so on)
     * <p>
     * shouldTest(-1) must return the same than shouldTest(0)
     * <p>
     * For classic approaches, it will be 0 1 2 3 4. This method will invoked once per
     * row Possibility: just a suggestion; also, not used in Read
     *
     * Note that FilterWriteStrategy will not use this.. This is not really a strat.,
     * only an advisor
     */
    List<FilterType> shouldTest(int rown);

    /**
     * Invoked just to give feedback, so the strategy object can make adjustments
     * <p>
     * Used in both in read and write. Invoked after each line filtered is created (for write)
     * or read (from input).
     * <p>
     * Note that the filtertype is not necessarily the one that was actually used, the length of
     * the row indicates that. In particular for the last line.
     * <p>
     * In write:
     * <p>
     * Invoked once per filter (that is , not just for the best one) after we actually make the
     * calculation of each filter. Note that the objects rowff and rowf are reused -DO NOT store
     * a reference to them - clone them
     * <p>
     * In read: This is invoked once per row, but the rowf array can be changed ad hoc
     *
     * @param rown    Row number
     * @param ft      Actual (computed) filter for this row. Returns null for the last row
     * @param rowf    Raw row, for write this is filtered
     * @param useIt   In write, this row is selected as best for the moment; Always true in Read
     */
    void reportResultsForFilter(int rown, FilterType ft, byte[] rowf, boolean useIt);

    /**
     * Only needed in WriteStrategy.. returns null in Read
     */
    FilterType preferedType(int rown);
}
