/*
 * Empty marker type taken as an extra argument by EndOfBrowseHandler and QueueMessageHandler
 * constructors.
 */
package progress.message.jimpl;

class EmptyPlaceholderC {
}
