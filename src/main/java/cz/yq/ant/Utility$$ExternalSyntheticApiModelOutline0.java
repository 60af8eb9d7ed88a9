/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package cz.yq.ant;

public final class Utility$$ExternalSyntheticApiModelOutline0 {
}
