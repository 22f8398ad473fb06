package core;

/**
 * Common marker of the function types in package functions.
 */
public interface FunctionType {
}
