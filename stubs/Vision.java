// Food recognition stand-in for the test backend: it reads the JPEG, splits it into a 4x4 grid and
// gives each cell the product of its dominant colour; neighbouring cells of one product become one
// find with a box on the 0-1000 scale (ymin, xmin, ymax, xmax). Confidence is the share of the
// region's pixels in that colour, so a uniform region is sure and a mixed one goes to review;
// below 0.35 the find is reported as unidentified with the product as its best guess.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Vision {
    static final int GRID = 4;

    /** Colour classes: Polish name, English name, category (keys of the app's categories). */
    static final String[][] PRODUCTS = {
        {"pomidor", "tomato", "warzywa"}, {"marchew", "carrot", "warzywa"}, {"chleb", "bread", "pieczywo"},
        {"ser żółty", "cheese", "nabiał"}, {"cytryna", "lemon", "owoce"}, {"jabłko", "apple", "owoce"},
        {"ogórek", "cucumber", "warzywa"}, {"woda", "water", "napoje"}, {"jogurt", "yogurt", "nabiał"},
        {"bakłażan", "eggplant", "warzywa"}, {"burak", "beetroot", "warzywa"}, {"mleko", "milk", "nabiał"},
    };

    static final String[] PLACES = {"lewy górny róg", "góra", "prawy górny róg", "lewa strona", "środek",
        "prawa strona", "lewy dolny róg", "dół", "prawy dolny róg"};

    /** The class of one pixel, or -1 for background (dark or grey). */
    static int classify(int rgb) {
        float[] hsv = java.awt.Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, null);
        float h = hsv[0] * 360, s = hsv[1], v = hsv[2];
        if (v < 0.18f) return -1;
        if (s < 0.18f) return v > 0.75f ? 11 : -1;
        if (h < 15 || h >= 345) return 0;
        if (h < 40) return v < 0.55f ? 2 : 1;
        if (h < 58) return 3;
        if (h < 75) return 4;
        if (h < 100) return 5;
        if (h < 165) return 6;
        if (h < 200) return 7;
        if (h < 255) return 8;
        if (h < 300) return 9;
        return 10;
    }

    static JSONObject analyze(byte[] jpeg) throws Exception {
        BufferedImage img;
        try { img = ImageIO.read(new ByteArrayInputStream(jpeg)); } catch (Exception e) { img = null; }
        if (img == null) throw Backend.fail(400, "bad_image", "Nie udało się odczytać zdjęcia.");
        int w = img.getWidth(), h = img.getHeight();
        int[] label = new int[GRID * GRID];
        double[] share = new double[GRID * GRID];
        double vSum = 0, vSq = 0;
        int all = 0;
        for (int c = 0; c < GRID * GRID; c++) {
            int x0 = c % GRID * w / GRID, x1 = (c % GRID + 1) * w / GRID, y0 = c / GRID * h / GRID, y1 = (c / GRID + 1) * h / GRID;
            int step = Math.max(1, Math.max(x1 - x0, y1 - y0) / 24), n = 0;
            int[] count = new int[PRODUCTS.length + 1];
            for (int y = y0; y < y1; y += step) for (int x = x0; x < x1; x += step) {
                int rgb = img.getRGB(x, y);
                count[classify(rgb) + 1]++;
                float v = Math.max((rgb >> 16) & 255, Math.max((rgb >> 8) & 255, rgb & 255)) / 255f;
                vSum += v; vSq += v * v; all++; n++;
            }
            int best = 1;
            for (int k = 2; k < count.length; k++) if (count[k] > count[best]) best = k;
            // A cell that is mostly background holds no product.
            label[c] = n == 0 || count[0] * 2 > n ? -1 : best - 1;
            share[c] = n == 0 ? 0 : (double) count[best] / n;
        }
        JSONArray products = new JSONArray(), unknown = new JSONArray();
        boolean[] seen = new boolean[GRID * GRID];
        for (int c = 0; c < GRID * GRID; c++) {
            if (seen[c] || label[c] < 0) continue;
            // Flood fill of neighbouring cells with the same product.
            int[] stack = new int[GRID * GRID];
            int top = 0, cells = 0, r0 = GRID, r1 = -1, c0 = GRID, c1 = -1;
            double sum = 0;
            stack[top++] = c; seen[c] = true;
            while (top > 0) {
                int k = stack[--top], row = k / GRID, col = k % GRID;
                cells++; sum += share[k];
                r0 = Math.min(r0, row); r1 = Math.max(r1, row); c0 = Math.min(c0, col); c1 = Math.max(c1, col);
                int[] next = {row > 0 ? k - GRID : -1, row < GRID - 1 ? k + GRID : -1, col > 0 ? k - 1 : -1, col < GRID - 1 ? k + 1 : -1};
                for (int m : next) if (m >= 0 && !seen[m] && label[m] == label[c]) { seen[m] = true; stack[top++] = m; }
            }
            String[] p = PRODUCTS[label[c]];
            double conf = Math.round(Math.min(0.97, sum / cells) * 100) / 100.0;
            JSONArray box = new JSONArray().put(r0 * 1000 / GRID).put(c0 * 1000 / GRID).put((r1 + 1) * 1000 / GRID).put((c1 + 1) * 1000 / GRID);
            int cy = (r0 + r1 + 1) * 3 / (2 * GRID), cx = (c0 + c1 + 1) * 3 / (2 * GRID);
            String place = PLACES[Math.min(2, cy) * 3 + Math.min(2, cx)];
            if (conf < 0.35) {
                unknown.put(new JSONObject().put("description", "nieznany produkt").put("best_guess", p[0])
                    .put("location", place).put("box_2d", box));
                continue;
            }
            products.put(new JSONObject().put("name", p[0]).put("name_en", p[1]).put("category", p[2])
                .put("location", place).put("confidence", conf).put("box_2d", box)
                .put("evidence", "kolor dominuje w " + Math.round(conf * 100) + "% obszaru (" + cells + " pól)"));
        }
        double mean = all == 0 ? 0 : vSum / all, sd = all == 0 ? 0 : Math.sqrt(Math.max(0, vSq / all - mean * mean));
        String quality = mean < 0.25 ? "ciemne zdjęcie" : sd < 0.08 && products.length() == 0 ? "niski kontrast" : "dobra";
        return new JSONObject().put("products", products).put("unidentified", unknown)
            .put("model", "stub-colour-grid-" + GRID + "x" + GRID).put("image_quality", quality);
    }
}
