/*
 * Callback base class whose methods do nothing, so callers override only the one their dialog
 * calls.
 */
package com.dranevex.boardat.dialog;

public abstract class DialogListener {

    public void onConfirm(){

    }

    public void onResult(boolean confirm){

    }

    public void onInput(String input){

    }

    public void onSelect(int index, String item){

    }

}
