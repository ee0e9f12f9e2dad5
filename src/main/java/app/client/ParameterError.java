/*
 * Constants naming the ways parameter parsing can fail.
 */
package app.client;

public enum ParameterError {
	INVALID_PARAMETER, NOT_ENOUGH_PARAMETERS, NOT_ENOUGH_VALUES, PARAMETER_MULTIPLE_TIMES_SPECIFIED;
}
