package dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * A dialog that opens an app by its URI scheme, or its store page when it is not installed, with an
 * optional extra ("frugal") choice that opens frugalUri.
 */
public class BaseDownloadDialog extends AlertDialog implements DialogInterface.OnClickListener {

	protected Context context;
	protected String appName;
	protected String scheme;
	protected String frugalUri;
	protected String messageText;
	protected boolean appAvailable;

	/** The ids are string resources for title, app name, scheme and frugal URI; 0 means none. */
	public BaseDownloadDialog(Context context, int title, int appName, int scheme, int frugalUri) {
		super(context);
		this.context = context;
		// With title 0 nothing is set up, neither buttons nor message; a subclass then calls set()
		// itself.
		if (title != 0) {
			set(context.getString(title), appName != 0 ? context.getString(appName) : null,
					scheme != 0 ? context.getString(scheme) : null, frugalUri != 0 ? context.getString(frugalUri) : null);
		}
	}

	protected void set(String title, String appName, String scheme, String frugalUri) {
		this.appName = appName;
		this.scheme = scheme;
		this.frugalUri = frugalUri;
		// Checked once here; an install while the dialog is open is not noticed.
		appAvailable = AppChecker.isAvailable(context, scheme);
		messageText = title;
		setTitle(appName);
		setMessage(messageText);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		// Neutral is Cancel, and onClick only dismisses for it. No negative button is added here,
		// so the frugal branch runs only for one a subclass adds.
		setButton(BUTTON_NEUTRAL, context.getText(android.R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			open(appAvailable ? scheme + "://" : "market://search?q=" + Uri.encode(appName));
		} else if (which == BUTTON_NEGATIVE) {
			open(frugalUri);
		}
		// Every button closes the dialog, also when nothing could be opened.
		dismiss();
	}

	private void open(String uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			// No app for the URI (e.g. no store on the device): the dialog just closes.
		}
	}
}
