// Stand-in for com.larvalabs.svgandroid.SVGParser (svg-android, served by no registry here): reads
// an SVG asset, puts replaceColor wherever the file gives searchColor as a hex colour (#RRGGBB),
// and hands the parsing to com.caverock.androidsvg.
package com.larvalabs.svgandroid;

import android.content.res.AssetManager;
import android.graphics.Color;

import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matching ignores case and alpha and skips a match followed by another hex digit, so #aabbccdd
 * stays unchanged; an AndroidSVG parse failure surfaces as an IOException naming the asset path.
 */
public class SVGParser {

    public static SVG getSVGFromAsset(AssetManager assetMngr, String svgPath, int searchColor, int replaceColor)
            throws IOException {
        InputStream in = assetMngr.open(svgPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        String source = out.toString("UTF-8");

        int r = Color.red(searchColor), g = Color.green(searchColor), b = Color.blue(searchColor);
        String search = String.format(Locale.US, "#%02x%02x%02x", r, g, b);
        String replace = String.format(Locale.US, "#%06X", replaceColor & 0xFFFFFF);
        source = Pattern.compile(search + "(?![0-9a-fA-F])", Pattern.CASE_INSENSITIVE)
                .matcher(source).replaceAll(Matcher.quoteReplacement(replace));

        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromString(source));
        } catch (SVGParseException e) {
            throw new IOException("Could not parse " + svgPath, e);
        }
    }
}
