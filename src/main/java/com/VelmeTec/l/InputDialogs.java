/*
 * Builds Android alert dialogs for free text and for login and password entry, and checks what the
 * user typed. Each show method builds its dialog inside runOnUiThread and returns at once. The
 * button listeners later store their results in static fields, which the game reads by polling
 * getInput, getLogin, getPassword, validateEmail and getError. init must run first, because it
 * sets the context the dialogs are built with and the domain list that the email check reads.
 * setDialogTexts supplies the button labels, and clear resets every stored result.
 */
package com.VelmeTec.l;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VelmeTec.GameSurfaceView;

public final class InputDialogs implements TopLevelDomains {
	private static Context context;
	private static String title;
	private static String message;
	private static String positiveLabel;
	private static String negativeLabel;
	/**
	 * Results written by the dialog buttons on the UI thread and read by the getters; null means
	 * no answer yet or a cancel.
	 */
	private static String login;
	private static String password;
	private static String error;
	private static String input;
	/**
	 * Known top-level domain suffixes, null until init and again after reset; isValidDomain loops
	 * over it, so validateEmail needs init first.
	 */
	private static String[] tldList = null;

	private static int countChar(String cin, char c) {
		int count = 0;
		int pos = cin.indexOf(c);
		while (pos != -1) {
			count++;
			pos = cin.indexOf(c, pos + 1);
		}
		return count;
	}

	public static void reset() {
		tldList = null;
	}

	public static void init(Context context) {
		tldList = TLDS;
		InputDialogs.context = context;
		login = null;
		password = null;
		input = null;
		error = null;
		setDialogTexts(null, null);
	}

	/**
	 * Shows a text field capped at maxLength characters under a label reading s with the number of
	 * characters left; OK stores the trimmed text in input, and Cancel sets input to null.
	 */
	public static void showLimitedInputDialog(final String s, final int maxLength) {
		
		GameSurfaceView.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				InputFilter[] FilterArray = new InputFilter[1];
				// The length filter drops typed or pasted text past maxLength, so the count shown
				// in the label never goes below zero.
				InputFilter.LengthFilter f = new InputFilter.LengthFilter(maxLength);
				FilterArray[0] = f;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (title != null)
					builder.setTitle(title);
				if (message != null)
					builder.setMessage(message);
				
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setGravity(Gravity.CENTER);

				final TextView tv = new TextView(context);
				tv.setPadding(4, 0, 4, 10);
				tv.setText(s+" ("+maxLength+")");
				linearLayout.addView(tv);
				
				final EditText editText = new EditText(context);
				editText.setFilters(FilterArray);
				editText.addTextChangedListener(new TextWatcher() {
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					public void afterTextChanged(Editable editable) {
						// Here s is the outer prompt text, not the watcher argument; e.g.
						// maxLength 10 with "abc" typed shows "s (7)".
						tv.setText(s + " (" + (maxLength - editText.getText().toString().length()) + ")");
					}
				});
				linearLayout.addView(editText);
				builder.setView(linearLayout);

				builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						input = null;
						input = editText.getText().toString();
						if (input != null) {
							
							// Trimming turns a blank entry into an empty string, which getInput
							// then reports as null.
							input = input.trim();
						}
					}
				});

				builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						input = null;
					}
				});
				builder.show();
			}
		});
	}
	
	/**
	 * Sets the two button labels and resets title and message to null; the dialogs leave out
	 * whichever of those is null.
	 */
	public static void setDialogTexts(String positive, String negative) {
		
		title = null;
		message = null;
		positiveLabel = null;
		negativeLabel = null;
		title = null;
		message = null;
		positiveLabel = positive;
		negativeLabel = negative;
	}
	
	/**
	 * Does nothing when login is null; otherwise shows a field labelled login, prefilled with text
	 * if given, and, only when pass is not null, a masked single-line field labelled pass.
	 */
	public static void showCredentialsDialog(final String login, final String pass, final String text) {
		
		if( login != null ) {
				
			GameSurfaceView.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					if (title != null)
						builder.setTitle(title);
					if (message != null)
						builder.setMessage(message);
					LinearLayout linearLayout = new LinearLayout(context);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setGravity(Gravity.CENTER);
					TextView tv = new TextView(context);
					tv.setText(login);
					tv.setPadding(4, 0, 4, 10);
					linearLayout.addView(tv);
					final EditText editText = new EditText(context);
					if (text != null)
						editText.setText(text);
					if (pass != null)
						editText.setPadding(4, 0, 4, 10);
					linearLayout.addView(editText);
					EditText password_v = null;
					if (pass != null) {
						tv = new TextView(context);
						tv.setText(pass);
						tv.setPadding(4, 0, 4, 10);
						linearLayout.addView(tv);
						password_v = new EditText(context);
						password_v.setSingleLine();
						password_v.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
						linearLayout.addView(password_v);
					}
					builder.setView(linearLayout);

					// Copied to a final local so the OK listener can reach it; it is null without
					// a pass label, which is why the listener checks pass first.
					final EditText password = password_v;
					builder.setPositiveButton(positiveLabel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									// OK clears error, stores the trimmed login and, only when the
									// password field exists, its untrimmed text.
									error = null;
									InputDialogs.login = editText.getText().toString();
									if (InputDialogs.login != null) {
										InputDialogs.login = InputDialogs.login.trim();
									}
									if (pass != null) {
										InputDialogs.password = password.getText().toString();
									}
								}
							});

					builder.setNegativeButton(negativeLabel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Cancel drops both answers, so getLogin and getPassword then
									// return null.
									error = null;
									InputDialogs.login = null;
									InputDialogs.password = null;
								}
							});
					builder.show();
				}
			});
		}
	}

	public static void clear() {
		
		login = null;
		password = null;
		input = null;
		error = null;
		setDialogTexts(null, null);
	}

	/**
	 * Message from the last failing validateEmail or getLogin call; cleared by clear, by either
	 * credentials button, and when those checks find login null.
	 */
	public static String getError() {
		
		return error;
	}

	/**
	 * Returns login when every check passes, else null with the reason in error; a null login
	 * returns null and clears error, meaning no answer yet.
	 */
	public static String validateEmail() {
		
		String result = null;
		if (login == null)
			error = null;
		else {
			if (login.length() == 0)
				error = "invalid email";
			else {
				int pos = login.indexOf('@');
				if (pos == -1)
					error = "invalid email(" + login + "), @ is missing";
				else {
					// The last '@' splits the local part from the domain, so a quoted local part
					// may hold its own '@'.
					pos = login.lastIndexOf('@');
					if (pos == 0)
						error = "email(" + login + ") can't starts by '@'";
					else if (pos == login.length() - 1)
						error = "email(" + login + ") can't ends by '@'";
					else {
						final int nbDoubleQuote = countChar(login, '"');
						// Quotes are allowed only as one pair, so a count of 1 or 3 fails here.
						if ((nbDoubleQuote != 0) && (nbDoubleQuote != 2)) {
							error = "invalid double quote number";
						} else {
							if (nbDoubleQuote > 0) {
								int quotePos = login.indexOf('"');
								if (quotePos != 0) {
									error = "\" must start the address";
									return result;
								}
								// The closing quote must sit just before the last '@', e.g.
								// '"a@b"@x.com' has quotes at 0 and 4 and its last '@' at 5, so it
								// passes.
								if (login.indexOf('"', quotePos + 1) != pos - 1) {
									error = "invalid address, wrong \" placement";
									return result;
								}
							}
							final String domain = login.substring(pos + 1);
							// More than one '@' is accepted only when quotes are present, as in
							// the example above.
							if (!isValidDomain(domain))
								error = "invalid mail domain: " + domain;
							else if ((countChar(login, '@') != 1)
									&& (nbDoubleQuote == 0))
								error = "more than one '@' has been found !";
							else {
								// pos is at least 1 here, since an '@' at 0 was rejected, so pos -
								// 1 is in range.
								if (login.charAt(pos - 1) == '.') {
									error = "'.' can't precede '@'";
								} else {
									result = login;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Rejects any domain holding one of the listed special characters, then takes the suffix from
	 * the last dot, dot included, and matches it against tldList ignoring case; e.g.
	 * "mail.Example.COM" gives ".COM".
	 */
	private static boolean isValidDomain(final String domain) {
		
		// Reject domains containing special characters
		if (domain.indexOf('!') != -1)
			return false;
		else if (domain.indexOf('#') != -1)
			return false;
		else if (domain.indexOf('$') != -1)
			return false;
		else if (domain.indexOf('%') != -1)
			return false;
		else if (domain.indexOf('&') != -1)
			return false;
		else if (domain.indexOf('\'') != -1)
			return false;
		else if (domain.indexOf('*') != -1)
			return false;
		else if (domain.indexOf('+') != -1)
			return false;
		else if (domain.indexOf('/') != -1)
			return false;
		else if (domain.indexOf('=') != -1)
			return false;
		else if (domain.indexOf('?') != -1)
			return false;
		else if (domain.indexOf('^') != -1)
			return false;
		else if (domain.indexOf('`') != -1)
			return false;
		else if (domain.indexOf('{') != -1)
			return false;
		else if (domain.indexOf('|') != -1)
			return false;
		else if (domain.indexOf('}') != -1)
			return false;
		else if (domain.indexOf('~') != -1)
			return false;

		// Top level domain must be one of the known ones
		int idx = domain.lastIndexOf('.');
		// A domain without a dot, such as "localhost", fails here.
		if (idx == -1)
			return false;
		String tld = domain.substring(idx);
		for (int i = 0; i < tldList.length; i++) {
			if (tld.equalsIgnoreCase(tldList[i]))
				return true;
		}
		return false;
	}

	/**
	 * Same rules for null and empty as validateEmail, without the address checks.
	 */
	public static String getLogin() {
		
		String result = null;
		if (login == null)
			error = null;
		else {
			if (login.length() == 0)
				error = "invalid login";
			else {
				result = login;
			}
		}
		return result;
	}

	/**
	 * An empty password is reported as null, so callers only test for null.
	 */
	public static String getPassword() {
		
		return (password != null && password.length() > 0) ? password : null;
	}

	public static String getInput() {
		
		// An empty or blank input is reported as null, the same as a cancel.
		return (input != null && input.length() > 0) ? input : null;
	}
}
