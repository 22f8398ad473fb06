/*
 * Adds nothing to FunctionType; implementing it brings only FunctionType's own requirements.
 */
package functions;

import core.FunctionType;

public interface MarkerI extends FunctionType {
}
