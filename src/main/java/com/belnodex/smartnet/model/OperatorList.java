package com.belnodex.smartnet.model;

/**
 * One operator of GIVEOPERATORS: its type (M, D, P or UTILITY), code and name.
 */
public class OperatorList {

    private String opType;
    private String opId;
    private String opName;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }
}
