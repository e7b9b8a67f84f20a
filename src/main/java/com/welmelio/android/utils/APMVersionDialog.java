/*
 * A subclass of DownloadIPAppDialog that adds only a private logger.
 */
package com.welmelio.android.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APMVersionDialog extends DownloadIPAppDialog {
    private static final Logger logger = LoggerFactory.getLogger(APMVersionDialog.class);

}
