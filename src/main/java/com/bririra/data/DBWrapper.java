/*
 * Defines the SQLite schema of a local cache as an SQLiteOpenHelper. The platform calls onCreate
 * when getWritableDatabase or getReadableDatabase opens a file that does not yet exist, and
 * onCreate issues one CREATE TABLE per entity, 27 in all, through separate execSQL calls. Each
 * table's first column is an INTEGER PRIMARY KEY, and each table ends with an es_expiresOn INTEGER
 * NOT NULL column, so an expiry value is stored on every cached row. onUpgrade only writes a log
 * line, so raising the version number leaves existing tables as they are.
 */
package com.bririra.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite3 Database wrapper.
 */
public class DBWrapper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper, which places it in the app's private databases
     * directory; it is public so other code can name the same file, and renaming it would leave
     * existing installs reading a fresh, empty database.
     */
    public static final String  DATABASE_NAME     = "cache.bririra.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a higher value here
     * calls onUpgrade on an existing file, and a lower one reaches the default onDowngrade, which
     * throws.
     */
    private static final int    DATABASE_VERSION  = 1;

    /**
     * Constructor
     * @param context Android Context
     */
    public DBWrapper( Context context ) {
        // A null CursorFactory selects the platform's default cursors; the database is opened
        // lazily on the first get call, not here.
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate( SQLiteDatabase db ) {

        /*
         *  Instantiate tables
         */
        String strSQL = "CREATE TABLE Caller \t\t(companyIdentifier\t\tINTEGER PRIMARY KEY," +
                        "retailerGroupIdentifier\tINTEGER NOT NULL," +
                        "marketingGroupIdentifier\tINTEGER NOT NULL," +
                        "features\t\t\t\t\tINTEGER NOT NULL," +
                        "callerDescription\t\tTEXT NULL DEFAULT ''," +
                        "loginLogo\t\t\t\tTEXT NULL DEFAULT ''," +
                        "foregroundColor\t\t\tBLOB NULL DEFAULT ''," +
                        "feedbackEmail\t\t\tTEXT NULL DEFAULT ''," +
                        "supportEmail\t\t\t\tTEXT NULL DEFAULT ''," +
                        "supportPhone\t\t\t\tTEXT NULL DEFAULT ''," +
                        "es_expiresOn\t\t\t\tINTEGER NOT NULL);";
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any of these statements
        // throws, none of the tables survive, the stored version stays unset and onCreate runs
        // again on the next open. Columns declared NULL DEFAULT '' get an empty string when an
        // insert omits them. NOT NULL columns have no default, so an insert that leaves out
        // es_expiresOn or any other NOT NULL column is rejected.
        db.execSQL( strSQL );

        // RetailerGroup rows are keyed by the same retailerGroupIdentifier that Caller,
        // UserRetailerGroup, CallerRetailerGroup and RetailerGroupLocation store as a plain
        // integer; no FOREIGN KEY is declared, so the schema never checks that a referenced group
        // exists.
        strSQL = "CREATE TABLE RetailerGroup (retailerGroupIdentifier    INTEGER PRIMARY KEY," +
                    "retailerFeatures           INTEGER NOT NULL," +
                    "retailerGroupDescription   TEXT NULL DEFAULT ''," +
                    "retailerLogoURL            TEXT NULL DEFAULT ''," +
                    "retailerPlainLogoURL       TEXT NULL DEFAULT ''," +
                    "retailerURL                TEXT NULL DEFAULT ''," +
                    "es_expiresOn               INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // Addresses and contact fields are plain TEXT defaulting to empty, while locationHours is
        // a BLOB with no default, so an omitted value is stored as NULL rather than as ''.
        strSQL = "CREATE TABLE RetailLocation\t(locationIdentifier\t\t\tINTEGER PRIMARY KEY," +
                    "retailerNumber             \tINTEGER NOT NULL," +
                    "locationName               \tTEXT NULL DEFAULT ''," +
                    "locationAddress            \tTEXT NULL DEFAULT ''," +
                    "locationCity\t\t\t\t\tTEXT NULL DEFAULT ''," +
                    "locationState              \tTEXT NULL DEFAULT ''," +
                    "locationZip                \tTEXT NULL DEFAULT ''," +
                    "locationPhone              \tTEXT NULL DEFAULT ''," +
                    "locationEmail              \tTEXT NULL DEFAULT ''," +
                    "locationFloorPlanURL       \tTEXT NULL DEFAULT ''," +
                    "locationHours              \tBLOB NULL," +
                    "es_expiresOn               \tINTEGER NOT NULL);";
        db.execSQL( strSQL );

        // User keeps contact and address fields as separate TEXT columns plus jsonCards, a TEXT
        // column that holds cards as one string, beside the separate Card table below.
        strSQL = "CREATE TABLE User (userIdentifier\t\tINTEGER PRIMARY KEY," +
                    "marketExpertPerson\tINTEGER NOT NULL," +
                    "householdNumber\t\tINTEGER NOT NULL," +
                    "userImported\t\t\tINTEGER NOT NULL," +
                    "userEmailVerified\tINTEGER NOT NULL," +
                    "userEmail\t\t\tTEXT NULL DEFAULT ''," +
                    "passHash\t\t\t\tTEXT NULL DEFAULT ''," +
                    "userNamePrefix\t\tTEXT NULL DEFAULT ''," +
                    "userFirstName\t\tTEXT NULL DEFAULT ''," +
                    "userMiddleName\t\tTEXT NULL DEFAULT ''," +
                    "userLastName\t\t\tTEXT NULL DEFAULT ''," +
                    "userNameSuffix\t\tTEXT NULL DEFAULT ''," +
                    "userAddress1\t\t\tTEXT NULL DEFAULT ''," +
                    "userAddress2\t\t\tTEXT NULL DEFAULT ''," +
                    "userCity\t\t\t\tTEXT NULL DEFAULT ''," +
                    "userState\t\t\tTEXT NULL DEFAULT ''," +
                    "userZip\t\t\t\tTEXT NULL DEFAULT ''," +
                    "userHomePhone\t\tTEXT NULL DEFAULT ''," +
                    "userMobilePhone\t\tTEXT NULL DEFAULT ''," +
                    "jsonCards\t\t\tTEXT NULL DEFAULT ''," +
                    "es_expiresOn\t\t\tINTEGER NOT NULL);";
        db.execSQL( strSQL );

        // Card repeats the name, address and phone columns of User for each card, with integer
        // flag columns such as cardRequiresVerification and primaryCard stored as NOT NULL
        // INTEGER.
        strSQL = "CREATE TABLE Card (cardIdentifier             INTEGER PRIMARY KEY," +
                    "marketExpertPerson         INTEGER NOT NULL," +
                    "cardRequiresVerification   INTEGER NOT NULL," +
                    "primaryCard                INTEGER NOT NULL," +
                    "cardNickname               TEXT NULL DEFAULT ''," +
                    "cardFirstName              TEXT NULL DEFAULT ''," +
                    "cardMiddleName             TEXT NULL DEFAULT ''," +
                    "cardLastName               TEXT NULL DEFAULT ''," +
                    "cardAddress1               TEXT NULL DEFAULT ''," +
                    "cardAddress2               TEXT NULL DEFAULT ''," +
                    "cardCity                   TEXT NULL DEFAULT ''," +
                    "cardState                  TEXT NULL DEFAULT ''," +
                    "cardZip                    TEXT NULL DEFAULT ''," +
                    "cardHomePhone              TEXT NULL DEFAULT ''," +
                    "cardMobilePhone            TEXT NULL DEFAULT ''," +
                    "es_expiresOn               INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // Smallest entity layout: a key, two text fields that default to empty, and the expiry
        // column shared by every table.
        strSQL = "CREATE TABLE CouponProvider (couponProviderIdentifier           INTEGER PRIMARY KEY," +
                    "providerName               TEXT NULL DEFAULT ''," +
                    "imageName                  TEXT NULL DEFAULT ''," +
                    "es_expiresOn               INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // UserRetailerGroup, CallerRetailerGroup, RetailerGroupLocation and the other link tables
        // below each give a pair of identifiers its own surrogate primary key; no UNIQUE
        // constraint spans the pair, so the same pair can be stored more than once under different
        // keys.
        strSQL = "CREATE TABLE UserRetailerGroup (userRetailerGroupIdentifier  INTEGER PRIMARY KEY," +
                    "userIdentifier               INTEGER NOT NULL," +
                    "defaultGroup                 INTEGER NOT NULL," +
                    "selectedLocationIdentifier   INTEGER NOT NULL," +
                    "retailerGroupIdentifier      INTEGER NOT NULL," +
                    "es_expiresOn                 INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE CallerRetailerGroup (crgIdentifier                   INTEGER PRIMARY KEY," +
                    "companyIdentifier            INTEGER NOT NULL," +
                    "retailerGroupIdentifier      INTEGER NOT NULL," +
                    "es_expiresOn                 INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE RetailerGroupLocation (rglIdentifier                INTEGER PRIMARY KEY," +
                    "retailerGroupIdentifier      INTEGER NOT NULL," +
                    "locationIdentifier           INTEGER NOT NULL," +
                    "es_expiresOn                 INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // recipeCount is stored on the category row itself, so it is whatever value was written
        // and is not derived from the Recipe table.
        strSQL = "CREATE TABLE RecipeCategory (recipeCategoryIdentifier         INTEGER PRIMARY KEY," +
                    "recipeCount                      INTEGER NOT NULL," +
                    "categoryName                     TEXT NULL DEFAULT ''," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // Recipe keeps its structured sections (header, ingredients, instructions, nutrition,
        // winePairings) as BLOB columns with no default, so a row inserted without them holds NULL
        // in each.
        strSQL = "CREATE TABLE Recipe (recipeIdentifier                 INTEGER PRIMARY KEY," +
                    "recipeName                       TEXT NULL DEFAULT ''," +
                    "imageURL                         TEXT NULL DEFAULT ''," +
                    "thumbnailURL                     TEXT NULL DEFAULT ''," +
                    "imageCredit                      TEXT NULL DEFAULT ''," +
                    "header                           BLOB NULL," +
                    "ingredients                      BLOB NULL," +
                    "instructions                     BLOB NULL," +
                    "nutrition                        BLOB NULL," +
                    "winePairings                     BLOB NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // TrendingRecipe and RecipeSearch share the same column layout, and unlike Recipe their
        // text columns are NOT NULL with no default, so every insert must supply thumbnailUrl,
        // recipeName and imageCredit.
        strSQL = "CREATE TABLE TrendingRecipe (trendingRecipeIdentifier         INTEGER PRIMARY KEY," +
                    "recipeIdentifier                 INTEGER NOT NULL," +
                    "thumbnailUrl                     TEXT NOT NULL," +
                    "recipeName                       TEXT NOT NULL," +
                    "imageCredit                      TEXT NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE RecipeSearch (recipeSearchIdentifier       INTEGER PRIMARY KEY," +
                    "recipeIdentifier                 INTEGER NOT NULL," +
                    "thumbnailUrl                     TEXT NOT NULL," +
                    "recipeName                       TEXT NOT NULL," +
                    "imageCredit                      TEXT NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // CategoryGroup holds only an ordering position; its categories are linked through
        // CategoryGroupRecipeCategory below.
        strSQL = "CREATE TABLE CategoryGroup (categoryGroupIdentifier          INTEGER PRIMARY KEY," +
                    "categoryPosition                 INTEGER NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE CategoryGroupRecipeCategory (cgrcIdentifier                   INTEGER PRIMARY KEY," +
                    "categoryGroupIdentifier          INTEGER NOT NULL," +
                    "recipeCategoryIdentifier         INTEGER NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // dateModified is an INTEGER, and recipeName and imageThumbnail are copied onto each box
        // row as NOT NULL text.
        strSQL = "CREATE TABLE UserRecipeBox (userRecipeBoxIdentifier          INTEGER PRIMARY KEY," +
                    "recipeIdentifier                 INTEGER NOT NULL," +
                    "userIdentifier                   INTEGER NOT NULL," +
                    "dateModified                     INTEGER NOT NULL," +
                    "recipeName                       TEXT NOT NULL," +
                    "imageThumbnail                   TEXT NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // pageName is declared INTEGER; under SQLite type affinity a text value that does not look
        // numeric is still stored, as TEXT.
        strSQL = "CREATE TABLE AdPage (adPageIdentifier                 INTEGER PRIMARY KEY," +
                    "pageName                         INTEGER NOT NULL," +
                    "thumbnail                        TEXT NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE AdDepartment (adDepartmentIdentifier           INTEGER PRIMARY KEY," +
                    "itemCount                        INTEGER NOT NULL," +
                    "departmentName                   TEXT NOT NULL," +
                    "es_expiresOn                     INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE AdDepartmentItem (adDepartmentItemIdentifier    INTEGER PRIMARY KEY," +
                    "adDepartmentIdentifier        INTEGER NOT NULL," +
                    "adItemIdentifier              INTEGER NOT NULL," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE AdPageItem (adPageItemIdentifier          INTEGER PRIMARY KEY," +
                    "adPageIdentifier              INTEGER NOT NULL," +
                    "adItemIdentifier              INTEGER NOT NULL," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // AdItem carries adPageIdentifier, recipeIdentifier and departmentIdentifier as NOT NULL
        // integers directly, alongside the AdPageItem and AdDepartmentItem link tables above.
        strSQL = "CREATE TABLE AdItem (adItemIdentifier          INTEGER PRIMARY KEY," +
                    "adPageIdentifier          INTEGER NOT NULL," +
                    "recipeIdentifier          INTEGER NOT NULL," +
                    "departmentIdentifier      INTEGER NOT NULL," +
                    "expiration                INTEGER NOT NULL," +
                    "itemName                  TEXT NULL DEFAULT ''," +
                    "itemHeading               TEXT NULL DEFAULT ''," +
                    "itemPrice                 TEXT NULL DEFAULT ''," +
                    "itemPriceDetails          TEXT NULL DEFAULT ''," +
                    "dealDetails               TEXT NULL DEFAULT ''," +
                    "recipeName                TEXT NULL DEFAULT ''," +
                    "recipeKeywords            TEXT NULL DEFAULT ''," +
                    "imageURL                  TEXT NULL DEFAULT ''," +
                    "recipeImageURL            TEXT NULL DEFAULT ''," +
                    "es_expiresOn              INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // ECoupon keeps seven integer flags and stores value and the timestamps created,
        // expiration, lastModified, start and end as REAL, separate from the INTEGER es_expiresOn
        // column.
        strSQL = "CREATE TABLE ECoupon (ecouponIdentifier          INTEGER PRIMARY KEY," +
                    "targetExpertIdentifier     INTEGER NOT NULL," +
                    "providerOfferIdentifier    INTEGER NOT NULL," +
                    "daysUntilExpiry            INTEGER NOT NULL," +
                    "providerIdentifier         INTEGER NOT NULL," +
                    "active                     INTEGER NOT NULL," +
                    "clipped                    INTEGER NOT NULL," +
                    "endingSoon                 INTEGER NOT NULL," +
                    "redeemed                   INTEGER NOT NULL," +
                    "expired                    INTEGER NOT NULL," +
                    "newCoupon                  INTEGER NOT NULL," +
                    "value                      REAL NOT NULL," +
                    "created                    REAL NOT NULL," +
                    "expiration                 REAL NOT NULL," +
                    "lastModified               REAL NOT NULL," +
                    "start                      REAL NOT NULL," +
                    "end                        REAL NOT NULL," +
                    "consumerInstructions       TEXT NULL DEFAULT ''," +
                    "couponName                 TEXT NULL DEFAULT ''," +
                    "displayValue               TEXT NULL DEFAULT ''," +
                    "unclipNote                 TEXT NULL DEFAULT ''," +
                    "purchaseDescription        TEXT NULL DEFAULT ''," +
                    "usageMessage               TEXT NULL DEFAULT ''," +
                    "imageURL                   TEXT NULL DEFAULT ''," +
                    "es_expiresOn               INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // departmentIdentifier is declared TEXT here but INTEGER in Department and
        // DepartmentShoppingListItem; under TEXT affinity an integer written here is stored as
        // text, so comparisons with those tables must convert. expiration is the only nullable
        // INTEGER in the table.
        strSQL = "CREATE TABLE ShoppingListItem (shoppingListItemIdentifier    INTEGER PRIMARY KEY," +
                    "itemIdentifier                INTEGER NOT NULL," +
                    "recipeIdentifier              INTEGER NOT NULL," +
                    "ecouponIdentifier             INTEGER NOT NULL," +
                    "adItemIdentifier              INTEGER NOT NULL," +
                    "departmentIdentifier          TEXT NOT NULL," +
                    "quantity                      INTEGER NOT NULL," +
                    "checked                       INTEGER NOT NULL," +
                    "createdDate                   INTEGER NOT NULL," +
                    "expiration                    INTEGER NULL," +
                    "itemName                      TEXT NULL DEFAULT ''," +
                    "details                       TEXT NULL DEFAULT ''," +
                    "dealDetails                   TEXT NULL DEFAULT ''," +
                    "createdBy                     TEXT NULL DEFAULT ''," +
                    "lastUpdatedBy                 TEXT NULL DEFAULT ''," +
                    "usageMessage                  TEXT NULL DEFAULT ''," +
                    "thumbnailURL                  TEXT NULL DEFAULT ''," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE Department (departmentIdentifier          INTEGER PRIMARY KEY," +
                    "departmentName                TEXT NULL DEFAULT ''," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // departmentType is a NOT NULL integer that each link row between a department and a
        // shopping-list item must carry.
        strSQL = "CREATE TABLE DepartmentShoppingListItem (dslItemIdentifier             INTEGER PRIMARY KEY," +
                    "departmentIdentifier          INTEGER NOT NULL," +
                    "shoppingListItemIdentifier    INTEGER NOT NULL," +
                    "departmentType                INTEGER NOT NULL," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        strSQL = "CREATE TABLE HelpTopic (topicIdentifier               INTEGER PRIMARY KEY," +
                    "topicUrl                      TEXT NOT NULL," +
                    "topicName                     TEXT NOT NULL," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // balance, rewardThreshold and earnedPercentage are REAL, while totalEarned and
        // totalRedeemed are NOT NULL TEXT and hold whatever strings are written to them.
        strSQL = "CREATE TABLE Program (programIdentifier             INTEGER PRIMARY KEY," +
                    "balance                       REAL NOT NULL," +
                    "rewardThreshold               REAL NOT NULL," +
                    "earnedPercentage              REAL NOT NULL," +
                    "programName                   TEXT NOT NULL," +
                    "accrualDisplay                TEXT NOT NULL," +
                    "promo                         TEXT NOT NULL," +
                    "earningDescription            TEXT NOT NULL," +
                    "totalEarned                   TEXT NOT NULL," +
                    "totalRedeemed                 TEXT NOT NULL," +
                    "es_expiresOn                  INTEGER NOT NULL);";
        db.execSQL( strSQL );

        // Calls onUpgrade with both versions set to 1, so creating the database also writes the
        // upgrade warning, with the message "from version 1 to 1".
        this.onUpgrade( db, 1, 1 );
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // Logs at warning level only: no table is altered, dropped or recreated, so any change to
        // the CREATE statements above reaches only databases created after the change.
        Log.w( DBWrapper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion );

    }

}
