/*
 * Supplies a one-argument Kotlin function that ignores the app it receives.
 */
package app.adapter;

import cleaner.smart.secure.tool.data.entity.AppsInfo;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

// Default click handler that does nothing.
final class NoOpAppClick extends Lambda implements Function1 {
    public static final NoOpAppClick INSTANCE = new NoOpAppClick();


    NoOpAppClick() {
        super(1);
    }

    public final void invoke(AppsInfo it) {
    }


    @Override
    public Object invoke(Object object) {
        // Bridge for untyped callers: casts to AppsInfo and returns Unit as Kotlin functions
        // expect.
        invoke((AppsInfo) object);
        return Unit.INSTANCE;
    }
}
