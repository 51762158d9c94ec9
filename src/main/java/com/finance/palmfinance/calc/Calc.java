/*
 * Runs a pop-up calculator over a keypad grid, where each button press goes through
 * ProcessKeypadInput. That method either edits the display text or pushes the displayed number and
 * an operator onto two parallel stacks. mInputStack holds what the stack line shows, while
 * mOperationStack holds the text that is joined and passed to ExpressionUtils when = or % is
 * pressed. The starting number comes from the launching intent's "sum" extra. OK returns the
 * display text under the same key with RESULT_OK, and ESC closes without a result.
 */
package com.finance.palmfinance.calc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.finance.palmfinance.ExpressionUtils;
import com.finance.palmfinance.R;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

public class Calc extends Activity {

	GridView mKeypadGrid;
	TextView userInputText;
	KeypadAdapter mKeypadAdapter;
	/**
	 * Display form of the entered numbers and operators, in order; negatives appear as "(-5)".
	 */
	Stack<String> mInputStack;
	/**
	 * Evaluation form in the same order; negatives appear as "(0-5)", and on = or % it also
	 * receives the final operand.
	 */
	Stack<String> mOperationStack;
	TextView mStackText;
	String mDecimalSeperator;

	TextView memoryStatText;
	/**
	 * True right after an operator: the next digit starts a new number, backspace is ignored, and
	 * another operator replaces the last one.
	 */
	boolean resetInput = false;
	/**
	 * True after = produced a result, so the next digit or separator starts a new number instead
	 * of appending to it.
	 */
	boolean hasFinalResult = false;
	double memoryValue = Double.NaN; // переменная для хранения данных с
										// памяти

	private static final String TAG = "Calc";
	private Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// убираем заголовок
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The separator is fixed to ".", which keeps the display parseable by Double.parseDouble.
		mDecimalSeperator = ".";
		setContentView(R.layout.calc);

		// Получаем параметры
		extras = getIntent().getExtras();

		mInputStack = new Stack<String>();
		mOperationStack = new Stack<String>();

		mKeypadGrid = (GridView) findViewById(R.id.grdButtons);
		userInputText = (TextView) findViewById(R.id.txtInput);
		// The launching intent must carry a "sum" extra; blank text is shown as "0".
		String sum = extras.getString("sum");
		if (sum.trim().length() == 0) {
			userInputText.setText("0");
		} else {
			userInputText.setText(sum);
		}
		
		mStackText = (TextView) findViewById(R.id.txtStack);

		mKeypadAdapter = new KeypadAdapter(this);
		mKeypadGrid.setAdapter(mKeypadAdapter);

		mKeypadAdapter.setOnButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button btn = (Button) v;
				// Get keypad button object from tag
				KeypadButton keypadButton = (KeypadButton) btn.getTag();
				ProcessKeypadInput(keypadButton);
			}

		});

		mKeypadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

			}
		});

	}

	private void ProcessKeypadInput(KeypadButton keypadButton) {
		String text = keypadButton.getText().toString();
		String currentInput = userInputText.getText().toString();
		int currentInputLen = currentInput.length();

		switch (keypadButton) {
		case BACKSPACE:
			if (!resetInput) // Ignore the clicks if it is a result
			{
				// A one-character input becomes "0" rather than empty, so charAt(0) in the
				// operator branches always finds a character.
				int endIndex = currentInputLen - 1;
				if (endIndex < 1) {
					userInputText.setText("0");
				} else { // String at least has 1 character
					userInputText.setText(currentInput.subSequence(0, endIndex));
				}
			}

			break;
		case ESC:
			finish();
			break;

		case OK:
			Intent intent = new Intent();
			// Puts the display's CharSequence rather than a parsed number, so the caller receives
			// text such as "-12.5" or "0.".
			intent.putExtra("sum", userInputText.getText());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		case CE:
			userInputText.setText("0"); // Erase current, keep the overall
										// operations
			break;

		case C:
			// Unlike CE, C also empties both stacks and the stack line.
			userInputText.setText("0");
			clearStacks();
			resetInput = false;
			break;

		case PLUS:
		case MINUS:
		case MULTIPLY:
		case DIV:
			try {
				// A second operator pressed in a row pops the previous operator from each stack,
				// so pressing 5 + × leaves 5 ×.
				if (resetInput) {
					// Remove the last operator and put this one instead
					mInputStack.pop();
					mOperationStack.pop();
				} else {
					// For example, a display of "-3" is pushed as "(-3)" for display and "(0-3)"
					// for evaluation, a subtraction from zero.
					if (currentInput.charAt(0) == '-') // Negative value
					{
						mInputStack.add("(" + currentInput + ")");
						mOperationStack.add("(0" + currentInput + ")");
					} else {
						mInputStack.add(currentInput);
						mOperationStack.add(currentInput);
					}
				}
				mInputStack.add(text);
				mOperationStack.add(text);
			} catch (EmptyStackException e) {
				Log.e(TAG, "fatal exeption", e);
				break;
			}

			dumpInputStack();
			resetInput = true;
			break;
		case RECIPROC: {
			String resultStr = evaluateRECIPROCResult(currentInput);
			if (resultStr != null) {
				userInputText.setText(resultStr);
				resetInput = false;
				hasFinalResult = false;
			}
			break;
		}
		case DECIMAL_SEP:
			// After an operator or a result, the separator starts a fresh "0." instead of
			// appending.
			if (hasFinalResult || resetInput) {
				userInputText.setText("0" + mDecimalSeperator);
				hasFinalResult = false;
				resetInput = false;
			} else if (!currentInput.contains(".")) {
				userInputText.append(mDecimalSeperator);

			}
			break;
		case SIGN:
			// "0" is never negated, and a lone "-" turns back into "0".
			if (currentInputLen > 0 && !currentInput.equals("0")) {
				if (currentInput.charAt(0) == '-') // Negative sign exist
				{
					userInputText.setText(currentInputLen > 1 ? currentInput.subSequence(1,
							currentInputLen) : "0");
				} else {
					userInputText.setText("-" + currentInput);
				}
			}
			break;
		case SQRT: {
			String resultStr = evaluateSQRTResult(currentInput);
			if (resultStr != null) {
				userInputText.setText(resultStr);
				resetInput = false;
				hasFinalResult = false;
			}
			break;
		}
		case PERCENT: {
			// Percent needs a pending expression; it pushes the displayed number first and then
			// evaluates.
			if (mOperationStack.size() != 0) {
				mOperationStack.add(currentInput);
				String resultStr = evaluatePercentResult();
				if (resultStr != null) {
					userInputText.setText(resultStr);
					resetInput = false;
					hasFinalResult = false;
				} else {
					mOperationStack.pop(); // the pushed operand goes again
				}
			}
			break;
		}
		case CALCULATE: {
			if (mOperationStack.size() != 0) {
				// As with operators, a negative display value is written as a subtraction from
				// zero in brackets.
				if (currentInput.charAt(0) == '-') // Negative value you need
													// brackets
				{
					mOperationStack.add("(0" + currentInput + ")");
				} else {
					mOperationStack.add(currentInput);
				}
				String resultStr = evaluateResult();
				if (resultStr != null) {
					// On success the stacks are cleared, so the next operator starts a new
					// expression from the shown result.
					clearStacks();
					userInputText.setText(resultStr);
					resetInput = false;
					hasFinalResult = true;
				} else {
					mOperationStack.pop(); // the pushed operand goes again
				}
			}
			break;
		}
		default:

			if (Character.isDigit(text.charAt(0))) {

				if (currentInput.equals("0") || resetInput || hasFinalResult) {
					userInputText.setText(text);
					resetInput = false;
					hasFinalResult = false;
				} else {
					userInputText.append(text);
					resetInput = false;
				}

			}
			break;
		}

	}

	/*
	 * Clear records in both stacks
	 */
	private void clearStacks() {
		mInputStack.clear();
		mOperationStack.clear();
		mStackText.setText("");
	}

	/*
	 * Show the content of input stack in the stack text viewer
	 */
	private void dumpInputStack() {
		Iterator<String> it = mInputStack.iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			String iValue = it.next();
			sb.append(iValue);
		}
		mStackText.setText(sb.toString());
	}

	/*
	 * Calculate the result using operation stack
	 */
	private String evaluateResult() {

		if (mOperationStack.size() != 4) {
			// Joins the entries in order; for example, ["12","+","(0-3)"] becomes "12+(0-3)".
			String expression = mOperationStack.get(0);
			for (int i = 1; i < mOperationStack.size(); i++) {
				expression += mOperationStack.get(i);
			}

			ExpressionUtils expressionUtils = new ExpressionUtils();
			double res = expressionUtils.calculateExpression(expression);
			// A NaN from ExpressionUtils turns into null, so CALCULATE pops the pushed operand and
			// leaves the display as it was.
			String resultStr = doubleToString(res);
			if (resultStr == null) {
				return null;
			}
			return resultStr;

		}

		return null;
	}

	/*
	 * Evaluate percent operations
	 */
	private String evaluatePercentResult() {

		// What we look for is the last operator, last number then second last
		// number
		if (mOperationStack.size() >= 3) {
			// Example: for [200, +, 10] the loop stops before the last operator, so the expression
			// is "200". That gives left 200 and right 10, and the result is 200 / 100 * 10 = 20.
			// The last number is then removed, leaving [200, +] with 20 on the display, so
			// pressing = evaluates "200+20".
			String expression = mOperationStack.get(0);
			String right = mOperationStack.get(mOperationStack.size() - 1);

			for (int i = 1; i < mOperationStack.size() - 2; i++) {
				expression += mOperationStack.get(i);
			}
			ExpressionUtils expressionUtils = new ExpressionUtils();

			double leftVal = expressionUtils.calculateExpression(expression);
			if (Double.isNaN(leftVal)) {
				return null;
			}

			double rightVal;
			try {
				rightVal = Double.parseDouble(right);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Error number format", e);
				return null;
			}

			double calResult = leftVal / 100.0 * rightVal;
			String resultStr = doubleToString(calResult);
			if (resultStr == null) {
				return null;
			}

			// Remove the number to make it operator to get second operand
			mOperationStack.remove(mOperationStack.size() - 1);

			return resultStr;

		}

		return null;
	}

	/*
	 * Evaluate the square root of a value
	 */
	private String evaluateSQRTResult(String value) {
		double sumVal = 0.0;
		try {
			sumVal = Double.parseDouble(value);
			// Zero and negative values both give null, which leaves the display unchanged.
			if (sumVal <= 0.0) {
				return null;
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error number format", e);
			return null;
		}

		double resultVal = Math.sqrt(sumVal);
		String resultStr = doubleToString(resultVal);
		if (resultStr == null) {
			return null;
		}

		return resultStr;
	}

	/*
	 * Evaluate the reciprocal of a value
	 */
	private String evaluateRECIPROCResult(String value) {
		double sumVal = 0.0;
		try {
			sumVal = Double.parseDouble(value);
			// Zero gives null rather than an infinite result, which leaves the display unchanged.
			if (sumVal == 0.0) {
				return null;
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "Error number format", e);
			return null;
		}

		double resultVal = 1.0 / sumVal;
		String resultStr = doubleToString(resultVal);
		if (resultStr == null) {
			return null;
		}

		return resultStr;
	}

	/*
	 * Convert double to String
	 */
	private String doubleToString(double value) {
		String s;
		if (Double.isNaN(value)) {
			// 0/0 is undefined, so is NaN
			s = null;
		} else if (value == (long) value) {
			s = Long.toString((long) value);
		} else {
			s = Double.toString(value);
		}
		return s;
	}
}
