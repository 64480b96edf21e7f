/*
 * Declares an empty public class with no fields or methods.
 */
package com.welbenia.goodfeet.network;

public class UpdateRequest {
}
