/*
 * Declares an empty package-private class with no declared members.
 */
package progress.message.jimpl;

class EmptyPlaceholderA {
}
