/*
 * Holds the SQL text and the table and column names for a local database of accounts and of user
 * authentication modalities. CREATE_TABLE and CREATE_TEMPORARY_TABLE define the same nine columns
 * in the same order. That shared order is what lets COPY_TABLE_CARDINFO_TEMP and
 * COPY_TABLE_TEMP_CARDINFO move rows with SELECT * between the main table and TEMP. Queries with ?
 * placeholders need their arguments bound in the order the placeholders appear.
 */
package com.ca.mobile3ds.util;

public class DBConstants {

    public static final String DB_NAME = "Mobile3DS";
    public static final String TABLE_NAME = "CAACCOUNTS";
    public static final String TEMP_TABLE = "TEMP";
    public static final String TABLE_USER_AUTHENTICATION_MODALITIES
            = "SAUSERAUTHMODALITIES";

    public static final String COLUMN_ACCOUNT_ID = "ACCOUNTID";
    public static final String COLUMN_ACCOUNT_TYPE = "ACCOUNTTYPE";
    public static final String COLUMN_DISPLAYNAME = "DISPLAYNAME";
    public static final String COLUMN_ORG_NAME = "ORGNAME";
    public static final String COLUMN_DEVICE_CRED_PROFILE = "DEVICECREDPROFILE";
    public static final String COLUMN_USER_CRED_PROFILE = "USERCREDPROFILE";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_MODALITY = "MODALITY";
    public static final String COLUMN_SERVERURL = "SERVERURL";
    public static final String COLUMN_DEVICECREDENTIAL = "DEVICECREDENTIAL";
    public static final String COLUMN_USERCREDENTIAL = "USERCREDENTIAL";
    public static final int DATABASE_VERSION = 1;
    /**
     * Column projection for account reads. Its order puts DISPLAYNAME before SERVERURL, unlike the
     * creation order, so a reader using this array gets values in the array's order, not the
     * table's.
     */
    public static final String[] COLUMNS = {COLUMN_ACCOUNT_ID, COLUMN_ACCOUNT_TYPE,
            COLUMN_DEVICE_CRED_PROFILE, COLUMN_USER_CRED_PROFILE, COLUMN_ORG_NAME,
            COLUMN_DISPLAYNAME, COLUMN_SERVERURL, COLUMN_DEVICECREDENTIAL,
            COLUMN_USERCREDENTIAL};

    public static final String[] COLUMNS_MODALITY = {COLUMN_MODALITY, COLUMN_STATUS};

    public static final String DB_ERROR = "Database Error";

    /**
     * Matches both parts of the composite primary key, so a lookup returns at most one row; bind
     * the account id first, then the type.
     */
    public static final String WHERE_CLAUSE = COLUMN_ACCOUNT_ID+" = ? AND "+COLUMN_ACCOUNT_TYPE+" = ?";
    public static final String WHERE_CLAUSE_MODALITY = COLUMN_MODALITY+" = ?";
    public static final String ORGNAME_WHERE_CLAUSE = COLUMN_ORG_NAME + " = ?";
    public static final String MASTER_ACCOUNT_TYPE =  "MASTER";

    /**
     * The primary key on (ACCOUNTID, ACCOUNTTYPE) lets one id exist under several account types
     * but rejects a second row with the same pair, and "if not exists" makes repeated creation a
     * no-op.
     */
    public static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + " (" +
            COLUMN_ACCOUNT_ID + " VARCHAR(100)," +
            COLUMN_ACCOUNT_TYPE + " VARCHAR(20)," +
            COLUMN_DEVICE_CRED_PROFILE + " VARCHAR(100)," +
            COLUMN_USER_CRED_PROFILE + " VARCHAR(100)," +
            COLUMN_ORG_NAME + " VARCHAR(50)," +
            COLUMN_SERVERURL + " VARCHAR(255)," +
            COLUMN_DISPLAYNAME + " VARCHAR(50)," +
            COLUMN_DEVICECREDENTIAL + " VARCHAR(512)," +
            COLUMN_USERCREDENTIAL + " VARCHAR(512)," +
            "PRIMARY KEY(" + COLUMN_ACCOUNT_ID + "," + COLUMN_ACCOUNT_TYPE + ")" +
            ")";

    /**
     * Create table TEMP (ACCOUNTID VARCHAR(100),ACCOUNTTYPE VARCHAR(20),DEVICECREDPROFILE VARCHAR(100),
     * USERCREDPROFILE VARCHAR(100),ORGNAME VARCHAR(50),SERVERURL VARCHAR(255),DISPLAYNAME VARCHAR(50),
     * DEVICECREDENTIAL VARCHAR(512),
     * USERCREDENTIAL VARCHAR(512),PRIMARY KEY(ACCOUNTID,ACCOUNTTYPE))";
     */
    public static final String CREATE_TEMPORARY_TABLE = "create table if not exists " + TEMP_TABLE + " (" +
            COLUMN_ACCOUNT_ID + " VARCHAR(100)," +
            COLUMN_ACCOUNT_TYPE + " VARCHAR(20)," +
            COLUMN_DEVICE_CRED_PROFILE + " VARCHAR(100)," +
            COLUMN_USER_CRED_PROFILE + " VARCHAR(100)," +
            COLUMN_ORG_NAME + " VARCHAR(50)," +
            COLUMN_SERVERURL + " VARCHAR(255)," +
            COLUMN_DISPLAYNAME + " VARCHAR(50)," +
            COLUMN_DEVICECREDENTIAL + " VARCHAR(512)," +
            COLUMN_USERCREDENTIAL + " VARCHAR(512)," +
            "PRIMARY KEY(" + COLUMN_ACCOUNT_ID + "," + COLUMN_ACCOUNT_TYPE + ")" + ")";

    public static final String DELETE_ALL_ACCOUNTS_QUERY = "delete from " + TABLE_NAME;
    public static final String DELETE_ALL_AUTH_TYPES_QUERY = "delete from " + TABLE_USER_AUTHENTICATION_MODALITIES;
    /**
     * Keeps every row whose type is MASTER; under SQL comparison rules a row whose ACCOUNTTYPE is
     * NULL also survives, since NULL != 'MASTER' is not true.
     */
    public static final String DELETE_ALL_WITHOUT_MASTER_ACCOUNT = "delete from " + TABLE_NAME
            + " where " + COLUMN_ACCOUNT_TYPE + " != '" + MASTER_ACCOUNT_TYPE + "'";

    /**
     * The primary key on MODALITY alone allows one STATUS row per modality, which
     * WHERE_CLAUSE_MODALITY selects.
     */
    public static final String CREATE_MODALITY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_AUTHENTICATION_MODALITIES
            + " (" +

            COLUMN_MODALITY + " INT(1)," + COLUMN_STATUS + " INT(1)," +
            "PRIMARY KEY(" + COLUMN_MODALITY + ")" + ")";


    public static final String COPY_TABLE_CARDINFO_TEMP = "INSERT INTO " + TEMP_TABLE + " SELECT * FROM  " + TABLE_NAME;
    /**
     * Ends in a space so a table name can be appended, e.g. DROP_TABLE + TEMP_TABLE gives "drop
     * table TEMP".
     */
    public static final String DROP_TABLE = "drop table ";
    public static final String COPY_TABLE_TEMP_CARDINFO = "INSERT INTO " + " " + TABLE_NAME + "  SELECT * FROM " + TEMP_TABLE;
    /**
     * Counts the accounts bound to one server URL; bind the URL as its only argument.
     */
    public static final String QUERY_COUNT_SERVER_URL_ENTRY = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " +
            COLUMN_SERVERURL + "= ?";
}
