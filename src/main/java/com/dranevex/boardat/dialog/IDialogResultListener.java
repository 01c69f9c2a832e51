/*
 * Callback base with empty defaults; subclasses override only the dialog results they need.
 */
package com.dranevex.boardat.dialog;

public abstract class IDialogResultListener {
	public void onPromptDialogClose(String returnValue){
		
	}
	public void onConfirmDialogClose(boolean ok){
		
	}
	public void onAlertDialogClose(){
		
	}
}
