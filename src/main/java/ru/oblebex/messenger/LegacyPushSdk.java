/*
 * Provides empty push hooks: suspend does nothing, and delete always reports false.
 */
package ru.oblebex.messenger;

import android.content.Context;

import java.util.function.Consumer;

final class LegacyPushSdk {
    static void suspend(Context context) { }
    static void delete(Context context, String stage, Consumer<Boolean> completed) { completed.accept(false); }
}
