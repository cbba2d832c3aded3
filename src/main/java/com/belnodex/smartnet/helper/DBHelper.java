/*
 * Keeps three SQLite tables in smartnet.db: operators, recharges and wallet_transfers, created
 * when the database is first opened. Each method that touches data opens the database, runs one
 * statement or query and closes it through try-with-resources. Recharge and wallet rows get a
 * channel of GPRS or SMS from the insert variant used. The history readers filter by channel and
 * map a fixed nine-column select into TransactionHistoryData. SMS replies are matched to rows by
 * reference or by amount and number, while online rows are updated later by reference.
 */
package com.belnodex.smartnet.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnodex.smartnet.model.OperatorList;
import com.belnodex.smartnet.model.TransactionHistoryData;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's store: the operators given at login, the recharges sent (online rows with channel
 * GPRS, SMS rows with channel SMS) and the wallet transfers.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "smartnet.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The column order must match the indexes in readHistory, from 0 date to 8 opcode. new_balance
     * fills the balance slot and op_type the type slot. ORDER BY id DESC lists the newest insert
     * first.
     */
    private static final String RECHARGE_HISTORY = "SELECT date, time, number, amount, status, new_balance, operator, op_type, opcode"
            + " FROM recharges WHERE channel = ? ORDER BY id DESC";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, so amounts compare as strings unless a query casts them.
        db.execSQL("CREATE TABLE operators (id INTEGER PRIMARY KEY AUTOINCREMENT, op_type TEXT, op_id TEXT, op_name TEXT)");
        db.execSQL("CREATE TABLE recharges (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, operator TEXT, amount TEXT,"
                + " date TEXT, time TEXT, trans_id TEXT, ref_id TEXT, status TEXT, user_id TEXT, op_type TEXT, remark TEXT,"
                + " old_balance TEXT, opcode TEXT, new_balance TEXT, channel TEXT, card_name TEXT, card_id TEXT)");
        db.execSQL("CREATE TABLE wallet_transfers (id INTEGER PRIMARY KEY AUTOINCREMENT, ref_id TEXT, date TEXT, time TEXT,"
                + " from_id TEXT, to_id TEXT, amount TEXT, balance TEXT, status TEXT, channel TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteExistingOperator() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Clears every operator. No unique constraint exists, so inserting a new list without
            // this step would leave duplicates.
            db.delete("operators", null, null);
        }
    }

    public void insertOperator(OperatorList operator) {
        ContentValues values = new ContentValues();
        values.put("op_type", operator.getOpType());
        values.put("op_id", operator.getOpId());
        values.put("op_name", operator.getOpName());
        insert("operators", values);
    }

    /** The code of the operator with this name, or "" when there is none. */
    public String getOPCode(String opName) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT op_id FROM operators WHERE op_name = ?", new String[]{opName})) {
            // With no match the result is the empty string rather than null. When several rows
            // share the name, the first one the query returns wins.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public List<OperatorList> getOperators(String opType) {
        List<OperatorList> operators = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT op_type, op_id, op_name FROM operators WHERE op_type = ? ORDER BY id", new String[]{opType})) {
            while (cursor.moveToNext()) {
                OperatorList operator = new OperatorList();
                operator.setOpType(cursor.getString(0));
                operator.setOpId(cursor.getString(1));
                operator.setOpName(cursor.getString(2));
                operators.add(operator);
            }
        }
        return operators;
    }

    public void insertRechargeTransaction(String number, String operator, String amount, String date, String time, String transId,
                                          String refId, String status, String userId, String opType, String remark,
                                          String oldBalance, String opcode, String newBalance) {
        // Online rows store the new balance the server reported, under channel GPRS.
        insertRecharge(number, operator, amount, date, time, transId, refId, status, userId, opType, remark, oldBalance, opcode, newBalance, "GPRS");
    }

    public void insertRechargeTransactionSMS(String number, String operator, String amount, String date, String time, String transId,
                                             String refId, String status, String userId, String opType, String remark,
                                             String oldBalance, String opcode) {
        // SMS rows have no new balance yet, so new_balance is null and the history text leaves out
        // its Balance line.
        insertRecharge(number, operator, amount, date, time, transId, refId, status, userId, opType, remark, oldBalance, opcode, null, "SMS");
    }

    private void insertRecharge(String number, String operator, String amount, String date, String time, String transId,
                                String refId, String status, String userId, String opType, String remark,
                                String oldBalance, String opcode, String newBalance, String channel) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("operator", operator);
        values.put("amount", amount);
        values.put("date", date);
        values.put("time", time);
        values.put("trans_id", transId);
        values.put("ref_id", refId);
        values.put("status", status);
        values.put("user_id", userId);
        values.put("op_type", opType);
        values.put("remark", remark);
        values.put("old_balance", oldBalance);
        values.put("opcode", opcode);
        values.put("new_balance", newBalance);
        values.put("channel", channel);
        // card_name and card_id stay null until an SMS reply sets them. For a reply matched by
        // amount to find this row, refId must be stored as the empty string, because a null ref_id
        // does not equal ''.
        insert("recharges", values);
    }

    public boolean checkPendingRecord(String number, String operator, String amount, String date, String status) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT id FROM recharges WHERE number = ? AND operator = ? AND amount = ? AND date = ? AND status = ?",
                     new String[]{number, operator, amount, date, status})) {
            // Returns true when any row matches all five values exactly as text, so "100" does not
            // match "100.00".
            return cursor.moveToFirst();
        }
    }

    public List<TransactionHistoryData> getTransactionHistory() {
        return readHistory(RECHARGE_HISTORY, "GPRS");
    }

    public List<TransactionHistoryData> getTransactionHistorySMS() {
        return readHistory(RECHARGE_HISTORY, "SMS");
    }

    /**
     * Applies the server's SMS reply to the SMS row it answers: the row that already has this
     * reference, else the newest Pending row of this amount (and number, when given) still without one.
     */
    public void upDateTransactionDataSMS(String amount, String refId, String status, String remark, String number, String cardName, String cardId) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The subquery chooses at most one id. Rows whose ref_id equals refId sort first,
            // because the comparison gives 1, and newer ids come next; with no candidate it yields
            // NULL and no row changes. CAST makes "50" and "50.00" equal, and an empty number
            // matches any number. Example: rows 7 and 9 are Pending, 50 and without a reference.
            // The first reply R1 updates row 9, and a repeated R1 finds row 9 again by reference,
            // not row 7.
            db.execSQL("UPDATE recharges SET ref_id = ?, status = ?, remark = ?, card_name = ?, card_id = ? WHERE id ="
                            + " (SELECT id FROM recharges WHERE channel = 'SMS' AND (ref_id = ? OR (ref_id = '' AND status = 'Pending'"
                            + " AND CAST(amount AS REAL) = CAST(? AS REAL) AND (? = '' OR number = ?))) ORDER BY ref_id = ? DESC, id DESC LIMIT 1)",
                    new Object[]{refId, status, remark, cardName, cardId, refId, amount, number, number, refId});
        }
    }

    /** The server references of the online recharges still Pending. */
    public List<String> getPendingRefIds() {
        List<String> refIds = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT DISTINCT ref_id FROM recharges WHERE status = ? AND channel = ? AND ref_id != ''",
                     new String[]{"Pending", "GPRS"})) {
            while (cursor.moveToNext()) {
                refIds.add(cursor.getString(0));
            }
        }
        return refIds;
    }

    public void updateRechargeStatus(String refId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Every row with this reference changes, whatever its channel.
            db.update("recharges", values, "ref_id = ?", new String[]{refId});
        }
    }

    public void InsertWalletTransferData(String refId, String date, String time, String fromId, String toId, String amount, String balance, String status) {
        insertWalletTransfer(refId, date, time, fromId, toId, amount, balance, status, "GPRS");
    }

    public void InsertWalletTransferDataSMS(String refId, String date, String time, String fromId, String toId, String amount, String balance, String status) {
        insertWalletTransfer(refId, date, time, fromId, toId, amount, balance, status, "SMS");
    }

    private void insertWalletTransfer(String refId, String date, String time, String fromId, String toId, String amount, String balance, String status, String channel) {
        ContentValues values = new ContentValues();
        values.put("ref_id", refId);
        values.put("date", date);
        values.put("time", time);
        values.put("from_id", fromId);
        values.put("to_id", toId);
        values.put("amount", amount);
        values.put("balance", balance);
        values.put("status", status);
        values.put("channel", channel);
        insert("wallet_transfers", values);
    }

    private void insert(String table, ContentValues values) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(table, null, values);
        }
    }

    /** The wallet transfers of one channel, newest first, as history rows (number is the receiver's ID). */
    public List<TransactionHistoryData> getWalletHistory(String channel) {
        // The last three columns are empty constants, so the row has no operator, type or code.
        // to_id lands in the number slot and balance in the current-balance slot.
        return readHistory("SELECT date, time, to_id, amount, status, balance, '', '', '' FROM wallet_transfers WHERE channel = ? ORDER BY id DESC", channel);
    }

    /**
     * sql must select nine columns in the order read below and contain a single ? bound to
     * channel.
     */
    private List<TransactionHistoryData> readHistory(String sql, String channel) {
        List<TransactionHistoryData> rows = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.rawQuery(sql, new String[]{channel})) {
            while (cursor.moveToNext()) {
                TransactionHistoryData row = new TransactionHistoryData();
                row.setDate(cursor.getString(0));
                row.setTime(cursor.getString(1));
                row.setNumber(cursor.getString(2));
                row.setAmount(cursor.getString(3));
                row.setStatus(cursor.getString(4));
                row.setCurrentBal(cursor.getString(5));
                row.setOperator(cursor.getString(6));
                row.setType(cursor.getString(7));
                row.setOpcode(cursor.getString(8));
                rows.add(row);
            }
        }
        return rows;
    }
}
