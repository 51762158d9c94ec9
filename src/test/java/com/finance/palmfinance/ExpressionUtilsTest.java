/*
 * Checks ExpressionUtils.calculateExpression on plain strings, comparing each result with an exact
 * double. Every malformed string must come back as NaN rather than throw.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The expression rules the calculator screen relies on when "=" or "%" is pressed.
 */
public class ExpressionUtilsTest {
	private final ExpressionUtils mUtils = new ExpressionUtils();

	/**
	 * Every case goes through the one ExpressionUtils instance held in mUtils.
	 */
	private double calc(String expression) {
		return mUtils.calculateExpression(expression);
	}

	@Test
	public void precedenceAndLeftAssociativity() {
		assertEquals(11.0, calc("5+3*2"), 0.0);
		assertEquals(3.5, calc("7/2"), 0.0);
		assertEquals(4.0, calc("10-4-2"), 0.0);
		assertEquals(1.0, calc("8/4/2"), 0.0);
		// 4/2 is taken first and then *1, giving 1-2 = -1. This shows that / and * bind tighter
		// than - and are applied left to right.
		assertEquals(-1.0, calc("1-4/2*1"), 0.0);
	}

	@Test
	public void parenthesesAndNegativeOperands() {
		assertEquals(2.0, calc("5+(0-3)"), 0.0);
		assertEquals(-0.625, calc("(0-2.5)/4"), 0.0);
		assertEquals(6.0, calc("(0-2)*(0-3)"), 0.0);
	}

	@Test
	public void numbersAsTheDisplayWritesThem() {
		assertEquals(5.5, calc("5.+0.5"), 0.0);
		assertEquals(1.0001, calc("1.0E-4+1"), 1e-15);
		assertEquals(2.0E19, calc("1.0E19*2"), 0.0);
		assertEquals(Double.POSITIVE_INFINITY, calc("Infinity+1"), 0.0);
		assertEquals(1234.5, calc("1234.50"), 0.0);
	}

	@Test
	public void malformedInputIsNaN() {
		// Negatives appear only as 0-x, so a leading minus counts as malformed, as do a comma
		// decimal, spaces, an unmatched parenthesis and a trailing operator.
		String[] bad = { "", "(0-)", "12,5+1", "5++", "5+", "(1+2", "1+2)", ".", "1E", "-3", "5 + 3" };
		for (String expression : bad) {
			assertTrue(expression, Double.isNaN(calc(expression)));
		}
	}
}
