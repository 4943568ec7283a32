/*
 * Stateless static helpers. Most build text with StringBuilder and either return it or pass it to
 * android.util.Log. A few apply SharedPreferences edits, start a Retrofit call, read Kotlin
 * reflection metadata, or merge protobuf types. Methods given a StringBuilder append to the
 * caller's builder in place. Where a builder is created from a leading int, that int is only the
 * initial capacity and is never appended.
 */
package e.b.a.util;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import e.a.e.network.NoOpCallback;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.jvm.internal.KPropertyImpl;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags;
import kotlin.reflect.jvm.internal.impl.types.TypeUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import retrofit2.Call;

/**
 * A collection of utility methods, all static.
 */
public class StringUtils {

    /**
     * capacity only sizes the builder. The log line is marker followed by prefix.
     */
    public static void logWarning(int capacity, String marker, String prefix, String tag) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(marker);
        sb.append(prefix);
        Log.w(tag, sb.toString());
    }

    /**
     * Stores key1→firstValue, key3→key2, key5→key4 and key→value, in that order, with the ints
     * boxed. If two keys are equal, the later put wins.
     */
    public static void putIntEntries(int firstValue, HashMap map, String key1, int key2,
                                     String key3, int key4, String key5, int value, String key) {
        map.put(key1, firstValue);
        map.put(key3, key2);
        map.put(key5, key4);
        map.put(key, value);
    }

    public static void removePreference(SharedPreferences preferences, String str) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().remove(str).apply();
    }

    public static void putStringPreference(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putStringAndRemove(SharedPreferences preferences, String key1, String value,
                                          String key2) {
        // Both changes go through one editor, so they are applied together.
        preferences.edit().putString(key1, value).remove(key2).apply();
    }

    public static void logDebug(String prefix, int value, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(value);
        Log.d(tag, sb.toString());
    }

    /**
     * Logs the whole builder, including text it held before this call, and leaves the separator
     * and value appended in it.
     */
    public static void appendAndLogError(StringBuilder builder, char separator,
                                         String value, String tag) {
        StringBuilder sb = builder;
        sb.append(separator);
        sb.append(value);
        Log.e(tag, builder.toString());
    }

    /**
     * Returns nothing; the caller reads the result from its own builder.
     */
    public static void appendSeparated(StringBuilder builder, String value1,
                                       char separator, String value2) {
        StringBuilder sb = builder;
        sb.append(value1);
        sb.append(separator);
        sb.append(value2);
    }

    public static String concatIntString(int prefix, String marker, int suffix) {
        // prefix is the capacity, not text. For example, concatIntString(16, "a", 3) returns "a3".
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(marker);
        sb.append(suffix);
        return sb.toString();
    }

    public static void attachEmptyListener(Call call) {
        // Starts the call asynchronously. A Retrofit Call can run only once, so passing one that
        // has already run throws IllegalStateException.
        call.enqueue(new NoOpCallback<>());
    }

    public static boolean isSupportedRequest(KPropertyImpl.Accessor<?, ?> owner) {
        // True when the declared type of the accessor's property is nullable.
        return TypeUtils.isNullableType(owner.getProperty().getDescriptor().getType());
    }

    /**
     * Throws through Intrinsics.checkNotNullExpressionValue with the message when the flag is null,
     * before the value is unboxed.
     */
    public static boolean getBooleanOrThrow(Flags.BooleanFlagField flags, int index, String message) {
        Boolean d = flags.get(index);
        Intrinsics.checkNotNullExpressionValue(d, message);
        return d.booleanValue();
    }

    public static String concatMixed(int key, String value1, int key2, String value2,
                                     int key3) {
        // key is only the capacity. For example, concatMixed(32, "a", 1, "b", 2) returns "a1b2".
        StringBuilder sb = new StringBuilder(key);
        sb.append(value1);
        sb.append(key2);
        sb.append(value2);
        sb.append(key3);
        return sb.toString();
    }

    public static String appendViewText(RecyclerView view, StringBuilder builder) {
        // The view's exception label: itself, its adapter, its layout manager and its context.
        builder.append(" ").append(view).append(", adapter:").append(view.getAdapter())
                .append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return builder.toString();
    }

    public static String appendSimpleNames(Class type, StringBuilder builder,
                                           String separator, String suffix) {
        // The simple name is appended twice, around the separator. It is empty for anonymous
        // classes.
        builder.append(type.getSimpleName());
        builder.append(separator);
        builder.append(type.getSimpleName());
        builder.append(suffix);
        return builder.toString();
    }

    public static String concatStringInt(String prefix, int suffix) {
        // String concatenation turns a null argument into "null"; the concat helpers below do the
        // same.
        return prefix + suffix;
    }

    public static String concatStringIntString(String prefix, int middle, String suffix) {
        return prefix + middle + suffix;
    }

    public static float scaleOffset(float value, float subtrahend, float multiplier, float addend) {
        // For example, scaleOffset(5, 1, 2, 3) = (5 − 1) × 2 + 3 = 11.
        return ((value - subtrahend) * multiplier) + addend;
    }

    public static int proportionalOffset(int value, int numerator, int denominator, int addend) {
        // Multiplies before the integer division, which truncates. For example,
        // proportionalOffset(7, 3, 2, 1) = 21 / 2 + 1 = 11. value × numerator can overflow int,
        // and a zero denominator throws ArithmeticException.
        return ((value * numerator) / denominator) + addend;
    }

    public static String concatStringIntStringInt(String prefix, int middleInt, String middleString,
                                                  int suffix) {
        return prefix + middleInt + middleString + suffix;
    }

    public static String concatStringLong(String prefix, long suffix) {
        return prefix + suffix;
    }

    public static String concatStringUri(String prefix, Uri suffix) {
        return prefix + suffix;
    }

    public static String concatFragment(String prefix, Fragment middle, String suffix) {
        return prefix + middle + suffix;
    }

    public static String concatStrings(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String prefix, String middle, String suffix) {
        return prefix + middle + suffix;
    }

    public static String concatType(String prefix, Type suffix) {
        return prefix + suffix;
    }

    public static String appendIntChar(StringBuilder builder, int value, char separator) {
        builder.append(value);
        builder.append(separator);
        return builder.toString();
    }

    public static String appendIntString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String value1, String value2) {
        builder.append(value1);
        builder.append(value2);
        return builder.toString();
    }

    public static Object logAndGet(Enum<?> entry, int value2, List list, int value) {
        // Logs the element at value2 under the enum constant's name as tag, then returns the
        // element at value. Either index being out of range throws IndexOutOfBoundsException.
        Log.d(entry.name(), String.valueOf(list.get(value2)));
        return list.get(value);
    }

    public static String appendThree(StringBuilder builder, String value1,
                                     String value2, String value3) {
        builder.append(value1);
        builder.append(value2);
        builder.append(value3);
        return builder.toString();
    }

    public static String appendClassName(Object type, StringBuilder builder) {
        // Appends the toString of the Kotlin class of the object's runtime class.
        // appendLayerClassName below does exactly the same.
        builder.append(Reflection.getOrCreateKotlinClass(type.getClass()));
        return builder.toString();
    }

    public static String appendLayerClassName(Object type, StringBuilder builder) {
        builder.append(Reflection.getOrCreateKotlinClass(type.getClass()));
        return builder.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String value) {
        builder.append(parser.getPositionDescription());
        builder.append(value);
        return builder.toString();
    }

    public static StringBuilder newBuilderChar(char value1) {
        StringBuilder sb = new StringBuilder();
        return sb.append(value1);
    }

    public static StringBuilder newBuilder(String value1) {
        StringBuilder sb = new StringBuilder();
        return sb.append(value1);
    }

    public static StringBuilder newBuilderMixed(String value1, int key2, String value2) {
        StringBuilder sb = new StringBuilder();
        StringBuilder append = sb.append(value1);
        append.append(key2);
        append.append(value2);
        return append;
    }

    public static StringBuilder newBuilderTwo(String value1, String value2) {
        StringBuilder sb = new StringBuilder();
        StringBuilder append = sb.append(value1);
        append.append(value2);
        return append;
    }

    public static StringBuilder newBuilderThree(String value1, String value2, String value3) {
        StringBuilder sb = new StringBuilder();
        StringBuilder append = sb.append(value1);
        append.append(value2);
        append.append(value3);
        return append;
    }

    public static StringBuilder newBuilderWithObject(String value1, Object key2, String value2) {
        StringBuilder sb = new StringBuilder();
        StringBuilder append = sb.append(value1);
        append.append(key2);
        append.append(value2);
        return append;
    }

    public static String appendToBuilder(char value1, StringBuilder builder, String value2,
                                         StringBuilder other) {
        // Mutates builder first, then copies all of builder's contents, including older text, onto
        // the end of other.
        builder.append(String.valueOf(value1));
        builder.append(value2);
        other.append(builder.toString());
        return other.toString();
    }

    public static StringBuilder newBuilderWithLayer(String value1, Object key2, String value2) {
        StringBuilder sb = new StringBuilder();
        StringBuilder append = sb.append(value1);
        append.append(key2);
        append.append(value2);
        return append;
    }

    public static ProtoBuf.Type mergeDescriptors(ProtoBuf.Type type, ProtoBuf.Type other) {
        // Copies type, then merges other into the copy, so set scalar fields from other overwrite
        // and repeated fields are concatenated. buildPartial skips the check for required fields.
        ProtoBuf.Type.Builder builder = ProtoBuf.Type.newBuilder(type);
        builder.mergeFrom(other);
        return builder.buildPartial();
    }

}
