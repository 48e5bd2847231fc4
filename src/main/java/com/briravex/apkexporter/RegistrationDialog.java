/*
 * An AlertDialog that offers the accounts listed by Main in a spinner next to a key text field,
 * with the positive button enabled only while the key is not empty. show() replaces the positive
 * button's click handling with this class's onClick, which calls the listener given to setButton
 * without closing the dialog first, so that listener decides when to dismiss. setButton must
 * therefore be called before show.
 */
package com.briravex.apkexporter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private Spinner iSpinner;
	private String[] iAccounts;
	private EditText iEditText;
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	
	public RegistrationDialog(Context context) {
        // Below Lollipop, a Holo light dialog theme with a transparent window background is used;
        // otherwise the app's dialog theme.
        super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        init();
        LogUtilities.show(this, "Class created");
	}
	
	@SuppressLint("InflateParams")
	public void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.registration_dialog, null, false);
		// Accounts are read once, when the dialog is built; the spinner adapter and getAccount
		// index the same array.
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = layout.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = layout.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(layout);
	}
	
	/**
	 * The spinner position is used as an index into iAccounts; an empty array gives null.
	 */
	public String getAccount() { return ((iAccounts.length > 0) ? iAccounts[iSpinner.getSelectedItemPosition()] : null); }
	public String getKey() { return iEditText.getText().toString(); }
	
	@Override
    public void show() {
		super.show();
		// Has to come after super.show(), because the button views exist only once the dialog is
		// shown. Replacing their handler stops the default close on click.
		getButton(BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the starting state, so an empty field leaves the positive button disabled.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
    public void dismiss() {
		// The finally block makes the dialog close even if hiding the keyboard throws, for example
		// when no view has focus.
		try {
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} finally {
			super.dismiss();
		}
	}
	
    public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
		// The positive listener is kept here because the button's own handler is replaced in
		// show() and onClick has to call it.
		if (which == BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(which, text, listener);
	}
	
	@Override
	public void onClick(View view) {
		// With no positive listener, the button just closes the dialog.
		if (iButtonPositiveListener != null) {
			iButtonPositiveListener.onClick(this, BUTTON_POSITIVE);
		} else {
			dismiss();
		}
	}
	
	/**
	 * Only the key text decides the button state; choosing a spinner item re-runs this check but
	 * does not change the result.
	 */
	private void onIntroducedDataChanged() { getButton(BUTTON_POSITIVE).setEnabled( (iEditText.getText().toString().length() != 0)); }

	@Override public void afterTextChanged(Editable s) {}
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) { onIntroducedDataChanged(); }
	@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onIntroducedDataChanged(); }
	@Override public void onNothingSelected(AdapterView<?> parent) {}
}
