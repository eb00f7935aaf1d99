package com.zenvenix.filter;

/**
 * A fatal error in postprocessing one class, or the whole run.
 */
class FilterError extends RuntimeException
{
    /**
     * Unchecked, so it passes through class-file code without throws clauses.
     */
    FilterError(String message)
    {
        super(message);
    }
}
