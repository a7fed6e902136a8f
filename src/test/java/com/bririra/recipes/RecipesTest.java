/*
 * Robolectric tests of the recipe screens. They cover the start screen's trending cards and
 * categories, keyword and category searches with paging and failures, a recipe's pages, adding
 * ingredients to the shopping list, and adding, removing and browsing the recipe box, signed in or
 * out. Each test opens RecipesActivity through the intent MainActivity starts and keeps its
 * controller so it can pause, stop or recreate it. It waits on the container fragment with await
 * before reading views. Server data is read or changed through serverData() and request(), and
 * changes are made while holding the ApiServer class lock.
 */
package com.bririra.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SearchView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bririra.App;
import com.bririra.AppTestCase;
import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.RecipesActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.RecipeModel;
import com.bririra.data.model.RecipeSearchModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.data.model.UserRecipeBoxModel;
import com.bririra.fragment.RecipeBoxFragment;
import com.bririra.fragment.RecipeFragment;
import com.bririra.fragment.RecipeSearchFragment;
import com.bririra.fragment.RecipeSearchStartFragment;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import apistub.ApiServer;

/**
 * Recipes and the recipe box (issue 10), from the dashboard tile or the slide menu, against the
 * stand-in server's data: recipes 1-16 (1-11 hold "Chicken"; 1-4, 11, 12 trending), categories in
 * groups Meal, Cuisine, Diet, and the seeded user's box of recipes 1 and 13.
 */
public class RecipesTest extends AppTestCase {

    /**
     * The eleven recipe names holding "Chicken", in the order the search grid is expected to list
     * them.
     */
    private static final List<String> CHICKEN = Arrays.asList("Lemon Garlic Roast Chicken", "Chicken Tortilla Soup",
            "Chicken Parmesan", "Teriyaki Chicken Stir-Fry", "Chicken Caesar Salad", "Buffalo Chicken Wraps",
            "Chicken Enchiladas", "Chicken Noodle Soup", "Honey Mustard Chicken Thighs", "Chicken Fried Rice",
            "Grilled Chicken Skewers");

    /**
     * The four view ids that each hold one trending card.
     */
    private static final int[] SLOTS = {R.id.recipe00, R.id.recipe01, R.id.recipe02, R.id.recipe03};

    /**
     * Set by open() and read by every helper, so open must run before any of them.
     */
    private ActivityController<RecipesActivity> controller;
    private RecipesActivity a;

    private Fragment top() {
        // The fragment now in the activity container, or null before one is added.
        return a.getFragmentManager().findFragmentById(R.id.es_fragment_activity_container);
    }

    /** Waits until the screen on top is of the given type and shows its content. */
    private <T extends ESFragment> T await(Class<T> type) {
        // The content must be visible as well as the type matching, so a screen still loading does
        // not count; settle then lets pending work finish before the cast.
        waitUntil(() -> type.isInstance(top()) && ((ESFragment) top()).isContentVisible());
        settle();
        return type.cast(top());
    }

    /** Starts the app at MainActivity and starts what the Recipes tile (or, signed in, the drawer's Recipe Box) starts. */
    private void open(boolean fromDrawer) {
        // The dashboard is tapped only once caller 1 is stored; Robolectric records the started
        // intent, which must name RecipesActivity and is then used to build it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ORM.Caller.findById(1L) != null);
        main.findViewById(fromDrawer ? R.id.drawer_recipebox : R.id.dash_recipes).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecipesActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume on the new activity; the controller is kept for
        // later lifecycle steps.
        controller = Robolectric.buildActivity(RecipesActivity.class, intent).setup();
        a = controller.get();
        settle();
    }

    private MenuItem item(int id) {
        // settle first, so menu changes queued by the last action are applied before the options
        // menu is read.
        settle();
        return shadowOf(a).getOptionsMenu().findItem(id);
    }

    /** Taps an action bar item, which must be showing. */
    private void tapMenu(int id) {
        MenuItem item = item(id);
        assertTrue(item.isVisible());
        // The item is dispatched as a selection from the options panel, as a tap on the action bar
        // would be.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    private void search(String query) throws Exception {
        // search settles after submitting; submit alone leaves the screen as it is right after the
        // query, which the loading check needs.
        submit(query);
        settle();
    }

    /** Submits a search; on the results screen, once its last page request is answered, as a user would. */
    private void submit(String query) throws Exception {
        // mRequest is private, so it is read by reflection; a non-null value means a page request
        // is still out.
        Field request = RecipeSearchFragment.class.getDeclaredField("mRequest");
        request.setAccessible(true);
        // On the results screen the query is submitted only once no page request is pending; on
        // any other screen it goes at once.
        waitUntil(() -> {
            try {
                return !(top() instanceof RecipeSearchFragment) || request.get(top()) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        ((SearchView) item(R.id.mnu_search).getActionView()).setQuery(query, true);
    }

    /** The stand-in server's recipes of this run. */
    private static JSONArray serverRecipes() throws Exception {
        // The array is the server's live data, so changing it alters later replies; tests change
        // it only while holding the ApiServer lock.
        return serverData().getJSONArray("recipes");
    }

    private static AlertDialog dialog(String message) {
        // The latest dialog must be showing with exactly this message; it is returned so a button
        // can be pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        // settle after the click lets the button's action and any screen change finish.
        dialog.getButton(button).performClick();
        settle();
    }

    /** The Login button of the sign-in prompt opens SignInActivity. */
    private void assertSignInPrompt(String message) {
        AlertDialog dialog = dialog(message);
        // The positive button is the Login button, and it must start SignInActivity.
        assertEquals("Login required", shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private List<String> grid() {
        GridView grid = a.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Search results hold RecipeSearchModel items and the box holds UserRecipeBoxModel
            // items; any other item type fails the cast.
            names.add(item instanceof RecipeSearchModel ? ((RecipeSearchModel) item).recipeName
                    : ((UserRecipeBoxModel) item).recipeName);
        }
        return names;
    }

    private void awaitGrid(List<String> expected) {
        try {
            // On timeout, the wait's AssertionError is replaced by an assertEquals failure that
            // shows both lists; after settle the list is checked again so it still holds once
            // pending work has run.
            waitUntil(() -> a.findViewById(R.id.gridview) != null && grid().equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, grid());
        }
        settle();
        assertEquals(expected, grid());
    }

    private View cell(int position) {
        GridView grid = a.findViewById(R.id.gridview);
        // The grid's children are only its visible cells, so the adapter position is shifted by
        // the first visible one: position 2 with position 0 first visible is child 2.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Taps the trending card of the named recipe and waits for its pages (the cards come in no set order). */
    private RecipeFragment openTrending(String name) {
        await(RecipeSearchStartFragment.class);
        View card = null;
        // Every slot is checked and the last match is kept; with no match, card stays null and the
        // click throws.
        for (int slot : SLOTS) {
            card = text(a.findViewById(slot), R.id.title).equals(name) ? a.findViewById(slot) : card;
        }
        card.performClick();
        return await(RecipeFragment.class);
    }

    /** Taps the category row of the given name. */
    private void openCategory(String name) {
        await(RecipeSearchStartFragment.class);
        ViewGroup list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows have no txt_title and are skipped.
            if (row.findViewById(R.id.txt_title) != null && text(row, R.id.txt_title).equals(name)) {
                row.performClick();
            }
        }
        await(RecipeSearchFragment.class);
    }

    /** The view of the recipe page with the given (inner class) name. */
    private View page(String name) {
        // Pager pages are fragments in the activity's own manager, matched by simple class name
        // and only once they have a view.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(name) && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + name);
    }

    private static List<String> rows(View page) {
        ViewGroup list = page.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Ingredient rows are check boxes read by their text; rows on other pages give name
            // and value joined by a space, such as "Servings 3".
            rows.add(row instanceof CheckBox ? ((CheckBox) row).getText().toString()
                    : text(row, R.id.name) + " " + text(row, R.id.value));
        }
        return rows;
    }

    private static CheckBox ingredient(View page, int index) {
        // The row at the index must be a CheckBox, so this only suits the ingredients page.
        return (CheckBox) ((ViewGroup) page.findViewById(R.id.list)).getChildAt(index);
    }

    /** The names in the signed-in user's box on the server, once they are the expected ones. */
    private static void awaitServerBox(List<String> expected) throws Exception {
        // The user id comes from the app's saved user preferences, 0 when none is saved.
        long user = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_USER, 0).getLong("user_id", 0);
        // The server box is polled every 100 ms for up to 30 seconds, and a timeout fails with
        // both lists.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            JSONArray recipes = request(Request.Method.GET, "/user/" + user + "/recipe", null).getJSONArray("recipes");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < recipes.length(); i++) {
                names.add(recipes.getJSONObject(i).getString("recipe_name"));
            }
            if (names.equals(expected)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("server box holds " + names + ", expected " + expected);
            }
            Thread.sleep(100);
        }
    }

    // ---- 1. the start screen ----

    @Test
    public void startShowsFourTrendingRecipesAndTheCategoriesInTheirGroups() {
        open(false);
        await(RecipeSearchStartFragment.class);
        Set<String> trending = new HashSet<>();
        for (int slot : SLOTS) {
            ViewGroup card = a.findViewById(slot);
            // Each slot holds exactly one card.
            assertEquals(1, card.getChildCount());
            trending.add(text(card, R.id.title));
        }
        // Four of the six trending recipes, as the server gives its first four.
        assertEquals(new HashSet<>(CHICKEN.subList(0, 4)), trending);
        assertEquals("Trending Recipes", text(a.getWindow().getDecorView(), R.id.title));
        assertEquals("Search recipes", ((SearchView) item(R.id.mnu_search).getActionView()).getQueryHint());
        // A heading row, then each group's categories ("name count") after a separator row.
        ViewGroup list = a.findViewById(R.id.list);
        assertEquals("Recipe Categories", text(list.getChildAt(0), android.R.id.text1));
        Set<Set<String>> groups = new HashSet<>();
        Set<String> group = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(android.R.id.text1) != null) {
                // Only the first header has text; later headers are empty separators, and each
                // starts a new group set.
                assertEquals(i == 0 ? "Recipe Categories" : "", text(row, android.R.id.text1));
                groups.add(group = new HashSet<>());
            } else {
                // A category row joins the group of the last header above it; row 0 was checked to
                // be a header, so group is set by then.
                group.add(text(row, R.id.txt_title) + " " + text(row, R.id.txt_qty));
            }
        }
        // Comparing a set of sets ignores order both within and between groups.
        assertEquals(new HashSet<>(Arrays.asList(new HashSet<>(Arrays.asList("Dinner 9", "Lunch 5", "Breakfast 2")),
                new HashSet<>(Arrays.asList("Italian 2", "Mexican 3", "Asian 3")),
                new HashSet<>(Arrays.asList("Low Fat 4", "Vegetarian 5")))), groups);
    }

    @Test
    public void startShowsAsManyTrendingRecipesAsThereAre() throws Exception {
        // Under the server lock, every recipe from index 2 on loses its trending flag, leaving two
        // trending.
        synchronized (ApiServer.class) {
            for (int i = 2; i < serverRecipes().length(); i++) {
                serverRecipes().getJSONObject(i).put("trending", false);
            }
        }
        open(false);
        await(RecipeSearchStartFragment.class);
        Set<String> trending = new HashSet<>();
        for (int slot : SLOTS) {
            ViewGroup card = a.findViewById(slot);
            // A slot without a trending recipe has no child.
            if (card.getChildCount() > 0) {
                trending.add(text(card, R.id.title));
            }
        }
        assertEquals(new HashSet<>(CHICKEN.subList(0, 2)), trending);
    }

    // ---- 2. searching ----

    @Test
    public void keywordSearchLoadsTheNextTenAsItScrollsAndSearchesAgainFromTheResults() throws Exception {
        open(false);
        await(RecipeSearchStartFragment.class);
        search("chicken");
        await(RecipeSearchFragment.class);
        // Eleven hits: the first ten, then the 11th, asked for as results 10-19 once the grid shows the first page.
        awaitGrid(CHICKEN);
        // The first cell shows the first hit.
        assertEquals(CHICKEN.get(0), text(cell(0), R.id.title));
        // Back from a recipe, the results show once each.
        GridView grid = a.findViewById(R.id.gridview);
        // performItemClick gets the cell's view, position and id, as a tap on the grid would.
        grid.performItemClick(cell(0), 0, grid.getItemIdAtPosition(0));
        await(RecipeFragment.class);
        a.onBackPressed();
        await(RecipeSearchFragment.class);
        awaitGrid(CHICKEN);

        // a new search brings the loading view back in full
        submit("soup");
        // submit does not settle, so the loading view is checked right after the query: it must be
        // shown and fully opaque.
        View loading = a.findViewById(R.id.es_fragment_loading_container);
        assertTrue(loading.isShown());
        assertEquals(1f, loading.getAlpha(), 0f);
        awaitGrid(Arrays.asList("Chicken Tortilla Soup", "Chicken Noodle Soup", "Vegetable Miso Soup"));

        search("pizza");
        // A search with no hits shows the notice and leaves the grid empty.
        waitUntil(() -> text(a.findViewById(R.id.notification), R.id.notification_text).equals("No results found"));
        assertEquals(0, grid().size());
    }

    @Test
    public void categorySearchKeepsItsCategoryForKeywordsAndPassesItsNameOn() throws Exception {
        open(false);
        openCategory("Dinner");
        List<String> dinner = Arrays.asList("Lemon Garlic Roast Chicken", "Chicken Parmesan", "Teriyaki Chicken Stir-Fry",
                "Chicken Enchiladas", "Honey Mustard Chicken Thighs", "Chicken Fried Rice", "Grilled Chicken Skewers",
                "Spinach Mushroom Lasagna", "Black Bean Tacos");
        awaitGrid(dinner);
        // The category name becomes the subtitle and part of the query hint.
        assertEquals("Dinner", a.getActionBar().getSubtitle());
        assertEquals("Search Dinner", ((SearchView) item(R.id.mnu_search).getActionView()).getQueryHint());

        // Keywords search within the category: three soups in all, none for dinner.
        search("soup");
        waitUntil(() -> text(a.findViewById(R.id.notification), R.id.notification_text).equals("No results found"));
        search("chicken");
        // Within Dinner, the chicken search gives the first seven dinner recipes, the ones with
        // Chicken in the name.
        awaitGrid(dinner.subList(0, 7));

        GridView grid = a.findViewById(R.id.gridview);
        // Cell 1 is Chicken Parmesan; the recipe screen keeps the category as its subtitle.
        grid.performItemClick(cell(1), 1, grid.getItemIdAtPosition(1));
        await(RecipeFragment.class);
        assertEquals("Chicken Parmesan", text(a.getWindow().getDecorView(), R.id.txt_recipe_title));
        assertEquals("Dinner", a.getActionBar().getSubtitle());
    }

    @Test
    public void aFailedSearchShowsANoticeAndTheNextSearchLoads() throws Exception {
        open(false);
        await(RecipeSearchStartFragment.class);
        // The first recipe is kept so it can be put back later.
        Object first = serverRecipes().get(0);
        synchronized (ApiServer.class) {
            serverRecipes().put(0, "broken"); // the server answers the search with an error
        }
        search("chicken");
        await(RecipeSearchFragment.class);
        assertEquals("Could not communicate with the server. Please try again later.",
                text(a.findViewById(R.id.notification), R.id.notification_text));
        assertEquals(0, grid().size());

        synchronized (ApiServer.class) {
            // The recipe is restored under the same lock, and the next search lists all eleven
            // again.
            serverRecipes().put(0, first);
        }
        search("chicken");
        awaitGrid(CHICKEN);
    }

    @Test
    public void aStopOrANewSearchWhileAPageLoadsGivesTheRightResults() throws Exception {
        List<String> soups = Arrays.asList("Chicken Tortilla Soup", "Chicken Noodle Soup", "Vegetable Miso Soup");
        open(false);
        await(RecipeSearchStartFragment.class);
        search("soup");
        awaitGrid(soups);
        // While this thread holds the server's lock, the server answers nothing.
        synchronized (ApiServer.class) {
            ((SearchView) item(R.id.mnu_search).getActionView()).setQuery("chicken", true);
            // The query is submitted and the activity stopped while the server cannot answer.
            controller.pause().stop();
        }
        // After restart, once the lock is released, the grid must show the chicken results, not
        // the earlier soup results.
        controller.start().resume();
        awaitGrid(CHICKEN);

        SearchView query = (SearchView) item(R.id.mnu_search).getActionView();
        // Two searches submitted back to back must end with the second one's results.
        query.setQuery("chicken", true);
        query.setQuery("soup", true);
        awaitGrid(soups);
    }

    // ---- 3. a recipe ----

    @Test
    public void recipeShowsItsTitleAndItsPagesAndKeepsThemOnResume() {
        open(false);
        openTrending("Lemon Garlic Roast Chicken");
        assertEquals("Lemon Garlic Roast Chicken", text(a.getWindow().getDecorView(), R.id.txt_recipe_title));
        ViewPager pager = a.findViewById(R.id.recipe_viewpager);
        PagerAdapter adapter = pager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("Details", "Ingredients", "Directions", "Nutrition"), titles);
        // The Details and Ingredients pages are read from the start.
        assertEquals(Arrays.asList("Prep Time 15 min", "Servings 3"), rows(page("DetailsFragment")));
        assertEquals(Arrays.asList("1 whole chicken", "2 lemons", "6 garlic cloves", "Salt and pepper to taste"),
                rows(page("IngredientsFragment")));
        // Moving to the last page makes sure the Directions and Nutrition pages have views before
        // they are read.
        pager.setCurrentItem(3);
        settle();
        // Each direction step is followed by a blank line.
        assertEquals("Prepare the ingredients.\n\nCook as directed until done.\n\nSeason and serve.\n\n",
                text(page("DirectionsFragment"), R.id.text));
        List<String> nutrition = Arrays.asList("Calories 270", "Fat 6g");
        assertEquals(nutrition, rows(page("NutritionFragment")));

        // Every page builds its rows again on resume: none are doubled.
        controller.pause().resume();
        settle();
        assertEquals(nutrition, rows(page("NutritionFragment")));
        assertEquals(Arrays.asList("Prep Time 15 min", "Servings 3"), rows(page("DetailsFragment")));
    }

    // ---- 4. ingredients to the shopping list ----

    @Test
    public void checkedIngredientsGoToTheShoppingList() {
        signIn();
        open(false);
        openTrending("Chicken Parmesan");
        View page = page("IngredientsFragment");
        assertFalse(ingredient(page, 3).isEnabled()); // "Salt and pepper to taste" can't be added
        assertTrue(ingredient(page, 0).isEnabled());
        // The button label counts the checked items, in singular or plural wording.
        ingredient(page, 0).setChecked(true);
        assertEquals("Add 1 item to Shopping List", text(page, R.id.action_add_to_list));
        ingredient(page, 2).setChecked(true);
        // The control bar shows while any item is checked.
        assertEquals(View.VISIBLE, page.findViewById(R.id.control).getVisibility());
        assertEquals("Add 2 items to Shopping List", text(page, R.id.action_add_to_list));

        // Adding shows a toast, clears the boxes and hides the bar.
        page.findViewById(R.id.action_add_to_list).performClick();
        settle();
        assertEquals("Items added to Shopping List", ShadowToast.getTextOfLatestToast());
        assertFalse(ingredient(page, 0).isChecked() || ingredient(page, 2).isChecked());
        assertEquals(View.GONE, page.findViewById(R.id.control).getVisibility());
        // Saved locally for recipe 3, and sent to the server, which gave each its id.
        waitUntil(() -> ORM.ShoppingListItem.getAll().stream().filter(m -> m.recipeIdentifier == 3)
                .allMatch(m -> m.itemIdentifier != 0));
        // Only the items of recipe 3 are collected, and they are sorted so the order of saving
        // does not matter.
        List<String> added = new ArrayList<>();
        for (ShoppingListItemModel m : ORM.ShoppingListItem.getAll()) {
            if (m.recipeIdentifier == 3) {
                added.add(m.itemName);
            }
        }
        added.sort(null);
        assertEquals(Arrays.asList("1 cup mozzarella", "4 chicken cutlets"), added);
    }

    @Test
    public void ingredientsSignedOutAskForSignIn() {
        open(false);
        openTrending("Chicken Tortilla Soup");
        View page = page("IngredientsFragment");
        // Signed out, checking a box and tapping add clears the box, stores nothing and prompts
        // sign-in.
        ingredient(page, 1).setChecked(true);
        page.findViewById(R.id.action_add_to_list).performClick();
        settle();
        assertFalse(ingredient(page, 1).isChecked());
        assertTrue(ORM.ShoppingListItem.getAll().isEmpty());
        assertSignInPrompt("You must login to complete this action.");
    }

    // ---- 5. adding to and removing from the recipe box ----

    @Test
    public void recipeGoesIntoTheRecipeBoxAndOutAgainFromTheMenu() throws Exception {
        signIn();
        open(false);
        // The box was fetched at sign-in, so a recipe in it offers the box instead of the add.
        openTrending("Lemon Garlic Roast Chicken");
        // For a recipe already in the box the add item is hidden.
        assertFalse(item(R.id.mnu_recipebox_add).isVisible());
        a.onBackPressed();
        openTrending("Chicken Parmesan");
        // For a recipe not in the box the box item is hidden and add is shown.
        assertFalse(item(R.id.mnu_recipebox_recipe).isVisible());
        // Adding shows a toast and hides add at once, and the server box then lists the recipe
        // last.
        tapMenu(R.id.mnu_recipebox_add);
        assertEquals("Chicken Parmesan added to Recipe Box", ShadowToast.getTextOfLatestToast());
        assertFalse(item(R.id.mnu_recipebox_add).isVisible());
        awaitServerBox(Arrays.asList("Lemon Garlic Roast Chicken", "Blueberry Pancakes", "Chicken Parmesan"));

        // The box item asks whether to view the box or remove the recipe; the negative button
        // removes it locally and on the server, and shows add again.
        tapMenu(R.id.mnu_recipebox_recipe);
        press(dialog("View your Recipe Box or remove Chicken Parmesan from your Recipe Box?"),
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Chicken Parmesan removed from Recipe Box", ShadowToast.getTextOfLatestToast());
        assertTrue(item(R.id.mnu_recipebox_add).isVisible());
        // getAll takes a where clause here, so only recipe 3's rows are checked.
        assertTrue(ORM.UserRecipeBox.getAll("recipeIdentifier = 3").isEmpty());
        awaitServerBox(Arrays.asList("Lemon Garlic Roast Chicken", "Blueberry Pancakes"));

        // Added again, the menu's other choice opens the box, which holds it.
        tapMenu(R.id.mnu_recipebox_add);
        awaitServerBox(Arrays.asList("Lemon Garlic Roast Chicken", "Blueberry Pancakes", "Chicken Parmesan"));
        tapMenu(R.id.mnu_recipebox_recipe);
        // The positive button opens the box, which lists the newest entry first.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await(RecipeBoxFragment.class);
        awaitGrid(Arrays.asList("Chicken Parmesan", "Blueberry Pancakes", "Lemon Garlic Roast Chicken"));
    }

    @Test
    public void recipeBoxSignedOutAsksForSignIn() {
        open(false);
        openTrending("Lemon Garlic Roast Chicken");
        // Signed out, add stores nothing and prompts sign-in.
        tapMenu(R.id.mnu_recipebox_add);
        assertTrue(ORM.UserRecipeBox.getAll().isEmpty());
        assertSignInPrompt("You must login to continue.");

        a.onBackPressed();
        await(RecipeSearchStartFragment.class);
        // The box item on the start screen prompts too, and the start screen stays on top.
        tapMenu(R.id.mnu_recipebox);
        assertTrue(top() instanceof RecipeSearchStartFragment);
        assertSignInPrompt("You must login to continue.");
    }

    // ---- 6. the recipe box ----

    @Test
    public void recipeBoxFromTheSlideMenuSortsByTabAndOpensARecipe() throws Exception {
        signIn();
        // A recipe is added on the server directly, and the server box is awaited before the
        // screen opens, so the screen loads all three.
        VolleyManager.instance().dispatch(new APIRequest(Request.Method.POST, "/user/42/recipe/16", null, null, null));
        awaitServerBox(Arrays.asList("Lemon Garlic Roast Chicken", "Blueberry Pancakes", "Veggie Omelette"));
        open(true);
        // open(true) uses the drawer's Recipe Box item, which lands on the box.
        await(RecipeBoxFragment.class);
        assertEquals("Recipe Box", a.getActionBar().getTitle());
        List<String> newest = Arrays.asList("Veggie Omelette", "Blueberry Pancakes", "Lemon Garlic Roast Chicken");
        awaitGrid(newest);
        ActionBar bar = a.getActionBar();
        // The box uses action bar tabs: tab 0 lists newest first and tab 1 alphabetically.
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("Alphabetical", bar.getTabAt(1).getText());
        bar.selectTab(bar.getTabAt(1));
        awaitGrid(Arrays.asList("Blueberry Pancakes", "Lemon Garlic Roast Chicken", "Veggie Omelette"));
        bar.selectTab(bar.getTabAt(0));
        awaitGrid(newest);

        GridView grid = a.findViewById(R.id.gridview);
        // On the newest tab, cell 2 is the oldest entry; its recipe screen offers the box item.
        grid.performItemClick(cell(2), 2, grid.getItemIdAtPosition(2));
        await(RecipeFragment.class);
        assertEquals("Lemon Garlic Roast Chicken", text(a.getWindow().getDecorView(), R.id.txt_recipe_title));
        assertTrue(item(R.id.mnu_recipebox_recipe).isVisible());
    }

    /** Two fetches of the box sent before either reply store each of the server's recipes once. */
    @Test
    public void overlappingFetchesOfTheBoxStoreEachRecipeOnce() {
        signIn();
        // A one-element array lets the anonymous listener count replies.
        int[] replies = {0};
        BaseORM.DataListener counter = new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                replies[0]++;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // Both fetches go out before either reply, and each reply is counted.
        ORM.UserRecipeBox.dispatch(counter);
        ORM.UserRecipeBox.dispatch(counter);
        waitUntil(() -> replies[0] == 2);
        Set<String> names = new HashSet<>();
        for (UserRecipeBoxModel recipe : ORM.UserRecipeBox.getAll()) {
            // names.add returns false for a repeat, failing with the repeated name.
            assertTrue(recipe.recipeName, names.add(recipe.recipeName));
        }
        assertEquals(new HashSet<>(Arrays.asList("Blueberry Pancakes", "Lemon Garlic Roast Chicken")), names);
    }

    @Test
    public void longPressOnABoxedRecipeRemovesOrViewsIt() throws Exception {
        signIn();
        open(false);
        await(RecipeSearchStartFragment.class);
        tapMenu(R.id.mnu_recipebox);
        await(RecipeBoxFragment.class);
        awaitGrid(Arrays.asList("Blueberry Pancakes", "Lemon Garlic Roast Chicken"));
        GridView grid = a.findViewById(R.id.gridview);

        // The long-click listener is called directly with the cell's view, position and id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(0), 0, grid.getItemIdAtPosition(0));
        // The negative button removes the recipe: the grid drops it at once, one row stays in the
        // store, and the server follows.
        press(dialog("Would you like to remove or view Blueberry Pancakes?"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Lemon Garlic Roast Chicken"), grid());
        assertEquals(1, ORM.UserRecipeBox.getAll().size());
        awaitServerBox(Arrays.asList("Lemon Garlic Roast Chicken"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(0), 0, grid.getItemIdAtPosition(0));
        // The positive button opens the recipe.
        press(dialog("Would you like to remove or view Lemon Garlic Roast Chicken?"), DialogInterface.BUTTON_POSITIVE);
        await(RecipeFragment.class);
        assertEquals("Lemon Garlic Roast Chicken", text(a.getWindow().getDecorView(), R.id.txt_recipe_title));
    }

    /** A keyword search asks the server though other recipes are stored, and gives back only the stored ones that match. */
    @Test
    public void keywordSearchAsksTheServerThoughOtherRecipesAreStored() throws Exception {
        // Two recipes are stored, only one of which matches "soup".
        ORM.Recipe.save(ORM.Recipe.build(new JSONObject("{\"recipe_id\": 13, \"recipe_name\": \"Blueberry Pancakes\"}")));
        ORM.Recipe.save(ORM.Recipe.build(new JSONObject("{\"recipe_id\": 8, \"recipe_name\": \"Chicken Noodle Soup\"}")));
        JSONObject[] reply = new JSONObject[1];
        // getRecipeByKey returns the matching stored recipes at once and also asks the server; the
        // reply, with three soups, comes later through the listener.
        List<RecipeModel> stored = ORM.Recipe.getRecipeByKey("soup", 0, 9, new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                reply[0] = data;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        assertEquals(1, stored.size());
        assertEquals("Chicken Noodle Soup", stored.get(0).recipeName);
        waitUntil(() -> reply[0] != null);
        assertEquals(3, reply[0].getJSONArray("recipes").length());
    }
}
