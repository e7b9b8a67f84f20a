/*
 * Builds a prompt for an external app, offering to open it or get it. set stores the app name, URI
 * scheme and optional extra URI, and asks AppChecker whether the scheme can be handled. It then
 * uses that result and the extra URI to pick one of four messages and up to three buttons. Each
 * button is given this dialog as its click listener.
 */
package com.welmelio.android.utils;

import android.app.AlertDialog;

import dialogs.AppChecker;
import dialogs.BaseDownloadDialog;

public class DownloadIPAppDialog extends BaseDownloadDialog {

	boolean hasExtra;

	@Override
    protected void set(String title, String appName, String scheme,String frugalUri) {
    	this.appName = appName;
    	this.scheme = scheme;
    	this.frugalUri = frugalUri;
    	appAvailable = AppChecker.isAvailable(context, this.scheme);
    	// Null and empty strings both count as no extra, so the free-download text and button
    	// appear only for a non-empty frugalUri.
    	hasExtra = (this.frugalUri != null) && (this.frugalUri.length() > 0 );

    	StringBuilder message = new StringBuilder();
    	message.append(title);
    	message.append(" ");

    	if ( appAvailable && hasExtra ) {
    		message.append(context.getString(R.string.download_open_or_free, appName));
    	} else {
    		if ( hasExtra ) {
    			message.append(String.format(context.getString(R.string.download_not_installed_get_free), appName));
    		} else {
    			if ( appAvailable ) {
    				message.append(String.format(context.getString(R.string.download_open_app), appName));
    			} else {
    				message.append(String.format(context.getString(R.string.download_not_installed), appName));
    			}
    		}
    	}
    	messageText = message.toString();
    	setMessage(messageText);
    	setTitle(context.getString(R.string.download_title, appName));
    	if (appAvailable) {
    		setButton(AlertDialog.BUTTON_POSITIVE,context.getText(R.string.download_open),this);
    	}
    	if ( hasExtra ) {
    		setButton(AlertDialog.BUTTON_NEGATIVE,context.getText(R.string.download_get_free),this);
    	}
    	// Cancel is added in every case, so the dialog keeps one button even with no app and no
    	// extra.
    	setButton(AlertDialog.BUTTON_NEUTRAL,context.getText(android.R.string.cancel),this);
    }

	protected DownloadIPAppDialog() {
		super( null, 0, 0, 0, 0);
	}

}
