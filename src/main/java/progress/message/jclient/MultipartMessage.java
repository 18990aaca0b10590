package progress.message.jclient;

/**
 * A message whose body is made of several parts.
 */
public interface MultipartMessage extends Message
{
}
