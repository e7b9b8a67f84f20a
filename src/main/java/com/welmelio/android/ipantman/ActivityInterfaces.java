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
        abstract void myDialogButton(int buttonId,
                                     DialogFragment dialog,
                                     DialogInterface diag,
                                     int reqCode,
                                     long int1,
                                     Bundle other);

        /**
         * Called when a dialog list item is selected.
         */
        public abstract void myDialogList(int listId,
                                          DialogFragment dialog,
                                          DialogInterface diag,
                                          int reqCode,
                                          long int1,
                                          Bundle other);

        /**
         * Asks the host to show the dialog with this id; html_file names the content the dialog
         * displays.
         */
        public void myShowDialog(int dialog_id, long int1, String html_file);

    }

}
