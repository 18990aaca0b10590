package progress.message.zclient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * For internal use only.
 *  The DNS-like node structure of the Subject space.  This has information
 *  for subscriptions and label authorization.
 */
public class Subject
{ 
  private Subject         parent = null;    // null if not child
  private String          nodeName = null;  // String like sports from sports.stocks
  private Vector          children = new Vector();
  private boolean         isRoot = true;
  private Label           publishLabel = null;
  private Label           deliveryLabel = null;
  private Label           subscribeLabel = null;
  
 /**
  * Creates the root of the Subject Hierarchy
  */
  Subject() {
  }

  /**
   * Subjects implement an internal Subject recursive data structure
   * @param nodeName the node in a dotted name chain
   * @param parent the parent of this node in the Subject tree
   */
  public Subject(String nodeName, Subject parent) {
    this.parent = parent;
    this.nodeName = nodeName;
    this.isRoot = false;
    // Registers itself with the parent, so parent must not be null; the root is built only by the
    // package constructor.
    this.parent.addChild(this);
  }

  /**
   * @return the parent of this node
   */
  public Subject getParent() {
    return parent;
  }

  /**
   * @return the children of this node
   */
  public synchronized Subject [] getChildren() {
    // Returns a snapshot copy, so callers can iterate without holding this lock.
    Subject [] tempChildren = new Subject[children.size()];
    Enumeration i = children.elements();
    int j = 0;
    while(i.hasMoreElements()) {
      tempChildren[j++] = (Subject) i.nextElement();
    }
    return tempChildren;
  }

  /**
   * @param testName partial dotted name
   * @return a Child with the partial name or null
   */
  public synchronized Subject getChild (String testName){
    Enumeration i=children.elements();
    while (i.hasMoreElements()){
      Subject childBeingTested = (Subject) i.nextElement();
      // Returns the first match only; addChild does not reject duplicate names.
      if (childBeingTested.nodeName.equals(testName))
        return childBeingTested;
    }
    return null;
  }

  /**
   * @param child The child to add
   */
  private void addChild (Subject child) {
    children.addElement(child);
  }

  /**
   * @return The name at this level in the Subject tree
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * @return The fully qualified name of this subject
   */
  public String getSubjectName() {
    // The root's name is never included, so a child of the root returns just its own name, e.g.
    // "sports", and its child gives "sports.stocks".
    if ((parent == null) || (parent.isRoot)) return nodeName;
    String parentName = parent.getSubjectName();
    return new String(parentName + "." + nodeName);
  }

  /**
   * @param newLabel The new label to set.
   */
  public synchronized void setPublishLabel(Label newLabel) {
    publishLabel = newLabel;
  }

  /**
   * @return the label or null
   */
  public synchronized Label getNodePublishLabel() {
    return publishLabel;
  }

  /**
   * @param newLabel The new label to set.
   */
  public synchronized void setDeliveryLabel(Label newLabel) {
    deliveryLabel = newLabel;
  }

  /**
   * @return the label or null
   */
  public synchronized Label getNodeDeliveryLabel() {
    return deliveryLabel;
  }

  /**
   * @param newLabel The new label to set.
   */
  public synchronized void setSubscribeLabel(Label newLabel) {
    subscribeLabel = newLabel;
  }

  /**
   * @return the label or null
   */
  public synchronized Label getNodeSubscribeLabel() {
    return subscribeLabel;
  }

  /**
   * @return the label of this node or of the nearest ancestor, or a new Label if none is set
   */
  public synchronized Label getPublishLabel()  {
    // Locks are taken from child up to root as the lookup climbs the tree.
    if (publishLabel != null) return publishLabel;
    // Without a label anywhere on the path, a new Label is returned on every call, not a shared
    // one.
    if (parent == null) return new Label();
    return parent.getPublishLabel();
  }

  /**
   * @return the label of this node or of the nearest ancestor, or a new Label if none is set
   */
  public synchronized Label getDeliveryLabel() {
    if (deliveryLabel != null) return deliveryLabel;
    if (parent == null) return new Label();
    return parent.getDeliveryLabel();
  }

  /**
   * @return the label of this node or of the nearest ancestor, or a new Label if none is set
   */
  public synchronized Label getSubscribeLabel() {
    if (subscribeLabel != null) return subscribeLabel;
    if (parent == null) return new Label();
    return parent.getSubscribeLabel();
  }
}
