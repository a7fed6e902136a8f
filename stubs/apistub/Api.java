/*
 * Stand-in for the app's API server: the calls under /apis/caller/{CALLER_ID}, each a verb and a path
 * pattern, answered from and stored into ApiServer.data (see ApiServer). Replies carry the keys the app's
 * ORMs and fragments read; a failure is an {"error_message": ...} reply.
 */
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each call by trying the ROUTES entries in list order and running the handler of the first
 * one whose verb is equal and whose pattern matches the whole end point; the handler gets the
 * matcher, so group 1 is the user id under /user/ and later groups are the list, item, card or
 * coupon ids. Handlers read and change the arrays that ApiServer.array returns in place, so a
 * write made by one call is seen by every later call. Records go out as copies, made by parsing
 * their JSON text again with keys such as pass_hash or user_id removed, so the app never holds a
 * stored object. Lookups compare values as strings, which lets a numeric id match an id taken from
 * the path. A missing record, a rule that is not met or an unknown call throws Refusal.
 */
final class Api {

    /** A call the server turns down; its message goes back as error_message. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private interface Handler {
        JSONObject handle(Matcher m, Map<String, String> p) throws JSONException;
    }

    private static final class Route {
        final String verb;
        final Pattern path;
        final Handler handler;

        Route(String verb, String path, Handler handler) {
            this.verb = verb;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** Ids handed out; not reset with the data, so each one is new for the server's run. */
    private static final AtomicLong IDS = new AtomicLong(100000);
    private static final String[] PROFILE = {"name_prefix", "first_name", "middle_name", "last_name", "name_suffix",
            "address1", "address2", "city", "state", "zip"};
    private static final String U = "/user/(\\d+)";

    private static final List<Route> ROUTES = Arrays.asList(
            new Route("GET", "", (m, p) -> caller()),
            new Route("GET", "/states/", (m, p) -> reply("states", ApiServer.array("states"))),
            new Route("GET", "/prefix/", (m, p) -> reply("prefixes", ApiServer.array("prefixes"))),
            new Route("GET", "/suffix/", (m, p) -> reply("suffixes", ApiServer.array("suffixes"))),
            new Route("GET", "/listdepartments/", (m, p) -> reply("departments", ApiServer.array("departments"))),
            new Route("GET", "/help/", (m, p) -> reply("topics", copies("help_topics", "body"))),
            new Route("POST", "/feedback/", (m, p) -> feedback(p)),
            new Route("POST", "/user", (m, p) -> register(p)),
            new Route("GET", "/user/([^/]+)", (m, p) -> login(m.group(1), p.get("pass_hash"))),
            new Route("PUT", U, (m, p) -> profile(user(m), p)),
            new Route("PUT", U + "/name/([^/]+)", (m, p) -> rename(user(m), m.group(2), p.get("old_user_name"))),
            new Route("PUT", U + "/password", (m, p) -> done(user(m).put("pass_hash", p.get("pass_hash")))),
            new Route("POST", "/resetpass/([^/]+)", (m, p) -> resetPass(m.group(1), p.get("passh"))),
            new Route("POST", U + "/list", (m, p) -> newList(user(m))),
            new Route("GET", U + "/list/(\\d+)/item", (m, p) -> items(list(m))),
            new Route("POST", U + "/list/(\\d+)/item", (m, p) -> addItem(user(m), list(m), p)),
            new Route("PUT", U + "/list/(\\d+)/item/(\\d+)", (m, p) -> done(setItem(user(m), item(m), p))),
            new Route("DELETE", U + "/list/(\\d+)/item/(\\d+)", (m, p) -> done(remove(list(m).getJSONArray("items"), item(m)))),
            new Route("POST", U + "/card/(\\d+)", (m, p) -> done(attachCard(user(m), m.group(2)))),
            new Route("PUT", U + "/card/(\\d+)", (m, p) -> setCard(card(m), p)),
            new Route("GET", "/coupon/", (m, p) -> coupons(null, p.get("provider_id"), null)),
            new Route("GET", U + "/card/(\\d+)/coupon", (m, p) -> coupons(card(m), p.get("provider_id"), null)),
            new Route("GET", U + "/card/(\\d+)/coupon/([A-Za-z,]+)", (m, p) -> coupons(card(m), p.get("provider_id"), m.group(3))),
            new Route("POST", U + "/card/(\\d+)/coupon/(\\d+)", (m, p) -> clip(card(m), m.group(3))),
            new Route("POST", U + "/location/(\\d+)", (m, p) -> done(setStore(user(m), m.group(2)))),
            new Route("DELETE", U + "/location/(\\d+)", (m, p) -> done(removeStore(user(m), m.group(2)))),
            new Route("GET", U + "/recipe", (m, p) -> recipeBox(user(m))),
            new Route("POST", U + "/recipe/(\\d+)", (m, p) -> done(boxRecipe(user(m), m.group(2), true))),
            new Route("DELETE", U + "/recipe/(\\d+)", (m, p) -> done(boxRecipe(user(m), m.group(2), false))),
            new Route("GET", U + "/program", (m, p) -> programs(user(m), p.get("retailer_number"))),
            new Route("GET", "/carduser/(\\d+)", (m, p) -> cardReply(findCard(m.group(1), "Card not found"))),
            new Route("GET", "/altcarduser/(\\d+)", (m, p) -> cardByPhone(m.group(1))),
            new Route("GET", "/savings/(\\d+)/house/(\\d+)", (m, p) -> savings(m.group(1), m.group(2))),
            new Route("GET", "/location/(\\d+)/adpage", (m, p) -> adPages(m.group(1))),
            new Route("GET", "/location/(\\d+)/addepartment", (m, p) -> adDepartments(m.group(1))),
            new Route("GET", "/location/(\\d+)/ad/", (m, p) -> adItems(m.group(1), p)),
            new Route("GET", "/recipe/", (m, p) -> searchRecipes(p)),
            new Route("GET", "/recipe/(\\d+)", (m, p) -> reply("recipes", copy(found(find("recipes", "recipe_id", m.group(1)),
                    "Recipe not found"), "trending", "categories"))),
            new Route("GET", "/recipecategories/", (m, p) -> recipeCategories()));

    private Api() {
    }

    static JSONObject call(String verb, String endPoint, Map<String, String> params) throws JSONException {
        for (Route route : ROUTES) {
            Matcher m = route.path.matcher(endPoint);
            if (route.verb.equals(verb) && m.matches()) {
                return route.handler.handle(m, params);
            }
        }
        throw new Refusal("Unknown call " + verb + " " + endPoint);
    }

    // ---- general ----

    private static JSONObject caller() throws JSONException {
        JSONObject caller = copy(ApiServer.data.getJSONObject("caller"), "secret_key");
        caller.put("coupon_provider", ApiServer.array("coupon_providers"));
        caller.put("retailer_groups", ApiServer.array("retailer_groups"));
        return reply("caller", caller);
    }

    private static JSONObject feedback(Map<String, String> p) throws JSONException {
        JSONObject entry = new JSONObject().put("feedback_id", IDS.incrementAndGet()).put("received", now() / 1000);
        for (String key : new String[] {"rating", "account_id", "comment", "platform", "app_version"}) {
            entry.put(key, p.get(key));
        }
        ApiServer.array("feedback").put(entry);
        return reply("message", "Thank you for your feedback.");
    }

    // ---- users ----

    private static JSONObject login(String email, String passHash) throws JSONException {
        JSONObject user = byEmail(email);
        if (user == null || !user.getString("pass_hash").equals(passHash)) {
            throw new Refusal("The e-mail address or password is not correct.");
        }
        return userReply(user);
    }

    private static JSONObject register(Map<String, String> p) throws JSONException {
        String email = p.containsKey("user_name") ? p.get("user_name").trim() : "";
        if (email.isEmpty() || !p.containsKey("pass_hash") || p.get("pass_hash").isEmpty()) {
            throw new Refusal("An e-mail address and a password are needed.");
        }
        if (byEmail(email) != null) {
            throw new Refusal("An account for " + email + " already exists.");
        }
        JSONObject user = new JSONObject().put("id", IDS.incrementAndGet()).put("email_address", email)
                .put("pass_hash", p.get("pass_hash")).put("mx_psn", 0).put("hhn", 0).put("imported", "N")
                .put("email_verified", "N").put("stores", new JSONArray()).put("recipe_box", new JSONArray());
        setProfile(user, p);
        ApiServer.array("users").put(user);
        if (p.containsKey("prim_loc_id") && !p.get("prim_loc_id").isEmpty()) {
            setStore(user, p.get("prim_loc_id"));
        }
        if (p.containsKey("loyalty_card")) {
            user.put("mx_psn", attachCard(user, p.get("loyalty_card")).getInt("mx_psn"));
        }
        return reply("message", "Thank you for creating an account, " + user.getString("first_name") + ". You can sign in now.");
    }

    private static void setProfile(JSONObject user, Map<String, String> p) throws JSONException {
        for (String key : PROFILE) {
            user.put(key, p.containsKey(key) ? p.get(key) : user.optString(key, ""));
        }
        user.put("home_phone", p.containsKey("phone") ? p.get("phone") : user.optString("home_phone", ""));
        user.put("mobile_phone", p.containsKey("mobile") ? p.get("mobile") : user.optString("mobile_phone", ""));
    }

    private static JSONObject profile(JSONObject user, Map<String, String> p) throws JSONException {
        setProfile(user, p);
        if (p.containsKey("prim_loc_id") && !p.get("prim_loc_id").isEmpty()) {
            setStore(user, p.get("prim_loc_id"));
        }
        return userReply(user);
    }

    private static JSONObject rename(JSONObject user, String email, String oldEmail) throws JSONException {
        if (!user.getString("email_address").equalsIgnoreCase(oldEmail)) {
            throw new Refusal("The current e-mail address does not match.");
        }
        JSONObject other = byEmail(email);
        if (other != null && other != user) {
            throw new Refusal("An account for " + email + " already exists.");
        }
        user.put("email_address", email);
        return userReply(user);
    }

    private static JSONObject resetPass(String email, String passHash) throws JSONException {
        JSONObject user = found(byEmail(email), "There is no account for " + email + ".");
        user.put("pass_hash", passHash);
        return userReply(user);
    }

    /** The user as UserORM.build reads it: profile, visible cards, and the preferred stores' groups. */
    private static JSONObject userReply(JSONObject user) throws JSONException {
        JSONObject reply = copy(user, "pass_hash", "stores", "recipe_box");
        JSONArray cards = new JSONArray();
        for (JSONObject card : all("cards")) {
            if (card.getLong("user_id") == user.getLong("id") && !card.getString("is_hidden").equals("Y")) {
                cards.put(copy(card, "user_id"));
            }
        }
        reply.put("cards", cards);
        JSONArray groups = new JSONArray();
        for (JSONObject store : list(user.getJSONArray("stores"))) {
            groups.put(copy(find("retailer_groups", "retailer_group_id", store.get("retailer_group_id")))
                    .put("is_default", store.get("is_default")).put("retailer_location_id", store.get("retailer_location_id")));
        }
        return reply.put("retailer_groups", groups);
    }

    private static JSONObject user(Matcher m) throws JSONException {
        return found(find("users", "id", m.group(1)), "Unknown user " + m.group(1));
    }

    private static JSONObject byEmail(String email) throws JSONException {
        for (JSONObject user : all("users")) {
            if (user.getString("email_address").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    // ---- preferred stores ----

    /** A store of a group not yet preferred is added (the default if it is the first); otherwise it becomes the default. */
    private static JSONObject setStore(JSONObject user, String locationId) throws JSONException {
        JSONObject group = groupOf(locationId);
        JSONArray stores = user.getJSONArray("stores");
        JSONObject store = find(stores, "retailer_group_id", group.get("retailer_group_id"));
        if (store == null) {
            stores.put(new JSONObject().put("retailer_group_id", group.get("retailer_group_id"))
                    .put("retailer_location_id", Long.parseLong(locationId)).put("is_default", stores.length() == 0 ? "Y" : "N"));
        } else {
            for (JSONObject other : list(stores)) {
                other.put("is_default", "N");
            }
            store.put("retailer_location_id", Long.parseLong(locationId)).put("is_default", "Y");
        }
        return user;
    }

    private static JSONObject removeStore(JSONObject user, String locationId) throws JSONException {
        JSONArray stores = user.getJSONArray("stores");
        JSONObject store = found(find(stores, "retailer_group_id", groupOf(locationId).get("retailer_group_id")), "Not a preferred store");
        remove(stores, store);
        if (store.getString("is_default").equals("Y") && stores.length() > 0) {
            stores.getJSONObject(0).put("is_default", "Y");
        }
        return user;
    }

    private static JSONObject groupOf(String locationId) throws JSONException {
        for (JSONObject group : all("retailer_groups")) {
            if (find(group.getJSONArray("retail_locations"), "retailer_location_id", locationId) != null) {
                return group;
            }
        }
        throw new Refusal("Unknown store location " + locationId);
    }

    // ---- cards ----

    private static JSONObject findCard(String posId, String notFound) throws JSONException {
        for (JSONObject card : all("cards")) {
            if (Long.parseLong(card.getString("pos_id")) == Long.parseLong(posId)) {
                return card;
            }
        }
        if (notFound != null) {
            throw new Refusal(notFound);
        }
        return null;
    }

    /** The user's card of the path, or null for card 0 (no card). */
    private static JSONObject card(Matcher m) throws JSONException {
        JSONObject user = user(m);
        if (Long.parseLong(m.group(2)) == 0) {
            return null;
        }
        JSONObject card = findCard(m.group(2), "Card not found");
        if (card.getLong("user_id") != user.getLong("id")) {
            throw new Refusal("The card is not on this account.");
        }
        return card;
    }

    private static JSONObject cardReply(JSONObject card) throws JSONException {
        return copy(card, "user_id");
    }

    private static JSONObject cardByPhone(String digits) throws JSONException {
        for (JSONObject card : all("cards")) {
            if (digits.equals(card.getString("home_phone")) || digits.equals(card.getString("mobile_phone"))) {
                return cardReply(card);
            }
        }
        throw new Refusal("No card was found for that phone number.");
    }

    /** Puts the card on the account, adding it when unknown; the account's first card is its primary one. */
    private static JSONObject attachCard(JSONObject user, String posId) throws JSONException {
        JSONObject card = findCard(posId, null);
        if (card == null) {
            card = copy(user, "id", "email_address", "pass_hash", "stores", "recipe_box", "hhn", "imported", "email_verified")
                    .put("pos_id", String.valueOf(Long.parseLong(posId))).put("requires_verification", "N").put("nickname", "");
            ApiServer.array("cards").put(card);
        } else if (card.getLong("user_id") != 0 && card.getLong("user_id") != user.getLong("id")) {
            throw new Refusal("The card is on another account.");
        }
        boolean hasPrimary = false;
        for (JSONObject other : all("cards")) {
            hasPrimary |= other != card && other.getLong("user_id") == user.getLong("id")
                    && other.getString("is_primary").equals("Y") && other.getString("is_hidden").equals("N");
        }
        return card.put("user_id", user.getLong("id")).put("is_hidden", "N").put("is_primary", hasPrimary ? "N" : "Y");
    }

    private static JSONObject setCard(JSONObject card, Map<String, String> p) throws JSONException {
        if (card == null) {
            throw new Refusal("Card not found");
        }
        if ("Y".equals(p.get("is_primary"))) {
            for (JSONObject other : all("cards")) {
                if (other.getLong("user_id") == card.getLong("user_id")) {
                    other.put("is_primary", "N");
                }
            }
            card.put("is_primary", "Y");
        }
        if ("Y".equals(p.get("is_hidden"))) {
            card.put("is_hidden", "Y").put("is_primary", "N");
        }
        return cardReply(card);
    }

    // ---- coupons, programs, savings ----

    /**
     * Coupons of the provider: with statuses, those the card holds in them; without, those still to clip, with what
     * the card has saved and all that is on offer to it (to clip, clipped and redeemed).
     */
    private static JSONObject coupons(JSONObject card, String providerId, String statuses) throws JSONException {
        List<String> wanted = statuses == null ? null : Arrays.asList(statuses.split(","));
        JSONArray list = new JSONArray();
        double available = 0;
        double saved = 0;
        for (JSONObject coupon : all("coupons")) {
            if (providerId != null && !coupon.getString("provider_id").equals(providerId)) {
                continue;
            }
            String status = card == null ? null : couponStatus(card, coupon);
            JSONObject reply = copy(coupon).put("active", "Y").put("clipped", status == null ? "N" : "Y")
                    .put("is_redeemed", "Redeemed".equals(status) ? "Y" : "N");
            long days = daysUntil(coupon.getString("expiration_date"));
            reply.put("days_until_expiry", days).put("is_expired", days < 0 ? "Y" : "N").put("is_ending_soon", days <= 7 ? "Y" : "N");
            if (status != null) {
                saved += coupon.getDouble("value");
            }
            if (status != null || days >= 0) {
                available += coupon.getDouble("value");
            }
            if (wanted == null ? status == null && days >= 0 : wanted.contains(status)) {
                list.put(reply);
            }
        }
        JSONObject reply = reply("ecoupon", list);
        if (card != null && wanted == null) {
            reply.put("available_savings", available).put("user_savings", saved);
        }
        return reply;
    }

    private static String couponStatus(JSONObject card, JSONObject coupon) throws JSONException {
        for (JSONObject held : all("card_coupons")) {
            if (held.getString("pos_id").equals(card.getString("pos_id"))
                    && held.getLong("ecoupon_id") == coupon.getLong("ecoupon_id")) {
                return held.getString("status");
            }
        }
        return null;
    }

    private static JSONObject clip(JSONObject card, String couponId) throws JSONException {
        if (card == null) {
            throw new Refusal("A loyalty card is needed to clip coupons.");
        }
        JSONObject coupon = found(find("coupons", "ecoupon_id", couponId), "Coupon not found");
        if (couponStatus(card, coupon) == null) {
            ApiServer.array("card_coupons").put(new JSONObject().put("pos_id", card.getString("pos_id"))
                    .put("ecoupon_id", coupon.getLong("ecoupon_id")).put("status", "Subscribed"));
        }
        return reply("message", "Coupon clipped");
    }

    private static long daysUntil(String date) {
        try {
            long time = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(date).getTime();
            return Math.floorDiv(time - now(), 86400000L);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject programs(JSONObject user, String retailerNumber) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject program : all("programs")) {
            if (program.getLong("user_id") == user.getLong("id")
                    && (retailerNumber == null || program.getString("retailer_number").equals(retailerNumber))) {
                list.put(copy(program, "user_id", "retailer_number"));
            }
        }
        return reply("programs", list);
    }

    private static JSONObject savings(String card, String household) throws JSONException {
        JSONObject savings = ApiServer.data.getJSONObject("savings");
        JSONObject reply = new JSONObject();
        if (!card.equals("0")) {
            reply.put("cardtotal", savings.getJSONObject("card").optString(card, "0.00"));
        }
        if (!household.equals("0")) {
            reply.put("housetotal", savings.getJSONObject("household").optString(household, "0.00"));
        }
        return reply;
    }

    // ---- shopping list ----

    /** The user's list, made on the first call. */
    private static JSONObject newList(JSONObject user) throws JSONException {
        JSONObject list = find("lists", "user_id", user.get("id"));
        if (list == null) {
            list = new JSONObject().put("list_id", IDS.incrementAndGet()).put("user_id", user.get("id")).put("items", new JSONArray());
            ApiServer.array("lists").put(list);
        }
        return reply("list_id", list.get("list_id"));
    }

    private static JSONObject list(Matcher m) throws JSONException {
        JSONObject list = find("lists", "list_id", m.group(2));
        if (list == null || list.getLong("user_id") != user(m).getLong("id")) {
            throw new Refusal("Unknown list " + m.group(2));
        }
        return list;
    }

    private static JSONObject item(Matcher m) throws JSONException {
        return found(find(list(m).getJSONArray("items"), "id", m.group(3)), "Unknown item " + m.group(3));
    }

    /** Items as ShoppingListItemORM.build reads them; the department goes by name. */
    private static JSONObject items(JSONObject list) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject item : list(list.getJSONArray("items"))) {
            JSONObject department = find("departments", "department_id", item.opt("dept_id"));
            items.put(copy(item).put("dept_id", department == null ? "" : department.getString("department_name")));
        }
        return reply("list_items", items);
    }

    private static JSONObject addItem(JSONObject user, JSONObject list, Map<String, String> p) throws JSONException {
        JSONObject item = new JSONObject().put("id", IDS.incrementAndGet()).put("created_date", String.valueOf(now() / 1000))
                .put("created_by", user.getString("email_address")).put("usage_message", "")
                .put("recipe_id", "").put("coupon_id", "").put("ad_item_id", "");
        list.getJSONArray("items").put(setItem(user, item, p));
        return reply("item_id", item.get("id"));
    }

    private static JSONObject setItem(JSONObject user, JSONObject item, Map<String, String> p) throws JSONException {
        String[][] fields = {{"item_name", "name"}, {"checked", "checked"}, {"recipe_id", "recipe_id"}, {"coupon_id", "coupon_id"},
                {"ad_item_id", "ad_item_id"}, {"exp_time", "expiration_time"}, {"details", "details"},
                {"deal_details", "deal_details"}, {"thumbnail_url", "thumbnail_url"}};
        for (String[] field : fields) {
            if (p.containsKey(field[0])) {
                item.put(field[1], p.get(field[0]));
            }
        }
        if (p.containsKey("item_quantity")) {
            item.put("quantity", Long.parseLong(p.get("item_quantity")));
        }
        if (p.containsKey("dept_id")) {
            item.put("dept_id", Long.parseLong(p.get("dept_id")));
        }
        return item.put("last_updated_by", user.getString("email_address"));
    }

    // ---- weekly ad ----

    private static List<JSONObject> pagesAt(String locationId) throws JSONException {
        Object groupId = groupOf(locationId).get("retailer_group_id");
        List<JSONObject> pages = new ArrayList<>();
        for (JSONObject page : all("ad_pages")) {
            if (page.getString("retailer_group_id").equals(String.valueOf(groupId))) {
                pages.add(page);
            }
        }
        return pages;
    }

    private static List<JSONObject> itemsAt(String locationId) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject page : pagesAt(locationId)) {
            for (JSONObject item : all("ad_items")) {
                if (item.getLong("page_id") == page.getLong("page_id")) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static JSONObject adPages(String locationId) throws JSONException {
        JSONArray pages = new JSONArray();
        for (JSONObject page : pagesAt(locationId)) {
            pages.put(copy(page, "retailer_group_id"));
        }
        return reply("pages", pages);
    }

    private static JSONObject adDepartments(String locationId) throws JSONException {
        List<JSONObject> items = itemsAt(locationId);
        JSONArray departments = new JSONArray();
        for (JSONObject department : all("departments")) {
            int count = 0;
            for (JSONObject item : items) {
                count += item.getLong("department_id") == department.getLong("department_id") ? 1 : 0;
            }
            if (count > 0) {
                departments.put(copy(department).put("item_count", count));
            }
        }
        return reply("departments", departments);
    }

    private static JSONObject adItems(String locationId, Map<String, String> p) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject item : itemsAt(locationId)) {
            if ((!p.containsKey("department_id") || item.getString("department_id").equals(p.get("department_id")))
                    && (!p.containsKey("page_id") || item.getString("page_id").equals(p.get("page_id")))) {
                items.put(item);
            }
        }
        return reply("items", items);
    }

    // ---- recipes ----

    /** keyword "trending" gives the trending recipes; otherwise the names holding the keyword, in the category. */
    private static JSONObject searchRecipes(Map<String, String> p) throws JSONException {
        String keyword = p.containsKey("keyword") ? p.get("keyword").trim().toLowerCase(Locale.US) : "";
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject recipe : all("recipes")) {
            boolean match = keyword.equals("trending") ? recipe.getBoolean("trending")
                    : recipe.getString("recipe_name").toLowerCase(Locale.US).contains(keyword);
            if (match && (!p.containsKey("category_id") || find(recipe.getJSONArray("categories"), p.get("category_id")))) {
                hits.add(recipe);
            }
        }
        int start = p.containsKey("start_index") ? Integer.parseInt(p.get("start_index")) : 0;
        int end = p.containsKey("end_index") ? Integer.parseInt(p.get("end_index")) : hits.size() - 1;
        JSONArray recipes = new JSONArray();
        for (int i = start; i <= end && i < hits.size(); i++) {
            JSONObject recipe = hits.get(i);
            recipes.put(new JSONObject().put("recipe_id", recipe.get("recipe_id")).put("recipe_name", recipe.get("recipe_name"))
                    .put("image_thumbnail", recipe.get("image_thumbnail")).put("image_credit", recipe.get("image_credit")));
        }
        return reply("recipes", recipes).put("total_recipes", hits.size());
    }

    private static JSONObject recipeCategories() throws JSONException {
        JSONArray groups = new JSONArray();
        for (JSONObject group : all("recipe_category_groups")) {
            JSONArray categories = new JSONArray();
            for (JSONObject category : list(group.getJSONArray("categories"))) {
                int count = 0;
                for (JSONObject recipe : all("recipes")) {
                    count += find(recipe.getJSONArray("categories"), category.getString("category_id")) ? 1 : 0;
                }
                categories.put(copy(category).put("recipe_count", count));
            }
            groups.put(new JSONObject().put(group.getString("name"), categories));
        }
        return reply("categories", groups);
    }

    private static JSONObject recipeBox(JSONObject user) throws JSONException {
        JSONArray recipes = new JSONArray();
        for (JSONObject entry : list(user.getJSONArray("recipe_box"))) {
            JSONObject recipe = find("recipes", "recipe_id", entry.get("recipe_id"));
            recipes.put(copy(entry).put("recipe_name", recipe.get("recipe_name")).put("image_thumbnail", recipe.get("image_thumbnail")));
        }
        return reply("recipes", recipes);
    }

    private static JSONObject boxRecipe(JSONObject user, String recipeId, boolean add) throws JSONException {
        found(find("recipes", "recipe_id", recipeId), "Recipe not found");
        JSONArray box = user.getJSONArray("recipe_box");
        JSONObject entry = find(box, "recipe_id", recipeId);
        if (add && entry == null) {
            box.put(new JSONObject().put("recipe_id", Long.parseLong(recipeId)).put("added_date", now()));
        } else if (!add && entry != null) {
            remove(box, entry);
        }
        return user;
    }

    // ---- helpers ----

    static JSONObject find(String array, String key, Object value) throws JSONException {
        return find(ApiServer.array(array), key, value);
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (JSONObject item : list(array)) {
            if (String.valueOf(item.opt(key)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private static boolean find(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> all(String array) throws JSONException {
        return list(ApiServer.array(array));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static JSONArray copies(String array, String... drop) throws JSONException {
        JSONArray copies = new JSONArray();
        for (JSONObject item : all(array)) {
            copies.put(copy(item, drop));
        }
        return copies;
    }

    private static JSONObject copy(JSONObject item, String... drop) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        for (String key : drop) {
            copy.remove(key);
        }
        return copy;
    }

    private static JSONObject remove(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == item) {
                array.remove(i);
                break;
            }
        }
        return item;
    }

    private static JSONObject found(JSONObject item, String notFound) {
        if (item == null) {
            throw new Refusal(notFound);
        }
        return item;
    }

    private static JSONObject reply(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    /** A call whose reply the app does not read. */
    private static JSONObject done(Object ignored) {
        return new JSONObject();
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
