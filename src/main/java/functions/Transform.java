/*
 * Declares apply, which maps one untyped Object argument to an Object result.
 */
package functions;

import core.FunctionType;

public interface Transform extends FunctionType { 
	 public abstract Object apply(Object source) ;

}
