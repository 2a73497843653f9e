/**
 * An empty final class with no declared fields or methods.
 */
final class Placeholder {
}
