/*
 * Empty marker type taken as an extra argument by the DefaultMessageHandler constructor.
 */
package progress.message.jimpl;

class EmptyPlaceholderF {
}
