/*
 * Lists the calculator keys, each with its label and category. The declaration order is the
 * on-screen order, because KeypadAdapter takes values() as its items, so the constants fill the
 * grid row by row as they are grouped here.
 */
package com.finance.palmfinance.calc;

/**
 * Keypad keys in grid order (five columns). The text of PLUS, MINUS, MULTIPLY and DIV goes into
 * the expression that ExpressionUtils evaluates.
 */
public enum KeypadButton {
	/**
	 * BACKSPACE, CE and C all share the CLEAR category, so code that branches on the category
	 * alone treats them alike and has to compare the constant itself to tell them apart.
	 */
	ESC("Esc", KeypadButtonCategory.ESC), BACKSPACE("←", KeypadButtonCategory.CLEAR),
	CE("CE", KeypadButtonCategory.CLEAR), C("C", KeypadButtonCategory.CLEAR),
	OK("OK", KeypadButtonCategory.OK),

	SEVEN("7", KeypadButtonCategory.NUMBER), EIGHT("8", KeypadButtonCategory.NUMBER),
	NINE("9", KeypadButtonCategory.NUMBER), DIV("/", KeypadButtonCategory.OPERATOR),
	SQRT("√", KeypadButtonCategory.OTHER),

	FOUR("4", KeypadButtonCategory.NUMBER), FIVE("5", KeypadButtonCategory.NUMBER),
	SIX("6", KeypadButtonCategory.NUMBER), MULTIPLY("*", KeypadButtonCategory.OPERATOR),
	PERCENT("%", KeypadButtonCategory.OTHER),

	ONE("1", KeypadButtonCategory.NUMBER), TWO("2", KeypadButtonCategory.NUMBER),
	THREE("3", KeypadButtonCategory.NUMBER), MINUS("-", KeypadButtonCategory.OPERATOR),
	RECIPROC("1/x", KeypadButtonCategory.OTHER),

	/**
	 * DECIMAL_SEP is in the NUMBER category, so wherever the category decides, it is handled like
	 * a digit.
	 */
	ZERO("0", KeypadButtonCategory.NUMBER), DECIMAL_SEP(".", KeypadButtonCategory.NUMBER),
	SIGN("±", KeypadButtonCategory.OTHER), PLUS("+", KeypadButtonCategory.OPERATOR),
	CALCULATE("=", KeypadButtonCategory.RESULT);

	/**
	 * getText returns this as it is, and KeypadAdapter passes it straight to Button.setText.
	 */
	private final CharSequence mText;
	private final KeypadButtonCategory mCategory;

	KeypadButton(CharSequence text, KeypadButtonCategory category) {
		mText = text;
		mCategory = category;
	}

	public CharSequence getText() {
		return mText;
	}

	public KeypadButtonCategory getCategory() {
		return mCategory;
	}
}
