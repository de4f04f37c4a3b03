/*
 * An empty final class with no fields, methods or behaviour.
 */
package com.jalveria.mop;

public final class EmptyHolder {
}
