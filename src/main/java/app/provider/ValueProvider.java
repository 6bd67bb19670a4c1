/*
 * Yields a ReviewResult by default or for a boolean option.
 */
package app.provider;

import app.review.ReviewResult;

public interface ValueProvider {
    ReviewResult getDefault();

    ReviewResult getWithOption(boolean option);
}
