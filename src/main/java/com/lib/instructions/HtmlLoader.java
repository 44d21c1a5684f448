/*
 * Fetches forum-post text over HTTP and turns its bracket markup into a standalone HTML page for
 * in-app help. loadUrl records the requested address and either serves a tariff page cached in
 * SharedPreferences or calls httpRequest. httpRequest reads the body as windows-1251, unescapes
 * entities, forces https and adds or rewrites back-links. parseToHtml then walks every bracketed
 * tag: it pairs image, hidden-attachment and anchor tags itself and hands the rest to replace,
 * then converts line breaks and wraps the text in an HTML document. Both parsing methods compare
 * loadedUrl with rootUrl, so loadUrl must run before parseToHtml.
 */
package com.lib.instructions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlLoader {
    private static final String Tag = "HtmlLoader";
    private final Context context;

    private final HashMap<String, String> bbCodes;
    /**
     * Set only for HELP_RTT and HELP_MD_TARIFF; for other types it stays null, and the root-page
     * comparisons are always false.
     */
    private String rootUrl;
    private String loadedUrl = "";
    private boolean isHosting = false;
    private String hostingPlatform = "";

    public final static int HELP_RTT = 0;
    public final static int HELP_LGT = 1;
    public final static int HELP_MD   = 2;
    public final static int HELP_MD_TARIFF   = 3;

    private int helpType = -1;

    public HtmlLoader(Context pContext, int helpType, boolean isHosting, String hostingPlatform) {
        context = pContext;

        bbCodes = new HashMap<>();

        if (helpType == HELP_RTT) {
            this.rootUrl = WebApi.getHttpsDomainPath(context) + "/phpb/viewtopic.php?f=57&t=895&type=text";
        }

        if (helpType == HELP_MD_TARIFF) {
            this.rootUrl = WebApi.getHttpsDomainPath(context) + "/phpb/viewtopic.php?f=30&t=601&type=text";
        }

        this.helpType = helpType;
        this.isHosting = isHosting;
        this.hostingPlatform = hostingPlatform;
    }

    /**
     * backUrl is used by httpRequest to build the back-links and must not be null.
     */
    public String loadUrl(String url, String backUrl) {
        this.loadedUrl = url;

        if (helpType == HELP_MD_TARIFF) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            long help_tariff_time = sharedPref.getLong("help_tariff_time", 0);
            // The cache is used only when it is younger than 1000*60*60*3 = 10,800,000 ms (three
            // hours) and not empty, so an empty result stored after a failed request causes a new
            // fetch next time.
            if (System.currentTimeMillis() - help_tariff_time < 1000 * 60 * 60 * 3 && !sharedPref.getString("help_tariff_data", "").equals("")) {
                return sharedPref.getString("help_tariff_data", "");
            } else {
                String result = httpRequest(url, backUrl);
                // Data and time are committed separately, so the time is written after the data.
                sharedPref.edit().putString("help_tariff_data", result).commit();
                sharedPref.edit().putLong("help_tariff_time", System.currentTimeMillis()).commit();
                return result;
            }
        } else {
            return httpRequest(url, backUrl);
        }
    }

    public String getRootUrl() {
        return this.rootUrl;
    }

    /**
     * The non-greedy pattern matches each span from a '[' to the next ']'. Positions come from the
     * unchanged inputText, while replacements go into ret with String.replace, which changes every
     * identical occurrence.
     */
    public String parseToHtml(String inputText) {
        String ret = inputText;

        Matcher m = Pattern.compile("(\\[)(.*?)(\\])").matcher(inputText);
        int content_start = 0;
        int content_end = 0;
        int replace_start = 0;
        int replace_end = 0;

        while (m.find()) {
            boolean is_image = false;
            String substr = inputText.substring(m.start(), m.end());
            if (substr.matches("(\\[image)(.*?)(\\])")
                    || substr.matches("(\\[/image)(.*?)(\\])")
                    || substr.matches("(\\[img)(.*?)(\\])")
                    || substr.matches("(\\[/img)(.*?)(\\])")) {
                is_image = true;
            }

            final boolean is_hidden = substr.matches("(\\[hideatt)(.*?)(\\])")
                    || substr.matches("(\\[/hideatt)(.*?)(\\])");

            final boolean is_anchor = substr.matches("(\\[anchor)(.*?)(\\])")
                    || substr.matches("(\\[/anchor)(.*?)(\\])");

            // An opening tag records where its content starts and a closing tag where it ends;
            // both must be non-zero before the pair is rewritten. In "x[img]a.png[/img]" the
            // content runs from 6 to 11, giving src "a.png". The positions are reset after each
            // pair so the next pair starts clean.
            if (is_image) {
                if (substr.matches("(\\[image)(.*?)(\\])")
                        || substr.matches("(\\[img)(.*?)(\\])")) {
                    content_start = m.end();
                    replace_start = m.start();
                }
                if (substr.matches("(\\[/image)(.*?)(\\])")
                        || substr.matches("(\\[/img)(.*?)(\\])")) {
                    content_end = m.start();
                    replace_end = m.end();
                }

                if (content_start != 0 && content_end != 0) {
                    substr = "<img src=" + "\"" + inputText.substring(content_start, content_end).replace("http:", "https:") + "\"" + "style = \"max-width: 100%\" width=\"auto\"\"" + "/>";
                    Logger.i(Tag, substr, false);
                    ret = ret.replace(inputText.substring(replace_start, replace_end), substr);
                    content_start = 0;
                    content_end = 0;
                    replace_start = 0;
                    replace_end = 0;
                }
            } else if (is_hidden) {
                // hidden attachments are cut out together with their content
                if (substr.matches("(\\[hideatt)(.*?)(\\])")) {
                    replace_start = m.start();
                }
                if (substr.matches("(\\[/hideatt)(.*?)(\\])")) {
                    replace_end = m.end();
                }

                if (replace_start != 0 && replace_end != 0) {
                    Logger.i(Tag, "hideatt removed", false);
                    ret = ret.replace(inputText.substring(replace_start, replace_end), "");
                    replace_start = 0;
                    replace_end = 0;
                }
            } else if (is_anchor) {
                if (substr.matches("(\\[anchor)(.*?)(\\])")) {
                    content_start = m.end();
                    replace_start = m.start();
                }
                if (substr.matches("(\\[/anchor)(.*?)(\\])")) {
                    content_end = m.start();
                    replace_end = m.end();
                }

                // Builds a named anchor that [goto] links made by replace jump to.
                if (content_start != 0 && content_end != 0) {
                    substr = "<a name=\"" + inputText.substring(content_start, content_end).replace("http:", "https:") + "\"></a>";
                    Logger.i(Tag, substr, false);
                    ret = ret.replace(inputText.substring(replace_start, replace_end), substr);
                    content_start = 0;
                    content_end = 0;
                    replace_start = 0;
                    replace_end = 0;
                }
            } else {
                // Other tags are converted only while no image, hidden or anchor pair is open, so
                // tags inside such a pair are left as they are or vanish with it.
                if (replace_start == 0 && replace_end == 0) {
                    ret = ret.replace(substr, replace(substr));
                }
            }
        }

        // The root page turns only blank-line pairs into <br>. The tariff root page drops its
        // first 73 characters, or all of them if it is shorter, then converts every newline. Any
        // other page converts every newline.
        if (loadedUrl.equals(rootUrl)) {
            if(helpType != HELP_MD_TARIFF) {
                ret = ret.replace("\n\n", "<br>");
            } else {
                ret = ret.substring(Math.min(73, ret.length())).replace("\n", "<br>");
            }
        } else {
            ret = ret.replace("\n", "<br>");
        }

        String finished_text = "<!DOCTYPE html>\n" +
                "<html>\n" +
                " <head>\n" +
                "<meta http-equiv=\"Cache-Control\" content=\"public\" />\n" +
                "<meta http-equiv=\"Cache-Control\" content=\"max-age=604800, must-revalidate\" />\n" +
                "   <title></title>\n" +
                "   <meta charset=\"utf-8\">\n" +
                " </head>\n" +
                " <body style=\"background-color:#dddddd;\">\n" +
                ((isHosting && hostingPlatform.length() != 0) ? ret
                    .replace(WebApi.getSupportMail("mapservice.example"), "")
                    .replace(WebApi.getSupportMail("mapservice-ru.example"), "")
                    .replace(WebApi.getHttpsDomainPath(context) + "/default.php?ch=soft&pid=rttandr", "http://" + hostingPlatform + "/index.php?mod=settings&rme=d&trrd=1&trrd1=9")
                    .replace(">" + WebApi.getDomain(context) + "<", ">" + hostingPlatform + "<")
                    .replace(" " + WebApi.getDomain(context) + " ", " " + hostingPlatform + " ")
                    .replace("href=\"" + WebApi.getHttpsDomainPath(context) + "\"", "href=\"http://" + hostingPlatform + "\"")
                    .replace(">" + WebApi.getHttpsDomainPath(context) + "</a>", ">" + "http://" + hostingPlatform + "</a>") : ret
                ) +
                "\n </body> \n" +
                "</html>";

        Logger.i(Tag, inputText.length() + "/" + finished_text.length(), false);

        return finished_text;
    }

    /**
     * Maps one tag to its HTML equivalent and returns tags it does not know unchanged. For the
     * tags with a value, split on '=' or ':' takes the part between them: "[color=red:abc]" gives
     * "red".
     */
    private String replace(String substr) {
        String arrayValue;
        if (substr.matches("(\\[color)(.*?)(\\])")) {
            arrayValue = substr.split("=|:")[1];
            substr = "<span style=\"color:" + arrayValue + "\">";
        } else if (substr.matches("(\\[/color)(.*?)(\\])")) {
            substr = "</span>";
        } else if (substr.matches("(\\[url)(.*?)(\\])")) {
            Matcher urlMatch = Pattern.compile("=.+:").matcher(substr);
            String foundUrl = "";
            while (urlMatch.find()) {
                foundUrl = urlMatch.group();
            }
            if (foundUrl.length() > 0) {
                foundUrl = foundUrl.substring(1, foundUrl.length() - 1);
                if (isHosting && hostingPlatform.length() != 0) {
                    // Only an address exactly equal to the domain path is switched to the hosting
                    // platform.
                    if (foundUrl.equals(WebApi.getHttpsDomainPath(context))) {
                        foundUrl = foundUrl.replace(WebApi.getHttpsDomainPath(context), "http://" + hostingPlatform);
                    }
                }
            }
            // Links to this topic become an invisible anchor: the closing quote inside the string
            // ends the href early so that the rest becomes an inline style.
            if (foundUrl.contains(WebApi.getDomain(context) + "/forum/viewtopic.php?f=28&t=467")) foundUrl = "#\" style=\"height: 0px;width: 0px;visibility:hidden;";
            substr = "<a href=\"" + foundUrl + "\"" + ">";
        } else if (substr.matches("(\\[/url)(.*?)(\\])")) {
            substr = "</a>";
        } else if (substr.matches("(\\[size)(.*?)(\\])")) {
            arrayValue = substr.split("=|:")[1];
            substr = "<span style=\"font-size: " + arrayValue + "%; line-height: normal\">";
        } else if (substr.matches("(\\[/size)(.*?)(\\])")) {
            substr = "</span>";
        } else if (substr.matches("(\\[b:)(.*?)(\\])")) {
            substr = "<b>";
        } else if (substr.matches("(\\[/b:)(.*?)(\\])")) {
            substr = "</b>";
        } else if (substr.matches("(\\[u:)(.*?)(\\])")) {
            substr = "<u>";
        } else if (substr.matches("(\\[/u:)(.*?)(\\])")) {
            substr = "</u>";
        } else if (substr.matches("(\\[i:)(.*?)(\\])")) {
            substr = "<i>";
        } else if (substr.matches("(\\[/i:)(.*?)(\\])")) {
            substr = "</i>";
        } else if (substr.matches("(\\[list)(.*?)(\\])")) {
            // The root page gets lists with 1.5 line height.
            if(loadedUrl.equals(rootUrl)) {
                substr = "<ul style=\"line-height:1.5\">";
            } else {
                substr = "<ul>";
            }
        } else if (substr.matches("(\\[/list)(.*?)(\\])")) {
            substr = "</ul>";
        } else if (substr.matches("(\\[\\*:)(.*?)(\\])")) {
            if (loadedUrl.equals(rootUrl)) {
                substr = "<li>";
            } else {
                substr = "<li>";
            }
        } else if (substr.matches("(\\[/\\*:)(.*?)(\\])")) {
            substr = "</li>";
        } else if (substr.matches("(\\[goto)(.*?)(\\])")) {
            // "[goto=sec:x]" becomes a link to "#sec", which targets the anchor names built in
            // parseToHtml.
            arrayValue = substr.split("=|:")[1];
            substr = "<a href=\"#" + arrayValue + "\">";
        } else if (substr.matches("(\\[/goto)(.*?)(\\])")) {
            substr = "</a>";
        }
        Logger.i(Tag, substr, false);
        return substr;
    }

    /**
     * Both timeouts are 10 s. Any exception is logged and leaves the result empty, so the steps
     * below still run on an empty string.
     */
    private String httpRequest(String url, String backUrl) {
        String result = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain; charset=windows-1251");
            connection.setDoInput(true);
            connection.connect();
            Reader stream_reader = new InputStreamReader(connection.getInputStream(), "windows-1251");
            StringBuilder buffer = new StringBuilder();
            final char[] stream_buffer = new char[1024];
            while (true) {
                int readSize = stream_reader.read(stream_buffer);
                if (readSize == -1) {
                    break;
                }
                buffer.append(stream_buffer, 0, readSize);
            }
            result = buffer.toString();
        } catch (Exception e) {
            Logger.e(Tag, "", e,false);
        }

        // Entity unescaping comes first, then the smilies placeholder is expanded, and then every
        // "http:" in the text becomes "https:".
        String help_html = StringEscapeUtils.unescapeHtml4(result).replace("{SMILIES_PATH}", WebApi.getHttpsDomainPath(context) + "/forum/images/smilies").replace("http:", "https:");

        // Back-links are added only on non-root pages with a non-empty backUrl that differs from
        // the root. Each [url] whose text starts with the label in the pattern becomes a "goback:"
        // link to backUrl. If none is found, a coloured goback link is put at both the top and the
        // bottom.
        if (!loadedUrl.equals(rootUrl) &&
                backUrl.length() != 0 && !backUrl.equals(rootUrl)) {
            boolean was_backurl = false;
            String returnUrl = help_html;
            Pattern pattern = Pattern.compile(
                    "(\\[url)(.*?)(\\])(<< Перейти)(.*?)()(\\[/url)(.*?)(\\])");
            Matcher matcher = pattern.matcher(help_html);

            while (matcher.find()) {
                String substr = help_html.substring(matcher.start(), matcher.end());
                returnUrl = returnUrl.replace(substr,
                        "[url=goback:" + backUrl +":2s6vkwqw]" +
                                "<< Вернуться к статье[/url:2s6vkwqw]");
                was_backurl = true;
            }

            if (!was_backurl) {
                returnUrl = "[color=#0080FF:2s6vkwqw][url=goback:" + backUrl +":2s6vkwqw]" +
                        "<< Вернуться к статье[/url:2s6vkwqw][/color:2s6vkwqw]" +
                        "\n\n" + returnUrl +
                        "\n\n[color=#0080FF:2s6vkwqw][url=goback:" + backUrl +":2s6vkwqw]" +
                        "<< Вернуться к статье[/url:2s6vkwqw][/color:2s6vkwqw]\n";
            }
            help_html = returnUrl;
        }

        // On the tariff page the same labelled links are removed entirely rather than redirected.
        if (helpType == HELP_MD_TARIFF) {
            String returnUrl = help_html;
            Pattern pattern = Pattern.compile(
                    "(\\[url)(.*?)(\\])(<< Перейти)(.*?)()(\\[/url)(.*?)(\\])");
            Matcher matcher = pattern.matcher(help_html);

            while (matcher.find()) {
                String substr = help_html.substring(matcher.start(), matcher.end());
                returnUrl = returnUrl.replace(substr, "");
            }

            help_html = returnUrl;
        }

        return help_html;
    }
}
