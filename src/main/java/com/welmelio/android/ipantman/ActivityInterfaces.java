package com.welmelio.android.ipantman;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Holds the callback interface that dialogs use to report back to their host activity.
 */
public class ActivityInterfaces
{
    public interface ActivityInterface
    {
        /**
         * Called when a dialog button is pressed.
         */
        abstract void myDialogButton(int dialogId,
                                     DialogFragment dialog,
                                     DialogInterface diag,
                                     int buttonId,
                                     long longParam,
                                     Bundle other);

        /**
         * Called when a dialog list item is selected.
         */
        public abstract void myDialogList(int dialogId,
                                          DialogFragment dialog,
                                          DialogInterface diag,
                                          int listIndex,
                                          long longParam,
                                          Bundle other);

        /**
         * Asks the host to show the dialog with this id; data is text the dialog uses, such as
         * a message or the starting value of its input.
         */
        public void myShowDialog(int dialog_id, long longParam, String data);

    }

}
