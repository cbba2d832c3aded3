/*
 * Builds a list dialog of the operators stored for the service type given in the arguments and
 * reports the one tapped to the target fragment. onCreateDialog reads the operators once and shows
 * their names in the same order. A tap maps the index back to the operator and calls complete,
 * which subclasses override to reach a different listener interface.
 */
package com.belnodex.smartnet.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belnodex.smartnet.helper.DBHelper;
import com.belnodex.smartnet.model.OperatorList;

import java.util.List;

/**
 * Lists the stored operators of one type (argument SERVICETYPE) and hands the one picked to the
 * target fragment as (code, name, type, frompage, "", "").
 */
public class OperatorSelectionDialog extends DialogFragment {

    public interface OnCompleteListener {
        void onComplete(String opId, String opName, String opType, String frompage, String number, String amount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<OperatorList> operators = new DBHelper(getActivity()).getOperators(getArguments().getString("SERVICETYPE"));
        // names[i] and operators.get(i) share an index, so the tapped position which selects the
        // same operator; an empty list gives a dialog with no items.
        String[] names = new String[operators.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = operators.get(i).getOpName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select Operator")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OperatorList operator = operators.get(which);
                        complete(operator.getOpId(), operator.getOpName(), operator.getOpType(), getArguments().getString("frompage"));
                    }
                })
                .create();
    }

    /**
     * The target fragment must have been set and must implement OnCompleteListener, or the cast
     * throws ClassCastException. Number and amount go out as empty strings.
     */
    protected void complete(String opId, String opName, String opType, String frompage) {
        ((OnCompleteListener) getTargetFragment()).onComplete(opId, opName, opType, frompage, "", "");
    }
}
