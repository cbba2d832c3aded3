package com.belnodex.smartnet.activities;

/**
 * The operator picker of the prepaid and utility dialogs, which listen as OnCompleteListenerMobile.
 */
public class OperatorSelectionDialogMobile extends OperatorSelectionDialog {

    public interface OnCompleteListenerMobile {
        void onCompleteMobile(String opId, String opName, String opType, String frompage, String number, String amount);
    }

    @Override
    protected void complete(String opId, String opName, String opType, String frompage) {
        ((OnCompleteListenerMobile) getTargetFragment()).onCompleteMobile(opId, opName, opType, frompage, "", "");
    }
}
