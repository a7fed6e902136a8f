/*
 * Holds one public static handle for each cache entity, 27 in all, matching the tables in
 * DBWrapper, and fills them all in initInstances. Each handle comes from that class's static
 * initInstance, which receives the application Context and a duration in milliseconds built from
 * the unit constants here. The fields stay null until initInstances runs, so it must be called
 * before any ORM field is used. A later call replaces every handle.
 */
package com.bririra.data;

import android.content.Context;

import com.bririra.data.orm.AdDepartmentItemORM;
import com.bririra.data.orm.AdDepartmentORM;
import com.bririra.data.orm.AdItemORM;
import com.bririra.data.orm.AdPageItemORM;
import com.bririra.data.orm.AdPageORM;
import com.bririra.data.orm.CallerORM;
import com.bririra.data.orm.CallerRetailerGroupORM;
import com.bririra.data.orm.CardORM;
import com.bririra.data.orm.CategoryGroupORM;
import com.bririra.data.orm.CategoryGroupRecipeCategoryORM;
import com.bririra.data.orm.CouponProviderORM;
import com.bririra.data.orm.DepartmentORM;
import com.bririra.data.orm.DepartmentShoppingListItemORM;
import com.bririra.data.orm.ECouponORM;
import com.bririra.data.orm.HelpTopicORM;
import com.bririra.data.orm.ProgramORM;
import com.bririra.data.orm.RecipeCategoryORM;
import com.bririra.data.orm.RecipeORM;
import com.bririra.data.orm.RecipeSearchORM;
import com.bririra.data.orm.RetailLocationORM;
import com.bririra.data.orm.RetailerGroupLocationORM;
import com.bririra.data.orm.RetailerGroupORM;
import com.bririra.data.orm.ShoppingListItemORM;
import com.bririra.data.orm.TrendingRecipeORM;
import com.bririra.data.orm.UserORM;
import com.bririra.data.orm.UserRecipeBoxORM;
import com.bririra.data.orm.UserRetailerGroupORM;

/**
 * Object Relational Model for local cache;  coordinates and caches data locally
 * between errant internet connections.
 */
public class ORM {

    /**
     * Public, static and not final, so every reference goes through these shared fields, and any
     * code can reassign one.
     */
    public static CallerORM                             Caller;
    public static RetailerGroupORM                      RetailerGroup;
    public static RetailLocationORM                     RetailLocation;
    public static UserORM                               User;
    public static CardORM                               Card;
    public static CouponProviderORM                     CouponProvider;
    public static UserRetailerGroupORM                  UserRetailerGroup;
    public static CallerRetailerGroupORM                CallerRetailerGroup;
    public static RetailerGroupLocationORM              RetailerGroupLocation;
    public static RecipeCategoryORM                     RecipeCategory;
    public static RecipeORM                             Recipe;
    public static TrendingRecipeORM                     TrendingRecipe;
    public static RecipeSearchORM                       RecipeSearch;
    public static CategoryGroupORM                      CategoryGroup;
    public static CategoryGroupRecipeCategoryORM        CategoryGroupRecipeCategory;
    public static UserRecipeBoxORM                      UserRecipeBox;
    public static AdPageORM                             AdPage;
    public static AdDepartmentORM                       AdDepartment;
    public static AdDepartmentItemORM                   AdDepartmentItem;
    public static AdPageItemORM                         AdPageItem;
    public static AdItemORM                             AdItem;
    public static ECouponORM                            ECoupon;
    public static ShoppingListItemORM                   ShoppingListItem;
    public static DepartmentORM                         Department;
    public static DepartmentShoppingListItemORM         DepartmentShoppingListItem;
    public static HelpTopicORM                          HelpTopic;
    public static ProgramORM                            Program;

    /**
     * -1 is negative, unlike every duration built from the unit constants, so it can be told apart
     * from any real duration.
     */
    private static final long NO_CACHE                = -1;

    /**
     * Unit constants in milliseconds, each built from the one before it: 1000, 60000, 3,600,000,
     * 86,400,000 and 604,800,000.
     */
    private static final long msSECOND                = 1000;
    private static final long msMINUTE                = msSECOND * 60;
    private static final long msHOUR                  = msMINUTE * 60;
    private static final long msDAY                   = msHOUR * 24;
    /**
     * Declared long, so products such as 28 * msDAY = 2,419,200,000, which is above
     * Integer.MAX_VALUE, are computed in long arithmetic without overflowing.
     */
    private static final long msWEEK                  = msDAY * 7;

    /**
     * Bririra mutators expire every 28 days
     */
    public static final long PREFIXES_EXPIRE          = 28 * msDAY;
    /**
     * 28 * msDAY = 2,419,200,000 ms, the same value as PREFIXES_EXPIRE and STATES_EXPIRE.
     */
    public static final long SUFFIXES_EXPIRE          = 28 * msDAY;
    public static final long STATES_EXPIRE            = 28 * msDAY;

    /**
     * Initializes each of the object relational mappings for local caching.
     * @param context Application context
     */
    public static void initInstances( final Context context ) {

        // Most handles get 30 * msSECOND = 30,000 ms. Every assignment runs in sequence with the
        // same Context, so an exception from any initInstance leaves the fields after it still
        // null.
        ORM.Caller                              = CallerORM.initInstance                            ( context, 30 * msSECOND);
        ORM.RetailerGroup                       = RetailerGroupORM.initInstance                     ( context, 30 * msSECOND );
        ORM.RetailLocation                      = RetailLocationORM.initInstance                    ( context, 30 * msSECOND );
        ORM.User                                = UserORM.initInstance                              ( context, 30 * msSECOND);
        ORM.Card                                = CardORM.initInstance                              ( context, 30 * msSECOND );
        // 4 * msHOUR = 14,400,000 ms, the value also given to TrendingRecipe, RecipeSearch,
        // AdPage, ECoupon and ShoppingListItem.
        ORM.CouponProvider                      = CouponProviderORM.initInstance                    ( context, 4 * msHOUR);
        ORM.UserRetailerGroup                   = UserRetailerGroupORM.initInstance                 ( context, 30 * msSECOND);
        ORM.CallerRetailerGroup                 = CallerRetailerGroupORM.initInstance               ( context, 30 * msSECOND);
        ORM.RetailerGroupLocation               = RetailerGroupLocationORM.initInstance             ( context, 30 * msSECOND);
        // 15 * msMINUTE = 900,000 ms.
        ORM.RecipeCategory                      = RecipeCategoryORM.initInstance                    ( context, 15 * msMINUTE );
        // 2 * msWEEK = 1,209,600,000 ms, the longest duration passed here, shared with
        // CategoryGroupRecipeCategory.
        ORM.Recipe                              = RecipeORM.initInstance                            ( context, 2 * msWEEK);
        ORM.TrendingRecipe                      = TrendingRecipeORM.initInstance                    ( context, 4 * msHOUR);
        ORM.RecipeSearch                        = RecipeSearchORM.initInstance                      ( context, 4 * msHOUR);
        ORM.CategoryGroup                       = CategoryGroupORM.initInstance                     ( context, 30 * msSECOND );
        ORM.CategoryGroupRecipeCategory         = CategoryGroupRecipeCategoryORM.initInstance       ( context, 2 * msWEEK);
        ORM.UserRecipeBox                       = UserRecipeBoxORM.initInstance                     ( context, 30 * msSECOND);
        ORM.AdPage                              = AdPageORM.initInstance                            ( context, 4 * msHOUR);
        ORM.AdDepartment                        = AdDepartmentORM.initInstance                      ( context, 30 * msSECOND);
        ORM.AdDepartmentItem                    = AdDepartmentItemORM.initInstance                  ( context, 30 * msSECOND);
        ORM.AdPageItem                          = AdPageItemORM.initInstance                        ( context, 30 * msSECOND);
        ORM.AdItem                              = AdItemORM.initInstance                            ( context, 30 * msSECOND);
        ORM.ECoupon                             = ECouponORM.initInstance                           ( context, 4 * msHOUR);
        ORM.ShoppingListItem                    = ShoppingListItemORM.initInstance                  ( context, 4 * msHOUR);
        ORM.Department                          = DepartmentORM.initInstance                        ( context, 30 * msSECOND);
        ORM.DepartmentShoppingListItem          = DepartmentShoppingListItemORM.initInstance        ( context, 30 * msSECOND);
        // 10 * msSECOND = 10,000 ms, the shortest positive duration in this list.
        ORM.Program                             = ProgramORM.initInstance                           ( context, 10 * msSECOND);
        // HelpTopic alone receives NO_CACHE (-1) instead of a millisecond duration.
        ORM.HelpTopic                           = HelpTopicORM.initInstance                         ( context, NO_CACHE);

    }

}
