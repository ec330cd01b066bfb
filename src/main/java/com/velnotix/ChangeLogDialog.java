package com.velnotix;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ContextThemeWrapper;

import org.xmlpull.v1.XmlPullParser;

/**
 * The change log: the releases of R.xml.changelog_ru for the language "RU", else of
 * R.xml.changelog_en, each a release element with its version and change elements, shown in a
 * dialog with a close button.
 */
public class ChangeLogDialog {
    private final Context context;
    private final String theme;
    private final String lang;

    public ChangeLogDialog(Context context, String theme, String lang) {
        this.context = context;
        this.theme = theme;
        this.lang = lang;
    }

    /** The releases as HTML: a bold version line, then a bullet line for each change. */
    String getHtml() {
        StringBuilder html = new StringBuilder();
        XmlResourceParser parser = context.getResources().getXml(
                "RU".equals(lang) ? R.xml.changelog_ru : R.xml.changelog_en);
        try {
            String tag = "";
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("release")) {
                        html.append("<b>").append(context.getString(R.string.title_release)).append(' ')
                                .append(parser.getAttributeValue(null, "version")).append("</b><br/>");
                    }
                } else if (parser.getEventType() == XmlPullParser.TEXT && tag.equals("change")) {
                    html.append("&#8226; ").append(Html.escapeHtml(parser.getText().trim())).append("<br/>");
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    tag = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return html.toString();
    }

    public void show() {
        // The dark theme is applied here; the white one comes with the caller's light context.
        Context themed = "white".equals(theme) ? context : new ContextThemeWrapper(context, R.style.AppTheme);
        new AlertDialog.Builder(themed)
                .setIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.mipmap.ic_launcher_round : R.drawable.ic_launcher)
                .setTitle(R.string.title_changelog)
                .setMessage(Html.fromHtml(getHtml()))
                .setPositiveButton(R.string.changelog_close, null)
                .show();
    }
}
