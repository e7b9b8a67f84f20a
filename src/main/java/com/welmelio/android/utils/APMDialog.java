/*
 * A subclass of DownloadIPAppDialog with no members of its own.
 */
package com.welmelio.android.utils;

public class APMDialog extends DownloadIPAppDialog {

}
