/*
 * Holds the sideband metadata of a message (body type, type, broker identity, correlation ID,
 * reply-to, timestamp, routing path, GSA flag and a property table) and converts it to and from a
 * length-prefixed wire form. Setters record each change by setting dirty. sync rebuilds the cached
 * buffer through getNewByteArray only when the object is dirty and not read-only, and every reader
 * of the bytes calls sync first. Decoding goes the other way: fromByteArray keeps string fields as
 * raw encoded bytes, and the getters turn them into Strings on first use. Routing holds node names
 * joined by "$$" or "::", and the routing methods split it, prepend hops to it and strip hops from
 * it.
 */
package progress.message.zclient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.TypedOutputStream;

/**
 * <b>
 * For internal use only (an implementation class).
 * </b>
 */

public class SidebandData implements Cloneable {

  // Used to test for the presence of optional fields

  final static short typeFlag = 1;
  /**
   * Each flag is a separate bit of the optional-fields short that follows the body type on the
   * wire, so several combine by OR: type plus timestamp gives 1 | 16 = 17.
   */
  final static short brokerFlag = 2;
  final static short correlationFlag = 4;
  final static short replyToFlag = 8;
  final static short timestampFlag = 16;
  final static short routingFlag = 32;
  final static short propertiesFlag = 64;

  // GSA support
  // Indicates gsaPublication in message, so wire protocol
  // will see that bit and set gsaPublication field here
  // accordingly
  final static short gsaFlag = 256;

  // Internal fields

  /**
   * If properties or timestamp have changed
   *  then the sideband buffer will no longer be valid
   */
  private boolean dirty = true;
  /**
   * Last serialized form; it matches the fields only while dirty is false, and fromByteArray and
   * setSidebandBuffer install the caller's array itself here.
   */
  private byte[] sidebandBuffer = null;

  short bodyType;
  // - lazy decoding
  String type;
  /**
   * Encoded form of type; either form may be null, and getType fills the String from these bytes
   * on first use.
   */
  byte[] typeBytes = null;
  long brokerId;
  long connectionAndLocalId;
  byte[] brokerBytes = null;
  /**
   * Drives brokerFlag when serializing, so broker data is written once this is true even if
   * brokerBytes is null.
   */
  boolean hasBrokerInfo=false;

  // Set by client and can be changed
  // - lazy decoding
  String correlationId;
  byte[] correlationIdBytes = null;
  // - lazy decoding
  String replyTo;
  byte[] replyToBytes = null;

  /**
   * Timestamp
   */
  long timestamp;

  /**
   * - for Source Route Processing
   * - a message can have multiple routing values, delimited by $$'s
   */
  String routing;
  /**
   * Encoded form of routing, re-encoded by the methods that change the routing String.
   */
  byte[] routingBytes;

  // GSA support 
  boolean gsaPublication = false;

  
  /**
   * Properties, changeable by application
   */
  private Hashtable properties;

  /**
   * Length of the serialized form
   */
  int serializedLength = 0;
  /**
   * When set, changes are rejected and sync does not reserialize.
   */
  private boolean   readOnly      = false;
  /**
   * Size of the base instance in memory
   */
  private static int baseMemorySize = 
    MemoryUtil.estimateBaseSize(classForName("progress.message.zclient.SidebandData"));
  /**
   *
   *@return   a copy of this object
   */
  public Object clone() {
    try {
      // super.clone copies fields shallowly, so the byte arrays are shared; only the property
      // table gets its own Hashtable, and its values remain shared.
      SidebandData copy = (SidebandData)super.clone();
      if (properties != null)
        copy.properties = (Hashtable)this.properties.clone();
      // The buffer is meaningful only when clean, so only then is it copied; a dirty copy builds
      // its own buffer on its next sync.
      if (!dirty) {
        copy.sidebandBuffer = new byte[this.sidebandBuffer.length];
        System.arraycopy(this.sidebandBuffer, 0, 
                         copy.sidebandBuffer, 0, this.sidebandBuffer.length);
      }
      return copy;
    }
    catch (CloneNotSupportedException ex) {
      // Cannot happen because the class implements Cloneable.
      throw new EAssertFailure(ex.toString(), (Exception)ex);
    }
  }
  /**
   *
   * @return shallow clone
   */

  public Object shallowClone() {
      try {
          // Unlike clone, the cached buffer is not copied, so both objects point at the same
          // array.
          SidebandData copy = (SidebandData)super.clone();
          if (properties != null)
              copy.properties = (Hashtable)this.properties.clone();
          return copy;
      }
      catch (CloneNotSupportedException ex) {
          throw new EAssertFailure(ex.toString(), (Exception)ex);
      }
  }

  /**
   * Return the type of this body
   *  @return short with type
   */
  public short getBodyType() {
    return bodyType;
  }

  void setBodyType(short t) {
    // Each setter checks read-only mode before changing anything and then sets dirty so the next
    // sync reserializes.
    checkNotReadOnly();
    bodyType=t;
    dirty = true;
  }

  public String getType() {
    // If the bytes fail to decode, type stays null and decoding is tried again on the next call.
    if (type==null && typeBytes !=null)
        try {
            type= StringUtil.UTFToString(typeBytes,0) ;
        } catch (UTFDataFormatException ignore) {
        }
   return type;
  }

  void setType(String t) {
      checkNotReadOnly();
      type = t;
      // An empty string is stored without bytes, so getNewByteArray leaves the type flag off and
      // the field is absent on the wire.
      if (t == null || t.equals("")) {
          typeBytes = null;
      } else {
      try {
            typeBytes = StringUtil.stringToUTF(t);
          } catch (UTFDataFormatException ignore) {
      }
      }

      dirty = true;
  }

  void setBrokerInfo(long brokerId,long connectionAndLocalId,String brokerString) {
      // hasBrokerInfo becomes true even for a null brokerString, and serialization then writes an
      // empty string in its place; if encoding fails, the ids are already set and brokerBytes
      // keeps its previous value.
      checkNotReadOnly();
      try {
          this.brokerId = brokerId;
          this.connectionAndLocalId = connectionAndLocalId;
          if (brokerString != null) {
              brokerBytes=StringUtil.stringToUTF(brokerString);
          }
          else {
              brokerBytes=null;
          }
      }
      catch (UTFDataFormatException ignore) {
      }

      hasBrokerInfo=true;
      dirty = true;
  }

  public long getBrokerID() {
      return brokerId;
  }

  public long getConnectionAndLocalID() {
      return connectionAndLocalId;
  }

  public String getCorrelationID() {
      // Decoded lazily from the stored bytes, like getType.
      if (correlationId==null && correlationIdBytes !=null)
          try {
              correlationId= StringUtil.UTFToString(correlationIdBytes,0) ;
          } catch (UTFDataFormatException ignore) {
          }
      return correlationId;
  }


  void setCorrelationId(String corr) {
      checkNotReadOnly();
      correlationId = corr;
      if (corr == null || corr.equals("")) {
          correlationIdBytes = null;
      }
      else {
          try {
              correlationIdBytes = StringUtil.stringToUTF(corr);
          } catch (UTFDataFormatException ignore) {
              // should never happen---ignore
          }
      }

      dirty = true;
  }

  public String getReplyTo() {
      if (replyTo == null && replyToBytes != null)
          try {
              replyTo = StringUtil.UTFToString(replyToBytes, 0);
          } catch (UTFDataFormatException ignore) {
          }
      return replyTo;
  }

  void setReplyTo(String replyTo) {
      checkNotReadOnly();
      this.replyTo = replyTo;
      if (replyTo == null || replyTo.equals("")) {
          this.replyToBytes = null;
      }
      else {
          try {
              this.replyToBytes = StringUtil.stringToUTF(replyTo);
          } catch (UTFDataFormatException e) {
              // should never happen ---ignore
          }
      }
      dirty = true;
  }

    public String getRouting(){
        // Returns only the first hop: the text before the first "::" if there is one, else before
        // the first "$$", else the whole routing. "A$$B" gives "A", "N::Q" gives "N", and for
        // "A$$B::C" the "::" wins, giving "A$$B".
        String result = null;
        if (routing == null && routingBytes != null) {
            try {
                routing = StringUtil.UTFToString(routingBytes, 0);
            } catch (UTFDataFormatException ignore) {

            }
        }
        if (routing == null) {
            return null;
        }
        int destDelimPos = -1;
        //checking only for 2 delim forms ie :: and $$ since that
        //is all we currently support.
        if((destDelimPos = routing.indexOf("::"))!= -1){
            result = routing.substring(0, destDelimPos);
        }else if ((destDelimPos = routing.indexOf("$$"))!= -1){
            result = routing.substring(0, destDelimPos);
        }else{
            result = routing;
        }
        return result;
    }

  // GSA support
  public boolean isGSAPublication() {
    return gsaPublication;
  }

  public void setGSAPublication(boolean gsaPublication) {
    checkNotReadOnly();
    this.gsaPublication = gsaPublication;
    dirty = true;
  }

  public void setRouting(String routing) {
      checkNotReadOnly();
      this.routing = routing;
      // An empty routing is stored without bytes, but routing itself stays "", which
      // getNewByteArray still flags as present.
      if (this.routing == null || this.routing.equals("")) {
          routingBytes = null;      
      }
      else {
          try {
              routingBytes = StringUtil.stringToUTF(this.routing);
          } catch (UTFDataFormatException ignore) {
              // should never happen---ignore
          }
      }
      dirty = true;
   }

    /** Adds the node at the beginning of the routing,
     * followed by the $$ delimiter.
     */
    public void addNodeToPath(String nodeName) { 
        checkNotReadOnly();
        // The first hop is compared, but the new node is prepended to the whole routing: "B$$C"
        // plus "A" becomes "A$$B$$C", while adding "B" leaves it unchanged because B is already
        // the first hop. A null or empty nodeName also leaves a non-empty routing unchanged.
        String destination = getRouting();
        if (destination != null && !destination.equals("")) {
            if ((nodeName != null) &&
                !nodeName.equals("") && !nodeName.equals(destination)) {
                this.routing = nodeName + "$$" + this.routing;
            }
        }
        else {
            // With no routing yet, the node becomes the whole routing, even when it is null or "".
            this.routing = nodeName;
        }
        // getNewByteArray writes routingBytes in preference to the String, so the bytes must be
        // refreshed whenever routing changes.
        if (this.routing == null || this.routing.equals("")) {
            routingBytes = null;
        }
        else {
            try {
                routingBytes = StringUtil.stringToUTF(this.routing);
            } 
            catch (UTFDataFormatException ignore) {
                // should never happen---ignore
            }
        }
        dirty = true;
    }

 /** 
     * Returns a Vector with the node names of the routing, split at
     * the $$ delimiter or, if there is none, at the :: delimiter.
     */
    public Vector getAllRouting() {
        Vector resultNames = new Vector();
        if (routing == null && routingBytes != null) {
            try {
                routing = StringUtil.UTFToString(routingBytes, 0);
            } catch (UTFDataFormatException ignore) {
            }
        }
        if (routing != null) {
            String delimiterTok = null;
            // Only one delimiter kind splits: "$$" if it appears anywhere, else "::". So "A$$B$$C"
            // gives [A, B, C], "A::B" gives [A, B] and "A$$B::C" gives [A, B::C].
            if (routing.indexOf("$$") != -1) {
                delimiterTok = "$$";
            } else if (routing.indexOf("::") != -1) {
                delimiterTok = "::";
            }
            if (delimiterTok == null) {
                resultNames.add(routing);
            } else {
                String nodeName = routing;
                // A trailing delimiter adds no empty name because the loop stops on an empty
                // remainder ("A$$" gives [A]), but doubled delimiters do ("A$$$$B" gives [A, "",
                // B]). An empty routing yields a single "" entry.
                while (nodeName != null && nodeName.length() > 0) {
                    int delimiterPos = nodeName.indexOf(delimiterTok);
                    if (delimiterPos != -1) {
                        String token = nodeName.substring(0, delimiterPos);
                        resultNames.add(token);
                        nodeName = nodeName.substring(delimiterPos
                                                      + delimiterTok.length());
                    } else {
                        resultNames.add(nodeName);
                        nodeName = null;
                    }
                }
            }
        }
        return resultNames;
    }

   /** 
     * Returns true if nodeName is present on the path as recorded in 
     * this SidebandData object 
     */
public boolean isNodeInPath(String nodeName) {
       if((nodeName == null) || (nodeName.equals(""))){
            return false;
       }

    // Matches whole names only, using equals on each split segment.
    Vector routeNames = getAllRouting();
    if(routeNames != null && routeNames.contains(nodeName)){
        return true;
    }
    return false;
  }

    /** Returns true if the routing of the sideband data has multiple 
        * nodes separated by the :: delimiter.
    */
   public boolean isMultiHopRouting() {
       // Called only for its effect of decoding routingBytes into routing.
       getRouting();
       if (routing != null && routing.indexOf("::") != -1) {
           return true;
       }
       return false;     
   }


 /**
     * Removes the next routing from the internal variables. The 
     * routing is only removed if nodeName is the next routing point
     */
  public void removeNextRouting(String nodeName) {
        if((nodeName == null) || (nodeName.length() == 0)){
            return;
        }
        String route = getRouting();
        // Strips the first hop and the two-character delimiter after it, and only when nodeName
        // equals that hop: "A$$B" with "A" becomes "B". Math.min keeps the index in range when the
        // hop is the whole routing, so "A" becomes "".
        if(route != null && route.length() > 0 && route.equals(nodeName)){
            this.routing = this.routing.substring(Math.min(route.length() + 2, this.routing.length()));
        }else{
            return;
        }
        if (this.routing == null || this.routing.equals("")) {
            routingBytes = null;
        }
        else {
            try {
                routingBytes = StringUtil.stringToUTF(this.routing);
            } 
            catch (UTFDataFormatException ignore) {
                // should never happen---ignore
            }
        }
        dirty = true;
    }

    /** Returns the node name of the source routing reference or null 
     * if there is none. It is not removed from the structure.
     * This is the right most name, after the last $$ delimiter.
     */
    public String getSourceRoutingNode() {
        if (routing == null && routingBytes != null) {
            try {
                routing = StringUtil.UTFToString(routingBytes, 0);
            } catch (UTFDataFormatException ignore) {
            }
        }
        if (routing == null) {
            return null;
        }
        int destDelimPos = -1;
        // Only "$$" marks a source node: "A$$B$$C" gives "C", while "N::Q", or a routing with no
        // delimiter, gives null.
        if((destDelimPos = routing.lastIndexOf("$$"))== -1){
             return null;
         }
         return routing.substring(destDelimPos + 2);
     }

  public long getTimestamp() {
    return timestamp;
  }

  void setTimestamp(long t) {
    checkNotReadOnly();
    timestamp = t;
    dirty = true;
  }

  public Hashtable getProperties() {
    // Returns the live table, creating an empty one first, and marks the object dirty because the
    // caller may change entries through it.
    if (properties == null) {
      properties = new Hashtable();
    }
    dirty = true;
    return properties;
  }

  public void setProperties(Hashtable newProps) {
    checkNotReadOnly();
    // Stores a clone, so later changes to the caller's table are not seen here; a null argument
    // throws NullPointerException.
    properties = (Hashtable)newProps.clone();
    dirty = true;
  }

  /**
   * If sideband has serialized form, use this to
   *  get its size.
   */
  public int getSerializedLength() {
    sync();
    return serializedLength;
  }

  /**
   * Determine memory used.  Note that this is only an approximation.
   */
  public int memoryLength() {
    sync();
    // Base Size + 2 times array
    return baseMemorySize + serializedLength*2;
  }

  /**
   * Get the wire protocol for this sideband
   */
  public byte[] toByteArray() {
    sync();
    // Copies only the first serializedLength bytes into a new array, so callers can change the
    // result without affecting the cached buffer.
    byte[] dupSidebandBuffer = new byte[serializedLength];
    System.arraycopy(sidebandBuffer, 0, 
                     dupSidebandBuffer, 0, serializedLength);
    return dupSidebandBuffer;
  }

  /**
   * Set the wire protocol for this sideband
   */
  public int fromByteArray(byte[] buffer, int offset) {
    checkNotReadOnly();
    // Fields are read in the order getNewByteArray writes them: int total length, short body type,
    // short flag bits, then each flagged field. Fields whose flag is clear are not reset and keep
    // any earlier value.
    int currOffset = 0;
    int retLength = 0;
    try {
      // Length
      retLength = ArrayUtil.readInt(buffer, currOffset);
      currOffset += 4;
      
      // Body Type
      bodyType = ArrayUtil.readShort(buffer, currOffset);
      currOffset += 2;

      short optionalFields = ArrayUtil.readShort(buffer, currOffset);
      currOffset += 2;

      gsaPublication = ((optionalFields & gsaFlag) != 0);
      
      // Type
      if ((optionalFields & typeFlag) != 0) {
        // String fields are copied as the encoded bytes measured by getUTFStringLength and are
        // decoded only when a getter asks for them.
        int typeLength = ArrayUtil.getUTFStringLength(buffer, currOffset);
        typeBytes = new byte[typeLength];
        System.arraycopy(buffer, currOffset, typeBytes, 0, typeLength);
        currOffset += typeLength;
      }

      // Broker ID
      if ((optionalFields & brokerFlag) != 0) {
          hasBrokerInfo = true;
          int brokerLength = ArrayUtil.getUTFStringLength(buffer, currOffset);
          brokerBytes = new byte[brokerLength];
          System.arraycopy(buffer, currOffset, brokerBytes, 0, brokerLength);
          currOffset += brokerLength;
          // Broker data is a string followed by two longs: the broker id, then the
          // connection-and-local id.
          brokerId = ArrayUtil.readLong(buffer, currOffset);
          currOffset += 8;
          connectionAndLocalId = ArrayUtil.readLong(buffer, currOffset);
          currOffset += 8;
      }   
      
      // CorrelationID
      if ((optionalFields & correlationFlag) != 0) {
        int correlationLength = ArrayUtil.getUTFStringLength(buffer, currOffset);
        correlationIdBytes = new byte[correlationLength];
        System.arraycopy(buffer, currOffset, correlationIdBytes, 0, correlationLength);
        currOffset += correlationLength;
      }
      
      // ReplyTo
      if ((optionalFields & replyToFlag) != 0) {
        int replyToLength = ArrayUtil.getUTFStringLength(buffer, currOffset);
        replyToBytes = new byte[replyToLength];
        System.arraycopy(buffer, currOffset, replyToBytes, 0, replyToLength);
        currOffset += replyToLength;
      }
      
      // Timestamp
      if ((optionalFields & timestampFlag) != 0) {
        timestamp = ArrayUtil.readLong(buffer, currOffset);
        currOffset += 8;
      }
      
      // Routing
      if ((optionalFields & routingFlag) != 0) {
        int routeLength = ArrayUtil.getUTFStringLength(buffer, currOffset);
        routingBytes = new byte[routeLength];
        System.arraycopy(buffer, currOffset, routingBytes, 0, routeLength);
        currOffset += routeLength;
      }
      
      // Properties
      if ((optionalFields & propertiesFlag) != 0) {
        // Properties are a count followed by that many key strings, each followed by a typed value
        // whose size ArrayUtil.getObjectSize reports.
        int propertiesCount = ArrayUtil.readInt(buffer, currOffset);
        currOffset += 4;
          
        properties = new Hashtable(propertiesCount);
        for (int pos=0; pos<propertiesCount; pos++) {
          // Key
          int keyLength = ArrayUtil.getUTFStringLength(buffer, currOffset);
          String key = ArrayUtil.getString(buffer, currOffset);
          currOffset += keyLength;

          // Value
          int propObjectSize = ArrayUtil.getObjectSize(buffer, currOffset);
          Object value = ArrayUtil.readObject(buffer, currOffset);
          currOffset += propObjectSize;

          properties.put(key, value);
        }
      }
    }
    catch (Exception intx) {
      // An exception is printed and parsing stops; fields read before it keep their new values,
      // and the lines below still run.
      intx.printStackTrace();
    }
    
    // The caller's array is kept as the clean buffer, so later syncs and writes reuse these bytes
    // without reserializing; the stored length is the one from the header.
    serializedLength = retLength;
    sidebandBuffer = buffer;
    dirty = false;
    return retLength;
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Wire protocol write
   */
  public void writeToStream(OutputStream out) throws IOException {
    sync();
    // Only the first serializedLength bytes are written.
    out.write(sidebandBuffer, 0, serializedLength);
  }
  
  /**
   * Wire protocol read from stream
   */
  public int readFromStream(InputStream in) throws IOException {
    checkNotReadOnly();
   // The length counts its own four bytes, so anything under 4 is rejected; for a length of 20, 16
   // more bytes are read.
   int sdLength = StreamUtil.readInt(in);
   if (sdLength < 4)
     throw new IOException("Invalid sideband length: " + sdLength);
   sidebandBuffer = new byte[sdLength];
   // The length is written back at the front so fromByteArray sees the same layout as on the wire.
   ArrayUtil.writeInt(sidebandBuffer, 0, sdLength);
   StreamUtil.readBytes(in, sidebandBuffer, 4, sdLength-4);
   fromByteArray(sidebandBuffer, 0);
   return sdLength;
  }

  /**
   * Just in time serialization
   */
  public void sync() {
    // A read-only object is never reserialized, so a buffer loaded from the wire stays as received
    // even if dirty is set.
    if (isDirty() && !readOnly) {
      // Get byte sdBuffer
      byte[] tempSidebandBuffer = getNewByteArray();

      sidebandBuffer = tempSidebandBuffer;
      // The header written by getNewByteArray gives the byte count used by toByteArray and
      // writeToStream.
      serializedLength = ArrayUtil.readInt(sidebandBuffer, 0);
      dirty = false;
    }
  }

  public byte[] getNewByteArray() {
    EnhancedByteArrayOutputStream sbByteArrayOutputStream = new EnhancedByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(sbByteArrayOutputStream);

    // The total length is written as 0 first and patched once all fields are written, because the
    // size is unknown until then.
    try {

      // Length
      out.writeInt(0);

      // Body Type
      out.writeShort(bodyType);
      
      // Optional fields
      short optionalFields = 0;
      // A string field counts as present when its decoded String is non-empty.
      if (type != null && ! type.equals("")) {
        optionalFields |= typeFlag;
      }
     if (hasBrokerInfo) {
          optionalFields |= brokerFlag;
      }
      if (correlationId != null && ! correlationId.equals("")) {
        optionalFields |= correlationFlag;
      }
      if (replyTo != null && ! replyTo.equals("")) {
        optionalFields |= replyToFlag;
      }
      // A zero timestamp is treated as absent and is not written.
      if (timestamp != 0) {
        optionalFields |= timestampFlag;
      }
      // Unlike the other strings, an empty routing still sets its flag.
      if (routing != null) {
        optionalFields |= routingFlag;
      }
      if (properties != null && properties.size() > 0) {
        optionalFields |= propertiesFlag;
      }

      // Determine whether to use deserialized or raw bytes for auxiliary
      // fields.  Note String fields not yet referenced may not be decoded yet
      // so optionalField flag may not be set for them.
      if ((optionalFields & typeFlag) == 0 && type == null && typeBytes != null) {
        optionalFields |= typeFlag;
      }
      if ((optionalFields & replyToFlag) == 0 && replyTo == null && replyToBytes != null) {
        optionalFields |= replyToFlag;
      }
      if ((optionalFields & routingFlag) == 0 && routing == null && routingBytes != null) {
        optionalFields |= routingFlag;
      }
      if ((optionalFields & correlationFlag) == 0 && correlationId == null && correlationIdBytes != null) {
        optionalFields |= correlationFlag;
      }

      // GSA
      if(gsaPublication != false) {
        // GSA status travels only as this bit, with no data of its own.
        optionalFields |= gsaFlag;
      }

      out.writeShort(optionalFields);
      
      // Type
      if ((optionalFields & typeFlag) != 0) {
        // Encoded bytes are preferred and written verbatim, so a field that was never decoded
        // still round-trips; writeUTF is used only when there are no bytes.
        if (typeBytes != null)
          out.write(typeBytes);
        else {
        out.writeUTF(type);
        }
      }

      // Broker info
      if ((optionalFields & brokerFlag) != 0) {
          // When no broker string was given, an empty string is written so the reader still finds
          // a string before the two longs.
          if (brokerBytes != null)
            out.write(brokerBytes);
          else
            out.writeUTF("");
          out.writeLong(brokerId);
          out.writeLong(connectionAndLocalId);
      }
      
      // CorrelationID
      if ((optionalFields & correlationFlag) != 0) {
        if (correlationIdBytes != null)
          out.write(correlationIdBytes);
        else
        out.writeUTF(correlationId);
      }
      
      // ReplyTo
      if ((optionalFields & replyToFlag) != 0) {
        if (replyToBytes != null)
          out.write(replyToBytes);
        else      
        out.writeUTF(replyTo);
      }
      
      // Timestamp
      if ((optionalFields & timestampFlag) != 0) {
        out.writeLong(timestamp);
      }
      
      // Routing
      if ((optionalFields & routingFlag) != 0) {
        if (routingBytes != null)
          out.write(routingBytes);
        else      
        out.writeUTF(routing);
      }

      // Properties
      if ((optionalFields & propertiesFlag) != 0) {
        // Hashtable methods lock the table itself, so holding its lock keeps the count and the
        // entries written below consistent with each other.
        synchronized (properties) {
          out.writeInt(properties.size());

          if (properties.size()>0) {
            TypedOutputStream typedOut = new TypedOutputStream(out);

            // Both enumerations walk the locked, unchanged table in the same order, so each key
            // pairs with the value taken alongside it.
            Enumeration keysEnum = properties.keys();
            Enumeration valuesEnum = properties.elements();

            while (keysEnum.hasMoreElements()) {
              // Property key
              String key = (String)keysEnum.nextElement();
              out.writeUTF(key);

              // Property value
              Object value = valuesEnum.nextElement();
              typedOut.writeObject(value);
            }
          }
        }
      }
      
      // Flush output stream
      sbByteArrayOutputStream.flush();
    }
    catch (Exception intx) {
      // The exception is printed, and the bytes written so far are still returned with their
      // length header.
      intx.printStackTrace();
    }

    byte[] tempByteArray = sbByteArrayOutputStream.getBuffer();
    // Replaces the placeholder with the size reported by the stream; sync reads it back as
    // serializedLength.
    ArrayUtil.writeInt(tempByteArray, 0, sbByteArrayOutputStream.getBufferSize());

    return tempByteArray;
  }

  public byte[] getRawSidebandBuffer() {
    // Returns the internal array itself, not a copy.
    sync();
    return sidebandBuffer;
  }

  public void setSidebandBuffer(byte[] buffer) {
    // Installs the bytes as the clean serialized form without parsing them, so the fields are not
    // updated from it; serializedLength becomes the full array length.
    checkNotReadOnly();
    sidebandBuffer = buffer;
    dirty = false;
    serializedLength = buffer.length;
  }

  /*
   * Read-only mode
   */
  public void setReadOnly() {
    // While read-only, setters throw EAssertFailure and sync leaves the buffer as it is.
    readOnly = true;
  }
  public void disableReadOnly() {
    readOnly = false;
  }

  private void checkNotReadOnly() {
    if (readOnly)
      throw new EAssertFailure("Sideband data is read-only");
  }

  static Class classForName(String name) {
      try {
          // Used to size the class when it loads; a missing class becomes NoClassDefFoundError.
          return Class.forName(name);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
