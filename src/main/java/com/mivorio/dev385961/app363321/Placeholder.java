/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.mivorio.dev385961.app363321;

public final class Placeholder {
}
