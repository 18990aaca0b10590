package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.JMSExceptionUtil;

/**
 * Base tree node. Subclasses override eval so that null means unknown; a node without an override
 * throws when evaluated.
 */
public class SimpleNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;
    protected Selector parser;

    public SimpleNode(int id) {
        this.id = id;
    }

    public SimpleNode(Selector p, int id) {
        this(id);
        parser = p;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * Grows the array to exactly i + 1 slots. Adding children out of order leaves null slots until
     * those slots are filled.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return (children == null) ? 0 : children.length;
    }

    /* You can override these two methods in subclasses of SimpleNode to
       customize the way the node appears when the tree is dumped.  If
       your output uses more than one line you should override
       toString(String), otherwise overriding toString() is probably all
       you need to do. */
	
    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id];
    }

    public String toString(String prefix) {
        return prefix + toString();
    }
	
    /* Override this method if you want to customize how the node
       dumps out its children. */
	
    public void dump(String prefix) {
        System.out.println(toString(prefix));

        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode)children[i];
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }	
    }

    /**
     * Reached only for node types that have no evaluation of their own.
     */
    public Object eval(Message message) throws JMSException {
        throw JMSExceptionUtil.createJMSException("Invalid Selection.", null);
    }
}
