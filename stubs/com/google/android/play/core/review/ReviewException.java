// Stands in for Play Core's ReviewException, the error a failed review request carries.
package com.google.android.play.core.review;

public class ReviewException extends Exception {
}
