/*
 * Declares get, a no-argument operation that yields an untyped Object on each call.
 */
package functions;

import core.FunctionType;

public interface Supplier extends FunctionType { 
	 public abstract Object get() ;

}
