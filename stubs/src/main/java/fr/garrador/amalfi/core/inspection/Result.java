/*
 * Stand-in for the quality-control host's inspection result type.
 */
package fr.garrador.amalfi.core.inspection;

public interface Result
{
	ResultStatus getStatus();

	String getMessage();
}
