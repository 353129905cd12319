/*
 * Parses a localized price string into a numeric amount and a layout. It finds the first digit
 * run, takes the remaining text as the currency symbol, and records whether the symbol comes
 * before or after the number and whether a space separates them. It then normalizes the separators
 * so Double.parseDouble can read the value. getAmountString gives the plain number, and toString
 * rebuilds a price from the saved pattern, the symbol and a DecimalFormat.
 */
package com.VelmeTec.purchase.GoogleCheckout.billing;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PriceFormatter {
	private DecimalFormat decimalFormat;
	private String currencySymbol;
	private String formatPattern;
	private double amount;

	private PriceFormatter() {}

	public static PriceFormatter parse(String priceString) {
		PriceFormatter priceFormatter = null;

		priceFormatter = new PriceFormatter();

		StringBuilder patternBuilder = new StringBuilder();

		// group() below throws IllegalStateException if find() matched nothing, so the input must
		// contain a digit followed by at least one more digit, comma, dot or space.
		Pattern numbersPattern = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\\s\u00A0]+)");
		Matcher numberMatcher = numbersPattern.matcher(priceString);
		numberMatcher.find();
		String amountString = numberMatcher.group();
		int index = priceString.indexOf(amountString);

		// Example "12,99 €": the match "12,99 " starts at 0, so the symbol is the tail "€". For
		// "$1,234.56" the match starts at 1 and the symbol is "$".
		if (index == 0) {
			if (priceString.length() != amountString.length()) {
				priceFormatter.currencySymbol = priceString.substring(amountString.length());
			} else {
				priceFormatter.currencySymbol = "";
			}
		} else {
			priceFormatter.currencySymbol = priceString.substring(0, priceString.indexOf(amountString));
		}

		priceFormatter.currencySymbol = priceFormatter.currencySymbol.trim();

		char separator;
		// An empty symbol also passes startsWith, which gives a symbol-first pattern with nothing
		// in front of the number.
		if (priceString.startsWith(priceFormatter.currencySymbol)) {
			patternBuilder.append("%1s");

			separator = priceString.charAt(priceFormatter.currencySymbol.length());
			if (separator == ' ' || separator == '\u00A0') {
				patternBuilder.append(' ');
			}

			patternBuilder.append("%2$s");
		} else {
			patternBuilder.append("%2$s");

			separator = priceString.charAt(priceString.indexOf(priceFormatter.currencySymbol) - 1);
			if (separator == ' ' || separator == '\u00A0') {
				patternBuilder.append(' ');
			}

			patternBuilder.append("%1s");
		}

		priceFormatter.formatPattern = patternBuilder.toString();

		amountString = trimSpaces(amountString);
		char groupingSeparator = ',';
		char decimalSeparator = '.';
		// A comma in the second- or third-to-last position is taken as the decimal separator and
		// turned into a dot, so "12,99" becomes "12.99". "1,234.56" has a dot there, so it keeps
		// its comma until the comma is stripped below.
		if (amountString.length() >= 3) {
			char arr[] = amountString.toCharArray();
			if (arr[arr.length - 2] == ',') {
				arr[arr.length - 2] = '.';

				decimalSeparator = ',';
			} else if (arr[arr.length - 3] == ',') {
				arr[arr.length - 3] = '.';

				decimalSeparator = ',';
			}
			amountString = new String(arr);
		}

		if (amountString.contains(",")) {
			amountString = amountString.replaceAll(",", "");
		} else {
			if (amountString.contains(" ")) {
				amountString = amountString.replaceAll(" ", "");
				groupingSeparator = ' ';
			} else if (amountString.contains("\u00A0")) {
				amountString = amountString.replaceAll("\u00A0", "");
				groupingSeparator = '\u00A0';
			} else {
				groupingSeparator = 0;
			}
		}
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		if (groupingSeparator != 0) {
			// The "@@" pattern formats with exactly two significant digits.
			priceFormatter.decimalFormat = new DecimalFormat("@@");
			symbols.setGroupingSeparator(groupingSeparator);
		} else {
			priceFormatter.decimalFormat = new DecimalFormat("@@");
		}
		symbols.setDecimalSeparator(decimalSeparator);
		priceFormatter.decimalFormat.setDecimalFormatSymbols(symbols);

		amountString = amountString.replaceAll(",", "");
		// An amount that still isn't a valid number becomes 0.
		try {
			priceFormatter.amount = Double.parseDouble(amountString);
		} catch (Exception e) {
			priceFormatter.amount = 0;
		}

		return priceFormatter;
	}

	// Like String.trim(), but also strips non-breaking spaces.
	private static String trimSpaces(String s) {
		int last = s.length() - 1;
		int start = 0;
		while (start <= last && (s.charAt(start) <= ' ' || s.charAt(start) == '\u00A0')) {
			start++;
		}
		int end = last;
		while (end >= start && (s.charAt(end) <= ' ' || s.charAt(end) == '\u00A0')) {
			end--;
		}
		// An all-space input ends with start past end, and the substring is then empty.
		if (start != 0 || end != last) {
			s = s.substring(start, end + 1);
		}

		return s;
	}

	public final String getAmountString() {
		return String.valueOf(amount);
	}

	@Override
	public final String toString() {
		String r = "";
		if (formatPattern != null) {
			r = String.format(formatPattern, currencySymbol, decimalFormat.format(amount));
		}
		return r;
	}
}
