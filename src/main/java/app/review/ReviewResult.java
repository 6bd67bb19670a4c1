package app.review;

/**
 * The value a ValueProvider yields.
 */
public interface ReviewResult {
}
