package com.ixtafen.feedback.internal;

/**
 * Counts the failed uploads of one submitter in a row; a network error is retried once.
 */
final class RetryState {
    int failures;
}
