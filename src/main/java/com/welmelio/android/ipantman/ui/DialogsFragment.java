package com.welmelio.android.ipantman.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelio.android.ipantman.ActivityInterfaces;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogsFragment extends DialogFragment {

	/**
	 * This fragment's logger.
	 */
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DialogsFragment.class);

    private int dialogId;
    private long longParam;
    private int titleId;
    private int messageId;
    private CharSequence message;
    private CharSequence defaultInput;
    private int hintId;
    private int positiveId;
    private int negativeId;
    private int neutralId;
    private String[] listEntries;

    /**
     * the parent activity
     */
    private ActivityInterfaces.ActivityInterface activityInterface;

    /**
     * If this fragment has input a view for it.
     */
    public EditText inputView = null;

    /**
     * standard dialog listener that passes our params through to parent.
     */
    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int which) {

            logger.trace("OnClickListener mDialogId :{} which : {}",dialogId,which);
            // Every button goes through this one listener, and the parent tells them apart by the
            // which value.
            activityInterface.myDialogButton(dialogId, DialogsFragment.this, dialogInterface,which,longParam,null);
        }
    };

    /**
     * lists dialog items need slightly different parsing so different listener
     */
    private DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener() {
        // The 'which' argument contains the index position
        // of the selected item
        public void onClick(DialogInterface dialogInterface, int which) {
            // For list clicks, which is the index into listEntries.
            logger.trace("OnClickListener mDialogId :{} which : {} val : '{}'",dialogId,which,listEntries[which]);
            activityInterface.myDialogList(dialogId, DialogsFragment.this, dialogInterface, which, longParam, null);
        }

    };


    /**
     * Create a new instance of DialogsFragment
     *
     * @param dialogId
     *            unique id for this dialog
     * @param longParam
     *            a spare parameter passed back to the parent
     * @param titleId
     *            id for string for title (0 means no title)
     * @param messageId
     *            id for string for message (0 means no resource id)
     * @param message
     *            string for message null means none
     * @param hintId
     *            id for string for hint 0 means no input box for dialog
     * @param defaultInput
     *            initial text for the input box, null for none
     * @param positiveId
     *            id for string for +ve button 0 means no button
     * @param negativeId
     *            id for string for -ve button 0 means no button
     * @param neutralId
     *            id for string for neutral button 0 means no button
     * @param listEntries
     *            list items to show, null for none
     * @return A new instance of fragment DialogsFragment.
     */
	public static DialogsFragment newInstance(int dialogId, long longParam, int titleId, int messageId, CharSequence message,
                                              CharSequence defaultInput, int hintId, int positiveId, int negativeId, int neutralId, String[] listEntries) {
		DialogsFragment fragment = new DialogsFragment();
		Bundle args = new Bundle();
        args.putInt("int_dialog_id", dialogId);
        args.putLong("long_param", longParam);
        args.putInt("title_id", titleId);
        args.putInt("msg_id", messageId);
        args.putCharSequence("msg_string", message);
        args.putCharSequence("default_input",defaultInput);
        args.putInt("hint_id", hintId);
        args.putInt("pos_id", positiveId);
        args.putInt("neg_id", negativeId);
        args.putInt("nut_id", neutralId);
        // The list is stored only when entries are given, so a missing key reads back as null and
        // the dialog gets no items.
        if (listEntries != null) {
            args.putStringArrayList("list_entries", new ArrayList<>(Arrays.asList(listEntries)));
        }
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityInterface = (ActivityInterfaces.ActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActivityInterfaces.ActivityInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the parameters.
        if (getArguments() != null) {
            dialogId = getArguments().getInt("int_dialog_id");
            longParam = getArguments().getLong("long_param");
            titleId = getArguments().getInt("title_id");
            messageId = getArguments().getInt("msg_id");
            message = getArguments().getCharSequence("msg_string");
            defaultInput = getArguments().getCharSequence("default_input");
            hintId = getArguments().getInt("hint_id");
            positiveId = getArguments().getInt("pos_id");
            negativeId = getArguments().getInt("neg_id");
            neutralId = getArguments().getInt("nut_id");
            ArrayList<String> entries = getArguments().getStringArrayList("list_entries");
            if (entries != null) {
                listEntries = entries.toArray(new String[entries.size()]);
            } else {
                listEntries = null;
            }
        }
        logger.trace("onCreate mDialogId :{} mLongParam :{}",dialogId,longParam);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.info("onCreateDialog mDialogId :{} mLongParam :{}",dialogId,longParam);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // When both a message resource and a message string are given, the string is set last and
        // so is the one shown.
        if (messageId > 0) {
            builder.setMessage(messageId);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (titleId > 0) {
            builder.setTitle(titleId);
        }
        // The input box exists only when a hint is given, and it accepts only decimal numbers on a
        // single line.
        if (hintId > 0) {
            inputView = new EditText(getActivity());
            inputView.setHint(hintId);
            // After recreation the text typed so far is restored in place of the default input.
            if (savedInstanceState != null) {
                inputView.setText(savedInstanceState.getString("mInput"));
            } else {
                if (defaultInput != null) {
                    inputView.setText(""+defaultInput);
                }
            }
            inputView.setSingleLine();
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            builder.setView(inputView);
        }

        if (positiveId > 0) {
            builder.setPositiveButton(positiveId, buttonListener);
        }
        if (negativeId > 0) {
            builder.setNegativeButton(negativeId, buttonListener);
        }
        if (neutralId > 0) {
            builder.setNeutralButton(neutralId, buttonListener);
        }
        if (listEntries != null) {
            builder.setItems(listEntries, listListener);
        }
        // The dialog can be cancelled, and cancelling does not call either listener.
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    // make sure the message area can grow to show the whole message.
                    TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setMaxLines(20);
                    }
                } catch (NullPointerException e) {
                    logger.error("Dialog.onShow NP error ignoring",e);
                }
            }
        });

        // The title area is dropped only when there is no title, and this must happen before the
        // dialog is shown.
        if (titleId <= 0) {
            // No title set so drop the title area.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // The parent reference is cleared on detach, so listener calls after detaching will fail
        // on null.
        activityInterface = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Typed input is saved only when an input box exists, so that onCreateDialog can put it
        // back.
        if (inputView != null) {
            outState.putString("mInput", inputView.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }
}
