/*
 * Lists the groups that a calculator keypad button can belong to.
 */
package com.finance.palmfinance.calc;

public enum KeypadButtonCategory {
	MEMORYBUFFER, NUMBER, OPERATOR, ESC, CLEAR, RESULT, OTHER, OK;
}
