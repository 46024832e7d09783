package apiserver;

import static apiserver.Json.o;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The question side of the stand-in backend: the store of items (askverts, freeverts and the example, from
 * data/items.json), each member's state per item, answers checked against their question and recorded, results
 * counted from those answers, photo uploads, report/opt-out/archive, the activity feed with the inbox messages and
 * extra-credit rules of data/inbox.json, and the member's stats.
 */
final class Surveys {
    private static final String PENDING = "PENDING";
    private static final String PARTLY = "JaltalioResponsePending";
    private static final String SUCCESS = "SUCCESS";
    private static final String EXPIRED = "EXPIRED";
    private static final String OPTED_OUT = "OPTED_OUT";

    private final Accounts accounts;
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    final JSONArray answers = new JSONArray();
    private final JSONArray messages;
    private final JSONArray extraCredit;
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, JSONObject> issued = new HashMap<>();

    /** Loads the items and inbox, then records the seeded answers of other members through the same checks. */
    Surveys(File dataDir, Accounts accounts) {
        this.accounts = accounts;
        JSONObject data = Json.read(new File(dataDir, "items.json"));
        for (JSONObject item : Json.objects(Json.arr(data, "items"))) {
            items.put(item.optString("id"), item);
        }
        for (JSONObject seed : Json.objects(Json.arr(data, "responses"))) {
            JSONObject record = check(item(seed.optString("jaltalioId")), seed.optInt("question"), seed, null);
            answers.put(Json.put(record, "userId", seed.optString("userId")));
        }
        JSONObject inbox = Json.read(new File(dataDir, "inbox.json"));
        messages = Json.arr(inbox, "messages");
        extraCredit = Json.arr(inbox, "extraCredit");
    }

    /** Gives a new member a state for every item; items answered by default get the item's default answers. */
    void enroll(JSONObject user) {
        JSONObject slots = Json.child(user, "items");
        for (JSONObject item : items.values()) {
            JSONObject slot = Json.child(slots, id(item));
            if (!slot.has("state")) {
                Json.put(slot, "state", item.optString("state", PENDING));
            }
            if (!slot.has("responseId")) {
                Json.put(slot, "responseId", accounts.newId());
            }
            if (SUCCESS.equals(slot.optString("state")) && !slot.has("answeredAt")) {
                JSONArray defaults = Json.arr(item, "defaultAnswers");
                for (int q = 0; q < defaults.length(); q++) {
                    answers.put(check(item, q, defaults.optJSONObject(q), user));
                }
                Json.put(slot, "progress", questions(item).length());
                Json.put(slot, "answeredAt", user.optLong("createdAt"));
            }
        }
    }

    // ---- E11 answer, E12 photo ------------------------------------------------------------------------------

    /** Records the answer to the member's current question of the item and returns the next one, if any. */
    JSONObject answer(Req r, String pathId) {
        JSONObject user = accounts.auth(r, null);
        Accounts.sameUser(r, user);
        String bodyId = Json.str(r.body, "jaltalioId");
        String jid = pathId != null ? pathId : bodyId;
        Req.require(jid != null, 400, "jaltalioId is needed");
        Req.require(bodyId == null || bodyId.equals(jid), 400, "jaltalioId does not match the question in the address");
        JSONObject item = item(jid);
        JSONObject slot = slot(user, item);
        String request = new String(r.raw, StandardCharsets.UTF_8);
        if (request.equals(slot.optString("lastRequest")) && slot.has("lastReply")) {
            return Json.copy(slot.optJSONObject("lastReply"));   // the app re-sends a request once after an error
        }
        mustBeOpen(state(user, item));
        int current = slot.optInt("progress");
        answers.put(check(item, current, r.body, user));
        int count = questions(item).length();
        JSONObject reply;
        if (current + 1 < count) {
            Json.put(slot, "progress", current + 1);
            Json.put(slot, "state", PARTLY);
            String text = "Answer saved. Question " + (current + 2) + " of " + count + " is next.";
            reply = o("responseMessage", text, "message", text, "nextQuestion", question(item, current + 1));
        } else {
            Json.put(slot, "progress", count);
            Json.put(slot, "state", SUCCESS);
            Json.put(slot, "answeredAt", System.currentTimeMillis());
            double amount = amount(item);
            String text = item.optString("responseMessage", amount > 0 ? "Thanks for your answer! $"
                    + Accounts.money(amount) + " has been added to your earnings." : "Thanks for your answer!");
            reply = o("responseMessage", text, "message", text);
        }
        Json.put(slot, "lastRequest", request);
        Json.put(slot, "lastReply", reply);
        return Json.copy(reply);
    }

    /** Issues an https address on this server that takes the PUT of the photo for the current question. */
    JSONObject photoUrl(Req r) {
        JSONObject user = accounts.auth(r, null);
        Accounts.sameUser(r, user);
        JSONObject item = item(r.param(0));
        JSONObject slot = slot(user, item);
        Req.require(r.param(1).equals(title(item, slot)), 404,
                "There is no response " + r.param(1) + " for this question");
        mustBeOpen(state(user, item));
        int current = slot.optInt("progress");
        Req.require("PhotoResponseQuestion".equals(question(item, current).optString("questionType")), 400,
                "The current question does not take a photo");
        String name = Accounts.hex(12) + ".jpg";
        issued.put(name, o("userId", Json.str(user, "_id"), "jaltalioId", id(item), "question", current));
        return Accounts.message(r.origin() + "/upload/" + name);
    }

    Object upload(Req r) {
        String name = r.param(0);
        Req.require(issued.containsKey(name), 404, "Unknown upload address");
        String type = r.header("Content-Type");
        Req.require(type != null && type.toLowerCase().startsWith("image/jpeg"), 415,
                "Only JPEG photos can be uploaded");
        Req.require(r.raw.length > 3 && r.raw[0] == (byte) 0xFF && r.raw[1] == (byte) 0xD8, 400,
                "The upload is not a JPEG image");
        uploads.put(name, r.raw);
        return Accounts.message("Photo uploaded");
    }

    byte[] uploaded(String name) {
        byte[] data = uploads.get(name);
        Req.require(data != null, 404, "No photo at this address");
        return data;
    }

    // ---- E13 results ------------------------------------------------------------------------------------------

    /** Counts every member's recorded answers per choice; text and number answers are grouped by value. */
    JSONObject results(Req r) {
        accounts.auth(r, r.param(0));
        JSONObject item = item(r.param(1));
        Req.require(item.optBoolean("showResults"), 403, "Results are not available for this question");
        JSONArray out = new JSONArray();
        for (int qi = 0; qi < questions(item).length(); qi++) {
            JSONObject q = question(item, qi);
            List<JSONObject> recs = answersTo(id(item), qi, null);
            boolean ranked = "RankingQuestion".equals(q.optString("questionType"));
            JSONArray choices = Json.arr(q, "answerChoices");
            if (choices.length() == 0) {
                choices = valueChoices(recs, "ScaleQuestion".equals(q.optString("questionType")));
            }
            for (JSONObject choice : Json.objects(choices)) {
                int id = choice.optInt("id");
                int count = 0;
                for (JSONObject rec : recs) {
                    count += counts(rec, id, choice.optString("value"), ranked) ? 1 : 0;
                }
                Json.put(choice, "count", count);
                Json.put(choice, "percentage", recs.isEmpty() ? 0.0 : Math.round(count * 1000.0 / recs.size()) / 10.0);
            }
            Json.put(q, "answerChoices", choices);
            out.put(Json.put(q, "respondents", recs.size()));
        }
        return o("jaltalioId", id(item), "questions", out);
    }

    private static boolean counts(JSONObject rec, int choiceId, String value, boolean ranked) {
        List<Integer> ids = Json.integers(Json.arr(rec, "answerChoiceIds"));
        if (!ids.isEmpty()) {
            return ranked ? ids.get(0) == choiceId : ids.contains(choiceId);
        }
        for (JSONObject row : Json.objects(Json.arr(rec, "gridResponses"))) {
            if (Integer.valueOf(choiceId).equals(Json.integer(row.opt("answerChoiceId")))) {
                return true;
            }
        }
        return Json.present(rec, "body") && Json.str(rec, "body").trim().equalsIgnoreCase(value);
    }

    /** One choice per distinct answer text (numeric order for numbers), for questions without choices. */
    private static JSONArray valueChoices(List<JSONObject> recs, boolean numeric) {
        List<String> values = new ArrayList<>();
        for (JSONObject rec : recs) {
            String body = Json.str(rec, "body");
            if (body != null && !body.trim().isEmpty() && values.stream().noneMatch(body.trim()::equalsIgnoreCase)) {
                values.add(body.trim());
            }
        }
        if (numeric) {
            values.sort((a, b) -> Integer.compare(Json.integer(a), Json.integer(b)));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            out.put(o("id", i + 1, "value", values.get(i)));
        }
        return out;
    }

    // ---- E14 report, E20 opt-out, archive ------------------------------------------------------------------------

    JSONObject report(Req r) {
        JSONObject user = accounts.auth(r, null);
        Accounts.sameUser(r, user);
        JSONObject item = item(r.param(0));
        String bodyId = Json.str(r.body, "jaltalioId");
        Req.require(bodyId == null || bodyId.equals(id(item)), 400,
                "jaltalioId does not match the question in the address");
        JSONArray reasons = Json.arr(r.body, "reasons");
        Req.require(reasons.length() > 0, 400, "Please give a reason for the report");
        for (int i = 0; i < reasons.length(); i++) {
            Req.require(reasons.optString(i).matches("OFFENSIVE|STOP_SENDING"), 400,
                    "Unknown report reason " + reasons.optString(i));
        }
        JSONObject slot = slot(user, item);
        for (int i = 0; i < reasons.length(); i++) {
            String reason = reasons.optString(i);
            Json.put(slot, "OFFENSIVE".equals(reason) ? "hidden" : "archived", true);
            Json.list(slot, "reports").put(o("reason", reason, "at", System.currentTimeMillis()));
        }
        return Accounts.message("Thanks for your report. We will review this question.");
    }

    JSONObject optOut(Req r) {
        JSONObject user = accounts.auth(r, null);
        Accounts.sameUser(r, user);
        JSONObject item = item(r.param(0));
        String state = state(user, item);
        if (!OPTED_OUT.equals(state)) {
            mustBeOpen(state);
            Json.put(slot(user, item), "state", OPTED_OUT);
        }
        return Accounts.message("You have opted out of this question");
    }

    /** Archive of an askvert (the example counts as one) or a freevert, named by its title (responseId or _id). */
    JSONObject archive(Req r) {
        JSONObject user = accounts.auth(r, r.param(0));
        for (JSONObject item : items.values()) {
            JSONObject slot = slot(user, item);
            String list = "freeverts".equals(item.optString("list")) ? "freeverts" : "askverts";
            if (list.equals(r.param(1)) && r.param(2).equals(title(item, slot))) {
                Json.put(slot, "archived", true);
                return Accounts.message("Question archived");
            }
        }
        throw new Req.Failure(404, "There is no such question among your " + r.param(1));
    }

    // ---- E19 activity, E16-E18 message and extra-credit flags, E21 stats --------------------------------------

    /** The example item, as the logged-in member sees it. */
    JSONObject example(Req r) {
        JSONObject user = accounts.auth(r, null);
        for (JSONObject item : items.values()) {
            if ("example".equals(item.optString("list"))) {
                return vert(user, item);
            }
        }
        throw new Req.Failure(404, "There is no example question");
    }

    JSONObject activity(Req r) {
        JSONObject user = accounts.auth(r, r.param(0));
        JSONObject feed = o("askverts", new JSONArray(), "freeverts", new JSONArray());
        for (JSONObject item : items.values()) {
            if (slot(user, item).optBoolean("archived")) {
                continue;
            }
            JSONObject vert = vert(user, item);
            String list = item.optString("list");
            if ("example".equals(list)) {
                Json.put(feed, "example", vert);
            } else {
                Json.list(feed, "freeverts".equals(list) ? "freeverts" : "askverts").put(vert);
            }
        }
        String firstName = Json.child(user, "contact").optString("firstName");
        JSONArray inbox = Json.list(feed, "messages");
        for (JSONObject m : Json.objects(messages)) {
            JSONObject st = Json.child(Json.child(user, "messages"), m.optString("messageId"));
            if (!st.optBoolean("archived")) {
                inbox.put(o("messageId", Json.oid(m.optString("messageId")), "userId", Json.oid(Json.str(user, "_id")),
                        "message", m.optString("message").replace("{firstName}", firstName),
                        "read", st.optBoolean("read", m.optBoolean("read")), "archived", false));
            }
        }
        JSONArray rules = Json.list(feed, "extraCredit");
        for (JSONObject e : Json.objects(extraCredit)) {
            String key = e.optString("key");
            boolean granted = "location".equals(key) ? Json.list(user, "locations").length() > 0
                    : "notifications".equals(key) && Json.list(user, "pushTokens").length() > 0;
            rules.put(o("featureId", Json.oid(e.optString("featureId")), "type", Json.str(e, "type"), "key", key,
                    "label", Json.str(e, "label"), "url", Json.str(e, "url"), "value", e.optBoolean("value", true),
                    "enabled", granted,
                    "read", Json.child(Json.child(user, "extraCredit"), e.optString("featureId")).optBoolean("read")));
        }
        return feed;
    }

    JSONObject messageFlag(Req r) {
        JSONObject user = accounts.auth(r, r.param(0));
        Req.require(find(messages, "messageId", r.param(1)) != null, 404, "Message not found");
        boolean read = "read".equals(r.param(2));
        Json.put(Json.child(Json.child(user, "messages"), r.param(1)), read ? "read" : "archived", true);
        return Accounts.message(read ? "Message marked as read" : "Message archived");
    }

    JSONObject extraCreditRead(Req r) {
        JSONObject user = accounts.auth(r, r.param(0));
        Req.require(find(extraCredit, "featureId", r.param(1)) != null, 404, "Extra credit item not found");
        Json.put(Json.child(Json.child(user, "extraCredit"), r.param(1)), "read", true);
        return Accounts.message("Extra credit item marked as read");
    }

    JSONObject stats(Req r) {
        JSONObject user = accounts.auth(r, r.param(0));
        int responses = 0;
        int askverts = 0;
        int pending = 0;
        long time = 0;
        for (JSONObject item : items.values()) {
            JSONObject slot = slot(user, item);
            String state = state(user, item);
            askverts += "freeverts".equals(item.optString("list")) ? 0 : 1;
            pending += isPending(state) ? 1 : 0;
            if (SUCCESS.equals(state)) {
                responses++;
                long start = Math.max(Json.parseIso(Json.str(item, "createdAt")), user.optLong("createdAt"));
                time += Math.max(0, slot.optLong("answeredAt") - start);
            }
        }
        long minutes = responses == 0 ? 0 : time / responses / 60000;
        String average = responses == 0 ? "-" : minutes < 60 ? minutes + "m"
                : minutes < 2880 ? minutes / 60 + "h " + minutes % 60 + "m"
                : minutes / 1440 + "d " + minutes % 1440 / 60 + "h";
        return o("dollarsEarned", Accounts.money(earnings(user)), "avgResponseTime", average,
                "numResponses", responses, "numAskverts", askverts, "numPendingQuestions", pending);
    }

    double earnings(JSONObject user) {
        double sum = 0;
        for (JSONObject item : items.values()) {
            sum += SUCCESS.equals(state(user, item)) ? amount(item) : 0;
        }
        return sum;
    }

    // ---- feed rendering --------------------------------------------------------------------------------------

    /** The item as the member sees it: pending items list the questions still to answer, others all with answers. */
    private JSONObject vert(JSONObject user, JSONObject item) {
        JSONObject slot = slot(user, item);
        String state = state(user, item);
        JSONObject vert = new JSONObject();
        if ("_id".equals(item.optString("idForm"))) {
            Json.put(vert, "_id", Json.oid(id(item)));
        } else {
            Json.put(vert, "jaltalioId", Json.oid(id(item)));
            Json.put(vert, "responseId", Json.oid(slot.optString("responseId")));
        }
        int count = questions(item).length();
        Json.put(vert, "jaltalioState", state);
        Json.put(vert, "showResults", item.optBoolean("showResults"));
        Json.put(vert, "hidden", item.optBoolean("hidden") || slot.optBoolean("hidden"));
        Json.put(vert, "maximumQuestions", count);
        Json.put(vert, "answerEarnings", o("amount", amount(item)));
        Json.put(vert, "createdAt", o("$dt", item.optString("createdAt")));
        if (Json.present(item, "requiredCapabilities")) {
            Json.put(vert, "requiredCapabilities", Json.copy(item.optJSONArray("requiredCapabilities")));
        }
        JSONArray list = Json.list(vert, "questions");
        for (int qi = isPending(state) ? slot.optInt("progress") : 0; qi < count; qi++) {
            JSONObject q = question(item, qi);
            List<JSONObject> mine = answersTo(id(item), qi, Json.str(user, "_id"));
            if (!mine.isEmpty()) {
                Json.put(q, "answers", shown(q, mine.get(mine.size() - 1)));
            }
            list.put(q);
        }
        return vert;
    }

    /** A recorded answer in the shape QuestionParser reads under "answers". */
    private static JSONArray shown(JSONObject q, JSONObject rec) {
        JSONArray out = new JSONArray();
        Map<Integer, JSONObject> choices = choices(q);
        if (Json.present(rec, "imageUrl")) {
            out.put(o("answerChoiceId", -1, "body", "", "isValid", true, "imageUrl", Json.str(rec, "imageUrl")));
        }
        for (JSONObject row : Json.objects(Json.arr(rec, "gridResponses"))) {
            Integer id = Json.integer(row.opt("answerChoiceId"));
            out.put(o("answerChoiceId", id, "body", choices.get(id).optString("value"), "isValid", true,
                    "gridChoices", Json.copy(Json.arr(row, "gridColumnIds"))));
        }
        for (Integer id : Json.integers(Json.arr(rec, "answerChoiceIds"))) {
            boolean other = freeForm(choices.get(id)) && Json.present(rec, "otherText");
            out.put(o("answerChoiceId", id, "body", other ? Json.str(rec, "otherText")
                    : choices.get(id).optString("value"), "isValid", true));
        }
        if (out.length() == 0) {
            out.put(o("answerChoiceId", -1, "body", Json.str(rec, "body"), "isValid", true));
        }
        return out;
    }

    // ---- answer checks ---------------------------------------------------------------------------------------

    /** Checks an answer body against question qi of the item; returns the record to keep, or fails with 400. */
    private JSONObject check(JSONObject item, int qi, JSONObject b, JSONObject user) {
        JSONObject q = question(item, qi);
        String type = q.optString("questionType", "SingleSelectQuestion");
        Map<Integer, JSONObject> choices = choices(q);
        for (Integer shown : Json.integers(Json.arr(b, "viewIndices"))) {
            Req.require(shown == null || choices.containsKey(shown), 409,
                    "This question has changed. Please refresh and try again.");
        }
        JSONObject rec = o("jaltalioId", id(item), "question", qi, "questionType", type,
                "userId", user == null ? null : Json.str(user, "_id"), "at", System.currentTimeMillis());
        String text = Json.str(b, "body") == null ? "" : Json.str(b, "body").trim();
        switch (type) {
            case "PhotoResponseQuestion": {
                String url = Json.str(b, "imageUrl");
                String name = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
                JSONObject ticket = issued.get(name);
                Req.require(url != null, 400, "Please take a photo to answer this question");
                Req.require(ticket != null && uploads.containsKey(name) && user != null
                        && Json.str(user, "_id").equals(ticket.optString("userId"))
                        && id(item).equals(ticket.optString("jaltalioId")), 400,
                        "The photo for this question has not been uploaded");
                return Json.put(rec, "imageUrl", url);
            }
            case "OpenEndedQuestion":
                Req.require(!text.isEmpty(), 400, "Please enter an answer");
                return Json.put(rec, "body", text);
            case "ScaleQuestion": {
                Integer value = Json.integer(text);
                JSONObject range = Json.child(q, "range");
                Req.require(value != null, 400, "Please enter a whole number");
                Req.require(value >= range.optInt("min") && value <= range.optInt("max"), 400,
                        "Please enter a value from " + range.optInt("min") + " to " + range.optInt("max"));
                return Json.put(Json.put(rec, "body", text), "value", value);
            }
            case "GridSingleSelectQuestion":
                return Json.put(rec, "gridResponses", checkGrid(q, choices, Json.arr(b, "gridResponses")));
            default:
                return checkChoices(rec, type, q, choices, Json.arr(b, "answerChoiceIds"), text);
        }
    }

    private static JSONArray checkGrid(JSONObject q, Map<Integer, JSONObject> choices, JSONArray grid) {
        Set<Integer> columns = new HashSet<>();
        for (JSONObject column : Json.objects(Json.arr(Json.child(q, "grid"), "columns"))) {
            columns.add(column.optInt("id"));
        }
        Req.require(grid.length() > 0, 400, "Please choose an answer for at least one row");
        Set<Integer> rows = new HashSet<>();
        for (JSONObject row : Json.objects(grid)) {
            Integer id = Json.integer(row.opt("answerChoiceId"));
            List<Integer> picked = Json.integers(Json.arr(row, "gridColumnIds"));
            Req.require(id != null && choices.containsKey(id), 400, "That row is not part of the question");
            Req.require(rows.add(id), 400, "Each row can be answered only once");
            Req.require(picked.size() == 1 && columns.contains(picked.get(0)), 400,
                    "Please choose one column for each row");
        }
        return Json.copy(grid);
    }

    private static JSONObject checkChoices(JSONObject rec, String type, JSONObject q, Map<Integer, JSONObject> choices,
            JSONArray picked, String text) {
        List<Integer> ids = Json.integers(picked);
        Req.require(!ids.isEmpty(), 400, "Please select an answer");
        Req.require(!ids.contains(null) && choices.keySet().containsAll(ids), 400,
                "That answer is not one of the choices");
        Req.require(new HashSet<>(ids).size() == ids.size(), 400, "Each answer can be chosen only once");
        int max = q.optInt("maxChoices", choices.size());
        int ranked = Math.min(max, choices.size());
        if (type.startsWith("MultiSelect")) {
            Req.require(ids.size() <= max, 400, "Please choose at most " + max + " answers");
        } else if ("RankingQuestion".equals(type)) {
            Req.require(ids.size() >= ranked, 400, "Please rank " + ranked + " answers");
        } else {
            Req.require(ids.size() == 1, 400, "Please choose one answer");
        }
        JSONObject last = choices.get(ids.get(ids.size() - 1));
        if (freeForm(last)) {
            Req.require(!text.isEmpty(), 400, "Please type your answer for " + last.optString("value"));
            Json.put(rec, "otherText", text);
        }
        Json.put(rec, "answerChoiceIds", new JSONArray(ids));
        return Json.put(rec, "body", text);
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    private JSONObject item(String id) {
        JSONObject item = items.get(id);
        Req.require(item != null, 404, "Question not found");
        return item;
    }

    JSONObject itemDefinition(String id) {
        return Json.copy(items.get(id));
    }

    private static String id(JSONObject item) {
        return item.optString("id");
    }

    private static JSONArray questions(JSONObject item) {
        return Json.arr(item, "questions");
    }

    /** A copy of question qi in the app's shape. */
    private static JSONObject question(JSONObject item, int qi) {
        return Json.copy(questions(item).optJSONObject(qi));
    }

    private static double amount(JSONObject item) {
        return item.optDouble("amount", 0);
    }

    private static Map<Integer, JSONObject> choices(JSONObject q) {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject choice : Json.objects(Json.arr(q, "answerChoices"))) {
            out.put(choice.optInt("id"), choice);
        }
        return out;
    }

    private static boolean freeForm(JSONObject choice) {
        return choice != null && Json.arr(choice, "supportedFeatures").toString().contains("FreeFormAnswerChoice");
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (JSONObject entry : Json.objects(list)) {
            if (value.equals(entry.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    private JSONObject slot(JSONObject user, JSONObject item) {
        return Json.child(Json.child(user, "items"), id(item));
    }

    /** The title the app uses in paths: the _id for items sent with _id, else the member's responseId. */
    private static String title(JSONObject item, JSONObject slot) {
        return "_id".equals(item.optString("idForm")) ? id(item) : slot.optString("responseId");
    }

    /** The member's state of the item; a pending item past its expiresAt becomes EXPIRED. */
    String state(JSONObject user, JSONObject item) {
        JSONObject slot = slot(user, item);
        String state = slot.optString("state", PENDING);
        long expires = Json.parseIso(Json.str(item, "expiresAt"));
        if (isPending(state) && expires != Long.MIN_VALUE && expires < System.currentTimeMillis()) {
            Json.put(slot, "state", EXPIRED);
            return EXPIRED;
        }
        return state;
    }

    /** The member's state of every item, by item id. */
    JSONObject states(JSONObject user) {
        JSONObject out = new JSONObject();
        for (JSONObject item : items.values()) {
            Json.put(out, id(item), state(user, item));
        }
        return out;
    }

    private static boolean isPending(String state) {
        return PENDING.equals(state) || PARTLY.equals(state);
    }

    private static void mustBeOpen(String state) {
        Req.require(!EXPIRED.equals(state), 400, "Sorry! This question has expired.");
        Req.require(!SUCCESS.equals(state), 409, "You have already answered this question.");
        Req.require(!OPTED_OUT.equals(state), 409, "You chose not to answer this question.");
    }

    /** Recorded answers to question qi of an item, of one member or (userId null) of everyone. */
    List<JSONObject> answersTo(String jid, int qi, String userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rec : Json.objects(answers)) {
            if (jid.equals(rec.optString("jaltalioId")) && (qi < 0 || rec.optInt("question") == qi)
                    && (userId == null || userId.equals(rec.optString("userId")))) {
                out.add(rec);
            }
        }
        return out;
    }
}
