package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IErrorHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.SessionConfig;

/**
	Error payload: an int error code and an int of extra information, 8 bytes.
*/

public final class ErrorPayload extends Payload implements IErrorHandle
{
    private int errCode;
    private int errInfo;

    public ErrorPayload(Mgram parent)
    {
		super(parent);
    }


    protected void readPayload(InputStream in, StreamUtilCounter counter) throws IOException
    {
		// Code first, then info; toByteArray writes them in the same order, at offsets 0 and 4.
		errCode = StreamUtil.readInt(in);
		errInfo = StreamUtil.readInt(in);
    }


    protected byte[] toByteArray()
    {
		byte[] data = new byte[8];
		ArrayUtil.writeInt(data, 0, errCode);
		ArrayUtil.writeInt(data, 4, errInfo);
		return data;
    }


    protected void writeTo(OutputStream out) throws IOException
    {
		out.write(toByteArray());
    }


    public int length()
    {
		// Always 8 bytes, the two ints, whatever their values.
		return 8;
    }


    protected int memoryLength()
    {
		return length();
    }


    protected boolean isDirty()
    {
		return false;
    }


    public IErrorHandle getErrorHandle()
    {
		return this;
    }


    public int getErrCode()
    {
		return errCode;
    }


    public void setErrCode(int errCode)
    {
		this.errCode = errCode;
    }


    public int getErrInfo()
    {
		return errInfo;
    }


    public void setErrInfo(int errInfo)
    {
		this.errInfo = errInfo;
    }


    protected void dump()
    {
		SessionConfig.logln("Error Code: " + errCode + " Error Info: " + errInfo);
    }
}
