/*
 * Empty marker type taken as an extra argument by the TopicNoOpHandler constructor.
 */
package progress.message.jimpl;

class EmptyPlaceholderE {
}
