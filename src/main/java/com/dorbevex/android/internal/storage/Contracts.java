/*
 * Defines the table and column names of the local SQLite store as string constants, one nested
 * holder per table. DataBaseHelper concatenates these constants into its CREATE TABLE, ALTER and
 * query statements, so a renamed constant changes the stored schema. Each holder's ALL_COLUMNS
 * array is meant as a query projection, so cursor column positions follow the array's order rather
 * than the order in which the table was created. Every holder implements BaseColumns and so
 * inherits _ID, which resolves to "_id". Only LogEntry and SessionEntry are public; the other
 * holders are reachable only from this package.
 */
package com.dorbevex.android.internal.storage;

import android.provider.BaseColumns;

/**
 * The java class contracts.
 */
public class Contracts {

    // Empty constructor to prevent instantiation
    private Contracts() {

    }


    /**
     * The table definition of campaign to triggers geofencing areas table.
     */
    static abstract class CampaignGeofencingAreaEntry implements BaseColumns {
        /**
         * DataBaseHelper creates this table with latitude and longitude as REAL and radius as
         * INTEGER. No column is declared unique, so several areas can carry the same trigger
         * configuration identifier.
         */
        public static final String TABLE_NAME = "geofencing_areas";

        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_AREA_IDENTIFIER = "area_id";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_RADIUS = "radius";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_AREA_IDENTIFIER, COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE, COLUMN_NAME_RADIUS};

    }


    /**
     * The table definition of campaign to events table.
     */
    static abstract class CampaignEventEntry implements BaseColumns {
        /**
         * In the DDL, is_unless_event, type and unless_event_triggered are INTEGER columns, and
         * detail_string and detail_hash are TEXT.
         */
        public static final String TABLE_NAME = "events";

        public static final String COLUMN_NAME_EVENT_CONF_IDENTIFIER = "event_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_EVENT_NAME = "name";
        public static final String COLUMN_NAME_IS_UNLESS_EVENT = "is_unless_event";
        public static final String COLUMN_NAME_DETAIL_TYPE = "type";
        public static final String COLUMN_NAME_DETAIL_STRING = "detail_string";
        public static final String COLUMN_NAME_DETAIL_HASH = "detail_hash";
        public static final String COLUMN_NAME_UNLESS_EVENT_TRIGGERED = "unless_event_triggered";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_EVENT_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_EVENT_NAME, COLUMN_NAME_IS_UNLESS_EVENT, COLUMN_NAME_DETAIL_TYPE, COLUMN_NAME_DETAIL_STRING, COLUMN_NAME_DETAIL_HASH, COLUMN_NAME_UNLESS_EVENT_TRIGGERED};

    }

    /**
     * The table definition of campaign to event confs table.
     */
    static abstract class CampaignEventConfEntry implements BaseColumns {
        /**
         * Threshold and count are stored as INTEGER and operator as TEXT. Nothing here is unique,
         * so one trigger identifier can own several event configurations.
         */
        public static final String TABLE_NAME = "event_conf";

        public static final String COLUMN_NAME_TRIGGER_IDENTIFIER = "trigger_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_THRESHOLD = "threshold";
        public static final String COLUMN_NAME_COUNT = "count";
        public static final String COLUMN_NAME_OPERATOR = "operator";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_TRIGGER_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_IDENTIFIER, COLUMN_NAME_THRESHOLD, COLUMN_NAME_COUNT, COLUMN_NAME_OPERATOR};

    }

    /**
     * The table definition of campaign to unless event table.
     */
    static abstract class CampaignTriggerConfUnlessEventEntry implements BaseColumns {
        /**
         * The trigger configuration identifier is created as INTEGER UNIQUE ON CONFLICT FAIL. A
         * second insert with the same value fails instead of replacing the row. The same column is
         * TEXT in the triggers, events and geofencing tables.
         */
        public static final String TABLE_NAME = "unless_event";

        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_BOOLEAN_LOGIC};

    }

    /**
     * The table definition of campaign to triggers table.
     */
    static abstract class CampaignTriggerEntry implements BaseColumns {
        /**
         * App launch count is stored as INTEGER. No column is unique, so a campaign can have
         * several trigger rows.
         */
        public static final String TABLE_NAME = "triggers";

        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";
        public static final String COLUMN_NAME_APP_LAUNCH_COUNT = "app_launch_count";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_TRIGGER_CONF_IDENTIFIER, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_BOOLEAN_LOGIC, COLUMN_NAME_APP_LAUNCH_COUNT};

    }


    /**
     * The table definition of campaign to triggers conf table.
     */
    static abstract class CampaignTriggerConfEntry implements BaseColumns {
        /**
         * The campaign identifier is UNIQUE ON CONFLICT FAIL, which allows at most one
         * configuration row per non-null campaign identifier. Inserting a duplicate fails rather
         * than overwriting.
         */
        public static final String TABLE_NAME = "triggers_confs";

        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_EVERY_TIME = "every_time";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_CAMPAIGN_IDENTIFIER, COLUMN_NAME_EVERY_TIME, COLUMN_NAME_BOOLEAN_LOGIC};

    }


    /**
     * The campaign table definition
     */
    static abstract class CampaignEntry implements BaseColumns {
        /**
         * The identifier is UNIQUE ON CONFLICT FAIL. Viewed, triggered, canceled and in_app_delay
         * are NOT NULL, so every insert must supply them. Start and end dates are INTEGER columns.
         */
        public static final String TABLE_NAME = "campaigns";

        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_HAS_TRIGGER = "has_trigger";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_IS_VIEWED = "viewed";
        public static final String COLUMN_NAME_IS_TRIGGERED = "triggered";
        public static final String COLUMN_NAME_IS_CANCELED = "canceled";
        public static final String COLUMN_NAME_IN_APP_DELAY = "in_app_delay";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_IDENTIFIER, COLUMN_NAME_HAS_TRIGGER, COLUMN_NAME_NAME, COLUMN_NAME_START_DATE, COLUMN_NAME_END_DATE, COLUMN_NAME_TYPE, COLUMN_NAME_CONTENT, COLUMN_NAME_IS_VIEWED, COLUMN_NAME_IS_TRIGGERED, COLUMN_NAME_IS_CANCELED, COLUMN_NAME_IN_APP_DELAY};

    }

    /**
     * The table definition of logs
     */
    public static abstract class LogEntry implements BaseColumns {
        /**
         * Session local id, type, name, date and sent are NOT NULL. The byte_size column is absent
         * from the original CREATE TABLE and is only added by the version 14 migration, which also
         * fills it for existing rows.
         */
        public static final String TABLE_NAME = "logs";

        /**
         * Uses the same column name as SessionEntry.COLUMN_NAME_LOCAL_ID.
         */
        public static final String COLUMN_NAME_SESSION_LOCAL_ID = "session_local_id";
        public static final String COLUMN_NAME_TYPE = "log_type";
        public static final String COLUMN_NAME_NAME = "log_name";
        public static final String COLUMN_NAME_DATE = "log_date";
        public static final String COLUMN_NAME_DETAILS = "log_details";
        public static final String COLUMN_NAME_USER_ID = "log_user_id";
        public static final String COLUMN_NAME_SENT = "log_sent";
        public static final String COLUMN_NAME_BYTE_SIZE = "byte_size";

        /**
         * This order differs from the CREATE TABLE order (name and user id come before date and
         * type). Readers using this projection must therefore look up indices by name or follow
         * this array.
         */
        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_SESSION_LOCAL_ID, COLUMN_NAME_NAME, COLUMN_NAME_USER_ID, COLUMN_NAME_DATE, COLUMN_NAME_TYPE, COLUMN_NAME_DETAILS, COLUMN_NAME_SENT, COLUMN_NAME_BYTE_SIZE};
    }

    /**
     * The Campaign Messages
     */
    static abstract class FollowPushMessageEntry implements BaseColumns {
        /**
         * This table is created without an _id column. The TEXT id is its primary key, so
         * ALL_COLUMNS lists only the named columns.
         */
        public static final String TABLE_NAME = "fa_push_message";

        /**
         * The version 15 migration rewrites this value to the campaign id found in the row's
         * stored data.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATA = "data";
        /**
         * Stored as TEXT, not INTEGER like the other date columns.
         */
        public static final String COLUMN_NAME_DATE = "added_time";
        public static final String COLUMN_NAME_STATE = "state";


        public static final String[] ALL_COLUMNS =
                {COLUMN_NAME_ID, COLUMN_NAME_TYPE, COLUMN_NAME_DATA, COLUMN_NAME_DATE, COLUMN_NAME_STATE};
    }

    /**
     * The table definition of user attributes
     */

    static abstract class AttributeEntry implements BaseColumns {
        /**
         * Created without an _id column. The primary key spans customer id, key, value and action.
         */
        public static final String TABLE_NAME = "user_attribute";

        public static final String COLUMN_NAME_CUID = "customer_id";
        public static final String COLUMN_NAME_CUID_TYPE = "customer_id_type";
        public static final String COLUMN_NAME_KEY = "attribute_key";
        public static final String COLUMN_NAME_VALUE = "attribute_value";
        public static final String COLUMN_NAME_TYPE = "attribute_type";
        public static final String COLUMN_NAME_ADDED_TIME = "attribute_added_time";
        public static final String COLUMN_NAME_ACTION = "action_type";

        /**
         * Action comes before added time here, while the CREATE TABLE declares added time first.
         */
        public static final String[] ALL_COLUMNS = {COLUMN_NAME_CUID, COLUMN_NAME_CUID_TYPE, COLUMN_NAME_KEY, COLUMN_NAME_VALUE, COLUMN_NAME_TYPE, COLUMN_NAME_ACTION, COLUMN_NAME_ADDED_TIME};
    }



    /**
     * The table definition for session info
     */
    public static abstract class SessionEntry implements BaseColumns {
        /**
         * The version 14 migration adds further session columns (appVersion, sessionTimeOut,
         * buildNumber and others) by literal name. They have no constants in this holder and are
         * not part of ALL_COLUMNS.
         */
        public static final String TABLE_NAME = "sessions";

        public static final String COLUMN_NAME_LOCAL_ID = "session_local_id";
        public static final String COLUMN_NAME_ID = "session_id";
        public static final String COLUMN_NAME_START = "start_date";
        /**
         * The stored column name is "id_date". Queries must use this constant rather than an
         * assumed "end_date".
         */
        public static final String COLUMN_NAME_END = "id_date";
        public static final String COLUMN_NAME_CLOSED = "closed";

        public static final String[] ALL_COLUMNS =
                {_ID, COLUMN_NAME_LOCAL_ID, COLUMN_NAME_ID, COLUMN_NAME_START, COLUMN_NAME_END, COLUMN_NAME_CLOSED};
    }
}
