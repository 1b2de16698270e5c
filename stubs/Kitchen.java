// Recipe and translation stand-in for the test backend. Recipes come from recipes.json (English
// texts, each ingredient also named in Polish) and are matched against the requested ingredient
// names: used and missed counts, match share, sorted best first. Translation looks whole texts,
// then single words, up in the glossary ("words") of the same file; unknown words stay as they are.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class Kitchen {
    static final List<String> LANGS = Arrays.asList("pl", "en", "de", "uk", "es", "fr", "it");
    final JSONArray recipes;
    final List<String[]> words = new ArrayList<>();

    Kitchen() throws Exception {
        JSONObject data = new JSONObject(read());
        recipes = data.getJSONArray("recipes");
        JSONArray w = data.getJSONArray("words");
        for (int i = 0; i < w.length(); i++) {
            JSONArray row = w.getJSONArray(i);
            String[] s = new String[row.length()];
            for (int k = 0; k < s.length; k++) s[k] = row.getString(k);
            words.add(s);
        }
    }

    /** recipes.json from the stubs folder (or -Dfridgook.stubs), else from the classpath. */
    static String read() {
        File f = new File(System.getProperty("fridgook.stubs", "stubs"), "recipes.json");
        try (InputStream in = f.isFile() ? new FileInputStream(f) : Kitchen.class.getResourceAsStream("recipes.json")) {
            if (in == null) throw new IllegalStateException("recipes.json not found");
            return new String(Backend.readAll(in), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /** Same word, or one a form of the other: "marchew" ~ "marchewka", "jajko" ~ "jajka", "ser" ~ "ser żółty". */
    static boolean same(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b) || (" " + a + " ").contains(" " + b + " ") || (" " + b + " ").contains(" " + a + " ")) return true;
        int p = 0;
        while (p < a.length() && p < b.length() && a.charAt(p) == b.charAt(p)) p++;
        return p >= 4 && p >= Math.min(a.length(), b.length()) - 2;
    }

    JSONArray match(JSONArray want, String base) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < want.length(); i++) {
            JSONObject o = want.optJSONObject(i);
            if (o == null) continue;
            for (String k : new String[] {"name", "name_en"})
                if (!o.isNull(k)) names.add(o.optString(k).trim().toLowerCase(Locale.ROOT));
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject r = recipes.getJSONObject(i);
            boolean own = r.optBoolean("own");
            JSONArray ing = r.getJSONArray("ing"), used = new JSONArray(), missed = new JSONArray(), all = new JSONArray();
            JSONArray locNames = new JSONArray(), locLines = new JSONArray();
            for (int k = 0; k < ing.length(); k++) {
                JSONArray g = ing.getJSONArray(k);
                String en = g.getString(0), pl = g.getString(1);
                JSONObject o = new JSONObject().put("id", r.getLong("id") * 100 + k)
                    .put("name", own ? pl : en).put("original", g.getString(2));
                all.put(o);
                locNames.put(en); locLines.put(g.optString(3, en));
                if (g.optString(3).equals("pantry") || g.optString(4).equals("pantry")) continue;
                boolean have = false;
                for (String n : names) have |= same(n, pl) || same(n, en);
                (have ? used : missed).put(o);
            }
            if (used.length() == 0) continue;
            JSONObject flags = new JSONObject();
            JSONArray f = r.optJSONArray("flags");
            for (int k = 0; f != null && k < f.length(); k++) flags.put(f.getString(k), true);
            JSONObject o = new JSONObject().put("id", r.getLong("id")).put("title", r.getString("title"))
                .put("match", Math.round(100.0 * used.length() / (used.length() + missed.length())) / 100.0)
                .put("used_count", used.length()).put("missed_count", missed.length()).put("used", used).put("missed", missed)
                .put("ready_in_minutes", r.getInt("minutes")).put("servings", r.getInt("servings"))
                .put("vegetarian", flags.optBoolean("vegetarian")).put("ingredients", all).put("steps", r.getJSONArray("steps"))
                .put("dish_types", r.getJSONArray("dish")).put("diets", r.getJSONArray("diets"))
                .put("cuisines", r.getJSONArray("cuisines")).put("flags", flags).put("own", own)
                .put("source_url", base + "/recipe/" + r.getLong("id")).put("source_name", "Fridgook test kitchen");
            if (r.has("summary")) o.put("summary", r.getString("summary"));
            JSONObject en = r.optJSONObject("en");
            if (own && en != null)
                o.put("loc", new JSONObject().put("en", new JSONObject(en.toString()).put("names", locNames).put("lines", locLines)));
            out.add(o);
        }
        out.sort((a, b) -> a.optDouble("match") != b.optDouble("match") ? Double.compare(b.optDouble("match"), a.optDouble("match"))
            : a.optInt("missed_count") != b.optInt("missed_count") ? a.optInt("missed_count") - b.optInt("missed_count")
            : Long.compare(a.optLong("id"), b.optLong("id")));
        return new JSONArray(out);
    }

    /** The glossary word for text in language to, looked up in language from first, then in any. */
    String word(String text, int from, int to) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        for (String[] row : words) if (row[from].toLowerCase(Locale.ROOT).equals(t)) return row[to];
        for (String[] row : words) for (String s : row) if (s.toLowerCase(Locale.ROOT).equals(t)) return row[to];
        return null;
    }

    static final Pattern TOKEN = Pattern.compile("\\p{L}+|[^\\p{L}]+");

    String translate(String text, String fromLang, String toLang) throws Exception {
        int from = Math.max(0, LANGS.indexOf(fromLang)), to = LANGS.indexOf(toLang);
        if (to < 0 || to == from || text.trim().isEmpty()) return text;
        String whole = word(text, from, to);
        if (whole != null) return keepCase(text.trim(), whole);
        StringBuilder sb = new StringBuilder();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String tok = m.group(), tr = Character.isLetter(tok.charAt(0)) ? word(tok, from, to) : null;
            sb.append(tr == null ? tok : keepCase(tok, tr));
        }
        return sb.toString();
    }

    static String keepCase(String source, String out) {
        return Character.isUpperCase(source.charAt(0)) && !out.isEmpty()
            ? out.substring(0, 1).toUpperCase(Locale.ROOT) + out.substring(1) : out;
    }

    /** The page behind a recipe's source link. */
    String page(String idText) throws Exception {
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject r = recipes.getJSONObject(i);
            if (!String.valueOf(r.getLong("id")).equals(idText)) continue;
            StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><h1>" + r.getString("title") + "</h1><ul>");
            JSONArray ing = r.getJSONArray("ing"), steps = r.getJSONArray("steps");
            for (int k = 0; k < ing.length(); k++) sb.append("<li>").append(ing.getJSONArray(k).getString(2));
            sb.append("</ul><ol>");
            for (int k = 0; k < steps.length(); k++) sb.append("<li>").append(steps.getString(k));
            return sb.append("</ol>").toString();
        }
        throw Backend.fail(404, "not_found", "Nie ma takiego przepisu.");
    }
}
