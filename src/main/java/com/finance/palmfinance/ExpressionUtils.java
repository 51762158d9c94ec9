package com.finance.palmfinance;

/**
 * Evaluates the calculator's infix expression: + - * / with the usual precedence, left to right,
 * and parentheses. Numbers are read as Double.toString writes them ("1.0E-4", "Infinity").
 * Malformed input gives NaN.
 */
public class ExpressionUtils {
	private String mExpr;
	private int mPos;

	public double calculateExpression(String infix) {
		if (infix == null) {
			return Double.NaN;
		}
		mExpr = infix;
		mPos = 0;
		try {
			double value = parseSum();
			if (mPos != mExpr.length()) {
				return Double.NaN;
			}
			return value;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	// sum := product (('+' | '-') product)*
	private double parseSum() {
		double value = parseProduct();
		while (mPos < mExpr.length()) {
			char op = mExpr.charAt(mPos);
			if (op == '+') {
				mPos++;
				value += parseProduct();
			} else if (op == '-') {
				mPos++;
				value -= parseProduct();
			} else {
				break;
			}
		}
		return value;
	}

	// product := factor (('*' | '/') factor)*
	private double parseProduct() {
		double value = parseFactor();
		while (mPos < mExpr.length()) {
			char op = mExpr.charAt(mPos);
			if (op == '*') {
				mPos++;
				value *= parseFactor();
			} else if (op == '/') {
				mPos++;
				value /= parseFactor();
			} else {
				break;
			}
		}
		return value;
	}

	// factor := '(' sum ')' | number
	private double parseFactor() {
		if (mPos < mExpr.length() && mExpr.charAt(mPos) == '(') {
			mPos++;
			double value = parseSum();
			if (mPos >= mExpr.length() || mExpr.charAt(mPos) != ')') {
				throw new NumberFormatException("')' expected at " + mPos);
			}
			mPos++;
			return value;
		}
		return parseNumber();
	}

	// number := "Infinity" | [digits and '.'] [('E' | 'e') ['+' | '-'] digits]
	private double parseNumber() {
		int start = mPos;
		if (mExpr.startsWith("Infinity", mPos)) {
			mPos += "Infinity".length();
		} else {
			while (mPos < mExpr.length()
					&& (Character.isDigit(mExpr.charAt(mPos)) || mExpr.charAt(mPos) == '.')) {
				mPos++;
			}
			if (mPos > start && mPos < mExpr.length()
					&& (mExpr.charAt(mPos) == 'E' || mExpr.charAt(mPos) == 'e')) {
				mPos++;
				if (mPos < mExpr.length()
						&& (mExpr.charAt(mPos) == '+' || mExpr.charAt(mPos) == '-')) {
					mPos++;
				}
				while (mPos < mExpr.length() && Character.isDigit(mExpr.charAt(mPos))) {
					mPos++;
				}
			}
		}
		if (mPos == start) {
			throw new NumberFormatException("number expected at " + mPos);
		}
		// parseDouble rejects what is left malformed, such as "." or "1E".
		return Double.parseDouble(mExpr.substring(start, mPos));
	}
}
