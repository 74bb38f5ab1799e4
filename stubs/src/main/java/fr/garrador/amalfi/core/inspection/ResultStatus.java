/*
 * Stand-in for the quality-control host's inspection result status.
 */
package fr.garrador.amalfi.core.inspection;

public enum ResultStatus
{
	UNDEFINED, PASSED, FAILED, ERROR
}
