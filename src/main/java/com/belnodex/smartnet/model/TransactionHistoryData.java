/*
 * Plain mutable holder in which every field is a String with a getter and setter; nothing is
 * parsed, formatted or validated here, so amounts and balances stay as text and a field never set
 * reads as null.
 */
package com.belnodex.smartnet.model;

/**
 * A row of a history list: a stored recharge or wallet transfer, or a record from the server.
 * Stored recharges also carry what a retry hands on (operator, type, opcode).
 */
public class TransactionHistoryData {

    private String date;
    private String time;
    private String number;
    private String amount;
    /**
     * Status is whatever text the setter received; no set of allowed values is enforced here.
     */
    private String status;
    private String currentBal;
    /**
     * Operator, type and opcode may stay null on rows that are not stored recharges, so readers of
     * these getters must allow for null.
     */
    private String operator;
    private String type;
    private String opcode;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrentBal() {
        return currentBal;
    }

    public void setCurrentBal(String currentBal) {
        this.currentBal = currentBal;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOpcode() {
        return opcode;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }
}
