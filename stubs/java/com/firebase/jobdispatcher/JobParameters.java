package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's job description (com.firebase:firebase-jobdispatcher, not
 * served by any registry).
 */
public interface JobParameters {
}
