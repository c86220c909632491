/*
 * Stateless static helpers: showing and hiding the soft keyboard, whole-string regex matching, MD5
 * through NMCacheManager.encodeURL, bold highlighting of a search keyword, and checks for a camera
 * feature and a connected network.
 */
package com.galdaro.nmcorekit.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galdaro.nmcorekit.libs.network.NMCacheManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NMCommonHelper {

    /**
     * A null view (e.g. no current focus) is ignored.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        // As in hideSoftKeyboard, a null view is ignored; SHOW_IMPLICIT marks the request as not
        // made directly by the user, so the input method may decline it.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * True when the whole input matches the regular expression.
     */
    public static boolean compareWithPattern(String regex, String input) {
        // The pattern is compiled anew on every call, and matches() needs the whole input to
        // match, so regex "a" against input "ab" gives false.
        return Pattern.compile(regex).matcher(input).matches();
    }

    /**
     * 32 lower-case hex digits.
     */
    public static String md5(String s) {
        return NMCacheManager.encodeURL(s);
    }

    /**
     * The text with every occurrence of keyword (ignoring case) in bold; unchanged when there is no
     * keyword.
     */
    public static CharSequence paintBold(String text, String keyword) {
        if (text == null || keyword == null || keyword.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // Pattern.quote makes the keyword literal, so "a.b" bolds only the text a.b and never
        // "axb"; UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
        Matcher matcher = Pattern.compile(Pattern.quote(keyword),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        // Each find resumes after the previous match, so matches never overlap: keyword "aa" in
        // "aaa" bolds only the first two characters.
        while (matcher.find()) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static boolean checkCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, hence the null
        // check; isConnected is false while a connection is still being set up.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
