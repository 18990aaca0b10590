package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * The IMgramConverter interface provides the service of creating and
 * converting mgrams.
 * 
 */
public interface IMgramConverter
{
	/**
	 * The converter is set up from a raw Hashtable whose keys and values are not typed here. Its
	 * other methods create, deliver, serialize and unserialize IMgram objects, with forms taking a
	 * version or a ClientSecurityContext.
	 */
	public void initializeConverter(Hashtable table);

	// create an Mgram
	public IMgram createMgram(InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError;

	// Write the Mgram to the specified OutputStream
	public void deliver(IMgram mgram, OutputStream out) throws IOException;

	// Write the Mgram to the specified OutputStream
	public void deliver(IMgram mgram, int version, OutputStream out) throws IOException;

	// Write the Mgram to the specified OutputStream using the specified security context
	public void secureDeliver(IMgram mgram, int version, ClientSecurityContext context, OutputStream out) throws IOException;

	// Take incoming data, and create an Mgram
	public IMgram unserialize(InputStream sis) throws IOException;

	// Write a Mgram to the specified OutputStream
	public void serialize(OutputStream os, IMgram mgram) throws IOException;

	// Create an Mgram from input, but input will be of a specific version
	public IMgram createMgram(byte version, InputStream in) throws IOException, EMgramVersionMismatch, EMgramFormatError;

}
