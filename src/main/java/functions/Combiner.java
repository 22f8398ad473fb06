/*
 * Declares combine, a two-argument operation taking and returning untyped Object values.
 */
package functions;

import core.FunctionType;

public interface Combiner extends FunctionType { 
	 public abstract Object combine(Object left, Object right) ;

}
