/*
 * Declares an empty abstract class in the inapp package, with no members.
 */
package inapp;

public abstract class ExecutorHelper {}
