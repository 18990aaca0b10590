package progress.message.zclient;

/**
 * A state change that the broker carries in a state event mgram.
 */
public interface IStateEvent
{
}
