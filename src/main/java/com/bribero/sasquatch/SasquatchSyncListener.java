/*
 * Declares callbacks, each given an Android Context and allowed to throw, for downloading,
 * uploading or deleting a local file, looking up its local ID, deciding whether a file type's
 * download is deferred, and filling purchase info for a user.
 */
package com.bribero.sasquatch;

import android.content.Context;

public interface SasquatchSyncListener {
	
		// File Operations

	boolean onDownloadFile(Context context, SasquatchLocalFile localfile) throws Exception;

	boolean onUploadFile(Context context, SasquatchLocalFile localFile) throws Exception;

	boolean onDeleteFile(Context context, SasquatchLocalFile localFile) throws Exception;
	
		// Logic operations
	
	String onQueryLocalID(Context context, SasquatchLocalFile localFile) throws Exception;
	
	boolean onQueryDeferDownload(Context context, String fileTypeCode) throws Exception;
	
	boolean onQueryPurchaseInfo(Context context, String userName, SasquatchPurchaseInfo purchaseInfo) throws Exception;

}
