/*
 * Builds this fragment's dialog on a panel theme. Its content is chosen by the int argument
 * "mode". For the About mode it inflates a layout, fills in the text and wires OK to close the
 * dialog. Any other mode gives an AlertDialog with no content set.
 */
package com.galreFen.driver.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galreFen.driver.R;

/**
 * Dialog fragment whose content depends on the int argument "mode". Mode 10 is the About box.
 */
public class MyDialogFragment extends DialogFragment {

	public static final int MODE_CONTEXTMENU_ABOUT = 10;

	public MyDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Panel);
		// Missing arguments are read as mode 0, which matches no case.
		int mode = getArguments() != null ? getArguments().getInt("mode") : 0;
		if (mode == MODE_CONTEXTMENU_ABOUT) {
			View vw = getActivity().getLayoutInflater().inflate(R.layout.mdf_contextmenu_about, null);
			((TextView) vw.findViewById(R.id.mdfContextmenuAboutLblText)).setText(R.string.mdf_contextmenu_about_text);
			((Button) vw.findViewById(R.id.mdfContextmenuAboutBtnOk)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing through the fragment's dismiss also removes the fragment from its
					// manager, not just the window.
					dismiss();
				}
			});
			builder.setView(vw);
		}
		return builder.create();
	}
}
